/*
 * Text area that hands placeholder handling to a MessageFieldHandler bound to itself. The handler
 * decides whether real text has been entered, and getText, setText and clear consult it, so
 * message text shown while the area is empty is never returned as content.
 */
package utils.swing.components.messagefields;

import javax.swing.JTextArea;

public class MessageTextArea extends JTextArea implements MessageComponent {

    private final MessageFieldHandler handler;

        public MessageTextArea( String message , MessageFieldHandler.FilterListener filterListener ) {
            handler = new MessageFieldHandler(this, message, filterListener);
            handler.init();
        }

        public String getText() {
            if ( handler.hasEnteredText() )
                return super.getText();

            return "";
        }

        /**
         * Null or empty input while unfocused goes only to handler.clear(), which leaves the
         * display to the handler. While focused, the area is simply emptied so the user can type.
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

            repaint(); // force repaint
        }

        /**
         * Unlike setText, this writes the handler's search text and calls setGrayColor itself when
         * the area has no focus.
         */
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
            handler.setMessageText( message );
        }

        public boolean hasEnteredText() {
            return handler.hasEnteredText();
        }
    }
