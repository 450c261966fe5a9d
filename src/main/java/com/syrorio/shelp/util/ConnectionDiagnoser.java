/*
 * A small Swing tool that asks for a server URL and runs a connection diagnosis against it on a
 * background thread, showing the progress text as it grows. Clicking the check button opens an
 * input dialog, and a non-null answer starts a ConnectionTestThread. That thread splits the URL
 * into host and port, switches on the static diagnose flags, and passes a shared StringBuffer to
 * SHelpNodelinkConnector.diagnoseConnectionIssues. A DisplayThread polls that buffer every half
 * second and copies it into the text area until the test thread has ended. The copy button puts
 * the text area's contents on the clipboard.
 */
package com.syrorio.shelp.util;

import com.syrorio.sdesktop.util.ClipboardUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

import dortanix.jwutils.JWGenericOS;
import dortanix.jwutils.JWSystemUI;

import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.listeners.SystemExitWindowListener;

public class ConnectionDiagnoser implements ActionListener {

	QuaneVikFrame frame;
	
	
	JButton go;
	JButton copy;
	JToggleButton sclock;
	
	JPanel buts;
	JPanel main;
	JPanel log;
	
	/**
	 * The GUI is built before the frame is shown; setting the icon comes last and any Throwable
	 * from it is swallowed, so a failing logo lookup never stops the tool.
	 */
	ConnectionDiagnoser() {
		frame = new QuaneVikFrame("SH Connection Test (4.2+)");
		frame.setBounds(0, 0, 700,500);
		frame.addWindowListener(new SystemExitWindowListener());
		initGUI();
		frame.setVisible(true);
		try {
			frame.setIconImage(JWSystemUI.getMyAppLogoImage());
		}catch (Throwable t) {}
	}
	
	
	
	/**
	 * Written by DisplayThread and read by the copy button, so the clipboard gets whatever was
	 * last copied from the buffer.
	 */
	JTextArea area = new JTextArea();
	JScrollPane scroll = new JScrollPane(area);
	
	void initGUI() {

		go = new JButton("Check Connection");
		copy = new JButton("Copy to Clipboard");
		// Starts selected; actionPerformed has no branch for it, and DisplayThread only reads its
		// state to decide whether to keep the caret at the end of the text.
		sclock = new JToggleButton("Scroll", true);
		
		buts = new JPanel();
		log = new JPanel();
		main = new JPanel();
		
		frame.getContentPane().add(main);
		
		main.setLayout(new BorderLayout());
		main.add("North", buts);
		main.add("Center", log);
		
		buts.setLayout(new FlowLayout(FlowLayout.CENTER));
		buts.add(go);
		buts.add(sclock);
		buts.add(copy);
		
		log.setLayout(new GridLayout(1,1));
		log.add(scroll);
		
		// add action listeners
		go.addActionListener(this);
		copy.addActionListener(this);
		sclock.addActionListener(this);
		
		
		
	}
	
	public static void main(String args[]) throws Exception {
		// These JDK networking properties set 30000 ms (30 s) default connect and read timeouts
		// for the built-in URL handlers, and are set before any connection is opened.
		System.setProperty("sun.net.client.defaultConnectTimeout", "30000");
		System.setProperty("sun.net.client.defaultReadTimeout", "30000");
		
		new ConnectionDiagnoser();
		
		
	}
	

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == go) {
			// Cancelling the dialog returns null and starts nothing; an empty answer still starts
			// a test.
			String url = JOptionPane.showInputDialog(main, "Please enter your QuaneVik server HTTP URL (e.g. http://1.2.3.4/)", "SH Server URL", JOptionPane.PLAIN_MESSAGE);
			if (url != null) {
				new ConnectionTestThread(url).start();
			}
		} else if (source == copy) {
			ClipboardUtil.setClipboardAsText(area.getText());
		}
	}
	
	
	class ConnectionTestThread extends Thread {
		String url;
		ConnectionTestThread(String url) {
			this.url = url;
		}
		public void run() {
			// Disabled while the test runs; the finally block re-enables it even when the test
			// throws.
			go.setEnabled(false);
			try {
				if (!url.startsWith("http"))
					url = "http://" + url;
				URL serverurl = new URL(url);
				String host = serverurl.getHost();
				int port = serverurl.getPort();
				if (port == -1)
					port = serverurl.getDefaultPort();
				
				System.out.println("Testing: "+host+" / "+port);
				
				// run in diagnose mode
				SHelpNodelinkConnector.DIAGNOSE_INCLUDE_PURE_HTTP = true;
				// These flags are static, so they stay switched on for the rest of the process
				// once a test has run.
				SHelpNodelinkConnector.DIAGNOSE_INCLUDE_DIRECT_TCP = true;
				SHelpNodelinkConnector.DIAGNOSE_INCLUDE_UDP_TO_SERVER = true;
				ConnectionDiagnosis.PERFORM_PARALLEL_CONNECTIONS_IN_DIAGNOSE = false;
				
				// A synchronized StringBuffer, because the diagnosis appends to it while
				// DisplayThread reads it.
				StringBuffer sb = new StringBuffer();
				
				// show messages from buffer
				new DisplayThread(this, sb).start();
				
				sb.append("Starting connection test against "+host+":"+port+"...\n");
				sb.append("\n");
				sb.append("OS: "+JWGenericOS.getInstance().getOSNameWithBitness()+"\n");
				sb.append("\n");
				
				// Progress goes into sb for live display; the returned summary is printed to the
				// console only, not to the text area.
				String results = SHelpNodelinkConnector.diagnoseConnectionIssues(host, port, true, false, sb);
				
				System.out.println("RESULTS:");
				System.out.println(results);
				
				// sleep for 1 more second to ensure displays
				Thread.sleep(1000);
				
			}catch (Throwable t) {
				t.printStackTrace();
			} finally {
				go.setEnabled(true);
			}
		}
	}
	
	/**
	 * Polls until the thread passed as join is no longer alive.
	 */
	class DisplayThread extends Thread {
		Thread join;
		StringBuffer sb;
		public DisplayThread(Thread join, StringBuffer sb) {
			this.join = join;
			this.sb = sb;
		}
		public void run() {
			while (true) {
				try {
					Thread.sleep(500);
				}catch (Exception e) { }
				
				area.setText(sb.toString());
				if (sclock.isSelected()) {
					area.setCaretPosition(area.getDocument().getLength());
				}
				
				area.repaint();
				scroll.repaint();
				// The alive check follows the copy, so after the test thread ends the loop copies
				// the buffer one last time before exiting.
				if (!join.isAlive()) break;
			}
		}
	}

}
