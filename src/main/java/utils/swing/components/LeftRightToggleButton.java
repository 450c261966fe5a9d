package utils.swing.components;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JToggleButton;

import utils.swing.customlaf.LeftRightToggleButtonUI;

/**
 * A toggle button with different text and colours for the left and right sides - i.e. what would be put to the left/right of the
 * actual button text label
 *
 */
public class LeftRightToggleButton extends JToggleButton implements LeftRightButtonInterface {
	public String leftText;
	public String rightText;
	private Color rightColour;
	/**
	 * Each toggle button gets its own UI instance, and both constructors install it.
	 */
	private LeftRightToggleButtonUI ui = new LeftRightToggleButtonUI();

	/**
	 * Create a new instance of this button
	 * @param text the button text
	 * @param icon the button icon
	 */
	public LeftRightToggleButton(String text, Icon icon) {
		super(text, icon);
		// Constructor text becomes the left text with no right text.
		setLeftRightText(text, null);
		setUI(ui);
	}

	/**
	 * Create a new instance of this button
	 */
	public LeftRightToggleButton() {
		setUI(ui);
	}

	@Override
	public void setLeftRightText(String leftText, String rightText) {
		// Both fields are stored even when null. If both are null, the text keeps its previous
		// value.
		this.leftText = leftText;
		this.rightText = rightText;

		// Always set the text - even if it is just the right text - this is so other sub components
		// like accessibility screen readers can see it
		if (leftText != null && rightText != null) {
			// The parts are joined by one space, so "123" and "12" give "123 12".
			setText(leftText + " " + rightText);
		} else if (leftText != null) {
			setText(leftText);
		} else if (rightText != null) {
			setText(rightText);
		}
	}

	@Override
	public void setRightColour(Color redForNegative) {
		this.rightColour = redForNegative;
	}

	@Override
	public Color getRightColour() {
		return rightColour;
	}

	@Override
	public String getLeftText() {
		return leftText;
	}

	@Override
	public String getRightText() {
		return rightText;
	}
}
