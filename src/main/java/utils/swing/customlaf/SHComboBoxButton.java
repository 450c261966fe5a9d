package utils.swing.customlaf;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;

import javax.swing.JButton;
import javax.swing.JComboBox;

/**
 * The arrow button of SHComboBoxUI: a button background (none when naked) with a down chevron.
 */
public class SHComboBoxButton extends JButton {

	private final JComboBox comboBox;
	private boolean naked;

	public SHComboBoxButton() {
		this(null);
	}

	public SHComboBoxButton(JComboBox comboBox) {
		this.comboBox = comboBox;
		setOpaque(false);
		setRolloverEnabled(true);
	}

	public void setNaked(boolean naked) {
		this.naked = naked;
		setContentAreaFilled(!naked);
		repaint();
	}

	public boolean isNaked() {
		return naked;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		paintIcon(g);
	}

	/**
	 * Paints the chevron centred in a square of the button's height at the left of the button.
	 */
	public void paintIcon(Graphics g) {
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor((comboBox == null || comboBox.isEnabled()) ? SHUI.SCROLL_BUTTON_ARROW : SHUI.CHECKBOX_TICK_DISABLED);
		g2d.setStroke(SHButtonUI.getBorderStroke());
		float a = QuaneVikLookAndFeel.scale(3f), cx = Math.min(getWidth(), QuaneVikLookAndFeel.scale(24)) / 2f, cy = getHeight() / 2f;
		GeneralPath path = new GeneralPath();
		path.moveTo(cx - a, cy - a / 2);
		path.lineTo(cx, cy + a / 2);
		path.lineTo(cx + a, cy - a / 2);
		g2d.draw(path);
		g2d.dispose();
	}
}
