/*
 * Callback that receives an item index and its StatusCode for an item action.
 */
package unnamed;

public interface ClickListener {
    void onItemAction(int index, StatusCode statusCode);
}
