/*
 * Password field that shows a grey hint message while empty, with a MessageFieldHandler drawing
 * the hint and tracking whether real text was typed. While the hint is shown the echo character is
 * turned off ('\0') so the hint reads as plain text. Masking is restored when the field gains
 * focus or real text is set, and removed again when focus leaves an empty field.
 */
package utils.swing.components.messagefields;

import java.awt.event.FocusEvent;

import javax.swing.JPasswordField;
import javax.swing.UIManager;

import utils.ostools.OS;

public class MessagePasswordTextField extends JPasswordField implements MessageComponent {

	private MessageFieldHandler handler;
	/**
	 * Masking character restored whenever real input is displayed; '\0' passed to setEchoChar
	 * disables masking.
	 */
	private char echoChar;

	public MessagePasswordTextField(String message, MessageFieldHandler.FilterListener filterListener) {
		handler = new MessageFieldHandler(this, message, filterListener) {
			
			public void focusGained(FocusEvent e) {
				super.focusGained(e);
				MessagePasswordTextField.this.setEchoChar(MessagePasswordTextField.this.echoChar);
			}
			public void focusLost(FocusEvent e) {
				super.focusLost(e);
				// Calls the overridden getPassword, so this is empty whenever only the hint is
				// present.
				if (MessagePasswordTextField.this.getPassword().length == 0) {
					((JPasswordField) delegate).setEchoChar('\0');
				}
			}

			public void setDefaultColor() {
				super.setDefaultColor();
				MessagePasswordTextField.this.setEchoChar(MessagePasswordTextField.this.echoChar);
			}
		};
		handler.init();
		// Captured after handler.init() but before setEchoChar('\0') below; swapping the order
		// would save '\0' and masking could never come back.
		echoChar = getEchoChar();
		setFont(UIManager.getDefaults().getFont("TextField.font"));
		setBackground(UIManager.getDefaults().getColor("TextField.background"));
		setEchoChar('\0');		
		if (OS.isMacOS()) {			
			// On macOS a bullet character is used as the mask instead of the look-and-feel
			// default.
			echoChar = '\u2022';
		} 
	}
	
	public void setMessageText(String message) {
		handler.setMessageText(message);
		// The hint and the masking must agree: a hint shown with masking on would appear as dots.
		if (handler.isShowingMessage()) {
			setEchoChar('\0');
		} else {
			setEchoChar(echoChar);
		}
	}

	/**
	 * While the hint is displayed the handler reports no entered text, so callers get an empty
	 * array instead of the hint characters.
	 */
	public char[] getPassword() {
		if (handler.hasEnteredText()) {
			return super.getPassword();
		} else {
			return new char[0];
		}
	}
	
	/**
	 * Empty input restores the hint only when unfocused; a focused field is simply emptied so
	 * typing can start.
	 */
	public void setText(String text) {
		if (text == null || text.length() == 0) {
			if (!hasFocus()) {
				handler.clear();
				setEchoChar('\0');
			} else {
				super.setText("");
			}
		} else {
			super.setText(text);
			handler.setDefaultColor();
		}
		repaint();
	}
	
	public void clear() {
		handler.clear();
		if (!hasFocus()) {
			super.setText(handler.getSearchText());
			handler.setGrayColor();
			setEchoChar('\0');
		} else {
			super.setText("");
		}
	}
	
	public boolean hasEnteredText() {
		return handler.hasEnteredText();
	}
	
	public void imitateHasFocus() {
		handler.focusGained(null);
		super.setText("");
	}
}
