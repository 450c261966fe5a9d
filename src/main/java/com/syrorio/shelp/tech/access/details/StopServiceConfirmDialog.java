/*
 * Asks the user to confirm stopping the service, using a stop button, a cancel button, a two-part
 * message and an icon. showDialog opens it in an AbstractGlassDialog over the given container and
 * then returns isOK(). promptForConfirmation creates a new instance for each prompt.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;

import javax.swing.RootPaneContainer;

import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;

public class StopServiceConfirmDialog extends OKCancelDialogPanel
{
    public StopServiceConfirmDialog()
    {
        super(Language.get("SERVICE_STOP"), Language.get("CANCEL"));
        setTitle(Language.get("SERVICE_STOP_T") + "<BR><BR>" + Language.get("SERVICE_STOP_T_2"), false);
        setIcon(ImageLoader.getImageIcon(TechnicianIcons.SERVICE_STOP_DIALOG));
    }

    public boolean showDialog(RootPaneContainer rpc)
    {
        AbstractGlassDialog dialog = new AbstractGlassDialog(rpc, 450, this);
        dialog.setTitle(Language.get("SERVICE_STOP"));
        dialog.showDialog();
        // isOK() is read as soon as showDialog() returns, so the result reflects the user's choice
        // only if that call waits for it.
        return isOK();
    }

    public static boolean promptForConfirmation(RootPaneContainer rpc)
    {
        return new StopServiceConfirmDialog().showDialog(rpc);
    }
}
