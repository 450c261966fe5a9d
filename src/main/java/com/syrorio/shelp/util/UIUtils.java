package com.syrorio.shelp.util;

import javax.swing.UIManager;

import com.syrorio.shelp.common.Language;

/**
 * Swing set up that needs the translations loaded first.
 */
public class UIUtils {

	/** Gives the standard option pane buttons the texts of the user's language. */
	public static void initJOptionPaneTranslations() {
		UIManager.put("OptionPane.yesButtonText", Language.get("YES"));
		UIManager.put("OptionPane.noButtonText", Language.get("NO"));
		UIManager.put("OptionPane.okButtonText", Language.get("OK"));
		UIManager.put("OptionPane.cancelButtonText", Language.get("CANCEL"));
	}
}
