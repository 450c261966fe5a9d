/*
 * Shows remote system-information results as tabs down the left edge. setConnected(true) registers
 * this panel as an ongoing listener for "sysinfo", and diagnosticsOn sends one request of the same
 * message type through the controller. Each matching response adds one tab that holds the command
 * line and its read-only output.
 */
package com.syrorio.sdesktop.client.gui.diag;

import com.syrorio.sdesktop.client.controller.CommandResponseListener;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import utils.message.Message;
import utils.swing.customlaf.QuaneVikLookAndFeel;

public class SysInfoPanel extends JPanel implements CommandResponseListener {
	ClientController con;
	JTabbedPane tabs = new JTabbedPane(JTabbedPane.LEFT);
	
	public SysInfoPanel(ClientController con) {
		this.con = con;
		
		setLayout(new BorderLayout());
		add(BorderLayout.CENTER, tabs);
	}

	public void setConnected(boolean b) {
		if ( b && con != null ) {				
			con.registerOngoingListener(this,"sysinfo");
		}
	}

	public void response(Message m) {
		// Only replies carrying the same type number that diagnosticsOn sends are shown, and any
		// other message is ignored. Elements 0 to 2 hold the tab-name key, the command and its
		// output text.
		if ( m.getType() == -1061158911 ) {
			String name = (String) m.get(0);
			String cmd = (String) m.get(1);
			String out = (String) m.get(2);
			JTextArea area = new JTextArea();
			area.setEditable(false);
			area.setText(out);
			area.setFont(new Font("courier",Font.PLAIN,QuaneVikLookAndFeel.scale(12)));
						
			JPanel tmp = new JPanel();
			tmp.setLayout(new BorderLayout());
			
			JLabel lab = new JLabel(Language.get("COMMAND")+": "+cmd);
			lab.setFont(lab.getFont().deriveFont(Font.BOLD));
			tmp.add(BorderLayout.NORTH, lab);
			tmp.add(BorderLayout.CENTER, new JScrollPane(area));
			// Every response adds a new tab, so a repeated name gives a second tab rather than
			// replacing the first.
			tabs.addTab(Language.get(name), tmp);
		}
	}

	boolean requested = false;
	/**
	 * The flag lets only the first call send a request, and the argument is never read. The flag
	 * is set even when con is null, so a later call with a controller present still sends nothing.
	 */
	public void diagnosticsOn(boolean b) {
		if ( !requested ) {
			requested = true;
			Message m = new Message(-1061158911);
	
			if ( con != null )
				con.sendAsyncRemoteCommand(m,"sysinfo");
		}
	}
}
