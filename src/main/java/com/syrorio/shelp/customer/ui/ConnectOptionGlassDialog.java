package com.syrorio.shelp.customer.ui;

import com.syrorio.shelp.common.Language;

import javax.swing.RootPaneContainer;

import utils.swing.dialog.glassdialog.SHGlassOptionPane;

/**
 * Asks the customer how to connect: with the invitation code a technician gave, or (by cancelling)
 * by joining the support queue. When the code is mandatory the question is asked until a code is
 * entered or the window is gone.
 */
public class ConnectOptionGlassDialog
{
	private String invitationCode;

	public ConnectOptionGlassDialog(RootPaneContainer rpc, boolean mandatory)
	{
		do
		{
			invitationCode = SHGlassOptionPane.showInputDialog(rpc,
					Language.getWithDefault("INVITATION_CODE_PROMPT", "Enter the invitation code you were given"),
					Language.getWithDefault("INVITATION_CODE_TITLE", "Invitation"), Language.get("OK"), "");
			if (invitationCode != null)
				invitationCode = invitationCode.trim();
		}
		while (mandatory && (invitationCode == null || invitationCode.length() == 0) && rpc.getRootPane().isShowing());
	}

	/**
	 * The code entered, or null when the customer chose to join the queue.
	 */
	public String getInvitationCode()
	{
		if (invitationCode == null || invitationCode.length() == 0)
			return null;
		return invitationCode;
	}
}
