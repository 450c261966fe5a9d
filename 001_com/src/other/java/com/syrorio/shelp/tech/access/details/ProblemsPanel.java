/*
 * Shows a stack of yellow warning strips that describe access problems for one machine, each strip
 * optionally carrying an action button. initUI builds the five strips once. initFor is then called
 * for each machine and client and shows only the strips whose problem flags are set. Button clicks
 * go to actionPerformed, which opens a troubleshooting page or an upgrade popup, or runs a
 * refused-update retry or an error-log fetch on TechUi's thread pool. Two sets of machine IDs
 * remember where a retry or fetch was started, so those buttons stay disabled when that machine is
 * shown again.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.TechUi;
import com.syrorio.shelp.tech.gstarted.SHWebsiteURLUtil;
import com.syrorio.shelp.tech.gstarted.TrialUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JWrapTextAreaLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ProblemsPanel extends GbPanel implements ActionListener {
	private JPanel hashPanel;
	private JPanel http10Panel;
	private JPanel overLimitPanel;
	private JPanel refusedUpdatePanel;
	private JPanel guUpdatingErrorsPanel;
	
	private final JButton hashButton=new JButton();
	private final JButton http10Button=new JButton();
	private final JButton overLimitButton=new JButton();
	private final JButton refusedUpdateRetryButton=new JButton();
	private final JButton retrieveErrorsButton=new JButton();
	
	private TechClient techClient;
	private Machine machine;
	/**
	 * IDs of machines whose retry was requested; entries are added on click and nothing in this
	 * class removes them, so Retry stays disabled for that machine while this panel lives.
	 */
	private final HashSet<String> retryRefusedUpdateMachineIDs=new HashSet<>();
	/**
	 * Same rule as above, for machines whose GU error log fetch was started.
	 */
	private final HashSet<String> fetchingGUErrorsMachineIDs=new HashSet<>();
	
	public ProblemsPanel() {
		super(new ScaledInsets(3,3,3,3));
		initUI();
	}
	// Background and border are fixed in initUI; outside changes are ignored
	@Override
	public void setBackground(Color c) {
	}
	@Override
	public void setBorder(Border b) {
	}
	

	/**
	 * Builds one strip with the wrapped text in the centre and the warning icon pinned to the top
	 * of the west side. The button goes on the east side only when button is non-null. The gaps
	 * between regions are 10 units scaled by the look and feel.
	 */
	private JPanel createErrorPanel(String c,JButton button) {
		JPanel errorPanel=new ColorPropagatingPanel(
								new BorderLayout(QuaneVikLookAndFeel.scale(10), QuaneVikLookAndFeel.scale(10)));
		errorPanel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_YELLOW_LIGHTER);
		
		JWrapTextAreaLabel label=new JWrapTextAreaLabel(c);
		
		label.setBorder(SHBorderFactory.createEmptyBorder(5, 0, 0, 0));
		errorPanel.add(label, BorderLayout.CENTER);

		JLabel iconLabel=new JLabel(ImageLoader.getImageIcon(TechnicianIcons.ACCESS_PROBLEM_WARNING));
		
		GbPanel leftPanel=new GbPanel();
		leftPanel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_YELLOW_LIGHTER);
		leftPanel.add(iconLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE);
		errorPanel.add(leftPanel, BorderLayout.WEST);
		
		if(button!=null) {
			GbPanel rightPanel=new GbPanel();
			rightPanel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_YELLOW_LIGHTER);
			rightPanel.add(button, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
			errorPanel.add(rightPanel, BorderLayout.EAST);
		}
 		
		return errorPanel;	
	}
	
	private void initUI() {
		// super is called directly because this class's own setBorder and setBackground discard
		// their arguments.
		super.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createMatteBorder(1, 0, 1, 0, SHStyle.WARNING_GRADIENT_COLOR_YELLOW), 
				SHBorderFactory.createEmptyBorder(3, 3, 3, 3)));
		super.setBackground(SHStyle.WARNING_GRADIENT_COLOR_YELLOW_LIGHTER);
		
		hashButton.setToolTipText(Language.get("FIND_OUT_MORE"));
		http10Button.setToolTipText(Language.get("FIND_OUT_MORE"));
		overLimitButton.setText(Language.get("UPGRADE"));
		refusedUpdateRetryButton.setText(Language.get("RETRY"));
		retrieveErrorsButton.setText(Language.get("GU_ERROR_B"));
		
		hashButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.ACCESS_PROBLEM_MORE_INFO));
		http10Button.setIcon(ImageLoader.getImageIcon(TechnicianIcons.ACCESS_PROBLEM_MORE_INFO));
		overLimitButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.ACCESS_PROBLEM_GO));

		hashButton.addActionListener(this);
		http10Button.addActionListener(this);
		overLimitButton.addActionListener(this);
		refusedUpdateRetryButton.addActionListener(this);
		retrieveErrorsButton.addActionListener(this);
		
		// The first four strips get a button only when OemBranding.OEM_IS_SH is set, while the GU
		// error strip always has its retrieve button.
		hashPanel=createErrorPanel(Language.get("PROBLEM_HASH"), OemBranding.OEM_IS_SH?hashButton:null);
		http10Panel=createErrorPanel(Language.get("PROBLEM_HTTP10"), OemBranding.OEM_IS_SH?http10Button:null);
		overLimitPanel=createErrorPanel(Language.get("OVER_MACHINE_LIMIT"), OemBranding.OEM_IS_SH?overLimitButton:null);
		refusedUpdatePanel=createErrorPanel(Language.get("REFUSED_UPDATE"), OemBranding.OEM_IS_SH?refusedUpdateRetryButton:null);
		guUpdatingErrorsPanel=createErrorPanel(Language.get("GU_ERROR"), retrieveErrorsButton);
		
		add(hashPanel, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		add(http10Panel, 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		add(overLimitPanel, 0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		add(refusedUpdatePanel, 0, 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		add(guUpdatingErrorsPanel, 0, 4, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		
	}
	
	/**
	 * Until this is first called, all five strips are visible, because initUI sets no visibility.
	 */
	public void initFor(Machine machine, TechClient client) {
		this.machine=machine;
		this.techClient=client;
		if(machine!=null) {
			hashPanel.setVisible(machine.isProblemHashMismatch());
			http10Panel.setVisible(machine.isProblemHTTP_1_0());
			refusedUpdatePanel.setVisible(machine.isProblemUpdateRefused());
			guUpdatingErrorsPanel.setVisible(machine.isProblemGUUpdateErrors());
			
			// A null machine ID leaves both buttons in whatever enabled state the previously shown
			// machine left them.
			if(machine.getMachineID()!=null) {
				refusedUpdateRetryButton.setEnabled(!retryRefusedUpdateMachineIDs.contains(machine.getMachineID()));
				retrieveErrorsButton.setEnabled(!fetchingGUErrorsMachineIDs.contains(machine.getMachineID()));
			}
		} else {
			hashPanel.setVisible(false);
			http10Panel.setVisible(false);
			refusedUpdatePanel.setVisible(false);
			guUpdatingErrorsPanel.setVisible(false);
		}
		// The over-limit strip depends only on the client, not on the machine, so it can show even
		// when machine is null.
		if(client!=null) {
			overLimitPanel.setVisible(client.amOverMachineLimit());
		} else {
			overLimitPanel.setVisible(false);
		}
		
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource()==hashButton) {
			SHWebsiteURLUtil.launchTroubleShootingServerID();
		} else if(e.getSource()==http10Button) {
			SHWebsiteURLUtil.launchTroubleShootingHTTP10Page();
		} else if(e.getSource()==overLimitButton) {
			// Version-2 business licences get the enterprise upgrade request, and any other
			// licence gets the business upgrade request.
			if(techClient.getServerLicenses().isVersion2Business()) {
				TrialUtils.entUpgradeRequestPopup(SwingUtil.getRootPaneContainer(this), this, techClient);
			} else {
				TrialUtils.bizUpgradeRequestPopup(SwingUtil.getRootPaneContainer(this), this, techClient);
			}
		} else if(e.getSource()==refusedUpdateRetryButton) {
			try {
				// The ID is recorded and the button disabled before the async call starts, so a
				// second click cannot queue a duplicate retry, and initFor keeps the button
				// disabled for this machine later.
				retryRefusedUpdateMachineIDs.add(machine.getMachineID());
				refusedUpdateRetryButton.setEnabled(false);
				final String machineID=machine.getMachineID();
				final TechClient client=techClient;
				TechUi.TECH_THREAD_POOL.runAsync(()->{
					try {
						// The machine ID and client are taken when the button is pressed.
						client.requestRefusedUpdateRetry(machineID);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				});
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		} else if(e.getSource()==retrieveErrorsButton) {
			// Disabled and recorded up front, as with Retry, so repeated clicks cannot start
			// parallel fetches for the same machine.
			retrieveErrorsButton.setEnabled(false);
			fetchingGUErrorsMachineIDs.add(machine.getMachineID());
			final String machineID=machine.getMachineID();
			final TechClient client=techClient;
			// Both fetching and showing the log run on the pool thread. On success or failure the
			// ID stays in fetchingGUErrorsMachineIDs, so the button does not re-enable for that
			// machine; a failure is only printed.
			TechUi.TECH_THREAD_POOL.runAsync(()->{
				try {
					String logs=client.retrieveGUErrorsLog(machineID);
					GUUpdateLogsDialog.showLogs(SwingUtil.getRootPaneContainer(this), logs);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			});
		}
			
	}

}
