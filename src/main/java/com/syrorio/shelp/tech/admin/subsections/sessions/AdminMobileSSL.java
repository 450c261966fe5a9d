/*
 * Sub-section that warns about two server conditions affecting mobile clients: a self-signed
 * certificate, detected in loadFrom, and no enabled cipher appearing in
 * SSLCipherSuiteHelper.IOS_CIPHERS, detected in setConfig. updateVisibility turns each condition
 * into a warning icon plus a visible Fix button, or a tick with the button hidden. It also hides
 * the whole sub-section when neither condition holds. The first Fix switches the admin panel to
 * its SSL view; the second opens a protocol dialog and re-runs the cipher check after saving.
 * saveTo writes nothing. initUI must run first, because updateVisibility uses the labels and
 * buttons it creates.
 */
package com.syrorio.shelp.tech.admin.subsections.sessions;

import com.syrorio.nodelink.utils.SSLCipherSuiteHelper;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.proxy.config.SSLProtocolConfig;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.AdminPanel;
import com.syrorio.shelp.tech.admin.subsections.AdminSection;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.admin.subsections.ssl.SSLConfiguratorPanel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;

import javax.swing.JButton;
import javax.swing.JLabel;

import utils.progtools.arrays.ArrayUtils;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanelWrapper;

public class AdminMobileSSL extends SubSection {

    /**
     * Used by the first Fix button to switch views.
     */
    private final AdminPanel adminPanel;

    private JButton fix1;
    private JButton fix2;

    private JWrapLabel label1;
    private JWrapLabel label2;

    /**
     * Both flags start false. Each is changed only by its own check, loadFrom or setConfig, and
     * the two are combined in updateVisibility.
     */
    private boolean sslCertRequired = false;
    private boolean protocolsUpdateRequired = false;

    public AdminMobileSSL(AdminPanel panel) {
        this.adminPanel = panel;
    }

    @Override
    protected void initUI() {
        // The scaled bottom inset of 8 spaces out the rows.
        GbPanelWrapper wrapper = new GbPanelWrapper(rootComponent, new ScaledInsets(0, 0, 8, 0));
        JWrapLabel dnsDesc = new JWrapLabel("<html>" + Language.get("MOBILE_WARN_D") + "</html>");
        label1 = new JWrapLabel("<html>" + Language.get("MOBILE_WARN_D1"));
        label2 = new JWrapLabel("<html>" + Language.get("MOBILE_WARN_D2"));
        // Warning icons are only the initial state; updateVisibility replaces them with ticks once
        // a condition is cleared.
        label1.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.WARNING_SMALL));
        label2.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.WARNING_SMALL));
        JLabel footer = new JWrapLabel("<html>" + Language.get("MOBILE_SSL_FOOTER") + "</html>");
        footer.setFont(SHStyle.smallerFont);
        footer.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        fix1 = new JButton(Language.get("FIX"));
        fix1.setFont(SHStyle.smallerFont);
        fix1.addActionListener(e -> {
            adminPanel.switchToSSL();
        });
        fix2 = new JButton(Language.get("FIX"));
        fix2.setFont(SHStyle.smallerFont);
        fix2.addActionListener(e -> {
            SSLConfiguratorPanel panel = new SSLConfiguratorPanel();
            Frame parentFrame = SwingUtil.getParentFrame(rootComponent);
            Dimension frameSize = parentFrame.getSize();
            // The dialog height is a scaled 500, capped at the frame height minus a scaled 100. At
            // scale 1 with a 550-pixel frame, that is min(500, 450) = 450.
            int maxHeight = SHLF.scale(500);
            maxHeight = Math.min(maxHeight, frameSize.height - SHLF.scale(100));
            SwingUtil.setHeight(panel.getRootComponent(), maxHeight);
            panel.setTechClient(techClient);
            // Settings are saved and re-checked only when the dialog call returns true.
            if (SHGlassOptionPane.showOkCancelPanelDialog(SwingUtil.getRootPaneContainer(rootComponent), panel.getRootComponent(), Language.get("SSL_PROT_T"), 600, Language.get("DONE"), Language.get("CANCEL"))) {
                panel.save();
                // Re-check the saved ciphers against the mobile ones
                setConfig(panel.getConfig());
            }
        });

        int Y = 0;
        // The description spans both columns in row 0; each warning label sits in column 0, with
        // its Fix button beside it in column 1.
        wrapper.add(dnsDesc, 0, Y++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        wrapper.add(label1, 0, Y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        wrapper.add(fix1, 1, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
        wrapper.add(label2, 0, Y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        wrapper.add(fix2, 1, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
    }

    @Override
    public String getTitle() {
        return Language.get("MOBILE_WARN_T");
    }

    @Override
    public void loadFrom(ServerConfig config) {
        // Only the certificate flag is updated here; the cipher flag keeps the value from the last
        // setConfig call.
        if (config.sslConfig.isSelfSigned()) {
            sslCertRequired = true;
        } else {
            sslCertRequired = false;
        }
        updateVisibility();
    }

    @Override
    public void saveTo(ServerConfig config) {
    }

    /**
     * Stops at the first enabled cipher found in the iOS list. If there is none, including when
     * enabledCiphers is empty, protocolsUpdateRequired becomes true. For example, with enabled
     * ciphers {A, B} where only B is listed, a match is found and the flag is false.
     */
    public void setConfig(SSLProtocolConfig sslCiphersAndProtocols) {
        boolean matchingCipher = false;
        for (String s : sslCiphersAndProtocols.enabledCiphers) {
            if (ArrayUtils.contains(SSLCipherSuiteHelper.IOS_CIPHERS, s)) {
                matchingCipher = true;
                break;
            }
        }
        protocolsUpdateRequired = !matchingCipher;
        updateVisibility();
    }

    /**
     * The cast requires section to be an AdminSection. The sub-section stays visible while at
     * least one flag is true.
     */
    private void updateVisibility() {
        fix2.setVisible(protocolsUpdateRequired);
        if (protocolsUpdateRequired) {
            label2.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.WARNING_SMALL));
        } else {
            label2.setIcon(ImageLoader.getImageIcon(ClientBaseIcons.TICK_SMALL));
        }
        fix1.setVisible(sslCertRequired);
        if (sslCertRequired) {
            label1.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.WARNING_SMALL));
        } else {
            label1.setIcon(ImageLoader.getImageIcon(ClientBaseIcons.TICK_SMALL));
        }
        ((AdminSection) section).setSubSectionVisible(this, protocolsUpdateRequired || sslCertRequired);
    }
}
