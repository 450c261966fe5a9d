/*
 * Text field that shows a gray hint message until the user types, with MessageFieldHandler holding
 * the hint and its colors. Both constructors build the handler and call init on it before the
 * field is used.
 */
package utils.swing.components.messagefields;

import javax.swing.JTextField;

/**
 * This is an extension of {@linkplain JTextField} that supports showing a gray hint text, that will
 * disappear once the user types something in the field.
 */
public class MessageTextField extends JTextField implements MessageComponent {

    private final MessageFieldHandler handler;

    public MessageTextField(String text, MessageFieldHandler.FilterListener filterListener) {
        super();
        handler = new MessageFieldHandler(this, text, filterListener);
        handler.init();
    }

    public MessageTextField(int cols, String text, MessageFieldHandler.FilterListener filterListener) {
        super(cols);
        handler = new MessageFieldHandler(this, text, filterListener);
        handler.init();
    }

    /**
     * While the handler reports no entered text, the field's content is the hint, so an empty
     * string is returned instead.
     */
    public String getText() {
        if (handler.hasEnteredText())
            return super.getText();
        else
            return "";
    }

    public void setText(String text) {
        // Null or empty input returns an unfocused field to the gray hint, while a focused one is
        // simply emptied so typing can start.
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
        } else {
            super.setText("");
        }
    }

    public void setMessageText(String msg) {
        handler.setMessageText(msg);
    }
}
