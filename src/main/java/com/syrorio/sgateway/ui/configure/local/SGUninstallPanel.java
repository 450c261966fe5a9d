package com.syrorio.sgateway.ui.configure.local;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.utils.StrippedContentPanel;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;
import utils.swing.layout.GbPanel;

/**
 * The uninstall section of the advanced tab: removes the remote access service from this machine,
 * then makes sure it has stopped.
 */
public class SGUninstallPanel implements ActionListener {

    private final JButton uninstallButton = new JButton(Language.get("UNINSTALL"));

    public SGUninstallPanel(StrippedContentPanel contentPanel) {
        GbPanel panel = new GbPanel();
        panel.add(uninstallButton, 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
        uninstallButton.addActionListener(this);
        contentPanel.addContent(panel, Language.get("UNINSTALL"));
    }

    /**
     * Removal waits for the manage-service app, so it runs off the event thread; the button is
     * disabled until it ends.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        uninstallButton.setEnabled(false);
        final RootPaneContainer rpc = SwingUtil.getRootPaneContainer(uninstallButton);
        new Thread("UninstallServiceThread") {
            @Override
            public void run() {
                try {
                    if (SGServiceInstallationManager.removeService(rpc)) {
                        SGServiceInstallationManager.stopRunningSGService();
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                } finally {
                    SwingUtilities.invokeLater(() -> uninstallButton.setEnabled(true));
                }
            }
        }.start();
    }
}
