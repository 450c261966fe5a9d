package utils.swing.images;

import java.awt.Color;

/**
 * A colour in hue, saturation and luminance (tone), to derive lighter, darker or greyer versions.
 * Saturation and tone run from 0 to 100, the hue from 0 to 360.
 */
public class HSLColor {

	private final float[] hsl;
	private final float alpha;

	public HSLColor(Color rgb) {
		float r = rgb.getRed() / 255f, g = rgb.getGreen() / 255f, b = rgb.getBlue() / 255f;
		float min = Math.min(r, Math.min(g, b)), max = Math.max(r, Math.max(g, b));
		float h = 0;
		if (max != min) {
			if (max == r) {
				h = ((60 * (g - b) / (max - min)) + 360) % 360;
			} else if (max == g) {
				h = (60 * (b - r) / (max - min)) + 120;
			} else {
				h = (60 * (r - g) / (max - min)) + 240;
			}
		}
		float l = (max + min) / 2;
		float s = max == min ? 0 : l <= .5f ? (max - min) / (max + min) : (max - min) / (2 - max - min);
		hsl = new float[] { h, s * 100, l * 100 };
		alpha = rgb.getAlpha() / 255f;
	}

	/**
	 * The colour with the tone (luminance) moved by the given amount, e.g. -5 for a bit darker.
	 */
	public Color adjustTone(float amount) {
		return toRGB(hsl[0], hsl[1], Math.max(0f, Math.min(100f, hsl[2] + amount)));
	}

	/**
	 * The colour with the given saturation; 0 gives a grey of the same tone.
	 */
	public Color adjustSaturation(float saturation) {
		return toRGB(hsl[0], Math.max(0f, Math.min(100f, saturation)), hsl[2]);
	}

	private Color toRGB(float h, float s, float l) {
		h = h / 360f;
		s /= 100f;
		l /= 100f;
		float q = l < .5f ? l * (1 + s) : (l + s) - (s * l);
		float p = 2 * l - q;
		return new Color(Math.min(1f, hueToRGB(p, q, h + 1f / 3)), Math.min(1f, hueToRGB(p, q, h)),
				Math.min(1f, hueToRGB(p, q, h - 1f / 3)), alpha);
	}

	private static float hueToRGB(float p, float q, float h) {
		if (h < 0) {
			h += 1;
		}
		if (h > 1) {
			h -= 1;
		}
		if (6 * h < 1) {
			return p + ((q - p) * 6 * h);
		}
		if (2 * h < 1) {
			return q;
		}
		if (3 * h < 2) {
			return p + ((q - p) * 6 * ((2f / 3) - h));
		}
		return Math.max(0f, p);
	}
}
