/*
 * Asks for a calling card name and three yes/no options in a modal glass dialog. The static
 * showDialog builds the fields, waits for the dialog to close, and then reads the results by
 * position into a new instance. It returns null on cancel. The getters only return what showDialog
 * stored.
 */
package com.syrorio.sdesktop.client.gui.menu;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;

import javax.swing.RootPaneContainer;

import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.LabelField;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.types.fields.CheckBoxField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.contents.FixedWidthCUIPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.DialogShortcutKeyListener;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;

public class CallingCardUI {

  private String cardName;
  private boolean createDesktopShortcut;
  private boolean createMenuShortcut;
  private boolean automaticallyLogin;
  
  public static CallingCardUI showDialog(RootPaneContainer rootPane) {

    TextField cardNameField = new TextField(Language.get("CALLING_CARD_NAME"),null);
    // A required name means OK needs a non-empty name.
    cardNameField.setRequired(true);
    CheckBoxField desktopShortcut = new CheckBoxField(Language.get("CALLING_CARD_LEAVE_DESKTOP"),null);
    CheckBoxField menuShortcut = new CheckBoxField(Language.get("CALLING_CARD_LEAVE_SHORTCUT"),null);
    CheckBoxField autoLogin = new CheckBoxField(Language.get("CALLING_CARD_AUTO_LOGIN"),null);
    // Auto login starts checked, and both shortcut boxes start unchecked.
    autoLogin.setDefaultCheckedState(true);
    
    // The order matters: the reads after OK take result 0 as the name and results 1 to 3 as the
    // checkboxes in this order, so the label is expected to add no result.
    CUIField[] field = new CUIField[] {
        new LabelField(Language.get("CALLING_CARD_DESCRIPTION")),
        cardNameField,
        desktopShortcut,
        menuShortcut,
        autoLogin
    };

    FixedWidthCUIPanel cuiPanel = new FixedWidthCUIPanel();
    
    // OK is valid only when at least one shortcut box is ticked; a name with both shortcuts off is
    // refused.
    cuiPanel.setValidListener(() -> {
      return desktopShortcut.isChecked() || menuShortcut.isChecked();
    });
    
    // The panel insets are cloned so that zeroing top and bottom packs the checkboxes closely
    // without changing the panel's own insets.
    ScaledInsets insets = (ScaledInsets)cuiPanel.getPanelInsets().clone();
    insets.top = 0;
    insets.bottom = 0;
    desktopShortcut.setLayoutInsets(insets);
    menuShortcut.setLayoutInsets(insets);
    autoLogin.setLayoutInsets(insets);
    
    cuiPanel.setFields(field);
    

    OKCancelDialogPanel dialogPanel = new OKCancelDialogPanel(Language.get("CALLING_CARD_OK"),Language.get("CANCEL"));
    dialogPanel.setContent(cuiPanel);
    dialogPanel.setIcon(ImageLoader.getImageIcon(TechnicianIcons.CALLING_CARD));
    
    AbstractGlassDialog dialog = new AbstractGlassDialog(rootPane,450,dialogPanel);
    dialog.setTitle(Language.get("CALLING_CARD_TITLE"));
    dialog.setShowDecoration(true);
    // Lets the dialog's shortcut keys act while focus is in the name field.
    cardNameField.getComponent().addKeyListener(new DialogShortcutKeyListener(dialog));
    
    // The results are read right after this call, so it must return only once the dialog is
    // closed.
    dialog.showDialog();

    if(dialogPanel.isOK()) {
      CallingCardUI result = new CallingCardUI();
      
      ResultPair[] filledOutResults = cuiPanel.getResults(Language.getBundle(), true);
      result.cardName = filledOutResults[0].getValue();
      // Checkbox results come back as localized text, so they are compared with the localized YES
      // rather than a boolean.
      result.createDesktopShortcut = filledOutResults[1].getValue().equals(Language.get("YES"));
      result.createMenuShortcut = filledOutResults[2].getValue().equals(Language.get("YES"));
      result.automaticallyLogin = filledOutResults[3].getValue().equals(Language.get("YES"));
      return result;
    }
    
    // A cancelled dialog returns null, which callers must check for.
    return null;
  }

  public String getCardName() {
    return cardName;
  }

  public boolean createDesktopShortcut() {
    return createDesktopShortcut;
  }

  public boolean createMenuShortcut() {
    return createMenuShortcut;
  }

  public boolean automaticallyLogin() {
    return automaticallyLogin;
  }
}
