package utils.swing.dialog.glassdialog;

import java.awt.BorderLayout;

import javax.swing.JProgressBar;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import utils.swing.dialog.contents.FixedWidthLabel;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.panels.OKCancelDialogPanel;

/**
 * A message with a running progress bar and one button that closes it. complete() closes it when
 * the work is done.
 */
public class ProgressGlassDialog extends AbstractGlassDialog {

    public ProgressGlassDialog(RootPaneContainer rootPane, String message, String title, String buttonText) {
        super(rootPane, 450, new OKCancelDialogPanel(buttonText));
        FixedWidthPanel content = new FixedWidthPanel(new BorderLayout(0, 10));
        content.add(new FixedWidthLabel("<html>" + message), BorderLayout.NORTH);
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        content.add(bar, BorderLayout.SOUTH);
        dialogPanel.setContent(content);
        setShowDecoration(true);
        setTitle(title);
    }

    /**
     * Shows the dialog and returns straight away.
     */
    public void showNoBlock() {
        SwingUtilities.invokeLater(() -> setVisible(true, false));
    }

    public void complete() {
        closeDialog(null);
    }
}
