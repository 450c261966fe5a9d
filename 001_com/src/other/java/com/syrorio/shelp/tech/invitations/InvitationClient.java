/*
 * Fetches all invitations and the invitation configuration from the TechClient on a background
 * thread while a please-wait dialog is shown, then opens the repository dialog with both results.
 * showInvitationRepository creates the wait dialog before starting the thread, and the thread
 * hides it once the fetch ends. showDefaultInvitation opens the standard invitation dialog
 * directly, without the wait dialog or a fetch.
 */
package com.syrorio.shelp.tech.invitations;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.util.PleaseWaitDialog;

import javax.swing.RootPaneContainer;

import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;

public class InvitationClient {
private PleaseWaitDialog pleaseWaitDialog;
private CancelDownloadListener cancelDownloadListener = new CancelDownloadListener();
private RootPaneContainer rpc;
private TechClient client;

public InvitationClient(RootPaneContainer rpc,TechClient client,String hostname) {
	this.rpc = rpc;
	this.client = client;
}

public void showInvitationRepository() {
    // The dialog is stored in the field before the thread starts so run's finally block can hide
    // it; each call replaces the previous one.
    pleaseWaitDialog = new PleaseWaitDialog(rpc, Language.get("PLEASE_WAIT_TITLE"),
    		Language.get("INVITE_DOWNLOAD")+"...",cancelDownloadListener);
    new InvitationDownloaderThread().start();
}

class InvitationDownloaderThread extends Thread {
	public InvitationDownloaderThread() {
	}

	public void run() {
		TechClient.EditableInvitationWrapper[] invitations = null;
		InvitationConfiguration configuration = null;
		try {
			// The two fetches run in order, so if the first throws, the second is skipped and
			// configuration stays null.
			invitations = client.getAllInvitations();
			configuration = client.getInvitationConfiguration();

		} catch (Exception e) {
			e.printStackTrace();
			String message = e.getMessage();
			// A null exception message becomes empty so the error text is just the localized line
			// followed by a blank line.
			if (message==null)
				message = "";

			SHGlassOptionPane.showErrorDialog(rpc, 
					Language.get("INVITE_ERROR")+"\n"+message,
					Language.get("INVITE_ERROR_TITLE"),
					ImageLoader.getImageIcon(Icons.ERROR_DIALOG),
					Language.get("CLOSE"));
		} finally {
			// Hiding in finally closes the wait dialog on success and failure alike, before any
			// result dialog appears.
			if (pleaseWaitDialog!=null)
				pleaseWaitDialog.hideDialog();
		}
		
		// A thrown exception leaves at least one result null, so the repository dialog opens only
		// when both fetches returned non-null values.
		if (invitations==null || configuration==null)
			return;
		
		InvitationRepositoryGlassDialog dialog = new InvitationRepositoryGlassDialog(rpc,invitations,configuration,client);
		dialog.setVisible(true);
	}
}

class CancelDownloadListener implements PleaseWaitDialog.PleaseWaitCancelListener {
}

public void showDefaultInvitation() {
	new InvitationStandardGlassDialog(rpc,client);
}
}
