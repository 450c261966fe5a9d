package utils.swing.dialog.glassdialog;

import java.awt.Dimension;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.panels.AbstractDialogPanel;
import utils.swing.dialog.panels.DialogHandler;
import utils.swing.dialog.panels.OKCancelDialogPanel;

/**
 * Modal glass dialog that hosts an AbstractDialogPanel, which calls back into it through
 * DialogHandler. The glass counterpart of AbstractDialog: the width is given unscaled, the height
 * follows the panel's contents.
 */
public class AbstractGlassDialog extends GlassDialog implements DialogHandler {
    protected final AbstractDialogPanel dialogPanel;
    private final int width;
    private JComponent closeRequestor;

    public AbstractGlassDialog(RootPaneContainer rootPane, int width, AbstractDialogPanel dialogPanel) {
        super(rootPane, QuaneVikLookAndFeel.scale(width), QuaneVikLookAndFeel.scale(100), true, true, false);
        this.width = QuaneVikLookAndFeel.scale(width);
        this.dialogPanel = dialogPanel;
        dialogPanel.setDialogHandler(this);
    }

    /**
     * Shows the dialog; being modal, this returns once it has been closed.
     */
    public void showDialog() {
        setVisible(true);
    }

    public void showDialog(boolean block) {
        setVisible(true, block);
    }

    @Override
    public void setVisible(boolean visible, boolean block) {
        if (visible) {
            dialogPanel.prepareToShow(width);
            JPanel root = dialogPanel.getRootComponent();
            if (root.getParent() != getContentPane()) getContentPane().add(root);
            initialiseDialogSize();
            if (dialogPanel.getFocusComponent() != null) setFocusComponent(dialogPanel.getFocusComponent());
        }
        super.setVisible(visible, block);
    }

    /**
     * Sizes the frame to the fixed width and the height the panel needs at that width.
     */
    public void initialiseDialogSize() {
        Dimension d = dialogPanel.getRootComponent().getPreferredSize();
        getContentPane().setPreferredSize(new Dimension(width, d.height));
        pack();
        updateBoundsForCenteredOnScreen();
    }

    /**
     * Lays the panel out again, after its contents changed, and resizes to it.
     */
    public void reinitDialogSize() {
        dialogPanel.prepareToShow(width);
        dialogPanel.getRootComponent().revalidate();
        initialiseDialogSize();
    }

    public void setDialogIconImage(Image image) {
        setFrameIcon(image == null ? null : new ImageIcon(image));
    }

    /**
     * The component that closed the dialog, usually the pressed button.
     */
    public JComponent getCloseRequestor() {
        return closeRequestor;
    }

    @Override
    public void setOkEnabled(boolean okEnabled) {
        if (dialogPanel instanceof OKCancelDialogPanel) ((OKCancelDialogPanel) dialogPanel).setOkEnabled(okEnabled);
    }

    @Override
    public void closeDialog(JComponent source) {
        closeRequestor = source;
        if (SwingUtilities.isEventDispatchThread()) setVisible(false);
        else SwingUtilities.invokeLater(() -> setVisible(false));
    }

    @Override
    public void okPressed() {
        if (dialogPanel instanceof OKCancelDialogPanel) ((OKCancelDialogPanel) dialogPanel).okPressed();
        else dialogPanel.invokeDefaultButton();
    }

    @Override
    public void cancelPressed() {
        if (dialogPanel instanceof OKCancelDialogPanel) ((OKCancelDialogPanel) dialogPanel).cancelPressed();
        else closeDialog(null);
    }

    @Override
    public void adjustSizeForContents() {
        initialiseDialogSize();
    }
}
