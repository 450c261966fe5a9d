/*
 * Places a ChatSummaryListPanel in a root panel that it fills through a 1x1 GridLayout, and keeps
 * a TechClient supplied through setTechClient.
 */
package com.syrorio.shelp.tech.chat;

import com.syrorio.shelp.proxy.techclient.TechClient;

import java.awt.GridLayout;

import javax.swing.JPanel;

public class SideChatPanel {

	private TechClient client;
	private JPanel rootComponent = new JPanel();
	public final ChatSummaryListPanel listPanel = new ChatSummaryListPanel();

	public SideChatPanel() {
		initUI();
	}

	public void initUI() {
		rootComponent.setLayout(new GridLayout(1, 1));
		rootComponent.add(listPanel.getRootComponent());
	}

	public void setTechClient(TechClient client) {
		this.client = client;
	}
}
