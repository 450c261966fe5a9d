package utils.swing.dialog.glassdialog;

import javax.swing.JComponent;
import javax.swing.RootPaneContainer;

import utils.swing.dialog.contents.FixedWidthComponent;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.panels.OKCancelDialogPanel;

/**
 * OK/Cancel dialog contents around a caller's panel, shown in its own AbstractGlassDialog of the
 * given width by showDialog, which returns when the dialog closes. isOK tells which way.
 */
public class PanelGlassDialog extends OKCancelDialogPanel {

    private final RootPaneContainer rootPane;
    private final String title;
    private final int width;
    private boolean decorated = true;
    private AbstractGlassDialog dialog;

    public PanelGlassDialog(RootPaneContainer rootPane, String title, int width, String okText, String cancelText) {
        super(okText, cancelText);
        this.rootPane = rootPane;
        this.title = title;
        this.width = width;
    }

    /**
     * The panel fills the content area; one that is not a FixedWidthComponent is wrapped in one.
     */
    public void setContentPanel(JComponent panel) {
        setContent(panel instanceof FixedWidthComponent ? (FixedWidthComponent) panel : new FixedWidthPanel(panel));
    }

    public void setDecorated(boolean decorated) {
        this.decorated = decorated;
    }

    public boolean showDecoration() {
        return decorated;
    }

    /**
     * The dialog of the current or last showDialog, null before the first.
     */
    public AbstractGlassDialog getDialog() {
        return dialog;
    }

    public void showDialog() {
        dialog = new AbstractGlassDialog(rootPane, width, this);
        dialog.setShowDecoration(showDecoration());
        dialog.setTitle(title);
        dialog.showDialog();
    }
}
