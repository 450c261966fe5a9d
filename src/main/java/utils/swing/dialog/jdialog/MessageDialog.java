/*
 * Builds modal message dialogs. getDialog fills an OKCancelDialogPanel with the icon and an
 * optional HTML label for the message, and puts the title inside the panel when the dialog is
 * undecorated. It then wraps the panel in a MessageDialog, whose window title is set only when the
 * dialog is decorated. The constructor keeps the same panel, so isOKResult can read its OK state
 * after the AbstractDialog base has shown and hidden the dialog. getDecoratedDialog is getDialog
 * with decorated set to true.
 */
package utils.swing.dialog.jdialog;

import java.awt.Frame;

import javax.swing.Icon;
import javax.swing.SwingConstants;

import utils.swing.dialog.contents.FixedWidthLabel;
import utils.swing.dialog.panels.OKCancelDialogPanel;

/**
 * Modal dialog displaying a message with an OK and an optional cancel button.
 *
 */
public class MessageDialog extends AbstractDialog {
    private final OKCancelDialogPanel                      okCancelDialogPanel;

    private MessageDialog(Frame rootPane,
                          int width,
                          OKCancelDialogPanel okCancelDialogPanel) {
        super(rootPane, width, okCancelDialogPanel);
        setShowDecoration(true);
        this.okCancelDialogPanel  = okCancelDialogPanel;
   }

    public static MessageDialog getDecoratedDialog(Frame rootPane, int width,
                                                   final String message,
                                                   final String title,
                                                   final String okText,
                                                   final String cancelText,
                                                   final Icon icon) {

        return getDialog(rootPane, width, message, title, okText, cancelText, icon, true);
    }

    public static MessageDialog getDialog(Frame rootPane, int width,
                                          final String message,
                                          final String title,
                                          final String okText,
                                          final String cancelText,
                                          final Icon icon,
                                          final boolean decorated) {

        OKCancelDialogPanel dialogPanel = new OKCancelDialogPanel(okText, cancelText);
        if (!decorated) {
            // An undecorated dialog has no title bar, so the title is shown inside the panel
            // instead; the flag passed is whether a message was given.
            dialogPanel.setTitle(title, message != null);
        }

        dialogPanel.setIcon(icon);

        if (message != null) {
            // The html prefix makes the label render its text as HTML. When the message is null,
            // no content is set at all.
            FixedWidthLabel messageLabel = new FixedWidthLabel("<html>" + message);
            messageLabel.setVerticalAlignment(SwingConstants.TOP);
            dialogPanel.setContent(messageLabel);
        }
        MessageDialog dialog = new MessageDialog(rootPane, width, dialogPanel);
        // Replaces the true set in the constructor, so this flag alone decides whether
        // AbstractDialog removes the window frame when the dialog is first shown.
        dialog.setShowDecoration(decorated);
        if (decorated) {
            dialog.setTitle(title);
        }
        return dialog;
    }

    /**
     * Whether the dialog was closed with OK.
     */
    public boolean isOKResult() {
        // Delegates to the panel kept by the constructor. showDialog blocks while the modal dialog
        // is open, so callers read this after showDialog returns.
        return okCancelDialogPanel.isOK();
    }
}
