/*
 * Builds the clustering admin tab as a card panel whose first card wraps a ClusteringPanel, and
 * swaps that card for a notice when the licence is not enterprise. The tech client can arrive
 * before or after initUI runs, so initUI and setTechClient each forward it to the ClusteringPanel
 * once both exist. licenseChanged either shows a temporary card with a "more details" button that
 * opens the enterprise upgrade popup, or restores card 0. The overridden setBackground on the card
 * panel pushes one colour to every nested panel.
 */
package com.syrorio.shelp.tech.admin.subsections.dataexport;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.AdminPanel;
import com.syrorio.shelp.tech.admin.enterprise.ClusteringPanel;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.gstarted.TrialUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.layout.CardPanel;
import utils.swing.layout.VariableLinePanel;

/**
 * The clustering admin panel
 */
public class AdminCluster extends SubSection implements ValidationKeyListener.ValidationInterface {

    private CardPanel cardPanel;
    private JPanel main;
    private ClusteringPanel clusteringPanel;

    public AdminCluster() {

    }

    @Override
    public boolean grabAllVerticalSpace() {
        return true;
    }

    @Override
    protected void initUI() {
        main = new ColorPropagatingPanel(new BorderLayout());
        rootComponent.setLayout(new BorderLayout());
        // The clustering panel is assigned only after this card panel is constructed, so the null
        // check covers any setBackground call made before then.
        cardPanel = new CardPanel() {
            @Override
            public void setBackground(Color c) {
                super.setBackground(c);
                main.setBackground(c);
                if (clusteringPanel != null) {
                    clusteringPanel.setBackground(c);
                }
            }
        };
        // clustering panel
        clusteringPanel = new ClusteringPanel(cardPanel);
        // If setTechClient ran before initUI, the client is already stored here and is passed on
        // now; later calls are forwarded by setTechClient.
        if (techClient != null) {
            clusteringPanel.setTechClient(techClient);
        }
        main.add(clusteringPanel.getRootComponent(), BorderLayout.CENTER);
        // main is the first card added, index 0, which licenseChanged brings back with
        // showCard(0).
        cardPanel.add(main);
        rootComponent.add(BorderLayout.CENTER, cardPanel);
    }


    @Override
    public void loadFrom(final ServerConfig config) {
    }

    @Override
    public void saveTo(ServerConfig config) {
    }


    @Override
    public void checkEnabled() {
    }

    @Override
    public void setTechClient(TechClient techClient) {
        super.setTechClient(techClient);
        // Before initUI runs, clusteringPanel is still null and only the superclass keeps the
        // client.
        if (clusteringPanel != null) {
            clusteringPanel.setTechClient(techClient);
        }
    }

    @Override
    public String getTitle() {
        return Language.get("ADMIN_NOTIFY_CLUSTERING_TAB");
    }

    public void licenseChanged() {

        // The notice appears only when there is neither an enterprise licence nor an enterprise
        // trial; either one brings back the clustering card.
        if (!AdminPanel.LOADED_LICENSES.isVersion2Enterprise() && !TrialUtils.amTriallingEnt()) {

            JPanel flow = new JPanel();
            flow.setLayout(new ScaledFlowLayout(FlowLayout.CENTER));

            VariableLinePanel lines = new VariableLinePanel(0,true,true);
            flow.add(lines);

            JLabel noent = new JLabel(Language.get("ENTERPRISE_NO"), SwingConstants.CENTER);

            JButton more = new JButton(Language.get("MORE_DETAILS"));
            more.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // techClient is read when the button is clicked, so it picks up a client set
                    // after the notice was built.
                    TrialUtils.entUpgradeRequestPopup(SwingUtil.getRootPaneContainer(rootComponent), rootComponent, techClient);
                }
            });

            lines.add(noent);
            JPanel panel = new JPanel();
            panel.setLayout(new ScaledFlowLayout());
            panel.add(more);
            lines.add(panel);

            // A temporary card covers card 0 without removing it, so the else branch can restore
            // it.
            cardPanel.showTemporaryCard(flow);
        }
        else {
            cardPanel.showCard(0);
        }
    }
}
