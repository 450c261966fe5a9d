/*
 * Shows a form asking for a calling card name plus desktop-shortcut, menu-shortcut and auto-login
 * choices, and turns the answers into a result object. showDialog is the only place an instance is
 * created. It builds the fields, marks the form valid only when at least one shortcut is ticked,
 * shows the dialog, and on OK copies the name and checkbox states into a new CallingCardUI. If the
 * dialog ends any other way it returns null, and the getters only hand back the copied values.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.shelp.common.Language;

import java.awt.Insets;

import javax.swing.RootPaneContainer;

import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.LabelField;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.types.fields.CheckBoxField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.dialog.contents.FixedWidthCUIPanel;
import utils.swing.dialog.contents.IsValidListener;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;

public class CallingCardUI
{

    /**
     * These four values are set only inside showDialog, at the moment OK is confirmed; no other
     * code writes them.
     */
    private String cardName;
    private boolean createDesktopShortcut;
    private boolean createMenuShortcut;
    private boolean automaticallyLogin;


    /**
     * Returns null when the dialog ends without OK, so callers must test for null before using any
     * getter.
     */
    public static CallingCardUI showDialog(RootPaneContainer rootPane)
    {
        TextField cardNameField = new TextField(Language.get("CALLING_CARD_NAME"), null);
        cardNameField.setRequired(true);
        CheckBoxField desktopShortcut = new CheckBoxField(Language.get("CALLING_CARD_LEAVE_DESKTOP"), null);
        CheckBoxField menuShortcut = new CheckBoxField(Language.get("CALLING_CARD_LEAVE_SHORTCUT"), null);
        CheckBoxField autoLogin = new CheckBoxField(Language.get("CALLING_CARD_AUTO_LOGIN"), null);
        // Auto-login starts ticked; the two shortcut boxes get no default here.
        autoLogin.setDefaultCheckedState(true);
        // The name is read back by position, so it must stay second, after the label.
        CUIField[] field = new CUIField[] {
                new LabelField(Language.get("CALLING_CARD_DESCRIPTION")),
                cardNameField,
                desktopShortcut,
                menuShortcut,
                autoLogin
        };

        FixedWidthCUIPanel cuiPanel = new FixedWidthCUIPanel();

        // Validity depends only on the two shortcut boxes: ticking either one is enough, and this
        // listener checks neither the name nor auto-login.
        cuiPanel.setValidListener(new IsValidListener()
        {
            @Override
            public boolean isValid()
            {
                return desktopShortcut.isChecked() || menuShortcut.isChecked();
            }
        });

        // Drop the vertical padding so the checkboxes sit close together
        Insets insets = (Insets) cuiPanel.getPanelInsets().clone();
        insets.top = 0;
        insets.bottom = 0;
        desktopShortcut.setLayoutInsets(insets);
        menuShortcut.setLayoutInsets(insets);
        autoLogin.setLayoutInsets(insets);

        cuiPanel.setFields(field);

        OKCancelDialogPanel dialogPanel = new OKCancelDialogPanel(Language.get("CALLING_CARD_OK"),
                Language.get("CANCEL"));
        dialogPanel.setContent(cuiPanel);
        dialogPanel.setIcon(ImageLoader.getImageIcon("images/svg/users/profile.svg,48"));

        AbstractGlassDialog dialog = new AbstractGlassDialog(rootPane, 450, dialogPanel);
        dialog.setTitle(Language.get("CALLING_CARD_TITLE"));
        dialog.setShowDecoration(true);
        dialog.showDialog();

        if (dialogPanel.isOK()) {
            CallingCardUI result = new CallingCardUI();
            // Only the name is taken from the result array; the three checkbox values are read
            // straight from their field objects instead.
            ResultPair[] filledOutResults = cuiPanel.getResults(Language.DEFLANG);
            // The getValue string is stored as-is, without trimming.
            result.cardName = filledOutResults[1].getValue();
            result.createDesktopShortcut = desktopShortcut.isChecked();
            result.createMenuShortcut = menuShortcut.isChecked();
            result.automaticallyLogin = autoLogin.isChecked();

            return result;
        }
        else
            return null;
    }

    public String getCardName()
    {
        return cardName;
    }

    public boolean createDesktopShortcut()
    {
        return createDesktopShortcut;
    }

    public boolean createMenuShortcut()
    {
        return createMenuShortcut;
    }

    public boolean automaticallyLogin()
    {
        return automaticallyLogin;
    }

}
