/*
 * Text area that shows a hint message when it holds no real text, with a MessageFieldHandler
 * tracking the hint state. getText hides the hint from callers by returning "" until real text is
 * entered. Setting empty text brings the hint back only when the area lacks focus.
 */
package utils.swing.components.messagefields;

import javax.swing.JTextArea;

public class MessageTextArea extends JTextArea implements MessageComponent {
	
	private final MessageFieldHandler handler;

	public MessageTextArea(String message, MessageFieldHandler.FilterListener filterListener) {
		handler = new MessageFieldHandler(this, message, filterListener);
		handler.init();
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
			// Unfocused, the handler puts the hint back rather than leaving a blank area.
			if (!hasFocus()) {
				handler.clear();					
			} else {
				super.setText("");
			}
		} else {
			super.setText(text);
			// Non-empty text is real input, so the colour switches from hint grey to normal.
			handler.setDefaultColor();
		}
		repaint();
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

	public boolean hasEnteredText() {
		return handler.hasEnteredText();
	}
	
}
