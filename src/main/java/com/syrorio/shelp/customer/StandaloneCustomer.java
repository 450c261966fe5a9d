/*
 * Runs the customer app as a standalone program: main returns early for a silent install,
 * otherwise the constructor shows the main frame, connects to the server and starts the customer
 * session. Overrides supply the title, the help UI and the server-unavailable dialog to the common
 * base. Closing asks for confirmation only once a session has started.
 */
package com.syrorio.shelp.customer;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.shelp.common.CommonHelpUIInterface;
import com.syrorio.shelp.common.CommonStandalone;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.MatchedVersionServerUnavailableDialog;
import com.syrorio.shelp.customer.ui.ConnectOptionGlassDialog;
import com.syrorio.utils.Debugger;
import com.jw.AuxConfig;

import java.net.URISyntaxException;

import javax.swing.JFrame;

import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.dialog.jdialog.MessageDialog;
import utils.swing.images.ImageLoader;

public class StandaloneCustomer extends CommonStandalone
{
	public static void main(String[] args) throws URISyntaxException
	{
		// Runs before the silent-install check, so it happens even when main returns early.
		AuxConfig.initAuxDownload();
		if (isSilentInstall(args))
			return;
		new StandaloneCustomer();
	}

	@Override
	protected String getTitle()
	{
		return Language.get("CUSTOMER_STANDALONE_TITLE");
	}

	@Override
	public CommonHelpUIInterface initialiseHelpUI(JFrame rpc, boolean sdemoConnection, boolean isRescueSession)
	{
		return new CustomerHelpUI(rpc);
	}

	@Override
	protected MatchedVersionServerUnavailableDialog showUnavailableDialog()
	{
		return new CustomerServerUnavailableDialog();
	}

	public StandaloneCustomer()
	{
		super("StandaloneCustomer");

		initFrame();
		mainFrame.setSize(getDesiredWidth(600), getDesiredHeight(500));

		mainFrame.setVisible(true);
		mainFrame.toFront();

		try
		{
			// Connection must succeed before start; any failure here shows the stack trace in an
			// error dialog and exits with status 1.
			establishConnectionToServer(true);

			start();

		}
		catch (Throwable t)
		{
			t.printStackTrace();
			String errorString = Debugger.getStackTrace(t);
			SHGlassOptionPane.showErrorDialog(mainFrame,
					"<HTML>An unidentified error ocurred.<BR><BR>Details: " + errorString + "</HTML>", "Error",
					ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
			System.exit(1);
		}

	}

	/**
	 * Shows the connect-option dialog and returns the invitation code it collected.
	 */
	private String promptForConnectionType()
	{
		ConnectOptionGlassDialog connOptionDialog = new ConnectOptionGlassDialog(mainFrame, false);

		return connOptionDialog.getInvitationCode();
	}

	public void start()
	{
		try
		{
			// Failures here are shown to the user but, unlike constructor failures, do not exit.
			helpUtil.startCustomer();
		}
		catch (Throwable t)
		{
			t.printStackTrace();

			SHGlassOptionPane.showMessageDialog(mainFrame, Debugger.getStackTrace(t), "Error", null,
					Language.get("CLOSE"));
		}
	}

	@Override
	public boolean canClose()
	{
		if (helpUtil == null || !helpUtil.hasStarted())
			return true; // ok to close - we haven't started anything yet
		else
		{
			// ask user if wants to close
			MessageDialog md = MessageDialog.getDecoratedDialog(mainFrame, 420,
					Language.get("CONFIRM_CLOSE_CUSTOMER"), Language.get("CONFIRM_CLOSE_TITLE"),
					Language.get("CLOSE_SESSION"), Language.get("CANCEL"),
					ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"));
			try
			{
				// A failure loading the branded icon is printed and the dialog is still shown.
				md.setDialogIconImage(ClientBranding.get().getLogo32(true).getImage());
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			md.showDialog();
			// Closing proceeds only when the user picks the close-session option.
			return md.isOKResult();
		}
	}
}
