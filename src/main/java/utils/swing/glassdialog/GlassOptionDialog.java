package utils.swing.glassdialog;

import javax.swing.Icon;
import javax.swing.RootPaneContainer;
import javax.swing.UIManager;

import utils.swing.dialog.glassdialog.SHGlassOptionPane;

/**
 * Lets the user pick one of a list of options in a glass dialog.
 */
public class GlassOptionDialog {
    private final RootPaneContainer rootPane;
    private final String title;
    private final String message;
    private final Icon icon;
    private final String[] options;
    private final int defaultOption;

    public GlassOptionDialog(RootPaneContainer rootPane, String title, String message, Icon icon, String[] options, int defaultOption) {
        this.rootPane = rootPane;
        this.title = title;
        this.message = message;
        this.icon = icon;
        this.options = options;
        this.defaultOption = defaultOption;
    }

    /**
     * Shows the dialog; returns the index of the chosen option, or -1 on cancel.
     */
    public int getOption() {
        return SHGlassOptionPane.showOptionDialog(rootPane, message, title, icon, options, defaultOption,
                UIManager.getString("OptionPane.okButtonText"));
    }
}
