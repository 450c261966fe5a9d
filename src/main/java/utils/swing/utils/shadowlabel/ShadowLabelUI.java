package utils.swing.utils.shadowlabel;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * Label UI that draws a dark translucent copy of the text one pixel above or below it.
 */
public class ShadowLabelUI extends BasicLabelUI {

	/**
	 * Shadow one pixel above the text.
	 */
	public static final ShadowLabelUI upShadowUI = new ShadowLabelUI(-1);
	/**
	 * Shadow one pixel below the text.
	 */
	public static final ShadowLabelUI downShadowUI = new ShadowLabelUI(1);

	private final int offset;

	public ShadowLabelUI(int offset) {
		this.offset = offset;
	}

	@Override
	protected void paintEnabledText(JLabel l, Graphics g, String s, int textX, int textY) {
		Color foreground = l.getForeground();
		l.setForeground(new Color(0, 0, 0, 110));
		super.paintEnabledText(l, g, s, textX, textY + offset);
		l.setForeground(foreground);
		super.paintEnabledText(l, g, s, textX, textY);
	}
}
