package utils.swing.customlaf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Scroll bar with no track and no buttons: only a translucent rounded thumb over the content.
 */
public class SHTransparentScrollBarUI extends BasicScrollBarUI {

	public static ComponentUI createUI(JComponent c) {
		c.setOpaque(false);
		return new SHTransparentScrollBarUI();
	}

	@Override
	protected JButton createDecreaseButton(int orientation) {
		return createZeroButton();
	}

	@Override
	protected JButton createIncreaseButton(int orientation) {
		return createZeroButton();
	}

	private JButton createZeroButton() {
		JButton b = new JButton();
		Dimension zero = new Dimension(0, 0);
		b.setPreferredSize(zero);
		b.setMinimumSize(zero);
		b.setMaximumSize(zero);
		return b;
	}

	@Override
	protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
	}

	@Override
	protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
		if (r.isEmpty() || !scrollbar.isEnabled()) {
			return;
		}
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(new Color(0, 0, 0, isThumbRollover() ? 120 : 70));
		int pad = QuaneVikLookAndFeel.scale(2), arc = Math.min(r.width, r.height) - 2 * pad;
		g2d.fillRoundRect(r.x + pad, r.y + pad, r.width - 2 * pad, r.height - 2 * pad, arc, arc);
		g2d.dispose();
	}
}
