package utils.swing.components;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.text.DefaultCaret;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import utils.swing.customlaf.SHBorderFactory;

/**
 * A text label that wraps on any size changes like a {@code JTextArea} but allows the font
 * to be set directly through its style
 */
public class JWrapTextPaneLabel extends JTextPane {

	/**
	 * New wrap text pane
	 * @param label the initial text for the component
	 */
	public JWrapTextPaneLabel(String label) {
		// The text is set after the no-arg chain, so it gets the label font and colours set up
		// there.
		this();
		setText(label);
	}

	/**
	 * New wrap text pane
	 */
	public JWrapTextPaneLabel() {
		this(false);
	}

	/**
	 * New wrap text pane
	 * @param enableCopy whether to allow text selection/copying from the component
	 */
	public JWrapTextPaneLabel(boolean enableCopy) {
		// Keep the caret from moving (and scrolling the pane) when the text changes
		DefaultCaret caret = (DefaultCaret) getCaret();
		// With NEVER_UPDATE, setText does not move the caret, so the pane does not scroll to the
		// end of new text.
		caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);

		setOpaque(false);
		setBorder(SHBorderFactory.createEmptyBorder());
		setFont(UIManager.getFont("Label.font"));
		// When copying is off the pane is disabled, so its disabled colour must match the label
		// colour.
		setDisabledTextColor(UIManager.getColor("Label.foreground"));
		setBackground(getBackground());
		setEditable(false);
		// Disabled means no text can be selected or copied.
		setEnabled(enableCopy);
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension superPreferred = super.getPreferredSize();
		// Reports at most 1 pixel of width (a natural 240 becomes 1) so the layout sets the width
		// and the text wraps to it. The height stays the unwrapped value.
		return new Dimension((int) Math.min(1.0, superPreferred.getWidth()), (int) superPreferred.getHeight());
	}

	/**
	 * Center the text in the pane
	 */
	public void center() {
		StyledDocument doc = (StyledDocument) getDocument();
		SimpleAttributeSet center = new SimpleAttributeSet();
		StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
		// With false the centre alignment is merged into the paragraphs' existing attributes
		// instead of replacing them.
		doc.setParagraphAttributes(0, doc.getLength(), center, false);
	}

	@Override
	public void setForeground(Color fg) {
		super.setForeground(fg);
		// Keeps the disabled colour in step so a pane that does not allow copying still shows the
		// new colour.
		setDisabledTextColor(fg);

	}
}
