/*
 * Builds message dialogs around an OKCancelDialogPanel through static factories, since the
 * constructor is private. getDialog puts an optional HTML message into the panel and places the
 * title either in the frame's title bar when decorated or inside the panel otherwise. The
 * getDecoratedDialog overloads cover the decorated case, using a width of 450 when none is given.
 * After the dialog closes, isOKResult reports the panel's OK state.
 */
package utils.swing.dialog.glassdialog;

import javax.swing.Icon;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;

import utils.swing.dialog.contents.FixedWidthLabel;
import utils.swing.dialog.panels.OKCancelDialogPanel;

public class MessageGlassDialog extends AbstractGlassDialog {

    private final OKCancelDialogPanel okCancelDialogPanel;

    private MessageGlassDialog(RootPaneContainer rootPane, int w, OKCancelDialogPanel contentPanel) {
        super(rootPane, w, contentPanel);
        // Default only; getDialog overrides it with its decorated flag right after construction.
        setShowDecoration(true);

        okCancelDialogPanel = contentPanel;
    }

    public OKCancelDialogPanel getDialogPanel() {
        return okCancelDialogPanel;
    }

    public static MessageGlassDialog getDecoratedDialog(RootPaneContainer rootPane, int w, String title, String okText, Icon icon) {
        return getDecoratedDialog(rootPane, w, null, title, okText, null, icon);
    }

    public static MessageGlassDialog getDecoratedDialog(RootPaneContainer rootPane, int w, String message, String title, String okText,
            String cancelText, Icon icon) {
        return getDialog(rootPane, w, message, title, okText, cancelText, icon, true);
    }

    public static MessageGlassDialog getDialog(RootPaneContainer rootPane, int w, String message, String title, String okText,
            String cancelText, Icon icon, boolean decorated) {
        OKCancelDialogPanel dialogPanel = new OKCancelDialogPanel(okText, cancelText);
        if (!decorated) {
            // Without a title bar the panel shows the title itself, and is told whether a message
            // follows it.
            dialogPanel.setTitle(title, message != null);
        }
        dialogPanel.setIcon(icon);
        if (message != null) {
            // The <html> prefix makes the label render the message as HTML; top alignment keeps
            // short text at the top of the content area.
            FixedWidthLabel messageLabel = new FixedWidthLabel("<html>" + message);
            messageLabel.setVerticalAlignment(SwingConstants.TOP);
            dialogPanel.setContent(messageLabel);
        }
        MessageGlassDialog dialog = new MessageGlassDialog(rootPane, w, dialogPanel);
        dialog.setShowDecoration(decorated);
        // Decorated dialogs show the title in the frame's title bar instead of in the panel.
        if (decorated) {
            dialog.setTitle(title);
        }
        return dialog;
    }
    
    public static MessageGlassDialog getDecoratedDialog(RootPaneContainer rootPane, String title, String okText, Icon icon) {
        return getDecoratedDialog(rootPane, title, okText, null, icon);
    }

    public static MessageGlassDialog getDecoratedDialog(RootPaneContainer rootPane, String title, String okText, String cancelText, Icon icon) {
        return getDecoratedDialog(rootPane, 450, null, title, okText, cancelText, icon);
    }

    public static MessageGlassDialog getDecoratedDialog(RootPaneContainer rootPane, String message, String title, String okText,
            String cancelText, Icon icon) {
        return getDecoratedDialog(rootPane, 450, message, title, okText, cancelText, icon);
    }

    public boolean isOKResult() {
        return okCancelDialogPanel.isOK();
    }
}
