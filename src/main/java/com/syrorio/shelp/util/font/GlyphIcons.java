package com.syrorio.shelp.util.font;

import java.awt.Font;
import java.io.InputStream;

/**
 * The icon font whose glyphs (private use characters such as "\ue194", a tick) some labels show
 * as text. The font is read once from fonts/glyphicons-regular.ttf on the classpath; without it
 * the default dialog font stands in.
 */
public class GlyphIcons {
	private static Font base;

	private static synchronized Font getBase() {
		if (base == null) {
			try (InputStream in = GlyphIcons.class.getClassLoader().getResourceAsStream("fonts/glyphicons-regular.ttf")) {
				base = in != null ? Font.createFont(Font.TRUETYPE_FONT, in) : null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (base == null) base = new Font(Font.DIALOG, Font.PLAIN, 12);
		}
		return base;
	}

	public static Font getFont(float size) {
		return getBase().deriveFont(size);
	}
}
