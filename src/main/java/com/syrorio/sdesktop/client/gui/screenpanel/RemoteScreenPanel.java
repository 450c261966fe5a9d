package com.syrorio.sdesktop.client.gui.screenpanel;

import com.syrorio.sdesktop.client.gui.HintOverlayManager;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.swing.JComponent;

import utils.swing.customlaf.QuaneVikLookAndFeel;

/**
 * The overlay hints of the remote screen view; other views that show the same hints (the
 * console) draw them with paintCentreHit.
 */
public class RemoteScreenPanel {

	/**
	 * Draws the centre hint's lines on a dark rounded box in the middle of the viewport (offset by
	 * paneX and paneY), faded by the hint's alpha, with the progress icon on the left when the hint
	 * asks for it. Nothing is drawn without a message.
	 */
	public static void paintCentreHit(JComponent c, HintOverlayManager.Hint hint, Graphics2D g2d, int viewportWidth,
			int viewportHeight, int paneX, int paneY, Icon icon) {
		if (hint == null)
			return;
		String[] lines;
		int alpha;
		boolean progress;
		synchronized (hint) {
			lines = hint.message;
			alpha = Math.max(0, Math.min(255, hint.alpha));
			progress = hint.showProgressIcon && icon != null;
		}
		if (lines == null || alpha == 0)
			return;

		FontMetrics fm = g2d.getFontMetrics();
		int pad = QuaneVikLookAndFeel.scale(12);
		int textWidth = 0;
		for (String line : lines)
			textWidth = Math.max(textWidth, line == null ? 0 : fm.stringWidth(line));
		int iconWidth = progress ? icon.getIconWidth() + pad : 0;
		int w = textWidth + iconWidth + 2 * pad;
		int h = Math.max(fm.getHeight() * lines.length, progress ? icon.getIconHeight() : 0) + 2 * pad;
		int x = paneX + (viewportWidth - w) / 2;
		int y = paneY + (viewportHeight - h) / 2;

		g2d.setColor(new Color(0, 0, 0, alpha * 3 / 4));
		g2d.fillRoundRect(x, y, w, h, pad, pad);
		if (progress)
			icon.paintIcon(c, g2d, x + pad, y + (h - icon.getIconHeight()) / 2);
		g2d.setColor(new Color(255, 255, 255, alpha));
		int ty = y + pad + fm.getAscent();
		for (String line : lines) {
			if (line != null)
				g2d.drawString(line, x + pad + iconWidth, ty);
			ty += fm.getHeight();
		}
	}
}
