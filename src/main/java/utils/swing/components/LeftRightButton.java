package utils.swing.components;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import utils.swing.SwingUtil;
import utils.swing.customlaf.LeftRightButtonUI;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.layout.GbPanel;

/**
 * A button with different text and colours for the left and right sides - i.e. what would be put to the left/right of the
 * actual button text label
 *
 */
public class LeftRightButton extends JButton implements LeftRightButtonInterface {
	public String leftText;
	public String rightText;
	private Color rightColour;
	/**
	 * Each button gets its own UI instance, and both constructors install it.
	 */
	private LeftRightButtonUI ui = new LeftRightButtonUI();

	/**
	 * Create a new instance of this button
	 * @param text the label text
	 * @param icon the icon for the component
	 */
	public LeftRightButton(String text, Icon icon) {
		super(text, icon);
		// Constructor text becomes the left text with no right text, so getLeftText matches the
		// label.
		setLeftRightText(text, null);
		setUI(ui);
	}

	/**
	 * Create a new instance of this button
	 */
	public LeftRightButton() {
		setUI(ui);
	}

	/**
	 * Set the left and right label for the button
	 * @param leftText the text to appear on the left of the button
	 * @param rightText the text to appear on the right of the button
	 */
	@Override
	public void setLeftRightText(String leftText, String rightText) {
		// Both fields are stored even when null. If both are null, the button text keeps its
		// previous value.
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

	/**
	 * Set the colour to apply to the entire right text
	 * @param redForNegative the colour to use
	 */
	@Override
	public void setRightColour(Color redForNegative) {
		// This only stores the colour, for callers of getRightColour. Nothing is repainted here.
		this.rightColour = redForNegative;
	}
	
	/**
	 * Test program: an enabled button with a grey right colour next to a disabled one with no
	 * right colour, both 300 wide.
	 */
	public static void main(String[] args) {
		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		Icon icon = UIManager.getIcon("OptionPane.informationIcon");

		LeftRightButton button = new LeftRightButton();
		button.setIcon(icon);
		button.setLeftRightText("123", "12");
		button.setUI(new LeftRightButtonUI());
		button.setHorizontalAlignment(SwingConstants.LEFT);
		button.setRightColour(Color.GRAY);

		LeftRightButton button2 = new LeftRightButton();
		button2.setLeftRightText("123", "12");
		button2.setUI(new LeftRightButtonUI());
		button2.setHorizontalAlignment(SwingConstants.LEFT);
		button2.setEnabled(false);
		SwingUtil.setWidth(button, 300);
		SwingUtil.setWidth(button2, 300);

		GbPanel panel = new GbPanel();
		panel.add(button, 0, 0, 1, 1, 1, 1, 10, 0);
		panel.add(button2, 0, 1, 1, 1, 1, 1, 10, 0);
		frame.getContentPane().add(panel);
		frame.setVisible(true);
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
