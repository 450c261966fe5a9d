/*
 * Collects a shortcut name and a target directory through a glass dialog with OK and Cancel
 * buttons. showDialog builds the form with addFields, shows the dialog over the given root pane,
 * and then reads the two field results into cardName and saveToDir, which the getters return. Each
 * edit of the name field calls changed, which enables OK only while the form validates, so a
 * required empty name keeps OK off.
 */
package com.syrorio.sdesktop.client.gui.menu;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;

import javax.swing.JComponent;
import javax.swing.RootPaneContainer;

import utils.ostools.OSDirs;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.FileChooserField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.dialog.contents.FixedWidthCUIPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.DialogShortcutKeyListener;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;

public class ShortcutUI extends OKCancelDialogPanel implements AbstractField.ChangeListener {

    /**
     * Both results stay null until showDialog has run.
     */
    private String cardName = null;
    private String saveToDir = null;
    private FileChooserField fileChooserField;

    private FixedWidthCUIPanel cuiPanel;
    private JComponent cardNameComponent;

    public ShortcutUI() {
        super(Language.get("SHORTCUT_OK"), Language.get("CANCEL"));
        setIcon(ImageLoader.getImageIcon(TechnicianIcons.SHORTCUT));
        setTitle(Language.get("SHORTCUT_DESCRIPTION"), false);
    }

    public void showDialog(RootPaneContainer rootPane) {
        cuiPanel = new FixedWidthCUIPanel();
        addFields();
        setContent(cuiPanel);

        AbstractGlassDialog dialog = new AbstractGlassDialog(rootPane, 450, this);
        dialog.setTitle(Language.get("SHORTCUT_TITLE"));
        // Only the name field gets the dialog's shortcut key listener; addFields must have set
        // cardNameComponent before this line, or it is null here.
        cardNameComponent.addKeyListener( new DialogShortcutKeyListener(dialog));
        dialog.showDialog();

        // Results are read by position. Index 0 is the name and index 1 is the location, matching
        // the order given to setFields, so reordering the fields there swaps these values.
        ResultPair[] filledOutResults = cuiPanel.getResults(Language.getBundle(), true);
        cardName = filledOutResults[0].getValue();
        saveToDir = filledOutResults[1].getValue();
    }

    protected void addFields() {
        // Passing this as the listener makes every edit call changed. The local name shadows the
        // field cardName, which this method leaves untouched.
        final TextField cardName = new TextField(Language.get("SHORTCUT_NAME"), this);
        cardName.setRequired(true);
        cardNameComponent = cardName.getComponent();
        fileChooserField = new FileChooserField(Language.get("SHORTCUT_LOCATION"), null, null);
        // The desktop directory is preselected, so the location is filled in before the user
        // chooses one.
        fileChooserField.setDefaultFile(OSDirs.getDesktopDir().getAbsolutePath());
        fileChooserField.setTransientButtonImage(ImageLoader.getImageIcon(TechnicianIcons.FILE_CHOOSE));
        cuiPanel.setFields(new CUIField[] {
                cardName,
                fileChooserField
        });
    }

    public String getCardName() {
        return cardName;
    }

    public String getSaveToDir() {
        return saveToDir;
    }

    /**
     * Validity comes from the panel, which takes the required flag on the name field into account.
     */
    protected boolean isValid() {
        return cuiPanel.isInputValid();
    }

    @Override
    public void changed(AbstractField source) {
        setOkEnabled(isValid());
    }
}
