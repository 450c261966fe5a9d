/*
 * Static helpers that show option dialogs. Each one builds an OK/cancel or multi-choice dialog
 * panel, fills in the icon and content, and wraps the panel in an AbstractDialog with window
 * decoration. After showDialog returns, it reads the answer back from the panel. The OK/cancel
 * overloads call into one another, so the panel and width variants all reach the icon-taking
 * showOkCancelDialog.
 */
package utils.swing.dialog.jdialog;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.swing.customlaf.SHLF;
import utils.swing.dialog.contents.FixedWidthComponent;
import utils.swing.dialog.contents.FixedWidthLabel;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.panels.MultiChoiceDialogPanel;
import utils.swing.dialog.panels.OKCancelDialogPanel;

public class SHOptionPane
{
    public static boolean showOkCancelPanelDialog(Frame rpc, JPanel panel, String title, int width, String okButtonText, String cancelButtonText)
    {
        // Wraps a plain JPanel as a FixedWidthComponent so it can take the general path.
        return showOkCancelDialog(rpc, new FixedWidthPanel(panel), title, width, okButtonText, cancelButtonText);
    }

    public static boolean showOkCancelDialog(Frame rpc, FixedWidthComponent panel, String title, int width, String okButtonText, String cancelButtonText)
    {
        return showOkCancelDialog(rpc, panel, title, null, width, okButtonText, cancelButtonText);
    }

    /**
     * Returns whatever isOK reports once showDialog has returned; the title goes to the window
     * decoration, not inside the panel.
     */
    public static boolean showOkCancelDialog(Frame rpc, FixedWidthComponent panel, String title, Icon icon, int width, String okButtonText, String cancelButtonText)
    {
        OKCancelDialogPanel dialogPanel = new OKCancelDialogPanel(okButtonText, cancelButtonText);
        dialogPanel.setIcon(icon);
        dialogPanel.setContent(panel);

        AbstractDialog dialog = new AbstractDialog(rpc, width, dialogPanel);
        dialog.setTitle(title);
        dialog.setShowDecoration(true);
        dialog.showDialog();

        return dialogPanel.isOK();
    }
    
    public static boolean showOkCancelPanelDialog(Frame rpc, JPanel panel, String title, String okButtonText, String cancelButtonText)
    {
        // The width comes from the panel's own preferred width, passed through SHLF.unscale before
        // it reaches the dialog.
        Dimension d = panel.getPreferredSize();
        int width = SHLF.unscale(d.width);
        return showOkCancelPanelDialog(rpc, panel, title, width, okButtonText, cancelButtonText);
    }

    /**
     * A dialog version of the showConfirmDialog method in JOptionPane.
     * 
     * NOTE: This method takes a String for the message. To show a panel in that area,
     * use showOkCancelDialog with a FixedWidthComponent instead.
     */
    public static boolean showConfirmDialog(Frame rootPane, String message, String title, int width, String okText, String cancelText, Icon icon)
    {
        boolean decorated = true;
        OKCancelDialogPanel dialogPanel = new OKCancelDialogPanel(okText, cancelText);

        // Without window decoration the title is shown inside the panel
        if (!decorated)
        {
            dialogPanel.setTitle(title, message != null);
        }
        dialogPanel.setIcon(icon);

        // A null message leaves the dialog with no content. Newlines become HTML line breaks, so a
        // message of several lines keeps its breaks in the label.
        if (message != null)
        {
            FixedWidthLabel messageLabel = new FixedWidthLabel("<html>" + message.replaceAll("\n", "<BR>"));
            messageLabel.setVerticalAlignment(JLabel.TOP);
            dialogPanel.setContent(messageLabel);
        }

        AbstractDialog dialog = new AbstractDialog(rootPane, width, dialogPanel);
        dialog.setTitle(title);
        dialog.setShowDecoration(true);

        dialog.showDialog();

        return dialogPanel.isOK();
    }

    /**
     * Handles the message the same way as showConfirmDialog, then delegates; the result is
     * whatever getChoice reports after the dialog is shown.
     */
    public static int showChoiceConfirmDialog(Frame frame, String message, String title, Icon icon, String[] options)
    {
        FixedWidthComponent content = null;
        if (message != null)
        {
            FixedWidthLabel messageLabel = new FixedWidthLabel("<html>" + message.replaceAll("\n", "<BR>"));
            messageLabel.setVerticalAlignment(JLabel.TOP);
            content = messageLabel;
        }
        return showChoiceConfirmDialog(frame, content, title, icon, options);
    }

    public static int showChoiceConfirmDialog(Frame frame, FixedWidthComponent content, String title, Icon icon, String[] options)
    {
        MultiChoiceDialogPanel dialogPanel = new MultiChoiceDialogPanel(options);
        dialogPanel.setIcon(icon);

        if (content != null)
            dialogPanel.setContent(content);

        // The width here is fixed at 470, whatever the content.
        AbstractDialog dialog = new AbstractDialog(frame, 470, dialogPanel);
        dialog.setShowDecoration(true);
        dialog.setTitle(title);

        dialog.showDialog();

        return dialogPanel.getChoice();
    }
}
