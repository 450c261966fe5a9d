package utils.swing.images;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RGBImageFilter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGUniverse;

import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.transofmspecs.TransformedImage;

/**
 * Loads the program's pictures from the classpath by spec and caches them. A spec is
 * <ul>
 * <li>"path.png" or "path.svg": the file; an SVG without a size renders at 16,</li>
 * <li>"path,N": the picture fitted into N x N pixels, "path,hN": the picture N pixels high,</li>
 * <li>"O[base | overlay]" or "O[base | overlay | N]": the overlay over the bottom right corner of the base
 * (on an N x N canvas); the closing bracket may be left off,</li>
 * <li>"LR[left | right | gap]": the two side by side with gap pixels between them.</li>
 * </ul>
 * Sizes are unscaled: they are scaled by the look and feel, except by the *Original methods.
 */
public class ImageLoader {

	private static final int DEFAULT_SVG_SIZE = 16;

	private enum Variant {
		NORMAL, ORIGINAL, DISABLED, LIGHTER, LOW_SATURATION, LIGHT_GREY, DIMMER
	}

	private static final Map<String, ImageIcon> cache = new ConcurrentHashMap<>();

	private static final SVGUniverse svgUniverse = new SVGUniverse();

	public static ImageIcon getImageIcon(String spec) {
		return get(spec, Variant.NORMAL);
	}

	public static ImageIcon getImageIcon(TransformedImage spec) {
		return getImageIcon(spec.getImageString(true));
	}

	/**
	 * Without the look and feel scaling.
	 */
	public static ImageIcon getImageIconOriginal(String spec) {
		return get(spec, Variant.ORIGINAL);
	}

	public static ImageIcon getImageIconDisabled(String spec) {
		return get(spec, Variant.DISABLED);
	}

	public static ImageIcon getImageIconDisabled(TransformedImage spec) {
		return getImageIconDisabled(spec.getImageString(true));
	}

	public static ImageIcon getImageIconLighter(String spec) {
		return get(spec, Variant.LIGHTER);
	}

	public static ImageIcon getImageIconLighter(TransformedImage spec) {
		return getImageIconLighter(spec.getImageString(true));
	}

	public static ImageIcon getImageIconLowSaturation(String spec) {
		return get(spec, Variant.LOW_SATURATION);
	}

	public static ImageIcon getImageIconLightGrey(String spec) {
		return get(spec, Variant.LIGHT_GREY);
	}

	public static ImageIcon getImageIconLightGrey(TransformedImage spec) {
		return getImageIconLightGrey(spec.getImageString(true));
	}

	public static ImageIcon getImageIconDimmer(String spec) {
		return get(spec, Variant.DIMMER);
	}

	public static Image getAsImage(String spec) {
		return getImageIcon(spec).getImage();
	}

	public static Image getAsImage(TransformedImage spec) {
		return getImageIcon(spec).getImage();
	}

	public static Image getAsImageOriginal(String spec) {
		return getImageIconOriginal(spec).getImage();
	}

	public static Image getAsImageDisabled(String spec) {
		return getImageIconDisabled(spec).getImage();
	}

	/**
	 * The overlay painted over the bottom right corner of the base icon.
	 */
	public static Icon getOverlayedIcon(Icon base, Icon overlay) {
		return new Icon() {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				base.paintIcon(c, g, x, y);
				overlay.paintIcon(c, g, x + getIconWidth() - overlay.getIconWidth(), y + getIconHeight() - overlay.getIconHeight());
			}

			public int getIconWidth() {
				return Math.max(base.getIconWidth(), overlay.getIconWidth());
			}

			public int getIconHeight() {
				return Math.max(base.getIconHeight(), overlay.getIconHeight());
			}
		};
	}

	/**
	 * Changes brightness and contrast, each from -1 to 1 with 0 leaving the picture as it is.
	 */
	public static class BrightnessContrastFilter extends RGBImageFilter {
		private final float brightness, contrast;

		public BrightnessContrastFilter(float brightness, float contrast) {
			this.brightness = brightness;
			this.contrast = contrast;
			canFilterIndexColorModel = true;
		}

		private int channel(int v) {
			float f = (v / 255f - .5f) * (1 + contrast) + .5f + brightness;
			return Math.max(0, Math.min(255, Math.round(f * 255)));
		}

		@Override
		public int filterRGB(int x, int y, int rgb) {
			return ColorUtils.getColorInt(ColorUtils.getAlpha(rgb), channel(ColorUtils.getRed(rgb)), channel(ColorUtils.getGreen(rgb)),
					channel(ColorUtils.getBlue(rgb)));
		}
	}

	private static ImageIcon get(String spec, Variant variant) {
		return cache.computeIfAbsent(variant + ":" + spec, k -> {
			BufferedImage image = render(spec.trim(), variant == Variant.ORIGINAL ? 1f : QuaneVikLookAndFeel.getScalingFactor());
			if (variant.ordinal() > Variant.ORIGINAL.ordinal()) {
				filter(image, variant);
			}
			return new ImageIcon(image, spec);
		});
	}

	private static void filter(BufferedImage image, Variant variant) {
		BrightnessContrastFilter dimmer = new BrightnessContrastFilter(-.3f, 0f);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int argb = image.getRGB(x, y);
				int a = ColorUtils.getAlpha(argb), r = ColorUtils.getRed(argb), g = ColorUtils.getGreen(argb), b = ColorUtils.getBlue(argb);
				int grey = (r * 30 + g * 59 + b * 11) / 100;
				switch (variant) {
				case DISABLED:
					argb = ColorUtils.getColorInt(a / 2, grey, grey, grey);
					break;
				case LIGHTER:
					argb = ColorUtils.getColorInt(a, (r + 255) / 2, (g + 255) / 2, (b + 255) / 2);
					break;
				case LOW_SATURATION:
					argb = ColorUtils.getColorInt(a, (r + 2 * grey) / 3, (g + 2 * grey) / 3, (b + 2 * grey) / 3);
					break;
				case LIGHT_GREY:
					grey = (grey + 2 * 255) / 3;
					argb = ColorUtils.getColorInt(a, grey, grey, grey);
					break;
				default:
					argb = dimmer.filterRGB(x, y, argb);
				}
				image.setRGB(x, y, argb);
			}
		}
	}

	/**
	 * Splits the inside of O[...] or LR[...] at the " | " that are not inside nested brackets.
	 */
	private static List<String> split(String inner) {
		List<String> parts = new ArrayList<>();
		int depth = 0, start = 0;
		for (int i = 0; i < inner.length(); i++) {
			char c = inner.charAt(i);
			if (c == '[') {
				depth++;
			} else if (c == ']') {
				depth--;
			} else if (c == '|' && depth == 0) {
				parts.add(inner.substring(start, i).trim());
				start = i + 1;
			}
		}
		parts.add(inner.substring(start).trim());
		return parts;
	}

	/**
	 * The inside of O[...] from start up to its closing bracket; specs that leave the closing
	 * bracket off (as "O[base | overlay") run to the end.
	 */
	private static String inside(String spec, int start) {
		int depth = 1;
		for (int i = start; i < spec.length(); i++) {
			char c = spec.charAt(i);
			if (c == '[') {
				depth++;
			} else if (c == ']' && --depth == 0) {
				return spec.substring(start, i);
			}
		}
		return spec.substring(start);
	}

	private static BufferedImage render(String spec, float scale) {
		if (spec.startsWith("O[")) {
			List<String> parts = split(inside(spec, 2));
			BufferedImage base = render(parts.get(0), scale);
			BufferedImage overlay = render(parts.get(1), scale);
			int size = parts.size() > 2 ? Math.round(Integer.parseInt(parts.get(2)) * scale) : 0;
			BufferedImage result = newImage(Math.max(size, base.getWidth()), Math.max(size, base.getHeight()));
			Graphics2D g = result.createGraphics();
			g.drawImage(base, (result.getWidth() - base.getWidth()) / 2, (result.getHeight() - base.getHeight()) / 2, null);
			g.drawImage(overlay, result.getWidth() - overlay.getWidth(), result.getHeight() - overlay.getHeight(), null);
			g.dispose();
			return result;
		}
		if (spec.startsWith("LR[") && spec.endsWith("]")) {
			List<String> parts = split(spec.substring(3, spec.length() - 1));
			BufferedImage left = render(parts.get(0), scale);
			BufferedImage right = render(parts.get(1), scale);
			int gap = parts.size() > 2 ? Math.round(Integer.parseInt(parts.get(2)) * scale) : 0;
			int height = Math.max(left.getHeight(), right.getHeight());
			BufferedImage result = newImage(left.getWidth() + gap + right.getWidth(), height);
			Graphics2D g = result.createGraphics();
			g.drawImage(left, 0, (height - left.getHeight()) / 2, null);
			g.drawImage(right, left.getWidth() + gap, (height - right.getHeight()) / 2, null);
			g.dispose();
			return result;
		}
		String path = spec;
		int size = 0;
		boolean heightOnly = false;
		int comma = spec.lastIndexOf(',');
		if (comma > 0) {
			String suffix = spec.substring(comma + 1).trim();
			heightOnly = suffix.startsWith("h");
			try {
				size = Integer.parseInt(heightOnly ? suffix.substring(1) : suffix);
				path = spec.substring(0, comma).trim();
			}
			catch (NumberFormatException e) {
				heightOnly = false;
			}
		}
		URL url = ImageLoader.class.getResource(path.startsWith("/") ? path : "/" + path);
		boolean svg = path.toLowerCase().endsWith(".svg");
		if (svg && size <= 0) {
			size = DEFAULT_SVG_SIZE;
		}
		try {
			if (url == null) {
				throw new IllegalArgumentException("no such resource");
			}
			if (svg) {
				synchronized (svgUniverse) {
					SVGDiagram diagram = svgUniverse.getDiagram(svgUniverse.loadSVG(url));
					diagram.setIgnoringClipHeuristic(true);
					float factor = size * scale / (heightOnly ? diagram.getHeight() : Math.max(diagram.getWidth(), diagram.getHeight()));
					BufferedImage result = newImage(Math.round(diagram.getWidth() * factor), Math.round(diagram.getHeight() * factor));
					Graphics2D g = result.createGraphics();
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g.scale(factor, factor);
					diagram.render(g);
					g.dispose();
					return result;
				}
			}
			BufferedImage image = ImageIO.read(url);
			float factor = size <= 0 ? scale
					: size * scale / (heightOnly ? image.getHeight() : Math.max(image.getWidth(), image.getHeight()));
			BufferedImage result = newImage(Math.round(image.getWidth() * factor), Math.round(image.getHeight() * factor));
			Graphics2D g = result.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.drawImage(image, 0, 0, result.getWidth(), result.getHeight(), null);
			g.dispose();
			return result;
		}
		catch (Exception e) {
			System.out.println("[ImageLoader] Unable to load " + spec + ": " + e);
			int side = Math.round(Math.max(size, 1) * scale);
			return newImage(side, side);
		}
	}

	private static BufferedImage newImage(int width, int height) {
		return new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
	}
}
