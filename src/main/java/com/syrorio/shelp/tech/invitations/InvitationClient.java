/*
 * Fetches all invitations and the invitation configuration from the TechClient on a background
 * thread while a wait dialog is shown, then opens the repository dialog with them, or an error
 * dialog if the fetch throws. The wait dialog is a field shared by the starter, the worker thread
 * and the cancel listener, so any of them can hide it.
 */
package com.syrorio.shelp.tech.invitations;

import com.syrorio.shelp.common.Language;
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

    public InvitationClient(RootPaneContainer rpc, TechClient client, String hostname) {
        this.rpc = rpc;
        this.client = client;
    }

    public void showInvitationRepository() {
        // The field is set before the thread starts, so the worker's finally block finds the
        // dialog to hide.
        pleaseWaitDialog = new PleaseWaitDialog(rpc, Language.get("PLEASE_WAIT_TITLE"),
                Language.get("INVITE_DOWNLOAD") + "...", cancelDownloadListener);
        (new InvitationDownloaderThread()).start();
    }

    class InvitationDownloaderThread extends Thread {
        public void run() {

            TechClient.EditableInvitationWrapper[] invitations = null;
            InvitationConfiguration configuration = null;
            try {
                // If this call throws, the next one is skipped and configuration stays null.
                invitations = client.getAllInvitations();
                configuration = client.getInvitationConfiguration();
            } catch (Exception e) {
                e.printStackTrace();
                String message = e.getMessage();
                if (message == null) {
                    message = "";
                }
                SHGlassOptionPane.showErrorDialog(rpc, Language.get("INVITE_ERROR") + "\n" + message,
                        Language.get("INVITE_ERROR_TITLE"),
                        ImageLoader.getImageIcon("images/svg/dialogs/error.svg" + "," + 48), Language.get("CLOSE"));
            } finally {
                // Runs after both success and failure, so the wait dialog is closed once the fetch
                // ends.
                if (pleaseWaitDialog != null) {
                    pleaseWaitDialog.hideDialog();
                }
            }
            // A failed fetch leaves a null here, so no repository dialog opens after the error
            // dialog.
            if (invitations == null || configuration == null) {
                return;
            }

            new InvitationRepositoryGlassDialog(rpc, invitations, configuration,
                    client);
        }
    }

    class CancelDownloadListener implements PleaseWaitDialog.PleaseWaitCancelListener {
        /**
         * Only hides the dialog; the download thread keeps running and may still open the
         * repository dialog.
         */
        public void cancelled() {
            if (pleaseWaitDialog != null) {
                pleaseWaitDialog.hideDialog();
            }
        }
    }

    public void showDefaultInvitation() {
        new InvitationStandardGlassDialog(rpc, client);
    }

}
