/*
 * Builds a three-row summary of a remote machine: hostname followed by an optional app-tunnel
 * note, the group path, and the operating system summary. The constructor lays out the caption
 * labels and empty value labels once. initWith then fills the values from a Machine and its
 * AccessSession, and it clears and rebuilds the group row on every call. Callers place the panel
 * returned by getRootComponent into their own container.
 */
package com.syrorio.shelp.tech.history.summarypanels;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.MachineName;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class MachineSummaryPanel {
	/**
	 * Root grid that holds every row added in initUI.
	 */
	private GbPanel machinePanel = new ColorPropagatingGBPanel(new ScaledInsets(2, 2, 2, 2)) {
	};
	public JComponent getRootComponent(){
		return machinePanel;
	}
	/**
	 * Set by each initWith call and read there to build the group path.
	 */
	private MachineName machineName;
	
	/**
	 * Holds one label per group path element, left-aligned with no gaps.
	 */
	private JPanel groupPanel;
	private JLabel hostname;
	private JLabel osValue;
	
	/**
	 * Sits right after the hostname inside a CompoundLabel, so the tunnel note reads as part of
	 * the hostname value.
	 */
	private JLabel tunnel;
	private JLabel groupLabel;
	
	public MachineSummaryPanel(){
		initUI();
	}
	// Places the left label on the west side and lets the right label fill the rest.
	public class CompoundLabel extends JPanel {
		public CompoundLabel(JLabel left, JLabel right)
		{
			super();
			setLayout(new BorderLayout());
			add(left, BorderLayout.WEST);
			add(right, BorderLayout.CENTER);
		}
	}
	/**
	 * Grid rows are 0 hostname, 1 group and 2 operating system. Column 0 holds the right-anchored
	 * grey captions and column 1 the left-anchored values.
	 */
	private void initUI(){
		machinePanel.setBorder(SHBorderFactory.createEmptyBorder(10, 0, 10, 0));
		hostname = new JLabel();
		tunnel = new JLabel();
		groupPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		JLabel hostnameLabel = new JLabel();
		hostnameLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		
		hostnameLabel.setText(Language.get("HOSTNAME") + " ");
		groupLabel = new JLabel();
		groupLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		groupLabel.setText(Language.get("GROUP") + " ");
		JLabel osLabel = new JLabel();
		osLabel.setText(Language.get("OPERATING_SYSTEM") + " ");
		osLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		
		JPanel compoundLabel = new CompoundLabel(hostname, tunnel);
		osValue = new JLabel();
		machinePanel.add(groupLabel, 0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		machinePanel.add(groupPanel, 1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		machinePanel.add(hostnameLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		machinePanel.add(compoundLabel, 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		machinePanel.add(osLabel, 0, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		machinePanel.add(osValue, 1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
	}
	/**
	 * Both arguments are dereferenced, so neither may be null, while a null MachineInfo is
	 * tolerated.
	 */
	public void initWith(Machine remoteMachine, AccessSession session){
		MachineInfo info = remoteMachine.getMachineInfo();
		this.machineName = remoteMachine.getMachineName();
		
		String appTunnelPostfix = "";
		// The suffix is set only for app-tunnel sessions. Otherwise the tunnel label's text is
		// left as it was, which is empty on a new panel.
		if(session.isAppTunnelSession()){
			appTunnelPostfix = session.getAppTunnelSummaryString();
			tunnel.setText(" (" +Language.get("TUNNEL_TO") + " " + appTunnelPostfix + ")");
			tunnel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		}
		// A null info, a null hostname or an empty hostname all show "-".
		if(info != null && info.getHostname() != null && info.getHostname().length() > 0){
			hostname.setText(info.getHostname());
		} else {
			hostname.setText("-");
		}
		
		osValue.setText(remoteMachine.getOsSummary());
		
		// Cleared first so that labels from an earlier call do not pile up.
		groupPanel.removeAll();
		// The caption and the path are hidden together when the machine is in no group.
		boolean isInGroup = machineName.isInGroup();
		groupPanel.setVisible(isInGroup);
		groupLabel.setVisible(isInGroup);
		
		if(isInGroup){
			Border border = SHBorderFactory.createEmptyBorder(0,0,0,5);
			// Each element after the first gets the right-arrow glyph as its icon. A group
			// {"A","B","C"} shows as A, arrow B, arrow C, and each label has 5 units of right
			// padding. The local groupLabel hides the field of the same name.
			for(int i = 0; i < machineName.getGroup().length; i++){
				JLabel groupLabel = new JLabel(machineName.getGroup()[i]);
				groupLabel.setBorder(border);
				if(i > 0){
					groupLabel.setIcon(ImageLoader.getImageIcon("images/glyph/glyph_rightarrow.png"));
				}
				groupPanel.add(groupLabel);
			}
		}
	}
}
