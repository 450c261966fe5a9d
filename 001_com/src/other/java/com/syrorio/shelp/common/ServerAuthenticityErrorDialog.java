/*
 * Shows an error dialog saying the technician console refused to load because the QuaneVik
 * server's authenticity could not be verified. An error icon spans two rows beside a bold title
 * and a fixed-width, top-aligned message, all laid out in a GbPanel. The panel is shown through
 * SHGlassOptionPane with a Close label, plus a "More Information" label only under the QuaneVik
 * branding. A false result from the pane calls SHWebsiteURLUtil's troubleshooting launcher.
 */
package com.syrorio.shelp.common;

import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.tech.gstarted.SHWebsiteURLUtil;

import java.awt.GridBagConstraints;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.RootPaneContainer;

import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthLabel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ServerAuthenticityErrorDialog {

	public static void showDialog(RootPaneContainer rpc) {
		Icon error = ImageLoader.getImageIcon(Icons.ERROR_DIALOG);
		GbPanel contentPanel = new GbPanel();
		
		JLabel image = new JLabel(error);
		image.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 10, 20));
		contentPanel.add(image, 0, 0, 1, 2, 0, 1, GridBagConstraints.NORTH, GridBagConstraints.NONE);
		
		String description = "The technician console has refused to load as it is unable to verify the authenticity of your QuaneVik server.";
		description += "<BR><BR>";
		description += "For security please verify that the server has not been tampered with. If you have recently upgraded or reinstalled your server, please check that your server's previous configuration has been restored.";
		
		JWrapLabel titleLabel = new JWrapLabel("<HTML><B>Unable to verify server authenticity</B></HTML>");
		FixedWidthLabel messageLabel = new FixedWidthLabel("<HTML>" + description + "</HTML>");
		// The 400-pixel message width is passed through QuaneVikLookAndFeel.scale before it is
		// applied.
		messageLabel.setPreferredWidth(QuaneVikLookAndFeel.scale(400));
		messageLabel.setVerticalAlignment(JLabel.TOP);

		messageLabel.setBorder(SHBorderFactory.createEmptyBorder(10, 0, 10, 0));
		contentPanel.add(titleLabel, 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		contentPanel.add(messageLabel, 1, 1, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
		
		String cancelButton = "More Information";
		// Only the QuaneVik branding labels the cancel slot "More Information"; every other
		// branding passes null for it.
		if (!OemBranding.OEM_IS_SH) {
			cancelButton = null;
		}
		// The Close label is passed first and cancelButton second; a false return leads to the
		// troubleshooting launcher below.
		boolean close = SHGlassOptionPane.showOkCancelPanelDialog(rpc, contentPanel, "", 500, Language.get("CLOSE"), cancelButton);

		if (!close) {
			SHWebsiteURLUtil.launchTroubleShootingServerIDGeneral();
		}
	}
}
