/*
 * Callback that paints one grid cell from its bounds, position, selection state and mode.
 */
package unnamed;

public interface Drawer {
	void drawCell(int x, int y, int width, int height, int row, int column, boolean selected, int mode);
}
