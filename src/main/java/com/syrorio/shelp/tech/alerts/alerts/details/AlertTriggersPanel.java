/*
 * Panel that shows an alert's trigger conditions and reset conditions as two TriggersListPanel
 * columns side by side. initInfoPanelWith loads a BasicAlert into both lists and
 * saveConfigurationTo writes them back. The corollary methods let a change made in one list be
 * mirrored in the other. The tech client and machine tree model are handed on to both lists.
 */
package com.syrorio.shelp.tech.alerts.alerts.details;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.alerts.BasicAlert;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.alerts.alerts.AlertDetailsPanel;
import com.syrorio.shelp.tech.alerts.alerts.details.triggers.TriggersListPanel;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JPanel;

import utils.swing.SwingUtil;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;

public class AlertTriggersPanel {
	private TriggersListPanel triggers;
	private TriggersListPanel resets;
	private GbPanel rootComponent = new GbPanel(new ScaledInsets(0, 0, 0, 0));
	private AlertDetailsPanel detailsPanel;
	private LocatedAlert alert;

	/**
	 * Both lists exist once the constructor has run, so this and setMachineTreeModel may be called
	 * at any point after that.
	 */
	public void setTechClient(TechClient techClient) {
		triggers.setTechClient(techClient);
		resets.setTechClient(techClient);
	}

	public void setMachineTreeModel(MachineTreeModel machines) {
		triggers.setMachineTreeModel(machines);
		resets.setMachineTreeModel(machines);
	}

	public AlertTriggersPanel(AlertDetailsPanel detailsPanel) {
		this.detailsPanel = detailsPanel;
		initUI();
	}

	private void initUI() {
		int y = 0;
		triggers = new TriggersListPanel(this, detailsPanel, SwingUtil.getRootPaneContainer(rootComponent), Language.get("ALERT_TRIGGER_AFTER_MINUTES"), true);
		resets = new TriggersListPanel(this, detailsPanel, SwingUtil.getRootPaneContainer(rootComponent), Language.get("ALERT_RESET_AFTER_MINUTES"), false);
		JPanel testPanel = new JPanel(new GridLayout(1, 2));
		testPanel.add(triggers.getRootComponent());
		testPanel.add(resets.getRootComponent());
		rootComponent.add(testPanel, 0, y++, 4, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		// Only the resets column gets a one-unit left edge, which draws the divider between the
		// two columns; the triggers border has zero width on every side.
		resets.getRootComponent().setBorder(SHBorderFactory.createMatteBorder(0, 1, 0, 0, SHStyle.BORDER_COLOR));
		triggers.getRootComponent().setBorder(SHBorderFactory.createMatteBorder(0, 0, 0, 0, SHStyle.BORDER_COLOR));
	}

	/**
	 * Sends the change to the opposite list: a change from triggers updates resets, and one from
	 * any other panel updates triggers.
	 */
	public void updateCorollaryIfExists(Alert repeater, TriggersListPanel listp) {
		if (listp == triggers) {
			resets.updateCorollary(repeater);
		} else {
			triggers.updateCorollary(repeater);
		}
	}

	public void removeCorollaryIfExists(Alert alert, TriggersListPanel listp) {
		if (listp == triggers) {
			resets.removeCorollary(alert);
		} else {
			triggers.removeCorollary(alert);
		}
	}

	/**
	 * Unlike the two methods above, this one tests both lists, so a panel that is neither triggers
	 * nor resets adds no threshold anywhere.
	 */
	public void corollaryCreated(Alert driverAlert, TriggersListPanel listp, int giferr) {
		if (listp == triggers) {
			resets.addThreshold(driverAlert, giferr);
		} else if (listp == resets) {
			triggers.addThreshold(driverAlert, giferr);
		}
	}

	/**
	 * Wraps each inner list of alerts in its own TriggerGroup holding a new ArrayList, keeping the
	 * input order; an empty outer list gives no groups.
	 */
	private ArrayList<TriggersListPanel.TriggerGroup> buildGroups(ArrayList<ArrayList<Alert>> all) {
		ArrayList<TriggersListPanel.TriggerGroup> groups = new ArrayList<TriggersListPanel.TriggerGroup>();
		for (Iterator<ArrayList<Alert>> itr = all.iterator(); itr.hasNext(); ) {
			ArrayList<Alert> list = itr.next();
			TriggersListPanel.TriggerGroup tg = new TriggersListPanel.TriggerGroup();
			tg.triggers = new ArrayList<Alert>();
			tg.triggers.addAll(list);
			groups.add(tg);
		}
		return groups;
	}

	/**
	 * The stored AND flags are negated before initFor and negated again in saveConfigurationTo, so
	 * a getTriggerIntraGroupsAND() of true reaches the triggers list as false; getAlert must
	 * return a BasicAlert or the cast throws ClassCastException.
	 */
	public void initInfoPanelWith(LocatedAlert alert, ArrayList<String> triggeredMachines) {
		this.alert = alert;
		BasicAlert ba = (BasicAlert) alert.getAlert();
		triggers.initFor(buildGroups(ba.getTriggers()), !ba.getTriggerIntraGroupsAND(), ba.getTriggerTimeMS());
		resets.initFor(buildGroups(ba.getResets()), !ba.getResetIntraGroupsAND(), ba.getResetTimeMS());
		rootComponent.repaint();
	}

	public JComponent getRootComponent() {
		return rootComponent;
	}

	public void saveConfigurationTo(BasicAlert ba) {
		ba.setTrigger(!triggers.isConjunctionBetweenGroups(), triggers.getAlerts(), triggers.getTimeMS());
		ba.setReset(!resets.isConjunctionBetweenGroups(), resets.getAlerts(), resets.getTimeMS());
	}

}
