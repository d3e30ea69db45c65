package unnamed;

public interface Drawer {
	void drawRect(int x, int y, int width, int height, int offsetX, int offsetY, boolean filled, int color);
}
