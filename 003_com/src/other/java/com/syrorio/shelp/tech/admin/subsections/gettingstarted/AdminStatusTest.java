/*
 * Builds a server status page with four rows of reachability checks: public availability, public
 * IP address, Windows firewall and standard ports 80 and 443. Each row has a progress bar, a flag
 * icon, a title and a wrapped description. The check button starts RunTestThread, which queries
 * techClient for each row in turn and sets the row's flag and text to green, red or yellow.
 * Toggling the open-port checkbox starts PortMapperThread, which requests or removes a port
 * mapping and then starts a new RunTestThread. loadFrom and setServerOSIsWindows only set fields
 * that the next test run reads.
 */
package com.syrorio.shelp.tech.admin.subsections.gettingstarted;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.util.WindowsFirewallUtil;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import utils.swing.components.JWrapLabel;
import utils.swing.components.animated.arrow.ArrowedProgressBar;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanelWrapper;

public class AdminStatusTest extends SubSection {
	
	/**
	 * Static handle, reassigned by the constructor, so it refers to the most recently constructed
	 * instance.
	 */
	public static AdminStatusTest INSTANCE;
	
	// Publicly available aka port forward 	
	private JLabel publiclyAvailableTitle;          // title label
	private JLabel publiclyAvailableDesc;           // descr
	private JLabel publiclyAvailableFlag;           // flag

	/**
	 * Selected state is synced from techClient.isPortMapped() on every test run; a user toggle
	 * starts PortMapperThread.
	 */
	private JCheckBox automaticallyOpenPort;        // automatically open port for me

	// Public IP address
	private JLabel publicIPAddressTitle;
	private JLabel publicIPAddressDesc;          
	private JLabel publicIPAddressFlag;          
	
	// Firewall
	private JLabel firewallTitle;         
	private JLabel firewallDesc;          
	private JLabel firewallFlag;          

	// Standard ports 80 and 443
	private JLabel stdPortsTitle;         
	private JLabel stdPortsDesc;          
	private JLabel stdPortsFlag;          

	/**
	 * One bar per row, in order: availability, public IP, firewall, standard ports;
	 * PortMapperThread also uses bar1.
	 */
	private ArrowedProgressBar bar1, bar2, bar3, bar4;
	
	private JButton checkServerStatusButton;
	
	/**
	 * Set only through setServerOSIsWindows; while false, RunTestThread skips the firewall query
	 * entirely and that row stays hidden.
	 */
	private boolean serverIsWindows; // default, it's not
	
	/**
	 * Recomputed by loadFrom from the configured ports; until loadFrom runs, the standard-ports
	 * row reports red.
	 */
	private boolean usingPort80And443 = false; // default, it's not

	public AdminStatusTest() {
		super();
		INSTANCE = this;
	}

	@Override
	protected void initUI() {
		
		// Row counter for the grid; the bar and flag of each row are added with the current Y and
		// a height of 2, and Y advances only on the title and description, so both span the two
		// text rows beside them.
		int Y = 0;
		
		bar1 = new ArrowedProgressBar();
		bar2 = new ArrowedProgressBar();
		bar3 = new ArrowedProgressBar();
		bar4 = new ArrowedProgressBar();

		final GbPanelWrapper availabilityWrapper = new GbPanelWrapper(rootComponent);

		checkServerStatusButton = new JButton(Language.get("ADMIN_OVERVIEW_CHECK_ALL"));
		// Disabling the button before starting the thread stops a second run from overlapping;
		// RunTestThread re-enables it in its finally block.
		checkServerStatusButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				checkServerStatusButton.setEnabled(false);
				new RunTestThread().start();
			}
		});

		publiclyAvailableFlag = new JLabel(ImageLoader.getImageIconDisabled(Icons.FLAG_YELLOW));
		publiclyAvailableTitle = new JLabel(Language.get("ADMIN_OVERVIEW_PUBLIC_TITLE"));
		publiclyAvailableDesc = new JWrapLabel(Language.get("ADMIN_OVERVIEW_PUBLIC_DESC"));

		automaticallyOpenPort = new JCheckBox(Language.get("ADMIN_OVERVIEW_OPEN_PORT"));
		// The finally block of RunTestThread enables it, so it becomes clickable only after a run
		// has read the current mapping state.
		automaticallyOpenPort.setEnabled(false); // MARK INACTIVE ON START
		// Fires only on user clicks, because setSelected does not fire ActionEvents, so the sync
		// in RunTestThread cannot start a mapping loop.
		automaticallyOpenPort.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				automaticallyOpenPort.setEnabled(false);
				new PortMapperThread().start();
			}
		});

		publicIPAddressFlag = new JLabel(ImageLoader.getImageIconDisabled(Icons.FLAG_YELLOW));
		publicIPAddressTitle = new JLabel(Language.get("ADMIN_OVERVIEW_IP_TITLE"));
		publicIPAddressDesc = new JWrapLabel(Language.get("ADMIN_OVERVIEW_IP_DESC"));
		
		firewallFlag = new JLabel(ImageLoader.getImageIconDisabled(Icons.FLAG_YELLOW));
		firewallTitle = new JLabel(Language.get("ADMIN_OVERVIEW_FIREWALL_TITLE"));
		firewallDesc = new JWrapLabel(Language.get("ADMIN_OVERVIEW_FIREWALL_DESC"));
		
		// Start out hidden until we know if it should be shown or not
		firewallFlag.setVisible(false);
		firewallTitle.setVisible(false);
		firewallDesc.setVisible(false);
		// bar3 belongs to the firewall row and is hidden with it; setServerOSIsWindows toggles all
		// four together.
		bar3.setVisible(false);
		
		stdPortsFlag = new JLabel(ImageLoader.getImageIconDisabled(Icons.FLAG_YELLOW));
		stdPortsTitle = new JLabel(Language.get("ADMIN_OVERVIEW_PORTS_TITLE"));
		stdPortsDesc = new JWrapLabel(Language.get("ADMIN_OVERVIEW_PORTS_DESC"));
		
		// Descriptions start in the example text colour; a test run switches them to the flag
		// label's foreground and setLabelsGrey switches them back.
		publiclyAvailableDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		publicIPAddressDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		firewallDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		stdPortsDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

		bar1.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		bar2.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		bar3.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		bar4.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);

		Y = 0; // START NEW ROW
		availabilityWrapper.add(checkServerStatusButton, 
				2, Y++, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(10, 10, 10, 10));
				
		availabilityWrapper.add(bar1.getRootComponent(), 
				0, Y, 1, 2, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(10, 10, 10, 10));
		availabilityWrapper.add(publiclyAvailableFlag, 
				1, Y, 1, 2, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(10, 10, 3, 10));
		availabilityWrapper.add(publiclyAvailableTitle, 
				2, Y++, 1, 1, 0, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new ScaledInsets(10, 10, 0, 10));
		availabilityWrapper.add(publiclyAvailableDesc, 
				2, Y++, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 10, 0, 10));
		availabilityWrapper.add(automaticallyOpenPort, 
				2, Y++, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new ScaledInsets(0, 10, 10, 10));

		availabilityWrapper.add(bar2.getRootComponent(), 
				0, Y, 1, 2, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(10, 10, 15, 10));
		availabilityWrapper.add(publicIPAddressFlag, 
				1, Y, 1, 2, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(10, 10, 15, 10));
		availabilityWrapper.add(publicIPAddressTitle, 
				2, Y++, 1, 1, 0, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new ScaledInsets(10, 10, 0, 10));
		availabilityWrapper.add(publicIPAddressDesc, 
				2, Y++, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 10, 10, 10));
		
		availabilityWrapper.add(bar3.getRootComponent(), 
				0, Y, 1, 2, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(0, 0, 0, 0));
		availabilityWrapper.add(firewallFlag, 
				1, Y, 1, 2, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 0, 0));
		availabilityWrapper.add(firewallTitle, 
				2, Y++, 1, 1, 0, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 0, 0));
		availabilityWrapper.add(firewallDesc, 
				2, Y++, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0));
		
		// The firewall row gets its spacing from borders instead of insets
		bar3.getRootComponent().setBorder(SHBorderFactory.createEmptyBorder(10,10,15,10));
		firewallFlag.setBorder(SHBorderFactory.createEmptyBorder(10,10,15,10));
		firewallTitle.setBorder(SHBorderFactory.createEmptyBorder(10,10,0,10));
		firewallDesc.setBorder(SHBorderFactory.createEmptyBorder(3,10,10,10));
		
		// Unlike the rows above, this row's result comes from loadFrom's config reading, not from
		// a techClient call.
		availabilityWrapper.add(bar4.getRootComponent(), 
				0, Y, 1, 2, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(10, 10, 15, 10));
		availabilityWrapper.add(stdPortsFlag, 
				1, Y, 1, 2, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(10, 10, 15, 10));
		availabilityWrapper.add(stdPortsTitle, 
				2, Y++, 1, 1, 0, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new ScaledInsets(10, 10, 0, 10));
		availabilityWrapper.add(stdPortsDesc, 
				2, Y++, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 10, 10, 10));

	}

	/**
	 * Runs the checks one after another off the event thread, each remote call in its own try so
	 * that a failure is printed and read as a negative result (false, null), not an abort. The
	 * outer try/finally re-enables both controls however the run ends.
	 */
	class RunTestThread extends Thread {

		@Override
		public void run() {

			// bar1 stays on through the port-mapping query and the availability call, and is
			// turned off only after webserviceIsPublic returns or fails.
			try { bar1.on(); } catch (Throwable e) {}

			try {

				// Syncs the checkbox with the actual mapping, so a failed request in
				// PortMapperThread still shows the true state afterwards.
				if (techClient.isPortMapped ()) {
					automaticallyOpenPort.setSelected(true);
				} else {
					automaticallyOpenPort.setSelected(false);
				}

			} catch (Throwable t) { 
				t.printStackTrace();
			}

			try {
				// WebService method 1

				boolean available = false;
				try {
					// If this call throws, available stays false and the row shows red.
					available = techClient.webserviceIsPublic();
				} catch (Throwable t) { 
					t.printStackTrace();
				} finally {
					bar1.off();
				}

				// Change description colour

				publiclyAvailableDesc.setForeground(publiclyAvailableFlag.getForeground());

				if (available) {

					publiclyAvailableFlag.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/green.svg,32"));
					publiclyAvailableDesc.setText("<HTML>" + Language.get("ADMIN_OVERVIEW_PUBLIC_YES") + "</HTML>");

				} else {

					publiclyAvailableFlag.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/red.svg,32"));
					publiclyAvailableDesc.setText("<HTML>" + Language.get("ADMIN_OVERVIEW_PUBLIC_NO") + "</HTML>");
				}

				// WebService method 2

				String publicIP = null;
				try {
					bar2.on();
					publicIP = techClient.webserviceGetPublicIP();
				} catch (Throwable t) { 
					t.printStackTrace();
				} finally {
					bar2.off();
				}

				publicIPAddressDesc.setForeground(publiclyAvailableFlag.getForeground());

				if (publicIP != null && publicIP.length() > 0) {

					publicIPAddressFlag.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/green.svg,32"));
					publicIPAddressDesc.setText("<HTML>" + Language.get("ADMIN_OVERVIEW_IP_YES") +
							": " + publicIP + "</HTML>");

				} else {

					publicIPAddressFlag.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/red.svg,32"));
					publicIPAddressDesc.setText("<HTML>" + Language.get("ADMIN_OVERVIEW_IP_NO") + "</HTML>");
				}
				
				// Firewall status is only checked when the server runs Windows
				if (serverIsWindows) {
					// Stays null if the call throws, which falls through to the yellow unknown
					// state below.
					WindowsFirewallUtil.FirewallStatus status = null;
					try {
						bar3.on();
						status = techClient.getFirewallStatus();
					} catch (Throwable t) { 
						t.printStackTrace();
					} finally {
						bar3.off();
					}
					
					firewallDesc.setForeground(publiclyAvailableFlag.getForeground());
	
					if (status != null && status.isWindows) {
	
						// Zero means the firewall is off, so nothing blocks traffic; any other
						// value goes on to the exception checks.
						if (status.isRunning == 0) {
	
							// Firewall is not running
							firewallFlag.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/green.svg,32"));
							firewallDesc.setText("<HTML>" + Language.get("ADMIN_OVERVIEW_FIREWALL_OK") + "</HTML>");
	
						} else {
	
							int[] openPortList = status.getOpenPortList();
							String[] unblockedIPs = status.getUnblockedIPList();
	
							// Method 1, we are explicitly excepted
							if (status.shIsExcepted == 1) {
								firewallFlag.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/green.svg,32"));
								firewallDesc.setText("<HTML>" + Language.get("ADMIN_OVERVIEW_FIREWALL_EXCEPTION") + "</HTML>"); 
	
								// Method 2, one of the ports we *want* to communicate with is explicitly excepted
							} else if (openPortList.length > 0) {
	
								// Joins the ports with ", "; for {80, 443} the text ends in ": 80,
								// 443".
								StringBuffer buffer = new StringBuffer();
								for (int i = 0; i < openPortList.length; i ++) {
									if (i > 0) {
										buffer.append(", ");
									}
									buffer.append(openPortList[i]);
								}
	
								firewallFlag.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/green.svg,32"));
								firewallDesc.setText("<HTML>" + Language.get("ADMIN_OVERVIEW_FIREWALL_PORTEXCEPTION") + ": " + buffer + "</HTML>"); 
	
								// Method 3, our IP addresses are explicitly excepted
							} else if (unblockedIPs.length > 0) {
	
								// Same join as for ports, applied to the unblocked IP strings.
								StringBuffer buffer = new StringBuffer();
								for (int i = 0; i < unblockedIPs.length; i ++) {
									if (i > 0) {
										buffer.append(", ");
									}
									buffer.append(unblockedIPs[i]);
								}
	
								firewallFlag.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/green.svg,32"));
								firewallDesc.setText("<HTML>" + Language.get("ADMIN_OVERVIEW_FIREWALL_IPEXCEPTION") + ": " + buffer + "</HTML>"); 
	
								// No way to reach us
							} else {
								firewallFlag.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/red.svg,32"));
								firewallDesc.setText("<HTML>" + Language.get("ADMIN_OVERVIEW_FIREWALL_BAD") + "</HTML>");
							}
						}
	
					} else {
						// Not windows, or some other unknown status
						firewallFlag.setIcon(ImageLoader.getImageIcon(Icons.FLAG_YELLOW));
						firewallDesc.setText("<HTML>" + Language.get("ADMIN_OVERVIEW_FIREWALL_UNKNOWN") + "</HTML>");
					}
				}
				
				stdPortsDesc.setForeground(publiclyAvailableFlag.getForeground());
				// No remote call and no progress bar here; the value is whatever the last loadFrom
				// computed.
				if (usingPort80And443) {
					stdPortsFlag.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/green.svg,32"));
					stdPortsDesc.setText("<HTML>" + Language.get("ADMIN_OVERVIEW_PORTS_YES") + "</HTML>");
				} else {
					stdPortsFlag.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/red.svg,32"));
					stdPortsDesc.setText("<HTML>" + Language.get("ADMIN_OVERVIEW_PORTS_NO") + "</HTML>");
				}
				

			} finally {
				// Runs even if a UI update above throws, so the controls are never left disabled
				// after a run.
				automaticallyOpenPort.setEnabled(true);
				checkServerStatusButton.setEnabled(true);
			}

		}
	}

	/**
	 * Applies the checkbox's new state to the port mapping, then re-runs every check so the page
	 * shows the result.
	 */
	class PortMapperThread extends Thread {

		public PortMapperThread() {
			super("PortMapperThread");
		}

		@Override
		public void run() {
			try {
				// The button is disabled too, so a manual check cannot start while the mapping is
				// changing.
				automaticallyOpenPort.setEnabled(false);
				checkServerStatusButton.setEnabled(false);

				setLabelsGrey();
				// Show progress bar
				try { bar1.on(); } catch (Throwable e) {}

				// A failed request or removal is only printed; the re-test below still runs and
				// resets the checkbox from isPortMapped.
				try {
					if (automaticallyOpenPort.isSelected()) {
						techClient.requestPortMapping();
					} else {
						techClient.removePortMapping();
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}

				// The new run's finally block re-enables both controls disabled above.
				new RunTestThread().start();

			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Resets the first three rows to a neutral grey state; the standard-ports row is left as it
	 * is, since its result comes from the config.
	 */
	private void setLabelsGrey() {
		publiclyAvailableFlag.setIcon(ImageLoader.getImageIcon(Icons.FLAG_GREY));
		publicIPAddressFlag.setIcon(ImageLoader.getImageIcon(Icons.FLAG_GREY));
		firewallFlag.setIcon(ImageLoader.getImageIcon(Icons.FLAG_GREY));

		publiclyAvailableDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		publicIPAddressDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		firewallDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
	}

	@Override
	public String getTitle() {
		// Page title looked up by language key.
		return Language.get("SERVER_STATUS_TEST_3");
	}

	/**
	 * When ipPortPairsList is non-null it decides alone and portList is ignored. Each pair counts
	 * by its ":port" suffix, so "host:8080" matches neither ":80" nor ":443". For example, pairs
	 * ["a:80", "b:443"] give true, while portList {80, 8080} gives false.
	 */
	@Override
	public void loadFrom(ServerConfig config) {
		
		int[] portList = config.portList;
		String[] comboList = config.ipPortPairsList;
		
		boolean using80 = false;
		boolean using443 = false;
		
		if (comboList == null) {
			
			if (portList != null) {
				for (int i : portList) {
					if (i == 80) {
						using80 = true;
					} else if (i == 443) {
						using443 = true;
					}
				}
			}
			
		} else {
			
			for (String s : comboList) {
				if (s.endsWith(":80")) {
					using80 = true;
				} else if (s.endsWith(":443")) {
					using443 = true;
				}
			}
			
		}
		
		// Both ports must be present; either one alone reports red.
		usingPort80And443 = using80 && using443;
	}
	
	/**
	 * Writes nothing back, since the page only displays status.
	 */
	@Override
	public void saveTo(ServerConfig config) {
	}

	/**
	 * Needs initUI to have run first, because it changes the firewall row's components; it also
	 * decides whether the next test run queries the firewall.
	 */
	public void setServerOSIsWindows(boolean serverIsWindows) {
		this.serverIsWindows = serverIsWindows;
		
		firewallTitle.setVisible(serverIsWindows);
		firewallDesc.setVisible(serverIsWindows);
		firewallFlag.setVisible(serverIsWindows);
		bar3.setVisible(serverIsWindows);
		// Repaints the root so the row that was shown or hidden is redrawn at once.
		rootComponent.repaint();
		
	}

}
