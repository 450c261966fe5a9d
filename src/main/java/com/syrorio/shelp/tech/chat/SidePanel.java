/*
 * Builds a Swing panel whose single grid cell holds the notification panel's component, and passes
 * a tech client on to both the notification and chat sub-panels. initUI runs inside the
 * constructor, so both sub-panels exist before setTechClient or getNotificationPanel can be
 * called.
 */
package com.syrorio.shelp.tech.chat;

import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.SideNotificationPanel;
import com.syrorio.shelp.tech.TechUi;

import java.awt.GridLayout;

import javax.swing.JPanel;

public class SidePanel {

	private JPanel rootComponent;

	private SideNotificationPanel sideNotificationPanel;
	private SideChatPanel sideChatPanel;

	public SidePanel(TechUi techUI) {

		initUI(techUI);

	}

	public JPanel getRootComponent() {
		return rootComponent;
	}

	private void initUI(TechUi techUI) {

		sideNotificationPanel = new SideNotificationPanel(techUI);
		sideChatPanel = new SideChatPanel();
		
		rootComponent = new JPanel(new GridLayout(1, 1));
		rootComponent.add(sideNotificationPanel.getRootComponent());
		
	}

	public void setTechClient(TechClient client) {

		sideNotificationPanel.setTechClient(client);
		sideChatPanel.setTechClient(client);

	}

	public SideNotificationPanel getNotificationPanel() {
		return sideNotificationPanel;
	}

}
