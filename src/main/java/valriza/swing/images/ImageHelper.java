package valriza.swing.images;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.HashMap;
import java.util.Map;

/**
 * Scaling, conversion and shadow helpers for images.
 */
public class ImageHelper {

	public static RenderingHints getQualityRenderingHints() {
		Map<RenderingHints.Key, Object> hints = new HashMap<>();
		hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		return new RenderingHints(hints);
	}

	private static BufferedImage convert(Image image, int type) {
		BufferedImage result = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
		Graphics2D g = result.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return result;
	}

	/**
	 * The image as an ARGB BufferedImage; one that is already is returned as it is.
	 */
	public static BufferedImage toBufferedImageARGB(Image image) {
		if (image instanceof BufferedImage && ((BufferedImage) image).getType() == BufferedImage.TYPE_INT_ARGB) {
			return (BufferedImage) image;
		}
		return convert(image, BufferedImage.TYPE_INT_ARGB);
	}

	public static BufferedImage toBufferedImageRGB(Image image) {
		if (image instanceof BufferedImage && ((BufferedImage) image).getType() == BufferedImage.TYPE_INT_RGB) {
			return (BufferedImage) image;
		}
		return convert(image, BufferedImage.TYPE_INT_RGB);
	}

	/**
	 * The size d takes when scaled, up or down, to just fit inside width x height.
	 */
	public static Dimension getDimensionToFitInside(Dimension d, int width, int height) {
		double ratio = Math.min((double) width / d.width, (double) height / d.height);
		return new Dimension((int) Math.round(d.width * ratio), (int) Math.round(d.height * ratio));
	}

	public static BufferedImage scaleDownToFitInside(BufferedImage image, int width, int height) {
		return scaleDownToFitInside(image, width, height, true);
	}

	/**
	 * The image scaled down, keeping its proportions, to fit inside width x height; an image that
	 * fits already is returned as it is.
	 */
	public static BufferedImage scaleDownToFitInside(BufferedImage image, int width, int height, boolean highQuality) {
		if (image.getWidth() <= width && image.getHeight() <= height) {
			return image;
		}
		Dimension d = getDimensionToFitInside(new Dimension(image.getWidth(), image.getHeight()), width, height);
		return scaleDownToFitExactly(image, Math.max(1, d.width), Math.max(1, d.height), highQuality);
	}

	/**
	 * The image scaled to exactly width x height.
	 */
	public static BufferedImage scaleDownToFitExactly(BufferedImage image, int width, int height, boolean highQuality) {
		int type = image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		BufferedImage result = new BufferedImage(width, height, type);
		Graphics2D g = result.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				highQuality ? RenderingHints.VALUE_INTERPOLATION_BICUBIC : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return result;
	}

	/**
	 * The image with a soft shadow of its shape behind it. The result is size pixels wider and
	 * higher; the image stays at 0,0 and its shadow, in the given colour and opacity, is drawn at
	 * size + xOffset, size + yOffset.
	 */
	public static BufferedImage applyShadow(BufferedImage image, int size, int xOffset, int yOffset, Color color, float opacity) {
		int w = image.getWidth() + size, h = image.getHeight() + size, blur = 3;
		BufferedImage shadow = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int rgb = color.getRGB() & 0xffffff;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int sx = x + size + xOffset, sy = y + size + yOffset;
				if (sx >= 0 && sy >= 0 && sx < w && sy < h) {
					int alpha = Math.round((image.getRGB(x, y) >>> 24) * opacity);
					shadow.setRGB(sx, sy, (alpha << 24) | rgb);
				}
			}
		}
		float[] kernel = new float[(2 * blur + 1) * (2 * blur + 1)];
		java.util.Arrays.fill(kernel, 1f / kernel.length);
		BufferedImage result = new ConvolveOp(new Kernel(2 * blur + 1, 2 * blur + 1, kernel), ConvolveOp.EDGE_NO_OP, null).filter(shadow, null);
		Graphics2D g = result.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return result;
	}
}
