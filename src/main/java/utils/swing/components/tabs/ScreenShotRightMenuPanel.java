package utils.swing.components.tabs;

import java.awt.Cursor;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.customlaf.SHStyle;

/**
 * The small menu button at the right end of a ScreenShotView. As a corner over the screenshots it
 * gets a frame on its left and bottom.
 */
public class ScreenShotRightMenuPanel extends JLabel {

	public ScreenShotRightMenuPanel() {
		setHorizontalAlignment(SwingConstants.CENTER);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setOpaque(true);
		setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
	}

	public void setCorner(boolean corner) {
		setBorder(corner ? BorderFactory.createMatteBorder(0, 1, 1, 0, SHStyle.BORDER_COLOR) : null);
		setSize(getPreferredSize());
		revalidate();
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		d.width = Math.max(d.width, QuaneVikLookAndFeel.scale(24));
		d.height = Math.max(d.height, QuaneVikLookAndFeel.scale(24));
		return d;
	}
}
