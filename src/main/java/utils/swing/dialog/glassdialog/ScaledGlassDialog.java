/*
 * Lets callers build a glass dialog from either a root pane container or a layered pane inside
 * one, scaling width and height the same way in both cases.
 */
package utils.swing.dialog.glassdialog;

import javax.swing.JLayeredPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import utils.swing.customlaf.QuaneVikLookAndFeel;

/**
 * Callers pass unscaled width and height; both go through QuaneVikLookAndFeel.scale before
 * reaching GlassDialog.
 */
public class ScaledGlassDialog extends GlassDialog {

    public ScaledGlassDialog(RootPaneContainer rootPane, int w, int h, boolean modal, boolean makeVisible, boolean tint) {
        super(rootPane, QuaneVikLookAndFeel.scale(w), QuaneVikLookAndFeel.scale(h), modal, makeVisible, tint);
    }

    public ScaledGlassDialog(JLayeredPane rootPane, int w, int h, boolean modal, boolean makeVisible, boolean tint) {
        // The layered pane is replaced by its nearest RootPaneContainer ancestor; when it has
        // none, getAncestorOfClass returns null and that null is passed on to GlassDialog.
        super((RootPaneContainer) SwingUtilities.getAncestorOfClass(RootPaneContainer.class, rootPane), QuaneVikLookAndFeel.scale(w), QuaneVikLookAndFeel.scale(h), modal, makeVisible, tint);
    }

}
