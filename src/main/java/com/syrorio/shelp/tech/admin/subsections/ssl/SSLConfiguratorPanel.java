/*
 * Edits the server's allowed TLS protocol versions and cipher suites. One protocol check box is
 * used per version, and the check list shows the cipher names. setTechClient fetches the current
 * config on a background pool and applies it on the Swing thread. The checklist's ticks, getConfig
 * and the iOS warning all read the shared selectedCiphers set. save snapshots the UI through
 * getConfig and sends it on the TechClient transaction pool.
 */
package com.syrorio.shelp.tech.admin.subsections.ssl;

import com.syrorio.nodelink.utils.SSLCipherSuiteHelper;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.proxy.config.SSLProtocolConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.TechThreadPool;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import utils.progtools.OnDemandThreadPool;
import utils.progtools.arrays.ArrayUtils;
import utils.swing.components.JWrapLabel;
import utils.swing.components.StrippedContentPanel;
import utils.swing.components.checklist.JCheckListTable;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class SSLConfiguratorPanel {
	private OnDemandThreadPool odtp = new OnDemandThreadPool("SSLConfigurator", 2, 2, 5);

	private GbPanel rootComponent = new GbPanel();
	/**
	 * The stripped panel draws into rootComponent, which is why getRootComponent returns
	 * rootComponent and not strippedPanel.
	 */
	private StrippedContentPanel strippedPanel = new StrippedContentPanel(rootComponent, null, null);
	private GbPanel ciphersPanel = new GbPanel();
	private GbPanel warningPanel = new GbPanel();
	private JWrapLabel warningCiphers = new JWrapLabel("<html>" + Language.get("SSL_CIPH_W"));
	private JButton fixNow = new JButton(Language.get("FIX"));

	private JPanel protocolsPanel = new JPanel(new BorderLayout(SHLF.scale(5), SHLF.scale(5)));
	
	private JWrapLabel warning = new JWrapLabel("<html>"+ Language.get("SSL_DIS_W"));

	private JCheckBox sslv2 = new JCheckBox(Language.get("SSLv2Hello"));
	private JCheckBox tls10 = new JCheckBox(Language.get("TLS 1.0"));
	private JCheckBox tls11 = new JCheckBox(Language.get("TLS 1.1"));
	private JCheckBox tls12 = new JCheckBox(Language.get("TLS 1.2"));
	private JCheckBox tls13 = new JCheckBox(Language.get("TLS 1.3"));

	/**
	 * This set is the only record of the checklist's ticks. Enabled ciphers missing from
	 * possibleCiphers stay in it and are sent back by getConfig.
	 */
	private HashSet<String> selectedCiphers = new HashSet<>();

	private JCheckListTable<String> checkListTable;

	public SSLConfiguratorPanel() {
		initUI();
	}

	
	private TechClient client;

	public void setTechClient(TechClient client) {
		this.client = client;

		odtp.runAsync(() -> {
			SSLProtocolConfig sslConfig;
			try {
				// If the fetch fails, the method returns and the panel keeps its previous state.
				sslConfig = client.getSSLCiphersAndProtocols();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// The set and the widgets are changed on the Swing thread, because the checklist reads
			// selectedCiphers while painting.
			SwingUtilities.invokeLater(() -> {
			selectedCiphers.clear();
			selectedCiphers.addAll(Arrays.asList(sslConfig.enabledCiphers));

			// This sorts the server's array in place, so the rows appear in alphabetical order.
			Arrays.sort(sslConfig.possibleCiphers);

			checkListTable.setRowData(sslConfig.possibleCiphers);

			sslv2.setSelected(sslConfig.isSSLV2Hello());
			tls10.setSelected(sslConfig.isTLS10());
			tls11.setSelected(sslConfig.isTLS11());
			tls12.setSelected(sslConfig.isTLS12());
			tls13.setSelected(sslConfig.isTLS13());
			
			updateWarning();
			});
		});
	}

	public void save() {
		SSLProtocolConfig sslConfig = getConfig();
		// The config is captured on the calling thread before the hand-off, so later UI edits
		// don't change what is sent. Errors are only printed.
		TechThreadPool.TECH_CLIENT_TRANSACTIONS.runImmediately(() -> {
			try {
				client.setSSLCiphersAndProtocols(sslConfig);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}
	
	public SSLProtocolConfig getConfig() {
		SSLProtocolConfig sslConfig = new SSLProtocolConfig();
		sslConfig.setEnabledProtocols(sslv2.isSelected(), tls10.isSelected(), tls11.isSelected(), tls12.isSelected(), tls13.isSelected());
		// Array order follows HashSet iteration, so it is unspecified.
		sslConfig.setEnabledCiphers(selectedCiphers.toArray(new String[0]));
		
		return sslConfig;
	}
	public void initUI() {
		initProtocolsPanel();
		initCiphersPanel();

		strippedPanel.addContent(protocolsPanel, Language.get("SSL_PROT"));
		// Only the cipher section grabs extra vertical space. The 10-pixel top gap is added around
		// its existing border.
		StrippedContentPanel.TitledSection section1 = strippedPanel.addContentGrabVertical(ciphersPanel, Language.get("SSL_CIPH"));
		section1.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createEmptyBorder(10,0,0,0), section1.getBorder()));
	}
	
	// Shows the warning when none of the selected ciphers is one of the iOS ciphers
	private void updateWarning() {
		// With no ciphers selected the loop never runs, and the warning stays visible.
		boolean matchingCipher = false;
		for (String s : selectedCiphers) {
			if (ArrayUtils.contains(SSLCipherSuiteHelper.IOS_CIPHERS, s)) {
				matchingCipher = true;
				break;
			}
		}
		warningPanel.setVisible(!matchingCipher);
	}

	private void initCiphersPanel() {

		// The table keeps no tick state of its own. Each toggle edits selectedCiphers and rechecks
		// the warning.
		checkListTable = new JCheckListTable<String>() {
			@Override
			public boolean isSelected(String object) {
				return selectedCiphers.contains(object);
			}

			@Override
			public void setSelected(String object, boolean selected) {
				if (selected) {
					selectedCiphers.add(object);
				} else {
					selectedCiphers.remove(object);
				}
				updateWarning();
			}
		};
		JScrollPane pane = new JScrollPane(checkListTable);

		ciphersPanel.add(pane, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		ciphersPanel.add(warningPanel, 0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		warningPanel.setBorder(SHBorderFactory.createEmptyBorder(10, 0, 10, 0));
		warningPanel.add(warningCiphers, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		warningPanel.add(fixNow, 1, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(0,10,0,0));
		
		warningCiphers.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.WARNING_SMALL));
		warningCiphers.setFont(SHStyle.smallerFont);
		warningCiphers.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		
		fixNow.addActionListener(e-> {
			// The set ignores ciphers that are already selected. The repaint is needed because the
			// ticks are read from the set and no model event fires.
			selectedCiphers.addAll(Arrays.asList(SSLCipherSuiteHelper.IOS_CIPHERS));
			checkListTable.repaint();
			updateWarning();
		});
	}

	private void initProtocolsPanel() {
		// With rows fixed at 1, GridLayout derives the column count from the components, giving a
		// single row of the five check boxes.
		JPanel list = new JPanel(new GridLayout(1, -1));
		list.add(sslv2);
		list.add(tls10);
		list.add(tls11);
		list.add(tls12);
		list.add(tls13);
		protocolsPanel.add(list, BorderLayout.NORTH);
		protocolsPanel.add(warning, BorderLayout.SOUTH);
		
		warning.setFont(SHStyle.smallerFont);
		warning.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
	}
	
	
	public JPanel getRootComponent() {
		return rootComponent;
	}
}
