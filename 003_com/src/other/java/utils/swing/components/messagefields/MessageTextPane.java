/*
 * Styled text pane that hands the same placeholder handling to a MessageFieldHandler as the text
 * area does, and also keeps its foreground colour as paragraph attributes of its document.
 * getText, setText and clear ask the handler whether real text is present, so message text shown
 * in the pane is never returned as content.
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
    private Color foregroundColor;

    public MessageTextPane( String message , MessageFieldHandler.FilterListener filterListener ) {
        handler = new MessageFieldHandler(this, message, filterListener);
        handler.init();
        // The text-area font is used so that this pane looks like the plain text area variant.
        setFont(UIManager.getFont("TextArea.font"));
    }

    protected Color getDefaultTextColor() {
        return UIManager.getColor("TextArea.foreground");
    }

    /**
     * A styled document colours text through attributes rather than the component foreground, so
     * the colour is applied to every paragraph here. The value is also kept in a field for
     * getForeground. It returns early when no document is installed yet.
     */
    public void setForeground(Color c) {
        foregroundColor = c;
        StyledDocument doc = getStyledDocument();
        if (doc == null) {
            return;
        }
        SimpleAttributeSet attrs = new SimpleAttributeSet();
        StyleConstants.setForeground(attrs, c);
        doc.setParagraphAttributes(0, doc.getLength(), attrs, false);
        setDocument(doc);
        repaint();
    }

    /**
     * Returns the last colour passed to setForeground, or null if it was never called.
     */
    public Color getForeground() {
        return foregroundColor;
    }

    public String getText() {
        if ( handler.hasEnteredText() )
            return super.getText();

        return "";
    }

    /**
     * Null or empty input while unfocused is handed to handler.clear(). Non-empty input is shown
     * and switched back to the handler's default colour.
     */
    public void setText(String text) {
        if (text == null || text.length() == 0) {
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
