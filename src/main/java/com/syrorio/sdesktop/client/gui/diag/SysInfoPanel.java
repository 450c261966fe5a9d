/*
 * Shows system-information results from the remote side as tabs. diagnosticsOn sends a single
 * sysinfo command request, and connected registers this panel as an ongoing listener under the
 * "sysinfo" key. Each matching response then adds one tab holding the command line and its
 * read-only output.
 */
package com.syrorio.sdesktop.client.gui.diag;

import com.syrorio.sdesktop.client.controller.CommandResponseListener;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import valriza.message.Message;
import utils.swing.customlaf.QuaneVikLookAndFeel;

public class SysInfoPanel extends JPanel implements CommandResponseListener {
	ClientController con;	
	/**
	 * Tabs sit on the left edge. One is appended per sysinfo response, and none are removed here.
	 */
	JTabbedPane tabs = new JTabbedPane(JTabbedPane.LEFT);
	
	public SysInfoPanel(ClientController con) {
		this.con = con;
		
		setLayout(new BorderLayout());
		add("Center", tabs);
	}
	
	public void connected() {
		if (con != null) {
			con.registerOngoingListener(this, "sysinfo");
		}
	}
	
	public void response(Message message) {
		// system info result: name, command and output
		if (message.getType() == MSG.COMMAND_SYSINFO) {
			// Payload positions are fixed: entry 0 is passed to Language.get for the tab title,
			// entry 1 is the command text and entry 2 is its output.
			String name = (String) message.get(0);
			String cmd = (String) message.get(1);
			String out = (String) message.get(2);

			JTextArea area = new JTextArea();
			area.setBackground(Color.white);
			area.setEditable(false);
			area.setText(out);
			area.setFont(new Font("courier", Font.PLAIN, QuaneVikLookAndFeel.scale(12)));
			
			JPanel tmp = new JPanel();
			tmp.setLayout(new BorderLayout());
			JLabel lab = new JLabel(Language.get("COMMAND")+": "+cmd);
			lab.setFont(lab.getFont().deriveFont(Font.BOLD));
			tmp.add("North", lab);
			tmp.add("Center", new JScrollPane(area));
			
			tabs.addTab(Language.get(name), tmp);
		}
	}
	
	/**
	 * Set before the null check on con, so only the first diagnosticsOn call can send the request,
	 * whatever its argument is, even if con was null at that moment.
	 */
	boolean requested = false;
	public void diagnosticsOn(boolean on) {
		if (!requested) {
			requested = true;
			Message message = new Message(MSG.COMMAND_SYSINFO);
			if(con != null) {
				con.sendAsyncRemoteCommand(message, "sysinfo");
			}
		}
	}
}
