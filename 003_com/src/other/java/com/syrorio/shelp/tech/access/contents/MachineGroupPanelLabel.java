/*
 * Builds the title strip of a machine group with a monitoring switch and keeps that switch in step
 * with the group's statistics. The constructor stores the group and listener, then builds the UI.
 * The switch panel is attached only when the listener, tech client, user and permissions are all
 * present, the user may manage monitoring, and the trimmed UI is off. Toggling the switch sends
 * its state for the whole group to the listener. updateWithNewStats derives the switch's enabled
 * and three-way selected state from the group's counts. The mouse callbacks do nothing.
 */
package com.syrorio.shelp.tech.access.contents;

import com.syrorio.profiles.keysets.GroupAccessKeyset;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineGroupStats;
import com.syrorio.shelp.tech.hierarchy.ui.GroupPanelLabel;
import com.syrorio.shelp.tech.utils.MonitoringSwitch;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.swing.customlaf.QuaneVikLookAndFeel;

public class MachineGroupPanelLabel extends GroupPanelLabel<MachineGroup, Machine> implements MouseListener {

	private MonitoringSwitch monitorButton;
	private AccessPanelListener accessPanelListener;
	private JLabel monitorLabel;

	/**
	 * Both fields must be assigned before initUI runs, because initUI reads accessPanelListener to
	 * decide whether the switch is shown.
	 */
	public MachineGroupPanelLabel(AccessPanelListener accessPanelListener, MachineGroup group, boolean isFirstGroupAdded) {
		this.group = group;
		this.accessPanelListener = accessPanelListener;
		initUI(isFirstGroupAdded);
	}


	@Override
	protected void initUI(boolean isFirstGroupAdded) {
		super.initUI(isFirstGroupAdded);
		// Gaps between the label and the switch go through the look-and-feel scale call rather
		// than a fixed pixel count.
		JPanel monitorPanel = new JPanel(new BorderLayout(QuaneVikLookAndFeel.scale(5), QuaneVikLookAndFeel.scale(5)));
		// The switch is created before any early return, so later stats updates and action events
		// always find a non-null button even when it is never shown.
		monitorButton = new MonitoringSwitch();
		monitorButton.setBackground(AccessStyle.GROUP_TITLE_BACKGROUND);
		monitorButton.addActionListener(this);
		monitorLabel = new JLabel(Language.get("MONITOR"));
		monitorLabel.setFont(AccessStyle.GROUP_MONITOR_FONT);
		monitorLabel.setBackground(AccessStyle.GROUP_TITLE_BACKGROUND);
		monitorPanel.add(monitorButton, BorderLayout.CENTER);
		monitorPanel.add(monitorLabel, BorderLayout.WEST);
		monitorPanel.setBackground(AccessStyle.GROUP_TITLE_BACKGROUND);
		// Each failed check below returns before the add, leaving the monitoring panel built but
		// off screen.
		if (accessPanelListener == null) {
			System.out.println("[MachineGroupPanelLabel] accessPanelListener is null");
			return;
		}
		if (accessPanelListener.getTechClient() == null) {
			System.out.println("[MachineGroupPanelLabel] techClient is null");
			return;
		}
		if (accessPanelListener.getTechClient().getTechUser() == null) {
			System.out.println("[MachineGroupPanelLabel] techUser is null");
			return;
		}
		if (accessPanelListener.getTechClient().getTechUser().getPermissions() == null) {
			System.out.println("[MachineGroupPanelLabel] techPermissions is null");
			return;
		}
		if (accessPanelListener.getTechClient().getTechUser().getPermissions().canManageMonitoring() && !GroupAccessKeyset.useTrimmedUI()) {
			add(monitorPanel, BorderLayout.EAST);
		}
		
	}


	@Override
	public void actionPerformed(ActionEvent event) {
		// The whole group is switched at once, using the switch's state after the click.
		accessPanelListener.setMonitoring(group, monitorButton.isSelected());
	}


	@Override
	public void updateWithNewStats() {

		// The cast requires the group's stats object to be a MachineGroupStats.
		MachineGroupStats stats = (MachineGroupStats)(group.getGroupStats());

		// The switch is usable only if at least one machine is available and monitoring is allowed
		// for some; for example available 3 with allowMonitoring 0 gives a disabled switch.
		if (stats.availableCount != 0 && stats.allowMonitoring != 0) {
			monitorButton.setEnabled(true);
		} else {
			monitorButton.setEnabled(false);
		}
			
		// With available 4 and monitored 4 the switch is on; with monitored 0 it is off; with
		// monitored 2 it shows the undefined middle state. Available 0 with monitored 0 falls to
		// the off branch.
		if (stats.availableCount == stats.monitored && stats.availableCount > 0) {
			monitorButton.setSelected(true);
			
		} else if (stats.monitored == 0) {
			monitorButton.setSelected(false);
			
		} else {
			monitorButton.setUndefined();
		}
		
	}


	@Override
	public void mouseClicked(MouseEvent e) {
		
	}


	@Override
	public void mousePressed(MouseEvent e) {
		
	}


	@Override
	public void mouseReleased(MouseEvent e) {
	}


	@Override
	public void mouseEntered(MouseEvent e) {
		
	}


	@Override
	public void mouseExited(MouseEvent e) {
		
	}

	
	
}
