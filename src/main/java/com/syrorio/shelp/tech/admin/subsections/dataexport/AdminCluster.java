/*
 * Admin subsection that shows the clustering panel inside a card panel, or an upgrade notice when
 * the license does not allow clustering. initUI builds the card panel with the clustering panel as
 * its first card. licenseChanged then chooses between that card and a temporary notice card.
 * setTechClient passes the client on to the clustering panel whether it arrives before or after
 * the UI is built. No server configuration is held here, so load, save and enable checks do
 * nothing.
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
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.swing.SwingUtil;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.CardPanel;
import utils.swing.layout.VariableLinePanel;

public class AdminCluster extends SubSection implements ValidationKeyListener.ValidationInterface {
   /**
    * Holds the clustering view as card 0; licenseChanged switches cards on it, so initUI must run
    * before licenseChanged.
    */
   CardPanel cardPanel;
   ClusteringPanel clusteringPanel;
   
   @Override
   public boolean grabAllVerticalSpace() {
      return true;
   }
   
   @Override
   protected void initUI() {
      final BorderPanel main = new BorderPanel();
      rootComponent.setLayout(new BorderLayout());
      cardPanel = new CardPanel();
      clusteringPanel = new ClusteringPanel(cardPanel);
      // Covers setTechClient having run before initUI; the reverse order is handled in
      // setTechClient.
      if (techClient != null) {
         clusteringPanel.setTechClient(techClient);
      }
      main.addCenter(clusteringPanel.getRootComponent());
      cardPanel.add(main); //on top - i.e @ index 0.
      rootComponent.add("Center", cardPanel);
   }
   
   @Override
   public String getTitle() {
      return Language.get("ADMIN_" + "NOTIFY" + "_CLUSTERING_TAB");
   }
   
   @Override
   public void loadFrom(ServerConfig c) {}
   
   @Override
   public void saveTo(ServerConfig c) {}
   
   @Override
   public void checkEnabled() {}
   
   public void licenseChanged() {
      if (AdminPanel.LOADED_LICENSE.isVersion2Enterprise() || TrialUtils.amTriallingEnt()){
         // Card 0 is the clustering view that initUI added first.
         cardPanel.showCard(0);
      } else {
         // A fresh notice panel is built on each call, so every license change hands a new panel
         // to showTemporaryCard.
         JPanel flow = new JPanel();
         flow.setLayout(new FlowLayout(FlowLayout.CENTER));
         VariableLinePanel lines = new VariableLinePanel(0, true, true);
         flow.add(lines);
         JLabel noent = new JLabel(Language.get("ENTERPRISE_NO"), JLabel.CENTER);
         JButton more = new JButton(Language.get("MORE_DETAILS"));
         more.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               // techClient is read when the button is clicked, so a client set after the notice
               // was built is still used.
               TrialUtils.entUpgradeRequestPopup(
                       SwingUtil.getRootPaneContainer(rootComponent),
                       rootComponent,
                       techClient);
            }
         });
         lines.add(noent);
         JPanel p = new JPanel();
         p.setLayout(new FlowLayout());
         p.add(more);
         lines.add(p);
         cardPanel.showTemporaryCard(flow);
      }
   }
   
   @Override
   public void setTechClient(TechClient techClient) {
      super.setTechClient(techClient);
      // Null until initUI has run; initUI then picks up the client from the inherited field.
      if (clusteringPanel != null) {
         clusteringPanel.setTechClient(techClient);
      }
   }
}
