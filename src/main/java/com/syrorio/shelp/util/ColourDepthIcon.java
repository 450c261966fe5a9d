package com.syrorio.shelp.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Shows a picture as it looks at a reduced colour depth: a number of shades per channel, in
 * colour or in grey. 256 shades is the picture unchanged.
 */
public class ColourDepthIcon implements Icon {
	private final BufferedImage original;
	private BufferedImage shown;
	private boolean colour = true;
	private int shades = 256;

	public ColourDepthIcon(ImageIcon icon) {
		original = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = original.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
	}

	public synchronized void setColour(boolean colour) {
		this.colour = colour;
		shown = null;
	}

	public synchronized void setShades(int shades) {
		this.shades = Math.max(2, Math.min(256, shades));
		shown = null;
	}

	private int reduce(int v) {
		if (shades >= 256) return v;
		int level = (v * (shades - 1) + 127) / 255;
		return level * 255 / (shades - 1);
	}

	private BufferedImage render() {
		int w = original.getWidth();
		int h = original.getHeight();
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int argb = original.getRGB(x, y);
				int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
				if (!colour) r = g = b = (r * 30 + g * 59 + b * 11) / 100;
				img.setRGB(x, y, (argb & 0xff000000) | reduce(r) << 16 | reduce(g) << 8 | reduce(b));
			}
		}
		return img;
	}

	@Override
	public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
		if (shown == null) shown = render();
		g.drawImage(shown, x, y, null);
	}

	@Override
	public int getIconWidth() {
		return original.getWidth();
	}

	@Override
	public int getIconHeight() {
		return original.getHeight();
	}
}
