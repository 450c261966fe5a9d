package com.syrorio.shelp.customer.ui;

import com.syrorio.shelp.common.Language;

import java.io.File;

import javax.swing.Icon;
import javax.swing.RootPaneContainer;

import utils.swing.dialog.glassdialog.SHGlassOptionPane;

/**
 * Walks the customer through granting this app a macOS permission: explains it, then opens the
 * matching Security &amp; Privacy pane and shows the app in Finder, so it can be added to the list.
 */
public class MacOSPermissionsGuidedSetup
{
	public static final int SCREEN_RECORDING = 1;
	public static final int ACCESSIBILITY = 2;

	/**
	 * permission is SCREEN_RECORDING or ACCESSIBILITY.
	 */
	public static void showDialog(RootPaneContainer rpc, File targetApp, Icon appIcon, int permission)
	{
		boolean accessibility = permission == ACCESSIBILITY;
		String message = "<html>" + Language.get(accessibility ? "MACOS_ACC_EXP" : "MACOS_SR_EXP") + "</html>";
		if (!SHGlassOptionPane.showOkCancelDialog(rpc, message, Language.get(accessibility ? "MACOS_ACC" : "MACOS_SR"), appIcon,
				Language.get("MACOS_OPEN")))
			return;
		try
		{
			new ProcessBuilder("open", "x-apple.systempreferences:com.apple.preference.security?"
					+ (accessibility ? "Privacy_Accessibility" : "Privacy_ScreenCapture")).start();
			if (targetApp != null)
				new ProcessBuilder("open", "-R", targetApp.getAbsolutePath()).start();
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
	}
}
