/*
 * Styled text pane with hint-message behaviour delegated to a MessageFieldHandler, like the other
 * message fields. The foreground colour is applied as paragraph attributes over the whole styled
 * document, and the last colour set is kept in a field that getForeground returns. getText returns
 * "" while only the hint is present.
 */
package utils.swing.components.messagefields;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class MessageTextPane extends JTextPane implements MessageComponent {

	private final MessageFieldHandler handler;
	/**
	 * Last colour passed to setForeground; null until it is first called.
	 */
	private Color foregroundColor;

	public MessageTextPane(String message, MessageFieldHandler.FilterListener filterListener) {
		handler = new MessageFieldHandler(this, message, filterListener);
		handler.init();
		setFont(UIManager.getFont("TextArea.font"));
	}
	
	/**
	 * Colour used for normal text, taken from the look-and-feel's text area settings.
	 */
	protected Color getDefaultTextColor() {
		return UIManager.getColor("TextArea.foreground");
	}

	public void setForeground(Color c) {
		foregroundColor = c;
		StyledDocument doc = getStyledDocument();
	    // Without a document there is nothing to recolour; the colour is still recorded above and
	    // returned by getForeground.
	    if (doc == null) { 
	    	return;
	    }
	    SimpleAttributeSet attrs = new SimpleAttributeSet();
	    StyleConstants.setForeground(attrs, c);
	    // Colours every paragraph from offset 0 to the end; false merges this attribute into the
	    // existing ones instead of replacing them.
	    doc.setParagraphAttributes(0, doc.getLength(), attrs, false);
	    setDocument(doc);
	    repaint();
	}
	
	public Color getForeground() {
		return foregroundColor;
	}
	
	public String getText() {
		if (handler.hasEnteredText()) {
			return super.getText();
		} else {
			return "";
		}
	}
	
	public void setText(String text) {
		if (text == null || text.length() == 0) {
			// Empty text restores the hint only when the pane is unfocused.
			if (!hasFocus()) {
				handler.clear();					
			} else {
				super.setText("");
			}
		} else {
			super.setText(text);
			handler.setDefaultColor();
		}
		repaint();
	}
	
	public boolean hasEnteredText() {
		return handler.hasEnteredText();
	}
	
	public void clear() {
		handler.clear();
		if (!hasFocus()) {
			super.setText(handler.getSearchText());
			handler.setGrayColor();
		} else {
			super.setText("");
		}
	}

	public void setMessageText(String message) {
		handler.setMessageText(message);
	}
}
