/*
 * Builds and shows the error dialog shown when the technician console cannot verify the server's
 * authenticity. The content is an icon spanning two rows on the left, with a bold title above a
 * fixed-width wrapped message on the right. The panel is passed to SHGlassOptionPane with a Close
 * button and, only when the OemBranding flag is set, a "More Information" button. When the pane
 * returns false, the troubleshooting web page is opened. main provides a standalone way to view
 * the dialog.
 */
package com.syrorio.shelp.common;

import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.tech.gstarted.SHWebsiteURLUtil;

import java.awt.GridBagConstraints;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.RootPaneContainer;

import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthLabel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ServerAuthenticityErrorDialog {

    public ServerAuthenticityErrorDialog(RootPaneContainer rpc) {

        Icon error = ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"); //$NON-NLS-1$

        GbPanel contentPanel = new GbPanel();

        JLabel image = new JLabel(error);
        image.setBorder(SHBorderFactory.createEmptyBorder(0, 10, 10, 20));
        // The icon sits at column 0 and spans rows 0 and 1, so the title in row 0 and the message
        // in row 1 both sit to its right in column 1.
        contentPanel.add(image, 0, 0, 1, 2, 0, 1, GridBagConstraints.NORTH, GridBagConstraints.NONE);

        String description = "The technician console has refused to load as it is unable to verify the authenticity of your QuaneVik server."; //$NON-NLS-1$
        description += "<BR><BR>"; //$NON-NLS-1$
        description += "For security please verify that the server has not been tampered with. If you have recently upgraded or reinstalled your server, please check that your server's previous configuration has been restored."; //$NON-NLS-1$

        JWrapLabel titleLabel = new JWrapLabel("<HTML><B>Unable to verify server authenticity</B></HTML>"); //$NON-NLS-1$

        FixedWidthLabel messageLabel = new FixedWidthLabel("<HTML>" + description + "</HTML>"); //$NON-NLS-1$ //$NON-NLS-2$
        // The width is scaled through the look and feel so the message wraps at a width that
        // scales with the display.
        messageLabel.setPreferredWidth(QuaneVikLookAndFeel.scale(400));

        messageLabel.setVerticalAlignment(JLabel.TOP);
        messageLabel.setBorder(SHBorderFactory.createEmptyBorder(10, 0, 10, 0));

        contentPanel.add(titleLabel, 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        contentPanel.add(messageLabel, 1, 1, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH);

        String cancelButton  = "More Information"; //$NON-NLS-1$
        
        // Only QuaneVik branding offers the "More Information" button. Other brandings pass a
        // null label for it.
        if (!OemBranding.OEM_IS_SH) {
        	cancelButton = null;
        }
        
        // A false result is treated as the second button being chosen, which opens the
        // troubleshooting page below.
        boolean close = SHGlassOptionPane.showOkCancelPanelDialog(rpc, contentPanel, "", 500, Language.get("CLOSE"), cancelButton); //$NON-NLS-1$ //$NON-NLS-2$
        if (!close) {
            SHWebsiteURLUtil.launchTroubleShootingServerIDGeneral();
        }
        
    }

    /**
     * Loads translations first so Language.get("CLOSE") resolves, then shows a test frame to host
     * the dialog.
     */
    public static void main(String args[]) throws IOException {
        Language.loadTranslations();
        QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
        frame.setVisible(true);
        new ServerAuthenticityErrorDialog(frame);

    }

}
