/*
 * Glass-pane dialog that hosts the new SSL certificate wizard and passes it a Cancel button and a
 * hidden action button to drive. OK closes the dialog only when the wizard's canClose agrees.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;

import javax.swing.JButton;
import javax.swing.RootPaneContainer;

import utils.swing.SwingUtil;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.PanelGlassDialog;

public class NewSSLCertificateWizardDialog extends PanelGlassDialog {

	private NewSSLCertificateWizard wizardPanel;

	public NewSSLCertificateWizardDialog(RootPaneContainer rootPane, TechClient techClient) {
		super(rootPane, Language.get("SSL_ADD_CERTIFICATE"), 500, null, null);
		JButton cancelButton = addLeftButton(Language.get("CANCEL"), false, e-> cancelPressed());
		// Created with no text and no listener, and hidden at first; the wizard receives it as a
		// constructor argument.
		JButton actionButton = addRightButton("",false,null);
		actionButton.setVisible(false);
		wizardPanel = new NewSSLCertificateWizard(techClient,actionButton,cancelButton);
		super.setUseContentsBorder(false);
		// Fixes the wizard panel's height at 470 multiplied by the look-and-feel scale.
		SwingUtil.setHeight(wizardPanel.getRootComponent(), QuaneVikLookAndFeel.scale(470) );
		setContentPanel(wizardPanel.getRootComponent());
	}

	@Override
	public void okPressed() {
		if (wizardPanel.canClose()) {
			super.okPressed();
		}
	}
}
