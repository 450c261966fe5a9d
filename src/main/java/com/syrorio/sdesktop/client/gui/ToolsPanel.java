package com.syrorio.sdesktop.client.gui;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.sdesktop.client.gui.tools.api.Tool;
import com.syrorio.sdesktop.client.gui.tools.ui.AbstractToolButton;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.config.TransientTechUser;

import java.awt.Color;
import java.awt.GridBagConstraints;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeListener;

import utils.swing.layout.GbPanel;

/**
 * The session's tools, one button each, grouped under their group's title. A tool is shown only
 * for the remote system it works on, when the technician may use it, and while it is not hidden.
 */
public class ToolsPanel {

	private final Tool[] tools;
	private final AbstractToolButton[] buttons;
	private final boolean[] hidden;
	private final GbPanel panel = new GbPanel();
	private final JScrollPane root;
	private int os = -1, osv = -1;
	private TechGroupPermissions permissions;

	public ToolsPanel(Tool[] tools) {
		this(tools, null);
	}

	public ToolsPanel(Tool[] tools, ChangeListener listener) {
		this.tools = tools;
		this.buttons = new AbstractToolButton[tools.length];
		this.hidden = new boolean[tools.length];
		panel.setBackground(Color.WHITE);
		int y = 0;
		String group = null;
		for (int i = 0; i < tools.length; i++) {
			if (!tools[i].group.equals(group)) {
				group = tools[i].group;
				panel.add(new JLabel(group), 0, y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
			}
			buttons[i] = tools[i].initToolButtonUI(listener);
			panel.add(buttons[i].getRootComponent(), 0, y++, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL);
		}
		panel.add(new JLabel(), 0, y, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
		root = new JScrollPane(panel);
		root.setBorder(null);
		updateVisible();
	}

	public JComponent getRootComponent() {
		return root;
	}

	private boolean shown(int i) {
		boolean forOS = os == -1 || tools[i].showForThisRemoteOS(os, osv);
		return forOS && !hidden[i] && (permissions == null || tools[i].isPermitted(permissions));
	}

	private void updateVisible() {
		for (int i = 0; i < tools.length; i++)
			buttons[i].setVisible(shown(i));
		panel.revalidate();
		panel.repaint();
	}

	/** -1, -1 means no particular remote system: every tool is shown. */
	public void setRemoteOS(int os, int osv) {
		this.os = os;
		this.osv = osv;
		updateVisible();
	}

	public boolean isEmpty() {
		for (int i = 0; i < tools.length; i++)
			if (shown(i))
				return false;
		return true;
	}

	public void setEnabled(boolean enabled) {
		for (AbstractToolButton b : buttons)
			b.setEnabled(enabled);
	}

	public void setTechUser(TransientTechUser user) {
		for (Tool t : tools)
			t.setTechUser(user);
	}

	public void setTechnicianPermissions(TechGroupPermissions permissions) {
		this.permissions = permissions;
		updateVisible();
	}

	/** Shows or hides the tool of this class. */
	public void setToolState(String className, boolean show) {
		for (int i = 0; i < tools.length; i++)
			if (tools[i].getClass().getName().equals(className))
				hidden[i] = !show;
		updateVisible();
	}

	public void linkDown(NodeLink link, Throwable reason) {
		for (Tool t : tools)
			t.linkDown(link, reason);
	}

	public void linkOK(NodeLink link) {
		for (Tool t : tools)
			t.linkOK(link);
	}

	public void linkDead(NodeLink link, String reason) {
		for (Tool t : tools)
			t.linkDead(link, reason);
	}
}
