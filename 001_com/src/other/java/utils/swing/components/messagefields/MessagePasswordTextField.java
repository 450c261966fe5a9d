/*
 * Password field that shows a hint message as plain text while nothing is entered and masks real
 * input with an echo character. A MessageFieldHandler subclass tracks the hint, and its focus and
 * color hooks switch the echo character between '\0' (hint readable) and the stored echoChar.
 */
package utils.swing.components.messagefields;

import java.awt.event.FocusEvent;
import java.util.Arrays;

import javax.swing.JPasswordField;
import javax.swing.UIManager;
import javax.swing.text.Document;
import javax.swing.text.Segment;

import utils.swing.customlaf.SHPasswordFieldUI;

/**
 * A {@linkplain JPasswordField} with a hint message back-dropped on it...
 */
public class MessagePasswordTextField extends JPasswordField implements MessageComponent {

    private final MessageFieldHandler handler;
    /**
     * Echo character put back whenever real input is shown; its final value is set at the end of
     * the constructor from the custom look and feel.
     */
    private char echoChar;

    public MessagePasswordTextField(String text, MessageFieldHandler.FilterListener filterListener) {
        super();
        handler = new MessageFieldHandler(this, text, filterListener) {
            public void focusGained(FocusEvent event) {
                super.focusGained(event);
                MessagePasswordTextField.this.setEchoChar(MessagePasswordTextField.this.echoChar);
            }

            public void focusLost(FocusEvent event) {
                super.focusLost(event);
                // getPassword is overridden below to return an empty array while no text has been
                // entered, so this test is also true while the hint is displayed.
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
        echoChar = getEchoChar();
        setFont(UIManager.getDefaults().getFont("TextField.font"));

        setBackground(UIManager.getDefaults().getColor("TextField.background"));
        setEchoChar('\0'); // Show the hint message as plain text until a password is entered
        echoChar = SHPasswordFieldUI.getEchoChar();
    }

    static public boolean HIDE_PASSWORD_ON_NON_MACOS = false;

    public void setMessageText(String text) {
        handler.setMessageText(text);
        // Checks the handler after the update: while the hint shows, the echo is '\0' so the
        // message can be read; otherwise masking resumes.
        if (handler.isShowingMessage()) {
            setEchoChar('\0');
        } else {
            setEchoChar(echoChar);
        }
    }

    public String getText() {
        if (handler.hasEnteredText())
            return super.getText();
        else
            return "";
    }

    public char[] getPassword() {
        if (handler.hasEnteredText())
            return super.getPassword();
        else
            return new char[0];
    }

    public void setText(String text) {

        // Null or empty text sends an unfocused field back to the hint through clear, while a
        // focused field just goes blank.
        if (text == null || text.length() == 0) {
            if (!hasFocus())
                clear();
            else
                super.setText("");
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
            // Going through setMessageText drops the echo char to '\0' so the hint is not masked.
            setMessageText(handler.getSearchText());
        } else {
            super.setText("");
        }
    }

    public void imitateHasFocus() {
        // Passing null runs the handler's focus logic, including restoring the echo char, without
        // a real focus event.
        handler.focusGained(null);
        super.setText("");
    }

    @Override
    public void setEchoChar(char c) {
        super.setEchoChar(c);
    }

    public void expungePasswordFromMemory() {
        try {
            Document doc = this.getDocument();
            Segment txt = new Segment();
            // Every slot of the Segment's array is zeroed, not just doc.getLength() chars; any
            // failure is printed and swallowed.
            doc.getText(0, doc.getLength(), txt);
            char[] sga = txt.array;
            if (sga != null) {
                Arrays.fill(sga, (char) 0);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
}
