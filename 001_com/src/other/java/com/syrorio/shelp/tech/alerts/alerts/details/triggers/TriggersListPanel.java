/*
 * Edits the trigger or reset conditions of an alert as groups of alerts joined by one conjunction
 * between groups, plus a minutes field converted to milliseconds. The class is not a component
 * itself; getRootComponent returns the panel it fills. initFor must be called first: it adopts the
 * caller's list of TriggerGroup and rebuilds the whole centre panel from it. Each mutation (adding
 * a group or threshold, flipping the conjunction, removing a group, updating or removing a
 * corollary) edits triggerGroups and then calls initFor again. Corollary requests from group
 * panels are passed up to AlertTriggersPanel, and user edits are reported to the modify listener.
 */
package com.syrorio.shelp.tech.alerts.alerts.details.triggers;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.alerts.alerts.details.AlertModifyListener;
import com.syrorio.shelp.tech.alerts.alerts.details.AlertTriggersPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import utils.swing.SwingUtil;
import utils.swing.components.documents.DigitDocument;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class TriggersListPanel implements AlertModifyListener, ActionListener, DocumentListener{

	private JPanel rootComponent=new JPanel();

	private ArrayList<TriggerGroup> triggerGroups;

	private JButton addNewGroupButton;

	public JPanel getRootComponent(){
		return rootComponent;
	}

	/**
	 * Each group's triggers list must be non-null; initFor and addNewGroup create it empty.
	 */
	public static class TriggerGroup{
		public ArrayList<Alert> triggers;
	}

	public ArrayList<ArrayList<Alert>> getAlerts(){
		// Returns new outer and inner lists holding the same Alert objects, so adding to or
		// removing from the result leaves triggerGroups as it is; before initFor the result is
		// empty.
		ArrayList<ArrayList<Alert>> groups=new ArrayList<ArrayList<Alert>>();
		if (triggerGroups != null) {
			for(TriggerGroup tg:triggerGroups) {
				if (CentralDebugging.ALERT_ROUND_TRIPPING) System.out.println("TG / "+tg.triggers.size());
				ArrayList<Alert> ids=new ArrayList<Alert>(tg.triggers);
				groups.add(ids);
			}
		}
		if (CentralDebugging.ALERT_ROUND_TRIPPING) System.out.println("TOTGROUPS / "+groups.size());
		return groups;
	}

	public long getTimeMS(){
		String value=mins.getText();
		double d;
		// An empty field counts as half a minute, giving 30000 ms; a text of 2 gives 2 * 60000 =
		// 120000 ms.
		if(value.length()==0)
			d=0.5;
		else
			d=Double.parseDouble(mins.getText());
		d*=1000*60;
		return (long)d;
	}
	public void setTimeMS(long t){
		double d=t;
		// The value is written as a double, so 60000 ms shows as "1.0" and 90000 ms as "1.5".
		d/=60000;
		mins.setText(""+d);
	}

	ArrayList<TriggerGroupPanel>panels=new ArrayList<TriggerGroupPanel>();
	private JToggleButton reverseConjunction=new JToggleButton(ImageLoader.getImageIcon(TechnicianIcons.ALERT_FLIP));
	private GbPanel centrePanel=new GbPanel(new ScaledInsets(3,3,3,3));
	private boolean conjunctionBetweenGroups;
	JTextField mins;
	AlertModifyListener modify;
	TechClient client;
	MachineTreeModel machines;
	public boolean isConjunctionBetweenGroups(){
		return conjunctionBetweenGroups;
	}

	/**
	 * reinit uses the minutes field's current text as the time.
	 */
	public void setConjunctionBetweenGroups(boolean b){
		conjunctionBetweenGroups=b;
		reinit();
	}

	public void setMachineTreeModel(MachineTreeModel machines){
		this.machines=machines;
	}

	public MachineTreeModel getMachineTreeModel(){
		return machines;
	}

	public void setTechClient(TechClient client){
		this.client=client;
	}

	public TechClient getTechClient(){
		return client;
	}

	private AlertTriggersPanel alertTriggersPanel;
	private GbPanel bottom;
	/**
	 * isTriggers only picks the add-group button's label; the south bar stays hidden until initFor
	 * runs.
	 */
	public TriggersListPanel(AlertTriggersPanel atp,AlertModifyListener modify, RootPaneContainer rpc,String name, boolean isTriggers){
		this.modify=modify;
		this.alertTriggersPanel=atp;
		rootComponent.setLayout(new BorderLayout());
		JLabel nom=new JLabel();
		nom.setHorizontalAlignment(SwingConstants.LEFT);
		nom.setText(name);
		bottom=new GbPanel(new ScaledInsets(3,3,3,3));
		int X=0;
		bottom.add(nom,X++,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		mins = new JTextField("1");
		mins.setColumns(3);
		mins.setDocument(new DigitDocument(false,true));
		// Once this listener is attached, every text change reaches modify unless initialising is
		// set, including the rewrite done by setTimeMS.
		mins.getDocument().addDocumentListener(this);
		JLabel minl = new JLabel(Language.get("ALERT_TIME_PASSES"));
		bottom.add(mins,X++,0,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL);
		bottom.add(minl,X++,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		bottom.add(reverseConjunction,X++,0,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,new ScaledInsets(3,20,3,3));
		SwingUtil.setWidth(mins,QuaneVikLookAndFeel.scale(40));
		SwingUtil.setHeight(bottom,QuaneVikLookAndFeel.scale(32));
		setConjunctionTooltip();
		bottom.setVisible(false);
		bottom.setBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 0, SHStyle.BORDER_COLOR));
		bottom.setBackground(SHStyle.PANEL_BACKGROUND_LIGHT);
		rootComponent.add("South",bottom);
		JScrollPane scroller=new JScrollPane(centrePanel);
		scroller.setBorder(SHBorderFactory.createEmptyBorder());

		rootComponent.add("Center",scroller);
		if(isTriggers)
			addNewGroupButton=new JButton(Language.get("ALERT_ADD_GROUP_TRIGGER"));
		else
			addNewGroupButton=new JButton(Language.get("ALERT_ADD_GROUP_RESET"));
		addNewGroupButton.setFont(SHStyle.smallerFont);
		addNewGroupButton.addActionListener(this);
		reverseConjunction.addActionListener(this);


	}

	private void setConjunctionTooltip(){
		if(reverseConjunction.isSelected())
			reverseConjunction.setToolTipText(Language.get("REVERSE_CONJUNCTION_TOOLTIP_AND"));
		else
			reverseConjunction.setToolTipText(Language.get("REVERSE_CONJUNCTION_TOOLTIP_OR"));
	}

	private void reinit(){
		initFor(triggerGroups ,
		conjunctionBetweenGroups ,getTimeMS() );
	}

	/**
	 * Missing groups are appended one at a time, each with its own rebuild; index 2 with one group
	 * present adds two empty groups before the alert goes into the third. The modify listener is
	 * not notified here.
	 */
	public void addThreshold(Alert alert, int groupIndex) {
		if (CentralDebugging.ALERT_COROLLARY) {
			System.out.println("[AlertCorollary] Adding corollary " + alert.getID() + " (" + alert.isCorollaryFor() + ")");
		}
		while (groupIndex >= triggerGroups.size()) {
			if (CentralDebugging.ALERT_COROLLARY) System.out.println("[AlertCorollary] Adding new group for corollary");
			addNewGroup();
		}

		if (CentralDebugging.ALERT_COROLLARY) {
			System.out.println("[AlertCorollary] Adding corollary to index " + groupIndex);
		}
		triggerGroups.get(groupIndex).triggers.add(alert);

		if (CentralDebugging.ALERT_COROLLARY) {
			System.out.println("[AlertCorollary] Reiniting");
		}
		initFor(triggerGroups,conjunctionBetweenGroups,getTimeMS());
	}

	private long timeMS;
	public void initFor(ArrayList<TriggerGroup> triggerGroups,boolean b, long timeMS){
		// initialising stays set for the whole rebuild so that rewriting the minutes field is not
		// reported as a user edit; the finally block resets it even if the rebuild throws.
		initialising=true;
		try {
			// The caller's list is kept and mutated, not copied, and an empty one gets a single
			// empty group so there is always a group to show.
			this.triggerGroups=triggerGroups;
			if (triggerGroups.size() == 0) {
				TriggerGroup newGroup=new TriggerGroup();
				newGroup.triggers=new ArrayList<Alert>();
				triggerGroups.add(newGroup);
			}
			this.conjunctionBetweenGroups=b;
			this.timeMS=timeMS;
			reverseConjunction.setSelected(b);
			setConjunctionTooltip();
			centrePanel.removeAll();
			//rebuild the panel contents from scratch
			int Y=0;

			// we will only show the reverse conjunction icon if there are >1 groups
			// or there is at least one trigger in a group

			reverseConjunction.setVisible(false);
			for(TriggerGroup group:triggerGroups){
				if(Y>0){
					// A label goes between consecutive groups: true gives ALERT_AND, false gives
					// ALERT_OR.
					JLabel conjunctionLabel = getConjunctionLabel(b);
					centrePanel.add(conjunctionLabel,0,Y++,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
				}
				if (group.triggers.size() > 0) {
					reverseConjunction.setVisible(true);
				}
				// Each group panel receives the inverse of the between-groups flag.
				TriggerGroupPanel panel = new TriggerGroupPanel(modify,group,this,!b);
				panel.addAlertModifyListener(this);
				panels.add(panel);
				centrePanel.add(panel,0,Y++,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
			}

			if (triggerGroups.size() > 1) {
				reverseConjunction.setVisible(true);
			}
			centrePanel.add(addNewGroupButton,0,Y++,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.NONE);
			centrePanel.add(new JPanel(),0,Y++,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
			showSouthPanel();
			centrePanel.revalidate();
			centrePanel.repaint();
			updateEnabled();
			// This runs last, inside initialising, so no modify event fires; the text takes the
			// double form, for example "1" becomes "1.0".
			setTimeMS(timeMS);

		}finally {
			initialising=false;
		}
	}

	public static JLabel getConjunctionLabel(boolean b) {
		JLabel conjunctionLabel = new JLabel(Language.get(b ? "ALERT_AND" : "ALERT_OR"));
		conjunctionLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		conjunctionLabel.setHorizontalAlignment(SwingConstants.CENTER);
		return conjunctionLabel;
	}

	private void showSouthPanel() {
		// With the one group that initFor guarantees, the centre panel holds the group panel, the
		// add button and the filler, which makes three components, so the bar is shown after every
		// initFor.
		if(centrePanel.getComponentCount()>2)
			bottom.setVisible(true);
		else
			bottom.setVisible(false);
	}

	// given that a master alert has been modified, checks whether a corollary exists for it, and
	// if it does, it changes that corollary to match the new master alert.

	public void updateCorollary(Alert master) {

		if (CentralDebugging.ALERT_COROLLARY) {
			System.out.println("[AlertCorollary] Checking for corollary of " + master.getID());
		}

		for(TriggerGroup group:triggerGroups) {
			if (CentralDebugging.ALERT_COROLLARY) System.out.println("[AlertCorollary] Checking group");
			for (int i=0; i<group.triggers.size(); i++) {
				if (CentralDebugging.ALERT_COROLLARY) System.out.println("[AlertCorollary] Checking trigger "+i);
				Alert check = group.triggers.get(i);
				if (CentralDebugging.ALERT_COROLLARY)
					System.out.println("[AlertCorollary] Checking " + check.getName() + " ("+check.isCorollaryFor()+")");
				// Only the first trigger linked to the master is replaced, by a new corollary
				// built from the master that keeps the old trigger's ID and goes back to the
				// default name; the method then rebuilds and returns at once.
				if (check.isCorollaryFor().equals(master.getID())) {
					Alert co=master.createCorollary();
					co.importIDfrom(check);
					co.setIsCorollaryFor(master.getID());
					co.setName(co.getDefaultName());
					co.setUsingDefaultName(true);
					group.triggers.set(i,co);
					if (CentralDebugging.ALERT_COROLLARY)
						System.out.println("[AlertCorollary] Found, created new corollary alert " + co.getName() + " / " + co.getID()+" (" + co.isCorollaryFor() + ")");
					initFor(triggerGroups,conjunctionBetweenGroups,getTimeMS());
					return;
				}
			}
		}
	}

	public void removeCorollary(Alert master) {
		if (CentralDebugging.ALERT_COROLLARY)
			System.out.println("[AlertCorollary] Checking for corollary of " + master.getID());
		for(TriggerGroup group:triggerGroups) {
			for (int i=0; i<group.triggers.size(); i++) {
				Alert check = group.triggers.get(i);
				if (check.isCorollaryFor().equals(master.getID())) {
					if (CentralDebugging.ALERT_COROLLARY)
						System.out.println("[AlertCorollary] Found, removed.");
					// Only the first linked trigger is removed. A group emptied this way is
					// dropped, which rebuilds and notifies modify, and then the list is rebuilt
					// once more.
					group.triggers.remove(i);
					if (group.triggers.size() == 0)
						removeTriggerGroup(group);
					initFor(triggerGroups, conjunctionBetweenGroups, getTimeMS());
					return;
				}
			}
		}
	}

	public void removeCorollaryIfExists(Alert master) {
		alertTriggersPanel.removeCorollaryIfExists(master,this);
	}
	public void updateCorollaryIfExists(Alert master) {
		alertTriggersPanel.updateCorollaryIfExists(master,this);
	}

	public void corollaryCreated(Alert alert, TriggerGroup group) {
		// indexOf gives the group's position, or -1 if the group is no longer in triggerGroups.
		alertTriggersPanel.corollaryCreated(alert,this,triggerGroups.indexOf(group));
	}



	private boolean containsEmptyTriggerGroup() {
		for (TriggerGroup group : triggerGroups) {
			if (group.triggers.size() == 0)
				return true;
		}
		return false;
	}

	private void updateEnabled() {
		// While any group is empty the button is disabled, so it cannot add a second empty group;
		// addThreshold gets around this by calling addNewGroup directly.
		addNewGroupButton.setEnabled(!containsEmptyTriggerGroup());
		addNewGroupButton.repaint();
	}

	private void addNewGroup() {
		TriggerGroup newGroup=new TriggerGroup();
		newGroup.triggers=new ArrayList<Alert>();
		triggerGroups.add(newGroup);
		initFor(triggerGroups, conjunctionBetweenGroups, getTimeMS());
	}

	public void actionPerformed(ActionEvent e) {
		// Both the add button and the conjunction toggle end by notifying modify.
		if(e.getSource()==addNewGroupButton)
			addNewGroup();
		else if(e.getSource()==reverseConjunction){
			this.setConjunctionBetweenGroups(!isConjunctionBetweenGroups());
			setConjunctionTooltip();
		}
		if(modify!=null)
			modify.alertModified();
	}

	public void removeTriggerGroup(TriggerGroup triggerGroup) {
		triggerGroups.remove(triggerGroup);
		initFor(triggerGroups, conjunctionBetweenGroups, getTimeMS());
		if(modify!=null)
			modify.alertModified();
	}

	private boolean initialising;
	public void changedUpdate(DocumentEvent e) {
		// The three document callbacks behave alike: they do nothing during a rebuild and
		// otherwise report the edit.
		if(initialising)
			return;
		if(modify!=null)
			modify.alertModified();
	}

	public void insertUpdate(DocumentEvent e) {
		if(initialising)
			return;
		if(modify!=null)
			modify.alertModified();
	}

	public void removeUpdate(DocumentEvent e) {
		if(initialising)
			return;
		if(modify!=null)
			modify.alertModified();
	}

	public void alertModified() {
		// Registered on every group panel in initFor, because a group that is emptied or filled
		// changes whether a new group may be added.
		updateEnabled();
	}

	/**
	 * initFor only shows the toggle during a rebuild; this covers a group that grows without one.
	 */
	public void threshholdAdded(TriggerGroup triggerGroup) {
		// once a group holds more than one trigger, make the reverse conjunction
		// icon visible
		if (!reverseConjunction.isVisible() && triggerGroup.triggers.size()>1)
			reverseConjunction.setVisible(true);
	}
}
