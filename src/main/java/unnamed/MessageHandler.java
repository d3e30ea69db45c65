/*
 * Callback interface for toggle, item entry and per-index status-code notifications.
 */
package unnamed;

public interface MessageHandler {
	void onToggle(boolean enabled);

	void onEntry(int itemIndex, boolean pressed, String text);

	void onAttribute(int index, StatusCode code);
}
