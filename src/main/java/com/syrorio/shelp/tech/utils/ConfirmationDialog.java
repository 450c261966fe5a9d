/*
 * An OK/cancel panel with a "don't ask again" checkbox, where subclasses store that choice through
 * isDontAskAgain and setDontAskAgain. Once the choice is stored, showDialog skips the dialog and
 * calls okPressed directly.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;

import javax.swing.JComponent;
import javax.swing.RootPaneContainer;

import utils.swing.cui.types.fields.CheckBoxField;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;

public abstract class ConfirmationDialog extends OKCancelDialogPanel {
	private final String dialogTitle;
	private CheckBoxField checkBoxField;
	protected AbstractGlassDialog dialog;

	public ConfirmationDialog(String title, String message, String okText, String cancelText) {
		super(okText, cancelText);
		setTitle(message, false);
		dialogTitle = title;
		// initUI runs from this constructor, so a subclass override runs before that subclass's
		// own field initializers.
		initUI();
	}

	protected void initUI() {
		checkBoxField = new CheckBoxField(Language.get("DONT_ASK_AGAIN"), null, null);
		addLeftComponent(checkBoxField.getComponent());
	}

	@Override
	protected JComponent findFocusComponent(JComponent parent) {
		return null;
	}

	public void showDialog(RootPaneContainer rpc, int desiredWidth) {
		if (isDontAskAgain()) {
			okPressed();
		} else {
			dialog = new AbstractGlassDialog(rpc, desiredWidth, this);
			dialog.setTitle(dialogTitle);
			dialog.showDialog();
			// The checkbox is read after dialog.showDialog() returns, and the flag is saved no
			// matter which button closed the dialog.
			if (checkBoxField.isChecked())
				setDontAskAgain(true);
		}
	}

	protected abstract boolean isDontAskAgain();

	protected abstract void setDontAskAgain(boolean value);
}
