/*
 * A glass dialog that shows a NewSSLCertificateWizard panel and stays open on OK until the wizard
 * reports that it can close.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;

import javax.swing.RootPaneContainer;

import utils.swing.dialog.glassdialog.PanelGlassDialog;

public class NewSSLCertificateWizardDialog extends PanelGlassDialog
{
  private NewSSLCertificateWizard wizardPanel;

  public NewSSLCertificateWizardDialog(RootPaneContainer rootPane,
      TechClient client, AdminNewSSL ssl)
  {
    super(rootPane, Language.get(""), 500, Language.get("CLOSE"), null);

    wizardPanel = new NewSSLCertificateWizard(client, ssl);

    setContentPanel(wizardPanel.getRootComponent());
  }

  /**
   * If canClose returns false, the dialog stays open and nothing else happens.
   */
  public void okPressed()
  {
    if (wizardPanel.canClose())
    {
      super.okPressed();
    }
  }
}
