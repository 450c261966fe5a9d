/*
 * Shows a modal OK/Cancel dialog in a plain AWT dialog around a caller's panel and reports whether
 * OK was chosen. The overloads narrow down to one: a JPanel is wrapped in a FixedWidthPanel, a
 * missing icon becomes null, and a missing width is measured from the panel. The last overload
 * puts the content and icon into an OKCancelDialogPanel, hosts that in an AbstractDialog with the
 * given title and a window frame, shows it, and then reads the panel's OK state.
 */
package utils.swing.dialog.jdialog;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.Icon;
import javax.swing.JPanel;

import utils.swing.customlaf.SHLF;
import utils.swing.dialog.contents.FixedWidthComponent;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.panels.OKCancelDialogPanel;

public class SHOptionPane {

    public static boolean showOkCancelPanelDialog(Frame rpc,
                                                  JPanel panel, String title, int width,
                                                  String okButtonText, String cancelButtonText) {
        return showOkCancelDialog(rpc, new FixedWidthPanel(panel), title, width, okButtonText, cancelButtonText);
    }

    public static boolean showOkCancelDialog(Frame rpc,
                                             FixedWidthComponent panel, String title, int width,
                                             String okButtonText, String cancelButtonText) {
        return showOkCancelDialog(rpc, panel, title, null, width, okButtonText, cancelButtonText);
    }

    public static boolean showOkCancelDialog(Frame rpc,
                                             FixedWidthComponent panel, String title, Icon icon, int width,
                                             String okButtonText, String cancelButtonText) {

        OKCancelDialogPanel dialogPanel = new OKCancelDialogPanel(okButtonText, cancelButtonText);
        dialogPanel.setIcon(icon);
        dialogPanel.setContent(panel);
        AbstractDialog dialog = new AbstractDialog(rpc, width, dialogPanel);
        dialog.setTitle(title);
        dialog.setShowDecoration(true);

        // AbstractDialog makes itself modal, so this call returns only after the dialog is hidden,
        // and isOK can be read straight after it.
        dialog.showDialog();
        return dialogPanel.isOK();
    }


    public static boolean showOkCancelPanelDialog(Frame rpc, JPanel panel, String title,
                                                  String okButtonText, String cancelButtonText) {
        Dimension d = panel.getPreferredSize();
        // AbstractDialog passes the width it receives through QuaneVikLookAndFeel.scale, so the
        // measured preferred width goes through SHLF.unscale here rather than being used as it is.
        int width = SHLF.unscale(d.width);
        return showOkCancelPanelDialog(rpc, panel, title, width, okButtonText, cancelButtonText);
    }
}
