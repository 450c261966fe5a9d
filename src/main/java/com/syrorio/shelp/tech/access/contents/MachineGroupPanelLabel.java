/*
 * Builds the title label for a machine group, adding a monitoring switch, and keeps that switch in
 * step with the group's stats. The constructor stores the group and listener and then runs initUI,
 * which builds the switch and its caption in a side panel. The panel is attached only when the
 * user's permissions allow managing monitoring and the group access keyset is off. Toggling the
 * switch passes the group and the new state to the listener. updateWithNewStats resets the
 * switch's enabled and selected state from the group's counts.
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

import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.swing.customlaf.QuaneVikLookAndFeel;

public class MachineGroupPanelLabel extends GroupPanelLabel<MachineGroup,Machine>{
	private MonitoringSwitch monitorButton;
	private AccessPanelListener accessPanelListener;
	private JLabel monitorLabel;

	public MachineGroupPanelLabel(AccessPanelListener accessPanelListener,MachineGroup group,boolean isFirstGroupAdded){
		this.group=group;
		// initUI reads accessPanelListener, so it has to be assigned before initUI is called.
		this.accessPanelListener=accessPanelListener;
		initUI(isFirstGroupAdded);
	}

	@Override
	protected void initUI(boolean isFirstGroupAdded){
		super.initUI(isFirstGroupAdded);
		JPanel monitorPanel=new JPanel(new BorderLayout(QuaneVikLookAndFeel.scale(5),QuaneVikLookAndFeel.scale(5)));

		//Monitor Button + check label
		monitorButton=new MonitoringSwitch();
		monitorButton.setBackground(AccessStyle.GROUP_TITLE_BACKGROUND);
		monitorButton.addActionListener(this);
		monitorLabel=new JLabel(Language.get("MONITOR"));
		monitorLabel.setFont(AccessStyle.GROUP_MONITOR_FONT);
		monitorLabel.setBackground(AccessStyle.GROUP_TITLE_BACKGROUND);
		monitorPanel.add(monitorButton,BorderLayout.EAST);
		monitorPanel.add(monitorLabel,BorderLayout.CENTER);
		monitorPanel.setBackground(AccessStyle.GROUP_TITLE_BACKGROUND);

		// Each missing link in the listener, client, user and permissions chain logs a message and
		// returns without adding the panel. The switch already exists by then, so
		// updateWithNewStats can still use it.
		if(accessPanelListener==null){
			System.out.println("[MachineGroupPanelLabel] accessPanelListener is null");
			return;
		}
		if(accessPanelListener.getTechClient()==null){
			System.out.println("[MachineGroupPanelLabel] techClient is null");
			return;
		}
		if(accessPanelListener.getTechClient().getTechUser()==null){
			System.out.println("[MachineGroupPanelLabel] techUser is null");
			return;
		}
		if(accessPanelListener.getTechClient().getTechUser().getPermissions()==null){
			System.out.println("[MachineGroupPanelLabel] techPermissions is null");
			return;
		}

		if(accessPanelListener.getTechClient().getTechUser().getPermissions().canManageMonitoring()&&!(GroupAccessKeyset.isEnabled())){
			add(monitorPanel,BorderLayout.EAST);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e){
		accessPanelListener.setMonitoring(group,monitorButton.isSelected());
	}

	@Override
	public void updateWithNewStats(){
		MachineGroupStats stats=(MachineGroupStats)group.getGroupStats();
		// The switch is disabled when no machine is available or none allows monitoring.
		if(stats.availableCount==0||stats.allowMonitoring==0){
			monitorButton.setEnabled(false);
		}else{
			monitorButton.setEnabled(true);
		}
		// There are three states. If every available machine is monitored and there is at least
		// one, the switch is on. If none are monitored, it is off. Anything else is undefined: for
		// example, 5 available with 2 monitored gives undefined, and 0 available with 0 monitored
		// gives off.
		if(stats.availableCount==stats.monitored&&stats.availableCount>0){
			monitorButton.setSelected(true);
		}else if(stats.monitored==0){
			monitorButton.setSelected(false);
		}else{
			monitorButton.setUndefined();
		}
	}
}
