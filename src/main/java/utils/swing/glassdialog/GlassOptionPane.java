package utils.swing.glassdialog;

import javax.swing.Icon;
import javax.swing.RootPaneContainer;

import utils.swing.dialog.glassdialog.SHGlassOptionPane;

/**
 * Option pane shown as a glass dialog.
 */
public class GlassOptionPane {

    /**
     * One button per option; returns the index of the one pressed.
     */
    public static int showConfirmDialog(RootPaneContainer rpc, String message, String title, Icon icon, String[] options) {
        return SHGlassOptionPane.showChoiceConfirmDialog(rpc, message, title, icon, options);
    }
}
