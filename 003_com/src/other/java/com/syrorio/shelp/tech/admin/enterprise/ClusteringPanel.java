/*
 * Builds a scrollable panel that lets this server join another server as an auxiliary peer. A
 * button swaps the shared CardPanel overlay to an AdminLogin card, which collects the peer's
 * address and admin password. Continue or Enter disables the form and runs the connection on a new
 * thread. That thread contacts the peer through AdminClient, uses either the password or an auth
 * token, and hands the peer's server keys to TechClient.convertToAuxiliaryServer. The outcome
 * comes back on the event thread as either a completion card or an error line with the form
 * re-enabled. setTechClient must be called before the connect step runs, since that step uses the
 * stored client.
 */
package com.syrorio.shelp.tech.admin.enterprise;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.adminclient.AdminClient;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.TechServerConfig;
import com.syrorio.shelp.util.progress.SHProgressIcons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import utils.progtools.net.URLParser;
import utils.swing.JFixedWidthPasswordField;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JMultiLineLabel;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.icons.CircularProgressLabel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.CardPanel;
import utils.swing.layout.GbPanel;

public class ClusteringPanel implements ActionListener {
	private TechClient client;
	
	private CardPanel overlay;
	
	private JPanel rootComponent = new ColorPropagatingPanel(new BorderLayout());
	private JPanel titleBar = new ColorPropagatingPanel(new BorderLayout(5, 5));
	private JButton connectToPeerButton = new JButton(Language.get("CLUSTER_NEW"), ImageLoader.getImageIcon("images/svg/general/add.svg,16"));
	private JLabel titleLabel = new JLabel(Language.get("CLUSTER_TITLE"));
	private JLabel desc = new JWrapLabel("<html>" + Language.get("CLUSTER_DESC"));
	
	private JScrollPane scroller;

	/**
	 * panel is the overlay on which the login form and the result are shown; going back shows its
	 * card 0.
	 */
	public ClusteringPanel(CardPanel panel) {
		this.overlay = panel;
		
		initUI();
	}

	public void setTechClient(TechClient client) {
		this.client = client;
	}

	
	private void initUI() {
		JPanel buttons = new JPanel(new ScaledFlowLayout());
		buttons.add(connectToPeerButton);
		
		JPanel titlePanel = new ColorPropagatingPanel(new BorderLayout());
		titlePanel.add(titleLabel, BorderLayout.NORTH);
		titlePanel.add(desc, BorderLayout.CENTER);
		
		titleBar.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 0));
		titleBar.add(titlePanel, BorderLayout.CENTER);
		titleBar.add(buttons, BorderLayout.SOUTH);
		
		rootComponent.add(titleBar, BorderLayout.NORTH);
		
		GbPanel mainContent = new ColorPropagatingGBPanel();
		JPanel footer = new JPanel();
		// The empty footer takes weight in both directions so it absorbs spare space beneath the
		// header.
		mainContent.add(footer, 0, 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		
		rootComponent.add(mainContent, BorderLayout.CENTER);
		
		titleLabel.setFont(SHStyle.largeFont);
		
		connectToPeerButton.addActionListener(this);
		
		// The scroll pane reports its preferred size as its minimum so layouts do not squeeze it
		// below its content. It also forwards background changes to rootComponent so the content
		// matches.
		scroller = new JScrollPane(rootComponent) {
			@Override
			public Dimension getMinimumSize() {
				return getPreferredSize();
			}
			
			@Override
			public void setBackground(Color c) {
				super.setBackground(c);
				rootComponent.setBackground(c);
			}
		};
		scroller.setBorder(SHBorderFactory.createEmptyBorder());
	}
	
	/**
	 * Colours the inner content only; the scroll pane's own setBackground override also updates
	 * rootComponent.
	 */
	public void setBackground(Color background) {
		rootComponent.setBackground(background);
	}

	public JComponent getRootComponent() {
		return scroller;
	}
	
	/**
	 * Each press creates a fresh AdminLogin, so the host and password fields start empty every
	 * time.
	 */
	@Override public void actionPerformed(ActionEvent e) {
		if(e.getSource() == connectToPeerButton) {
			AdminLogin configurator = new AdminLogin();
			overlay.showTemporaryCard(configurator);
		}
	}
	
	
	
	
	
	
	/**
	 * Form card for joining a peer. It is its own Runnable so the network work in run can reach
	 * the fields, the flags and peerAdmin directly.
	 */
	class AdminLogin extends GbPanel implements Runnable, KeyListener {
		JLabel error;
		JButton cont;
		JTextField host = new JTextField(20);
		JFixedWidthPasswordField pword = new JFixedWidthPasswordField(20);
		CircularProgressLabel progress;
		
		public AdminLogin() {
			super(new ScaledInsets(3, 3, 3, 3));
			init();
		}
		
		void init() {
			int Y = 0;
			
			// Spacer panels with large weights absorb spare space around the text and form; the
			// ratios of their weights decide where the content sits.
			add(new JPanel(), 0, Y++, 1, 1, 1000, 750, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
			
			JMultiLineLabel label = new JMultiLineLabel("", SwingConstants.CENTER);
			label.addPara(Language.get("CLUSTERING_EXPLANATION_1"));

			label.addPara(Language.get("CLUSTERING_EXPLANATION_2"));

			label.addPara(Language.get("CLUSTERING_EXPLANATION_3"));

			add(label, 0, Y++, 20, 1, 1000, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			
			add(new JPanel(), 0, Y++, 1, 1, 1000, 250, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
			
			error = new JLabel();
			error.setForeground(new Color(100, 0, 0));
			add(error, 1, Y++, 8, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
			
			add(new JLabel(Language.get("CENTRAL_HOSTNAME")), 1, Y, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
			add(host, 2, Y++, 8, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
			
			add(new JLabel(Language.get("CENTRAL_ADMIN_PWORD")), 1, Y, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
			add(pword, 2, Y++, 8, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
			
			
			JButton cancel = new JButton(Language.get("CANCEL"));
			cont = new JButton(Language.get("CONTINUE"));
			SHButtonUI.makeButtonBlue(cont);
			
			progress = SHProgressIcons.getCircularInfiniteLabel(SHProgressIcons.SIZE_24);
			// The spinner exists from the start but stays off until a connection attempt begins.
			progress.getCircular().switchOff();
			
			add(new JPanel(), 3, Y, 1, 1, 100, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			add(progress, 4, Y, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
			add(cancel, 5, Y, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
			add(cont, 6, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
			
			add(new JPanel(), 11, Y, 1, 1, 1000, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
			
			cancel.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
				closeAndBack();
			}});
			cont.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
				doSetup();
			}});
			
			host.addKeyListener(this);
			pword.addKeyListener(this);
		}
		
		/**
		 * Disables the inputs and Continue before starting the thread, so neither the button nor
		 * Enter in the disabled fields can start a second attempt while one is running.
		 */
		private void doSetup() {
			progress.getCircular().switchOn();
			host.setEnabled(false);
			pword.setEnabled(false);
			cont.setEnabled(false);
			
			new Thread(this).start();
		}
		
		AdminClient peerAdmin;
		/**
		 * Set to the normalised URL only after a successful setup, for use in the completion
		 * message.
		 */
		String successUrl = "";
		
		public void closeAndContinue() {
			JMultiLineLabel label = new JMultiLineLabel("", SwingConstants.CENTER);
			label.setHorizontalAlignment(SwingConstants.CENTER);
			label.addPara(Language.get("CLUSTERING_DONE_1", successUrl));

			label.addPara(Language.get("CLUSTERING_DONE_2"));

			overlay.showTemporaryCard(label);
		}
		public void closeAndBack() {
			overlay.showCard(0);
		}
		
		/**
		 * Runs off the event thread. connected records whether the handshake got far enough that a
		 * later failure counts as a setup error rather than a connect error.
		 */
		public void run() {
			String url = host.getText();
			
			if (!url.contains("://"))
				url = "http://" + url;
			
			URLParser parser = new URLParser(url);
			
			TechCredentials creds = new TechCredentials(OemBranding.OEM_ADMIN_USERNAME, pword.getText(), null);
			
			boolean connected = false;
			boolean success = false;
			String errormsg = "";
			
			try {
				String hostname = parser.getHostname();
				int port = parser.getPort(true);
				
				peerAdmin = new AdminClient(hostname, port, creds.getPassword());
				// Legacy peers receive the admin password itself. Other peers are asked for a
				// token issued for this server's configured hostname, and that token is passed on
				// instead.
				if(peerAdmin.isLegacy()) {
					connected = true;
					
					byte[] serverkeys = peerAdmin.getServerKeysDat();
					client.convertToAuxiliaryServer(hostname, port, creds.getPassword(), serverkeys);
				} else {
					System.out.println("[ClusteringPanel] Connected. Requesting token...");
					String authToken = peerAdmin.getBigPipeAuthToken(TechServerConfig.INSTANCE.getServerConfig().hostname);
					System.out.println("[ClusteringPanel] Token received.");
					connected = true;
					
					byte[] serverkeys = peerAdmin.getServerKeysDat();
					client.convertToAuxiliaryServer(hostname, port, authToken, serverkeys);
				}
				successUrl = url;
				success = true;
			} catch(Exception x) {
				x.printStackTrace();
				errormsg = x.getMessage();
			} finally {
				// The peer client is shut down on every path, and any exception from that is
				// ignored so it cannot replace the real outcome.
				try {
					peerAdmin.shutdown();
				} catch(Exception x) {}
			}
			
			
			if(!success) {
				// The bracketed text is the message of the exception thrown by whichever step
				// failed.
				if(!connected) error.setText(Language.get("CENTRAL_CONNECT_ERROR") + " (" + errormsg + ")");
				else {
					peerAdmin.shutdown();
					error.setText(Language.get("CENTRAL_SETUP_ERROR") + " (" + errormsg + ")");
				}
				// Re-enabling is posted to the event thread so the user can correct the input and
				// retry.
				SwingUtilities.invokeLater(new Runnable() { public void run() {
					progress.getCircular().switchOff();
					host.setEnabled(true);
					pword.setEnabled(true);
					cont.setEnabled(true);
				}});
			} else {
				SwingUtilities.invokeLater(new Runnable() { public void run() {
					closeAndContinue();
				}});
			}
		}

		@Override public void keyTyped(KeyEvent e) {}
		@Override public void keyPressed(KeyEvent e) {}
		/**
		 * Enter in the host or password field starts the same setup as Continue.
		 */
		@Override public void keyReleased(KeyEvent e) {
			if(e.getKeyCode() == KeyEvent.VK_ENTER) {
				doSetup();
			}
		}
	}
	
	
	
	
	
	
	
	/**
	 * Stand-alone preview that loads translations and shows the panel in a test frame, with no
	 * overlay and no TechClient.
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		Language.loadTranslations();
		JFrame frame = QuaneVikFrame.getTestFrame();
		ClusteringPanel serverList = new ClusteringPanel(null);
		frame.getContentPane().add(serverList.getRootComponent());
		ArrayList<PeerConfig> specs = new ArrayList<PeerConfig>();
		specs.add(PeerConfig.createTestConfig());
		specs.add(PeerConfig.createTestConfig());
		specs.add(PeerConfig.createTestConfig());
		frame.setVisible(true);
	}

}
