package utils.swing.customlaf;

import java.awt.Graphics;
import java.awt.Image;

/**
 * A button skin: an image holding nrImages frames side by side, each drawn stretched with fixed
 * corners (ulX, ulY at the top left, lrX, lrY at the bottom right). Images load through
 * SHImageLoader from utils/swing/customlaf/.
 */
public class SHSkin {

	private final Image image;
	private final int nrImages, ulX, ulY, lrX, lrY;

	public SHSkin(String fileName, int nrImages, int ulX, int ulY, int lrX, int lrY) {
		this.image = SHImageLoader.loadImage(fileName);
		this.nrImages = nrImages;
		this.ulX = ulX;
		this.ulY = ulY;
		this.lrX = lrX;
		this.lrY = lrY;
	}

	/**
	 * Draws frame index into the given rectangle.
	 */
	public void draw(Graphics g, int index, int x, int y, int w, int h) {
		int fw = image.getWidth(null) / nrImages, fh = image.getHeight(null), sx = index * fw;
		int[] dx = { x, x + ulX, x + w - lrX, x + w }, sxs = { sx, sx + ulX, sx + fw - lrX, sx + fw };
		int[] dy = { y, y + ulY, y + h - lrY, y + h }, sys = { 0, ulY, fh - lrY, fh };
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				g.drawImage(image, dx[i], dy[j], dx[i + 1], dy[j + 1], sxs[i], sys[j], sxs[i + 1], sys[j + 1], null);
			}
		}
	}
}
