/*
 * Wraps a NewSSLCertificateWizard, built from the client and the given AdminNewSSL, in a glass
 * dialog with a close button and a content height fixed at a scaled 400. Pressing the button
 * closes the dialog only when the wizard's canClose returns true; otherwise the dialog stays open.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;

import javax.swing.RootPaneContainer;

import utils.swing.SwingUtil;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.PanelGlassDialog;

public class NewSSLCertificateWizardDialog extends PanelGlassDialog 
{
	private NewSSLCertificateWizard wizardPanel;
	
	public NewSSLCertificateWizardDialog(RootPaneContainer rootPane, TechClient client,AdminNewSSL ssl)
	{
		super(rootPane, com.syrorio.shelp.common.Language.get("SSL_ADD_CERTIFICATE") , 500 , com.syrorio.shelp.common.Language.get("CLOSE") , null );
		
		wizardPanel = new NewSSLCertificateWizard(client,ssl);
		
		super.setUseContentsBorder(false);
		
		SwingUtil.setHeight(wizardPanel.getRootComponent(), QuaneVikLookAndFeel.scale(400));
		
		setContentPanel(wizardPanel.getRootComponent());
	}
	
	@Override
	public void okPressed()
	{
		if (wizardPanel.canClose())
		{
			super.okPressed();
		}
	}
}
