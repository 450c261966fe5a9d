/*
 * Builds an admin sub-section that shows this server's peer ID in a text field above a
 * PeerServerList, and swaps that view for an upgrade notice when the loaded license is neither
 * version 2 enterprise nor an enterprise trial. loadFrom and saveTo each start a background thread
 * that talks to the TechClient. The loader fetches the peer name and session limit and hands the
 * UI updates back to the Swing thread. The saver pushes the list's peer configs and then the
 * trimmed peer name. currentLimit is shared by the loader thread and updateSessionLimit, which
 * reloads the list only when the client's limit differs from it.
 */
package com.syrorio.shelp.tech.admin.subsections.dataexport;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.AdminPanel;
import com.syrorio.shelp.tech.admin.enterprise.PeerServerList;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.gstarted.TrialUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.CardPanel;
import utils.swing.layout.VariableLinePanel;

public class AdminEnterprise extends SubSection implements ValidationKeyListener.ValidationInterface {

	CardPanel cardPanel;

	PeerServerList list;

	JTextField idfield;

	/**
	 * Session limit last read from the client, starting at 0; updateSessionLimit compares against
	 * it to decide whether the peer list needs a reload.
	 */
	int currentLimit;

	@Override
	public boolean grabAllVerticalSpace() {
		return true;
	}

	@Override
	protected void initUI() {
		final JPanel main = new ColorPropagatingPanel(new BorderLayout());
		rootComponent.setLayout(new BorderLayout());

		final JPanel idPanel = new ColorPropagatingPanel(new BorderLayout());
		idPanel.setBackground(rootComponent.getBackground());
		idPanel.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 5));
		final JLabel title = new JLabel(Language.get("PEER_ID_TITLE"));
		title.setFont(SHStyle.largeFont);
		idPanel.add(title, BorderLayout.NORTH);
		idfield = new JTextField(30);
		final JPanel panel = new JPanel();
		panel.setLayout(new ScaledFlowLayout(0));
		panel.add(new JLabel(Language.get("PEER_ID_DESC")));
		panel.add(idfield);
		idPanel.add(panel, BorderLayout.CENTER);
		main.add(idPanel, BorderLayout.NORTH);

		// propagate the color only to the main panel and the list
		cardPanel = new CardPanel() {
			@Override
			public void setBackground(Color c) {
				main.setBackground(c);
				// Any call made before the next statements create the list reaches here with list
				// still null, so only the main panel is coloured then.
				if (list != null) {
					list.setBackground(c);
				}
			}
		};
		list = new PeerServerList(cardPanel);
		// The client may not be set yet; setTechClient passes it on later once the list exists, so
		// either order ends with the list holding the client.
		if (techClient != null) {
			list.setTechClient(techClient);
		}
		main.add(list.getRootComponent(), BorderLayout.CENTER);
		cardPanel.add(main);

		rootComponent.add(BorderLayout.CENTER, cardPanel);
	}

	@Override
	public String getTitle() {
		return Language.get("ADMIN_NOTIFY_ENTERPRISE_TAB");
	}

	public void licenseChanged() {
		// check if we should hide the main view and show the 'upgrade now' link instead
		if (!AdminPanel.LOADED_LICENSES.isVersion2Enterprise() && !TrialUtils.amTriallingEnt()) {
			final JPanel flow = new JPanel();
			flow.setLayout(new ScaledFlowLayout(1));
			final VariableLinePanel lines = new VariableLinePanel(0, true, true);
			flow.add(lines);

			final JLabel noent = new JLabel(Language.get("ENTERPRISE_NO"), SwingConstants.CENTER);

			final JButton more = new JButton(Language.get("MORE_DETAILS"));
			more.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					TrialUtils.entUpgradeRequestPopup(SwingUtil.getRootPaneContainer(rootComponent), rootComponent, techClient);
				}
			});

			lines.add(noent);
			final JPanel panel = new JPanel();
			panel.setLayout(new ScaledFlowLayout());
			panel.add(more);
			lines.add(panel);

			// The temporary card covers the peer view, and the else branch's showCard(0) brings
			// back the main panel, which was the first card added in initUI.
			cardPanel.showTemporaryCard(flow);

			updateSessionLimit();

		} else {
			cardPanel.showCard(0);
		}
	}

	public void updateSessionLimit() {
		if (techClient != null) {
			// For example, with currentLimit 0 and a client reporting 5, the field becomes 5 and
			// the list reloads once; later calls that still see 5 do nothing.
			if (techClient.getSessionLimit() != currentLimit) {
				currentLimit = techClient.getSessionLimit();
				list.reloadPeers();
			}
		}
	}

	public void peersChanged() {
		// Reload failures are printed and swallowed, so the caller never sees them.
		try {
			list.reloadPeers();
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	@Override
	public void loadFrom(ServerConfig config) {
		// load the peer data from the server in the background
		(new EnterpriseLoader()).start();
	}

	class EnterpriseLoader extends Thread {
		public EnterpriseLoader() {
			super("EnterpriseLoader");
		}

		@Override
		public void run() {
			try {
				// Both client calls run on this thread, and the text field and list are only
				// touched inside invokeLater, on the Swing event thread.
				final String peerName = techClient.getServerPeerName();
				// Recording the limit here means a later updateSessionLimit reloads only if the
				// limit changes after this load.
				currentLimit = techClient.getSessionLimit();
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						idfield.setText(peerName);
						list.reloadPeers();
					}
				});
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
	}

	@Override
	public void checkEnabled() {
		// nothing to do
	}

	@Override
	public void setTechClient(TechClient techClient) {
		super.setTechClient(techClient);
		// list is null until initUI has run, and initUI itself hands the client over if it is
		// already set.
		if (list != null) {
			list.setTechClient(techClient);
		}
	}

	class EnterpriseSaver extends Thread {
		public EnterpriseSaver() {
			super("EnterpriseSaver");
		}

		@Override
		public void run() {
			try {
				// Peers are saved before the name, so if this call throws, the name is never sent.
				techClient.saveAllPeerConfigs(list.getCurrentPeerConfigs(), true);
				techClient.setServerPeerName(idfield.getText().trim());
			} catch (Exception x) {
				x.printStackTrace();
				// A failure in either call ends up in this single error dialog.
				SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("FAILED_SAVE_MSG"), Language.get("FAILED_SAVE_TITLE"),
						ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
			}
		}
	}

	@Override
	public void saveTo(ServerConfig config) {
		(new EnterpriseSaver()).start();
	}
}
