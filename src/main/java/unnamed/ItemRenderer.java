/*
 * Draws one image element of a laid-out page. It picks the image by its 1-based index in
 * GameScreen.images and falls back to AccountScreen.errorImage, or to an outline when that is
 * null. It then places the image by horizontal alignment on the screen and vertical alignment
 * within its text line. A selected element is marked with a filled box when it has focus and with
 * an underline otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemRenderer extends HtmlElement {
	int imageIndex;
	int alignX;
	int alignY;

	public ItemRenderer(int line, int index, boolean isLink, int linkId) {
		super((byte) 5, line, isLink, linkId);
	}

	public final void paint(Graphics g) {
		this.drawX = this.x;
		this.drawY = this.y;
		Image image = AccountScreen.errorImage;
		if (this.imageIndex > 0 && this.imageIndex <= GameScreen.images.size()) {
			image = (Image) GameScreen.images.elementAt(this.imageIndex - 1);
		}

		int lineHeight = this.elementHeight;
		// Line height is the gap between this line's break position and the next one, e.g. 40 - 25
		// = 15; the last line uses the element's own height.
		if (this.lineIndex < AccountScreen.lineBreaks.count - 1) {
			lineHeight = AccountScreen.lineBreaks.values[this.lineIndex + 1] - AccountScreen.lineBreaks.values[this.lineIndex];
		}

		switch (this.alignX) {
		case 2:
			// Centering a 40-wide image on a 176-wide screen gives (176 - 40) >> 1 = 68; case 3
			// right-aligns with a 5-pixel margin.
			this.drawX = GameScreen.screenWidth - this.elementWidth >> 1;
			break;
		case 3:
			this.drawX = GameScreen.screenWidth - this.elementWidth - 5;
		}

		switch (this.alignY) {
		case 2:
			this.drawY += lineHeight - this.elementHeight >> 1;
			break;
		case 3:
			this.drawY += lineHeight - this.elementHeight;
		}

		this.drawY += topPadding;
		if (this.selected) {
			g.setColor(colorBlue);
			if (this.tabIndex == AccountScreen.selectedMenuIndex) {
				g.fillRect(this.drawX - 1, this.drawY - 1, this.elementWidth + 2, this.elementHeight + 2);
			} else {
				g.drawLine(this.drawX, this.drawY + this.elementHeight + 1, this.drawX + this.elementWidth,
						this.drawY + this.elementHeight + 1);
			}
		}

		if (image != null) {
			g.drawImage(image, this.drawX, this.drawY, 20);
		} else {
			g.drawRect(this.drawX, this.drawY, this.elementWidth, this.elementHeight);
		}

	}
}
