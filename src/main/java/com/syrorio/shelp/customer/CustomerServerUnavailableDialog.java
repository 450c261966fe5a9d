/*
 * Runs as its own program to show the server-unavailable dialog for the customer app, then ends
 * the JVM in one of three ways depending on the user's choice or a failure.
 */
package com.syrorio.shelp.customer;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.MatchedVersionServerUnavailableDialog;

import java.io.IOException;

import dortanix.jwutils.JWServerUnavailableApp;

import utils.swing.aa.AntiAliasingEnforcer;
import utils.swing.customlaf.QuaneVikFrame;

public class CustomerServerUnavailableDialog extends MatchedVersionServerUnavailableDialog
{

	public static void main(String[] args) throws IOException
	{
		// Setup failures are only printed, so the dialog is still attempted with default look and
		// translations.
		try
		{
			AntiAliasingEnforcer.tryToSetAllFontsAntialiased();
			QuaneVikFrame.setLnf();
			Language.loadTranslations();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		try
		{
			CustomerServerUnavailableDialog dialog = new CustomerServerUnavailableDialog();
			// An exit choice ends quietly; otherwise the JVM ends through the path that relaunches
			// with the update URL.
			if (dialog.isExit())
				JWServerUnavailableApp.exitJvm_HideError();
			else
				JWServerUnavailableApp.exitJvm_UpdateUrlFixedInSourceLauncherSoRelaunch();
		}
		catch (Throwable t)
		{
			// Any failure building the dialog ends the JVM with an error shown.
			JWServerUnavailableApp.exitJvm_ShowError();
		}

	}

	/**
	 * Suffix used to build the update URL.
	 *
	 * @return the update URL suffix for the customer app
	 */
	@Override
	public String getUpdateURLSuffix()
	{
		return "customer";
	}
}
