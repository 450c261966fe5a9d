/*
 * A JButton holding a separate left and right text, combined into the button's ordinary text, plus
 * a right-side colour, with a LeftRightButtonUI delegate installed at construction; main builds a
 * demo frame with an enabled icon button and a disabled plain one.
 */
package utils.swing.components;

import java.awt.Color;
import java.awt.GridBagConstraints;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import utils.swing.SwingUtil;
import utils.swing.customlaf.LeftRightButtonUI;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanel;

public class LeftRightButton extends JButton implements LeftRightButtonInterface {
	public String leftText;
	public String rightText;
	
	private Color rightColour;
	private LeftRightButtonUI ui = new LeftRightButtonUI();
	
	public LeftRightButton(String text, Icon icon) {
		super(text, icon);
		setLeftRightText(text, null);
		// The ui field is assigned only after the JButton constructor returns, so this call
		// replaces the default delegate the superclass installed.
		setUI(ui);
	}
	
	public LeftRightButton() {
		setUI(ui);
	}

	/**
	 * Keeps the current left text; before any left text is set that is null, so the right text
	 * alone becomes the button text.
	 */
	public void setRightText(String rightText) {
		setLeftRightText(leftText, rightText);
	}
	
	/**
	 * Both parts are joined by one space, e.g. "123" and "12" give "123 12"; when both are null
	 * the fields are cleared but the visible text is left as it was.
	 */
	public void setLeftRightText(String leftText, String rightText) {
		this.leftText = leftText;
		this.rightText = rightText;
		if (leftText != null && rightText != null) {
			setText(leftText+" "+rightText);
		}
		else if (leftText != null) {
			setText(leftText);
		}
		else if (rightText != null) {
			setText(rightText);
		}
	}
	
	public void setRightColour(Color c) {
		this.rightColour=c;
	}
	
	public static void main(String[] args) {
		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		
		Icon icon = UIManager.getIcon("OptionPane.informationIcon");
		LeftRightButton button1 = new LeftRightButton();
		button1.setIcon(icon);
		button1.setLeftRightText("123", "12");
		button1.setUI(new LeftRightButtonUI());
		button1.setHorizontalAlignment(SwingConstants.LEFT);
		button1.setRightColour(Color.GRAY);
		
		LeftRightButton button2 = new LeftRightButton();
		button2.setLeftRightText("123", "12");
		button2.setUI(new LeftRightButtonUI());
		button2.setHorizontalAlignment(SwingConstants.LEFT);
		button2.setEnabled(false);
		
		SwingUtil.setWidth(button1, QuaneVikLookAndFeel.scale(300));
		SwingUtil.setWidth(button2, QuaneVikLookAndFeel.scale(300));
		
		GbPanel panel = new GbPanel();
		panel.add(button1, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
		panel.add(button2, 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
		
		frame.getContentPane().add(panel);
		
		frame.setVisible(true);
	}

	public Color getRightColour() {
		return rightColour;
	}

	public String getLeftText() {
		return leftText;
	}

	public String getRightText() {
		return rightText;
	}
}
