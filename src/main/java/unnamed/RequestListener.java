/*
 * Callbacks for a finished HttpRequest: one for a response and one for a failure.
 */
package unnamed;

public interface RequestListener {
    void onResponse(HttpRequest request);

    void onError(HttpRequest request);
}
