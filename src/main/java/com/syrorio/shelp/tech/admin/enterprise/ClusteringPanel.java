/*
 * Holds a panel whose add button opens an AdminLogin card in the overlay CardPanel. AdminLogin
 * collects a central hostname and admin password. On a worker thread it connects to that server
 * with an AdminClient, fetches its server keys, and passes them to
 * TechClient.convertToAuxiliaryServer so the local server becomes an auxiliary of the remote one.
 * On success it shows a completion card; on failure it shows an error and re-enables the inputs
 * for another try. setTechClient must be called before a setup attempt, because run uses client
 * directly.
 */
package com.syrorio.shelp.tech.admin.enterprise;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.adminclient.AdminClient;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.util.progress.SHProgressIcons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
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
import utils.swing.components.JMultiLineLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.icons.CircularProgressLabel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.CardPanel;
import utils.swing.layout.GbPanel;

/**
 * Panel for fiddling around with clustering.
 * 
 *
 */
public class ClusteringPanel implements ActionListener {
	/**
	 * Set through setTechClient; read only in AdminLogin.run.
	 */
	private TechClient client;
	/**
	 * Card 0 is the view that closeAndBack returns to; login and completion screens are shown as
	 * temporary cards.
	 */
	private CardPanel overlay;
	private JPanel rootComponent = new JPanel(new BorderLayout());
	private JPanel titleBar = new JPanel(new BorderLayout(5, 5));
	private JButton connectToPeerButton = new JButton(Language.get("CLUSTER_NEW"), ImageLoader.getImageIcon("images/svg/general/add.svg,16"));
	private JLabel titleLabel = new JLabel(Language.get("CLUSTER_TITLE"));
	private JLabel desc = new JLabel(Language.get("CLUSTER_DESC"));
	private JScrollPane scroller;

	public ClusteringPanel(CardPanel panel) {
		this.overlay = panel;
		
		initUI();
	}

	public void setTechClient(TechClient client) {
		this.client = client;
	}


	private void initUI() {
		JPanel buttons = new JPanel(new FlowLayout());
		buttons.add(connectToPeerButton);

		titleBar.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 0));
		titleBar.add(titleLabel, BorderLayout.CENTER);
		titleBar.add(buttons, BorderLayout.EAST);

		rootComponent.add(titleBar, BorderLayout.NORTH);

		GbPanel mainContent = new GbPanel();
		
		JPanel footer = new JPanel();
		// The footer is the only cell in mainContent; weight 1 and fill BOTH let it take up the
		// space below the title bar.
		mainContent.add(footer, 0, 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

		rootComponent.add(mainContent, BorderLayout.CENTER);
		
		titleLabel.setFont(SHStyle.largeFont);
		connectToPeerButton.addActionListener(this);

		// Reporting the preferred size as the minimum stops enclosing layouts from shrinking the
		// scroller below what its content asks for.
		scroller = new JScrollPane(rootComponent) {
			@Override
			public Dimension getMinimumSize() {
				return getPreferredSize();
			}
		};
		scroller.setBorder(SHBorderFactory.createEmptyBorder());
	}

	public JComponent getRootComponent() {
		return scroller;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == connectToPeerButton) {
			AdminLogin configurator = new AdminLogin();
			// A new AdminLogin is built on each click, so the fields and the error text start
			// empty every time.
			overlay.showTemporaryCard(configurator);
		}
	}

	/**
	 * A panel for logging in and configuring our clustering.
	 * 
	 *
	 */
	class AdminLogin extends GbPanel implements Runnable, KeyListener {
		JLabel error;
		JButton cont;

		JTextField host = new JTextField(20);
		JFixedWidthPasswordField pword = new JFixedWidthPasswordField(20);

		CircularProgressLabel progress;

		/**
		 * Created anew on each setup attempt and shut down at the end of run.
		 */
		AdminClient peerAdmin;

		public AdminLogin() {
			super(new Insets(3, 3, 3, 3));
			init();
		}

		void init() {

			int Y = 0;

			// Spacers with vertical weights 750 and 250 sit above and below the explanation, and
			// the last one weighs 1000. Free height is therefore split about 750:250:1000, keeping
			// the text and form in the upper part.
			add(new JPanel(), 0, Y++, 1, 1, 1000, 750, 10, GridBagConstraints.BOTH);

			JMultiLineLabel label = new JMultiLineLabel("", 0);
			label.addPara(Language.get("CLUSTERING_EXPLANATION_1"));
			label.addPara(Language.get("CLUSTERING_EXPLANATION_2"));
			label.addPara(Language.get("CLUSTERING_EXPLANATION_3"));
			add(label, 0, Y++, 20, 1, 1000, 1, 10, GridBagConstraints.HORIZONTAL);

			add(new JPanel(), 0, Y++, 1, 1, 1000, 250, 10, GridBagConstraints.BOTH);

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
			progress.getCircular().switchOff();

			add(new JPanel(), 3, Y, 1, 1, 100, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			add(progress, 4, Y, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
			add(cancel, 5, Y, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
			add(cont, 6, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);

			add(new JPanel(), 11, Y, 1, 1, 1000, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

			cancel.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					closeAndBack();
				}
			});

			cont.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					doSetup();
				}
			});

			host.addKeyListener(this);
			pword.addKeyListener(this);
		}

		/**
		 * Spinner, fields and Continue are switched before the thread starts. Disabled fields get
		 * no key events, so their Enter handler cannot start a second attempt while one runs;
		 * Cancel stays usable.
		 */
		private void doSetup() {
			progress.getCircular().switchOn();
			host.setEnabled(false);
			pword.setEnabled(false);
			cont.setEnabled(false);

			new Thread(this).start();
		}

		/**
		 * Written by run only on success, just before closeAndContinue reads it on the event
		 * thread.
		 */
		String successUrl = "";
		
		public void closeAndContinue() {
			JMultiLineLabel label = new JMultiLineLabel("", 0);
			label.setHorizontalAlignment(SwingConstants.CENTER);

			label.addPara(Language.get("CLUSTERING_DONE_1", successUrl));
			label.addPara(Language.get("CLUSTERING_DONE_2"));
			overlay.showTemporaryCard(label);
		}

		public void closeAndBack() {
			// Goes back to the first card of the overlay and drops this login card.
			overlay.showCard(0);
		}

		@Override
		public void run() {
			// Try to connect
			String url = host.getText();
			if (!url.contains("://")) {
				url = "http://" + url;
			}
			URLParser parser = new URLParser(url);

			TechCredentials creds = new TechCredentials(OemBranding.OEM_ADMIN_USERNAME, pword.getText(), null);

			// connected becomes true only once the AdminClient has been built. It selects the
			// connect-error message rather than the setup-error message below.
			boolean connected = false;
			boolean success = false;
			String errormsg = "";
			try {
				String hostname = parser.getHostname();
				int port = parser.getPort(true);
				peerAdmin = new AdminClient(hostname, port, creds.getPassword());
				connected = true;
				
				// Get the serverkeys.dat of the remote server, and convert our local server into a peer server that will connect to the remote server.
				byte[] serverkeys = peerAdmin.getServerKeysDat();
				
				// Runs only after the remote keys have been fetched, so a failed fetch leaves the
				// local server unchanged.
				client.convertToAuxiliaryServer(hostname, port, creds.getPassword(), serverkeys);
				
				successUrl = url;
				success = true;
			} catch (Exception x) {
				x.printStackTrace();
				errormsg = x.getMessage();
			}
			// Shutdown is tried after success and failure alike, and any exception from it is
			// ignored so the result below is still reported.
			try {
				peerAdmin.shutdown();
			} catch (Exception x) {
			}

			// Complete
			if (!success) {
				if (!connected) {
					error.setText(Language.get("CENTRAL_CONNECT_ERROR") + " (" + errormsg + ")");
				} else {
					error.setText(Language.get("CENTRAL_SETUP_ERROR") + " (" + errormsg + ")");
				}
				// Controls are switched back on the event thread so the user can correct the host
				// or password and retry.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						progress.getCircular().switchOff();
						host.setEnabled(true);
						pword.setEnabled(true);
						cont.setEnabled(true);
					}
				});
			} else {
				// On success the inputs stay disabled, since this card is replaced by the
				// completion card.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						closeAndContinue();
					}
				});
			}
		}

		@Override
		public void keyTyped(KeyEvent e) {
		}

		@Override
		public void keyPressed(KeyEvent e) {
		}

		@Override
		public void keyReleased(KeyEvent e) {
			// Enter in either field starts the same setup as Continue.
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				doSetup();
			}
		}
	}

	/**
	 * Shows the panel alone in a test frame after loading translations, with a null overlay and no
	 * TechClient set.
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
