package utils.swing.dialog.jdialog;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

import utils.ostools.OS;
import utils.swing.SwingUtil;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.panels.AbstractDialogPanel;
import utils.swing.dialog.panels.DialogHandler;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.icons.SafeDialogIcon;

/**
 * Modal AWT dialog that hosts an AbstractDialogPanel, which calls back into it through
 * DialogHandler.
 */
public class AbstractDialog extends Dialog implements DialogHandler {
    private final int      width;
    private final Frame    rootPane;
    protected final AbstractDialogPanel   dialogPanel;
    private boolean        showDecoration;
    private JComponent     closeRequestor;

    public AbstractDialog(Frame rootPane,
                          int width,
                          AbstractDialogPanel dialogPanel) {
        super(rootPane);
        this.rootPane     = rootPane;
        // The width is stored already scaled, so callers pass unscaled values.
        this.width        = QuaneVikLookAndFeel.scale(width);
        this.dialogPanel  = dialogPanel;
        dialogPanel.setDialogHandler(this);
        add(dialogPanel.getRootComponent());
        // Because the dialog is modal, setVisible(true), and so showDialog, blocks until the
        // dialog is hidden.
        setModal(true);
    }

    public void setDialogIconImage(final Image image) {
        SafeDialogIcon.setDialogIcon(this, image);
    }

    /**
     * Display the dialog
     */
    public void showDialog() {
        setVisible(true);
    }

    @Override
    public void setVisible(boolean visible) {
        // Preparing and sizing are redone on every show, not at construction; the decoration is
        // taken off at the first show only, as a dialog shown again is still undecorated.
        if (visible) {
            dialogPanel.prepareToShow(width);
            initialiseDialogSize();

            if (!showDecoration && !isUndecorated()) {
                // On Windows an undecorated dialog gets a line border wrapped around the panel's
                // existing border.
                if (OS.isWindows()) {
                    JPanel rootComponent = dialogPanel.getRootComponent();
                    Border existingBorder = rootComponent.getBorder();
                    Border newBorder = BorderFactory.createLineBorder(SHStyle.BORDER_COLOR);
                    Border compound = BorderFactory.createCompoundBorder(newBorder, existingBorder);
                    rootComponent.setBorder(compound);
                }

                // Dialog only allows setUndecorated while it is not displayable, so this must run
                // before super.setVisible.
                setUndecorated(true);
            }
        }
        super.setVisible(visible);
    }

    /***
     * Set the size of the dialog based on the root panels preferred height
     */
    private void initialiseDialogSize() {
        // Force the width of the inner panel to be width, and let this determine the height of the dialog
        // Otherwise it is possible that the word wrap will kick in on the text, resulting in the OK
        // button not being displayed!
        JPanel rootComponent = dialogPanel.getRootComponent();
        SwingUtil.setWidth(rootComponent, width);

        Dimension preferredSize = dialogPanel.getRootComponent().getPreferredSize();

        // The decoration height allowance is added whether or not the dialog is decorated.
        setSize(preferredSize.width,
                preferredSize.height + QuaneVikFrame.EMPTY_WINDOW_DECORATIONS_HEIGHT);

        // With no owner frame, the dialog keeps its default location.
        if (rootPane != null) {
            setLocationRelativeTo(rootPane);
        }
    }

    public void setShowDecoration(boolean showDecoration) {
        this.showDecoration = showDecoration;
    }

    @Override
    public void setOkEnabled(boolean enabled) {
        if (dialogPanel instanceof OKCancelDialogPanel) {
            ((OKCancelDialogPanel) dialogPanel).setOkEnabled(enabled);
        }
    }

    public void closeDialog() {
        setVisible(false);
    }

    @Override
    public void okPressed() {
        if (dialogPanel instanceof OKCancelDialogPanel) {
            ((OKCancelDialogPanel) dialogPanel).okPressed();
        }
        else {
           // Panels without OK/cancel handling fall back to their default button.
           dialogPanel.invokeDefaultButton();
        }
    }

    @Override
    public void cancelPressed() {
        // Cancel only hides the dialog and leaves closeRequestor unchanged.
        closeDialog();
    }

    @Override
    public void adjustSizeForContents() {
        initialiseDialogSize();
    }

    @Override
    public void closeDialog(JComponent closeRequestor) {
        this.closeRequestor = closeRequestor;
        setVisible(false);
    }

}
