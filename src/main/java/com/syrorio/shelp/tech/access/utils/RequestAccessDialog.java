/*
 * Shows a confirmation dialog in which the technician edits the text sent with an access request,
 * then stores what they typed. The static getMessage reads the saved message from TechProperties,
 * or builds a default from the technician's name. It builds the dialog with that text and shows
 * it. On OK it trims the edited text, saves it back under the same property and returns it. The
 * text area sits in a scroll pane whose height is capped, and each key release resizes the dialog
 * to fit the new content. The "don't ask again" answer is kept as a boolean string in a separate
 * property.
 */
package com.syrorio.shelp.tech.access.utils;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.tech.utils.ConfirmationDialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.RootPaneContainer;

import utils.swing.components.JWrapLabel;
import utils.swing.components.debug.SHDebugTextArea;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.contents.FixedWidthGbPanel;
import utils.swing.images.ImageLoader;

public class RequestAccessDialog extends ConfirmationDialog {
    /**
     * Scaled upper bound on the scroll pane's height, so longer text scrolls instead of making the
     * dialog taller.
     */
    private static final int maxHeight = SHLF.scale(200);
    private SHDebugTextArea area;

    public RequestAccessDialog(String existing) {
        super(Language.get("RA_TITLE"), null, Language.get("RA_MODE"), Language.get("CANCEL"));
        initDialogUI(existing);
    }

    private void initDialogUI(String existing) {
        setIcon(ImageLoader.getImageIcon(TechnicianIcons.REQUEST_ACCESS_DIALOG));
        FixedWidthGbPanel accessContent = new FixedWidthGbPanel(new ScaledInsets(0, 0, 15, 0));

        JLabel message = new JWrapLabel(Language.get("RA_CONFIGURE"));
        accessContent.add(message, 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        area = new SHDebugTextArea(existing);
        area.setLineWrap(true);
        JScrollPane scroller = new JScrollPane(area) {
            @Override
            public Dimension getPreferredSize() {
                return adjustHeight(super.getPreferredSize());
            }

            @Override
            public Dimension getMinimumSize() {
                // The minimum is taken from the preferred size, so the layout cannot squeeze the
                // area below its content height, up to the cap.
                return adjustHeight(super.getPreferredSize());
            }

            private Dimension adjustHeight(Dimension dim) {
                // For example, with maxHeight at 200, a preferred height of 340 becomes 200, while
                // a height of 120 stays 120.
                dim.height = Math.min(dim.height, maxHeight);
                return dim;
            }

        };
        accessContent.add(scroller, 0, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        // Typing changes the area's preferred size, so the dialog is measured again after every
        // key.
        area.addKeyListener(new AreaKeyListener());

        setContent(accessContent);
    }

    class AreaKeyListener extends KeyAdapter {
        @Override
        public void keyReleased(KeyEvent e) {
            // Recomputes the dialog size from the content's new preferred height, then repaints
            // it.
            dialog.reinitDialogSize();
            dialog.repaint();
        }
    }

    @Override
    protected boolean isDontAskAgain() {
        String prop = TechProperties.INSTANCE.getProp(TechProperties.PROP_RA_CONFIRM);
        // A missing property means the question was never answered, so the dialog is shown.
        if (prop == null) {
            return false;
        }
        // parseBoolean returns true only for "true", in any letter case; any other stored text
        // counts as false.
        return Boolean.parseBoolean(prop);
    }

    @Override
    protected void setDontAskAgain(boolean dontAskAgain) {
        TechProperties.INSTANCE.setPropAndSave(TechProperties.PROP_RA_CONFIRM, Boolean.toString(dontAskAgain));
    }

    /**
     * Displays the dialog so the request message can be edited, and saves the edited text.
     *
     * @return The custom text, null if cancelled.
     */
    public static String getMessage(RootPaneContainer rpc, String technicianName) {
        String existing = TechProperties.INSTANCE.getProp(TechProperties.PROP_RA_MSG);
        if (existing == null) {
            // The default is the technician name, a space, then the localized request text.
            existing = technicianName + " " + Language.get("REQUESTING_ACCESS");
        }
        RequestAccessDialog ui = new RequestAccessDialog(existing);
        ui.showDialog(rpc, 500);
        // Only OK stores the text, so Cancel leaves the saved message unchanged and returns null.
        if (ui.isOK()) {
            // Whitespace-only input is stored as an empty string, which is not null, so the
            // default is not rebuilt the next time.
            String newMessage = ui.area.getText().trim();
            TechProperties.INSTANCE.setPropAndSave(TechProperties.PROP_RA_MSG, newMessage);
            return newMessage;
        }
        return null;
    }
}
