package utils.swing.components.messagefields;

/**
 * A text component that shows a grey message while nothing has been entered.
 */
public interface MessageComponent {
    void setMessageText(String message);

    void clear();
}
