/*
 * Shows the remote machine of an access session as caption and value rows: technician, hostname
 * with any app tunnel target, machine group, operating system and WAN IP. The constructor builds
 * the rows once through initUI. initWith then fills them from a Machine and its AccessSession, and
 * it can be called again to show another machine. The technician text follows the same rules as
 * CustomerSummaryPanel.initWith, and the group row is visible only when the machine name reports a
 * group.
 */
package com.syrorio.shelp.tech.history.summarypanels;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.tech.utils.MachineGroupLabel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;

/**
 * Panel describing the remote machine of an access session.
 * Contains information about the technician, hostname, group, operating system and IP address.
 */
public class MachineSummaryPanel {
	
	/**
	 * Declared as a GbPanel but created as a ColorPropagatingGBPanel in the constructor.
	 */
	private GbPanel rootComponent;;
	
	/**
	 * Machine name from the latest initWith call, used there to decide whether the group row is
	 * shown and what it holds.
	 */
	private MachineName machineName;
	
	// The hostname, IP address, OS value and the technician are
	// filled in by initWith.
	private JLabel hostnameLabel;
	private JLabel hostname;
	private JLabel technicianLabel;
	private JLabel technicianValue;
	private JLabel groupLabel;
	private JLabel tunnel;
	private JLabel osValue;
	private JLabel ipValue;
	private MachineGroupLabel machineGroupLabel;
	
	public JComponent getRootComponent() {
		return rootComponent;
	}
	
	public MachineSummaryPanel(){
		rootComponent = new ColorPropagatingGBPanel(new ScaledInsets(2, 2, 2, 2));
		
		initUI();
	}
	
	/**
	 * A JComponent for the Hostname and tunnel
	 */
	public class CompoundLabel extends JPanel{
		/**
		 * The left label keeps its preferred width at the west edge and the right one takes the
		 * centre, so the tunnel text follows the hostname directly.
		 */
		public CompoundLabel(JLabel left, JLabel right){
			setLayout(new BorderLayout());
			
			add(left, BorderLayout.WEST);
			add(right, BorderLayout.CENTER);
		}
	}
	
	private void initUI() {
		rootComponent.setBorder(SHBorderFactory.createEmptyBorder(10, 0, 10, 0));
		
		hostname = new JLabel();
		tunnel = new JLabel();
		
		
		hostnameLabel = new JLabel();
		hostnameLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		hostnameLabel.setText(Language.get("HOSTNAME") + " ");
		
		groupLabel = new JLabel();
		groupLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		groupLabel.setText(Language.get("GROUP") + " ");
		
		technicianLabel = new JLabel();
		technicianLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		technicianLabel.setText(Language.get("TECHNICIAN") + " ");
		
		technicianValue = new JLabel();
		
		JLabel ipLabel = new JLabel();
		ipLabel.setText(Language.get("IP_ADDRESS") + " ");
		ipLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		ipValue = new JLabel();
		
		JLabel osLabel = new JLabel();
		osLabel.setText(Language.get("OPERATING_SYSTEM") + " ");
		osLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		// Hostname and tunnel share one value cell through CompoundLabel, so they read as a single
		// value.
		JPanel compoundLabel = new CompoundLabel(hostname,tunnel);
		osValue = new JLabel();
		
		machineGroupLabel = new MachineGroupLabel();
		
		// Rows in order: technician, hostname, group, operating system, IP address; Y moves on
		// after each value.
		int Y = 0;
		
		rootComponent.add(technicianLabel, 0,Y, 1,1,0,0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		rootComponent.add(technicianValue, 1,Y++, 1,1,0,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		rootComponent.add(hostnameLabel, 0,Y, 1,1,0,0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		rootComponent.add(compoundLabel, 1,Y++, 1,1,0,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		rootComponent.add(groupLabel, 0, Y,1,1,0,0,GridBagConstraints.EAST, GridBagConstraints.NONE);
		rootComponent.add(machineGroupLabel, 1, Y++,1,1,1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		rootComponent.add(osLabel, 0,Y, 1,1,0,0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		rootComponent.add(osValue, 1,Y++, 1,1,1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		rootComponent.add(ipLabel, 0,Y, 1,1,0,0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		rootComponent.add(ipValue, 1,Y++, 1,1,1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
	}
	
	/**
	 * Sets the labels on the component for a given Machine and Access Session.
	 * 
	 * @param remoteMachine The remote machine with which the user connected to 
	 * @param session The access session on the remote machine
	 */
	public void initWith(Machine remoteMachine, AccessSession session){
		// MachineInfo may be null, and each use of it below checks for that; remoteMachine,
		// session and the machine name are used without checks.
		MachineInfo info = remoteMachine.getMachineInfo();
		machineName = remoteMachine.getMachineName();
		
		String appTunnelPostfix = "";
		// For a tunnel session with summary S, the tunnel label reads " (" plus the TUNNEL_TO text
		// plus " S)"; otherwise it is emptied so text from an earlier call is cleared.
		if(session.isAppTunnelSession()) {
			// Show the app the session tunnels to next to the hostname
			appTunnelPostfix = session.getAppTunnelSummaryString();
			tunnel.setText(" (" + Language.get("TUNNEL_TO") + " " + appTunnelPostfix + ")");
			tunnel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		} else {
			// not an appTunnel mode session, so the tunnel details are empty
			tunnel.setText("");
		}
		
		// Show "-" when the hostname is unavailable
		if(info != null && info.getHostname() != null && info.getHostname().length() > 0){
			hostname.setText(info.getHostname());
		}else{
			hostname.setText("-");
		}
		
		osValue.setText(remoteMachine.getOsSummary());
		
		boolean isInGroup = machineName.isInGroup();
		
		// The group caption and value are shown or hidden together; setGroups is called only when
		// the machine is in a group.
		machineGroupLabel.setVisible(isInGroup);
		groupLabel.setVisible(isInGroup);
		
		if(isInGroup){
			machineGroupLabel.setGroups(machineName.getGroup());
		}
		if(info!=null){
			ipValue.setText(info.getWanIP());
		}
		
		String technicianText = "";
		String displayName = session.getTechnicianDisplayName();
		String username = session.getTechnicianUsername();
		
		// Same rules as the customer panel: both null leaves the text empty, one null uses the
		// other, equal names show the username once, and otherwise it reads "display (username)".
		if(!(displayName == null && username == null)){
			if(displayName == null){
				technicianText = username;
			}else if(username == null){
				technicianText = displayName;
			}else if(displayName.equals(username)){
				technicianText = username;
			}else{
				technicianText = session.getTechnicianDisplayName() + " (" + session.getTechnicianUsername() + ")";
			}
		}

   		String ip = session.getTechnicianIPAddress();
   		
   		// A non-empty IP is appended after " / ", or it is used alone when no name text was built.
   		if(ip != null && ip.length() > 0){
   			if(technicianText.length() == 0){
   				technicianText = ip;
   			}else{
   				technicianText += " / " + ip;
   			}
   		}
   		
   		technicianValue.setText(technicianText);
	}
}
