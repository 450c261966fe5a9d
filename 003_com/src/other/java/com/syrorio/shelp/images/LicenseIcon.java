/*
 * Renders a square licence badge as an ImageIcon: a scaled 48-pixel ARGB canvas with a white fill
 * and a one-pixel border, the session count centred on it, and, for trials, a red localized label
 * along the bottom edge. Both texts are shrunk step by step until they fit, and the space the
 * trial label takes is kept out of the count's height bound and vertical centring.
 */
package com.syrorio.shelp.images;

import com.syrorio.shelp.common.Language;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;

public class LicenseIcon {

	public static ImageIcon getLicenseIcon(int sessions, boolean isTrial) {

		BufferedImage image = new BufferedImage(
				QuaneVikLookAndFeel.scale(48),
				QuaneVikLookAndFeel.scale(48),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = image.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		g2d.setColor(SHStyle.PANEL_BACKGROUND_WHITE);
		g2d.fillRect(0, 0, image.getWidth(), image.getHeight());
		// Draw border
		g2d.setColor(SHStyle.EXAMPLE_TEXT_COLOR_LIGHTEST);
		g2d.drawRect(0, 0, image.getWidth() - 1, image.getHeight() - 1);

		String stringSessions = Integer.toString(sessions);
		
		// A count of exactly 10000 is drawn as the localized UNLIMITED string instead of digits,
		// and later gets the wider width bound.
		if (sessions==10000) {
			stringSessions = Language.get("UNLIMITED");
		}
		
		int trialYHeight = 0;
		if (isTrial) {

			g2d.setColor(SHStyle.ERROR_TEXT_COLOR);
			String trialText = Language.get("TRIAL");

			float size = QuaneVikLookAndFeel.scale(14f);			
			Font font = g2d.getFont()
					.deriveFont(Font.BOLD,size);
			g2d.setFont(font);

			FontMetrics fontMetrics = g2d.getFontMetrics();

			// Cuts the bold trial font two points at a time until the label is no wider than the
			// image.
			while (fontMetrics.stringWidth(trialText) > image.getWidth()) {
				size-=2;
				font = font.deriveFont(size);
				g2d.setFont(font);
				fontMetrics = g2d.getFontMetrics();
			}

			int width = fontMetrics.stringWidth(trialText);
			int x = (image.getWidth() - width) / 2;
			// The image is square, so its width serves as its height here; subtracting the descent
			// puts the label's lowest pixels on the bottom edge.
			int y = image.getWidth() - fontMetrics.getDescent();

			// Label height plus a 4-pixel gap is the band reserved for the trial text.
			trialYHeight=fontMetrics.getHeight()+4;

			g2d.drawString(trialText, x, y);         		
		}

		// Draw the text
		// Dynamically calculate font size so the text fits - set max size

		float size = QuaneVikLookAndFeel.scale(40f);
		Font font = g2d.getFont()
				.deriveFont(size);

		g2d.setColor(SHStyle.EXAMPLE_TEXT_COLOR_DARKER);

		TextLayout tl = new TextLayout(stringSessions, font, g2d.getFontRenderContext());
		Rectangle2D bounds = tl.getBounds();

		int widthBound = QuaneVikLookAndFeel.scale(38);
		if (sessions==10000) {
			widthBound = QuaneVikLookAndFeel.scale(46);
		}

		int heightBound = QuaneVikLookAndFeel.scale(44);
		if (isTrial) {
			heightBound-=trialYHeight;
		}
		
		// Uses the TextLayout's drawn glyph bounds, which are tighter than the FontMetrics box,
		// and shrinks one scaled point per pass until both bounds hold.
		while (bounds.getWidth()>widthBound||bounds.getHeight()>heightBound) {
			size = size - QuaneVikLookAndFeel.scale(1f);
			font = font.deriveFont(size);
			tl = new TextLayout(stringSessions, font, g2d.getFontRenderContext());
			bounds = tl.getBounds();
		}	    	

		g2d.setFont(font);
		FontMetrics fontMetrics = g2d.getFontMetrics();
		int width = fontMetrics.stringWidth(stringSessions);
		int x = (image.getWidth() - width) / 2;
		
		if (isTrial) {
			// Centres the count in the space above the trial band; e.g. with a 48-pixel image,
			// font height 20 and band 18, the top is (48-20-18)/2 = 5, then the ascent gives the
			// baseline.
			int y = ((image.getWidth() - fontMetrics.getHeight()-trialYHeight) / 2) + fontMetrics.getAscent();
			g2d.drawString(stringSessions, x, y);
		} else {
			int y = ((image.getWidth() - fontMetrics.getHeight()) / 2) + fontMetrics.getAscent();
			g2d.drawString(stringSessions, x, y);
		}		

		g2d.dispose();
		ImageIcon icon = new ImageIcon(image);

		return icon;

	}


}
