package utils.swing.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikFrame;

/**
 * A panel that uses a round rect border
 *
 */
public class RoundBorderPanel extends JPanel {
	private final boolean inverted;
	private Border border;
	private TitledBorder titleBorder = null;

	/**
	 * Create a new round border panel
	 */
	public RoundBorderPanel() {
		this(null);
	}

	/**
	 * Create a new round border panel
	 * @param title the title for the panel
	 */
	public RoundBorderPanel(String title) {
		this(title, false);
	}

	/**
	 * Create a new round border panel
	 * @param inverted whether or not the border should be drawn inverted in colour
	 */
	public RoundBorderPanel(boolean inverted) {
		this(null, inverted);
	}

	/**
	 * Create a new round border panel
	 * @param title the title for the panel
	 * @param inverted whether or not the border should be drawn inverted in colour
	 */
	public RoundBorderPanel(String title, boolean inverted) {
		this.inverted = inverted;
		// Every constructor builds the border here, so the panel always has a round rect border.
		setBorderText(title, inverted);
	}

	@Override
	public Component add(Component c) {
		Component ret = super.add(c);

		// Only components passed to add(Component) are coloured. Other add overloads do not pass
		// through here.
		if (c instanceof JPanel || c instanceof JCheckBox) {
			// Give added panels and check boxes the border's fill colour as their background
			c.setBackground(!inverted ? SHStyle.ROUNDRECTBORDER.getFillColor() : SHStyle.ROUNDRECTBORDER_INV.getFillColor());
		}

		return ret;
	}

	/**
	 * Create a filler panel, optionally using the darker panel background
	 * @param greenBackgroundMask whether to use the darker panel background
	 * @return the new panel
	 */
	public static JPanel getPaddyPanel(boolean greenBackgroundMask) {
		JPanel panel = new JPanel();

		// Without the flag the panel keeps its default background.
		if (greenBackgroundMask) {
			panel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		}

		return panel;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		if (titleBorder != null) {
			// Only a titled panel changes colour, using the label colour when enabled and grey
			// when disabled.
			titleBorder.setTitleColor(enabled ? (Color) UIManager.get("Label.foreground") : Color.GRAY);
		}
	}

	/**
	 * Set the text of the label for the panel
	 * @param title the text to show
	 */
	public void setBorderText(String title) {
		setBorderText(title, inverted);
	}

	/**
	 * Set the text of the label for the panel
	 * @param title the text to show
	 * @param inverted whether the background is inverted
	 */
	public void setBorderText(String title, boolean inverted) {
		// Uses the argument, not the field, so add() still colours children from the constructor's
		// choice.
		Border base = !inverted ? SHStyle.ROUNDRECTBORDER : SHStyle.ROUNDRECTBORDER_INV;

		if (title != null) {
			// The titled border is kept in a field so setEnabled can recolour the title after it
			// is wrapped.
			titleBorder = SHBorderFactory.createTitledBorder(base, title);
			// ABOVE_TOP puts the title above the round rect instead of on its line.
			titleBorder.setTitlePosition(TitledBorder.ABOVE_TOP);
			border = titleBorder;

			// The outer margin is 10 on top (5 when untitled) to leave room above the title.
			border = SHBorderFactory.createCompoundBorder(SHBorderFactory.createEmptyBorder(10, 3, 3, 3), border);
		} else {
			border = base;
			border = SHBorderFactory.createCompoundBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 5), border);
		}

		// Layers from outside in are margin, round rect, then a 7-pixel inner margin around the
		// contents.
		border = SHBorderFactory.createCompoundBorder(border, SHBorderFactory.createEmptyBorder(7, 7, 7, 7)); // inner margin
		setBorder(border);
	}

	public static void main(String[] args) {
		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		JPanel test = new JPanel(new GridLayout(1, 3));
		test.setBackground(Color.red);
		JPanel test1 = new RoundBorderPanel();
		JPanel test2 = new RoundBorderPanel("TEST");
		test.add(test1);
		test.add(test2);
		frame.getContentPane().add(test);
		frame.setVisible(true);
	}
}
