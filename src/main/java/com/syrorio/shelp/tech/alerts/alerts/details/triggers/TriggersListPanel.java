/*
 * Builds a Swing editor for groups of alert triggers: a scrollable column of one TriggerGroupPanel
 * per group, with AND/OR labels between them, an add-group button, and a footer holding a minutes
 * field and a toggle for the connective between groups. The state is the triggerGroups list, the
 * minutes text and conjunctionBetweenGroups. Nearly every change edits the list and then calls
 * initFor, which rebuilds the centre panel from scratch. Button and minutes edits are reported to
 * the outer AlertModifyListener, while child panels report back here only to refresh the add
 * button. Corollary requests go to the AlertTriggersPanel given at construction, and
 * updateCorollary, removeCorollary and addThreshold apply such changes to the lists here.
 */
package com.syrorio.shelp.tech.alerts.alerts.details.triggers;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.alerts.alerts.details.AlertModifyListener;
import com.syrorio.shelp.tech.alerts.alerts.details.AlertTriggersPanel;
import com.syrorio.utils.gui.verifiers.DigitDocument;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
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
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

@SuppressWarnings("serial")
public class TriggersListPanel implements ActionListener, DocumentListener, AlertModifyListener {
	private JPanel rootComponent = new JPanel();

	/**
	 * A mutable holder whose triggers list must be set before the group reaches initFor, because
	 * the rebuild and the enable check read its size.
	 */
	public static class TriggerGroup {
		public ArrayList<com.syrorio.shelp.proxy.types.Alert> triggers;
	}
	

	public JPanel getRootComponent() {
		return rootComponent;
	}	
	
	private ArrayList<TriggerGroup> triggerGroups;
	private JButton addNewGroupButton;

	/**
	 * Copies each group's triggers into a new inner list, so callers can change the returned lists
	 * without touching triggerGroups, though the Alert objects are shared. Before the first
	 * initFor, triggerGroups is null and the result is an empty list.
	 */
	public ArrayList<ArrayList<com.syrorio.shelp.proxy.types.Alert>> getAlerts() {
		ArrayList<ArrayList<com.syrorio.shelp.proxy.types.Alert>> groups = new ArrayList<ArrayList<com.syrorio.shelp.proxy.types.Alert>>();
		if (triggerGroups != null) {
			for (TriggerGroup tg: triggerGroups) {
				ArrayList<com.syrorio.shelp.proxy.types.Alert> ids = new ArrayList<com.syrorio.shelp.proxy.types.Alert>();
				if (CentralDebugging.ALERT_ROUND_TRIPPING) {
					System.out.println("TG / " + tg.triggers.size());
				}
				for (com.syrorio.shelp.proxy.types.Alert alert: tg.triggers) {
					ids.add(alert);
				}
				groups.add(ids);
			}
		}
		if (CentralDebugging.ALERT_ROUND_TRIPPING) {
			System.out.println("TOTGROUPS / " + groups.size());
		}
		return groups;
	}
	
	/**
	 * Converts the minutes text to milliseconds and truncates toward zero, e.g. "2.5" gives 2.5 *
	 * 60000 = 150000.
	 */
	public long getTimeMS() {
		String value = mins.getText();
		double d;
		// an empty field counts as half a minute
		if (value.length() == 0) {
			d = 0.5;
		} else {
			d = Double.parseDouble(mins.getText());
		}
		d = d * 60000.0;
		return (long)d;
	}
	
	/**
	 * Inverse of getTimeMS, written as a double, so 90000 shows as "1.5" and 60000 as "1.0".
	 * Outside initFor, the setText fires the document listener and so reports a modification.
	 */
	public void setTimeMS(long t) {
		double d = t;
		d = d / (1000 * 60);
		mins.setText(d + "");
	}

	/**
	 * Standalone preview: two groups of three test alerts each, AND between groups, and 30000 ms,
	 * which shows as "0.5" in the minutes field. It passes null for the triggers panel and the
	 * listener.
	 */
	public static void main(String[] args) throws IOException {
		Language.loadTranslations();
		
		JFrame frame = QuaneVikFrame.getTestFrame();
		TriggersListPanel tlp = new TriggersListPanel(null, null, SwingUtil.getRootPaneContainer(frame), "Test", true);
		frame.getContentPane().add(tlp.getRootComponent());
		
		{
			TriggerGroup g1 = new TriggerGroup();
			g1.triggers = new ArrayList<com.syrorio.shelp.proxy.types.Alert>();
			g1.triggers.add(com.syrorio.shelp.proxy.types.Alert.createTestAlert());
			g1.triggers.add(com.syrorio.shelp.proxy.types.Alert.createTestAlert());
			g1.triggers.add(com.syrorio.shelp.proxy.types.Alert.createTestAlert());
			
			TriggerGroup g2 = new TriggerGroup();
			g2.triggers = new ArrayList<com.syrorio.shelp.proxy.types.Alert>();
			g2.triggers.add(com.syrorio.shelp.proxy.types.Alert.createTestAlert());
			g2.triggers.add(com.syrorio.shelp.proxy.types.Alert.createTestAlert());
			g2.triggers.add(com.syrorio.shelp.proxy.types.Alert.createTestAlert());

			ArrayList<TriggerGroup> groups = new ArrayList<>();
			groups.add(g1);
			groups.add(g2);

			tlp.initFor(groups, true, 30000);
		}
		
		frame.setVisible(true);
	}

	ArrayList<TriggerGroupPanel> panels = new ArrayList<>();
	private JToggleButton reverseConjunction = new JToggleButton(ImageLoader.getImageIcon("images/svg/computing/and.svg,16"));
	private GbPanel centrePanel = new GbPanel(new ScaledInsets(3, 3, 3, 3));
	/**
	 * True means AND between groups and false means OR. Each group panel gets the opposite value
	 * for the connective inside its group.
	 */
	private boolean conjunctionBetweenGroups;
	JTextField mins;
	AlertModifyListener modify;
	TechClient client;
	MachineTreeModel machines;
	private AlertTriggersPanel alertTriggersPanel;
	private GbPanel bottom;
	private long timeMS;
	/**
	 * True only while initFor runs, so the document events from its setTimeMS call are not
	 * reported as user edits. The finally block there resets it.
	 */
	private boolean initialising;

	public boolean isConjunctionBetweenGroups() {
		return conjunctionBetweenGroups;
	}
	
	/**
	 * Rebuilds through reinit, which rereads the time from the field, so minutes typed but not yet
	 * saved survive the rebuild.
	 */
	public void setConjunctionBetweenGroups(boolean b) {
		conjunctionBetweenGroups = b;
		reinit();
	}
	
	public void setMachineTreeModel(MachineTreeModel machines) {
		this.machines = machines;
	}

	public MachineTreeModel getMachineTreeModel() {
		return machines;
	}
	
	public void setTechClient(TechClient client) {
		this.client = client;
	}

	public TechClient getTechClient() {
		return client;
	}

	/**
	 * Lays out the footer from left to right as name label, minutes field, caption and toggle. The
	 * footer starts hidden and the add button is not placed until initFor runs, so before that
	 * only an empty scroller shows. isTriggers only chooses the add button's caption.
	 */
	public TriggersListPanel(AlertTriggersPanel atp, AlertModifyListener modify, RootPaneContainer rpc, String name, boolean isTriggers) {
		this.modify = modify;
		alertTriggersPanel = atp;
		rootComponent.setLayout(new BorderLayout());
		
		JLabel nom = new JLabel();
		nom.setHorizontalAlignment(SwingConstants.LEFT);
		nom.setText(name);
		
		bottom = new GbPanel(new ScaledInsets(3, 3, 3, 3));
		int X = 0;
		bottom.add(nom, X++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		
		mins = new JTextField("1");
		mins.setColumns(3);
		
		// Replacing the document drops the "1" given to the constructor, so the field stays empty
		// (30000 ms by getTimeMS) until setTimeMS runs. The listener must be added after this
		// line, because it attaches to the new document.
		mins.setDocument(new DigitDocument(false, true));
		mins.getDocument().addDocumentListener(this);
		JLabel minl = new JLabel(Language.get("ALERT_TIME_PASSES"));
		
		bottom.add(mins, X++, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
		bottom.add(minl, X++, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

		bottom.add(reverseConjunction, X++, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 20, 3, 3));
		SwingUtil.setWidth(mins, QuaneVikLookAndFeel.scale(40));
		SwingUtil.setHeight(bottom, QuaneVikLookAndFeel.scale(32));
		
		setConjunctionTooltip();
		
		bottom.setVisible(false);
		bottom.setBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
		bottom.setBackground(SHStyle.PANEL_BACKGROUND_LIGHT);
		
		rootComponent.add("South", bottom);
		
		JScrollPane scroller = new JScrollPane(centrePanel);
		scroller.setBorder(SHBorderFactory.createEmptyBorder());
		rootComponent.add("Center", scroller);
		
		if (isTriggers) {
			addNewGroupButton = new JButton(Language.get("ALERT_ADD_GROUP_TRIGGER"));
		} else {
			addNewGroupButton = new JButton(Language.get("ALERT_ADD_GROUP_RESET"));
		}
		addNewGroupButton.setFont(SHStyle.smallerFont);
		addNewGroupButton.addActionListener(this);
		reverseConjunction.addActionListener(this);
	}
		
	/**
	 * A selected toggle means AND, matching the setSelected call in initFor.
	 */
	private void setConjunctionTooltip() {
		if (reverseConjunction.isSelected()) {
			reverseConjunction.setToolTipText(Language.get("REVERSE_CONJUNCTION_TOOLTIP_AND"));
		} else {
			reverseConjunction.setToolTipText(Language.get("REVERSE_CONJUNCTION_TOOLTIP_OR"));
		}
	}

	private void reinit() {
		// Uses the minutes field's current text as the time.
		initFor(triggerGroups, conjunctionBetweenGroups, getTimeMS());
	}

	/**
	 * Creates empty groups until groupIndex exists, each one rebuilding the view. For example,
	 * with 2 groups and index 3, two groups are added, then the alert goes into the fourth and the
	 * view is rebuilt once more.
	 */
	public void addThreshold(com.syrorio.shelp.proxy.types.Alert alert, int groupIndex) {
		if (CentralDebugging.ALERT_COROLLARY) {
			System.out.println("[AlertCorollary] Adding corollary " + alert.getID() + " (" + alert.isCorollaryFor() + ")");
		}
		while (groupIndex >= triggerGroups.size()) {
			if (CentralDebugging.ALERT_COROLLARY) {
				System.out.println("[AlertCorollary] Adding new group for corollary");
			}
			addNewGroup();
		}
		if (CentralDebugging.ALERT_COROLLARY) {
			System.out.println("[AlertCorollary] Adding corollary to index "+ groupIndex);
		}
		triggerGroups.get(groupIndex).triggers.add(alert);
		if (CentralDebugging.ALERT_COROLLARY) {
			System.out.println("[AlertCorollary] Reiniting");
		}
		initFor(triggerGroups, conjunctionBetweenGroups, getTimeMS());
	}
	
	/**
	 * Adopts the caller's list itself rather than a copy, so later edits here change the caller's
	 * list. An empty list gets one empty group, so the rebuild always shows at least one group
	 * panel. Rows run: group panel, connective label, next group panel, and so on, then the add
	 * button and a filler.
	 */
	public void initFor(ArrayList<TriggerGroup> triggerGroups, boolean conjunctionBetweenGroups, long timeMS) {
		initialising = true;
		try {
			this.triggerGroups = triggerGroups;
			if (triggerGroups.size() == 0) {
				TriggerGroup newGroup = new TriggerGroup();
				newGroup.triggers = new ArrayList<com.syrorio.shelp.proxy.types.Alert>();
				triggerGroups.add(newGroup);
			}
			this.conjunctionBetweenGroups = conjunctionBetweenGroups;
			this.timeMS = timeMS;
			
			reverseConjunction.setSelected(conjunctionBetweenGroups);
			setConjunctionTooltip();
			
			centrePanel.removeAll();
			int Y = 0;
			// Hidden first so it reappears only if some group has triggers or there is more than
			// one group.
			reverseConjunction.setVisible(false);
			
			for (TriggerGroup group: triggerGroups) {
				if (Y > 0) {
					// Only placed before the second and later groups, e.g. two groups give rows
					// panel, label, panel, button, filler at Y = 0 to 4.
					JLabel conjunctionLabel = new JLabel(Language.get(conjunctionBetweenGroups ? "AND" : "OR")); 
					conjunctionLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
					conjunctionLabel.setHorizontalAlignment(SwingConstants.CENTER);
					centrePanel.add(conjunctionLabel, 0, Y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);			
				}
				if (group.triggers.size() > 0) {
					reverseConjunction.setVisible(true);					
				}
				TriggerGroupPanel panel = new TriggerGroupPanel(modify, group, this, !conjunctionBetweenGroups);
				panel.addAlertModifyListener(this);
				panels.add(panel);
				centrePanel.add(panel, 0, Y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);			
			}
	
			if (triggerGroups.size() > 1) {
				reverseConjunction.setVisible(true);
			}
	
			centrePanel.add(addNewGroupButton, 0, Y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
			// The only component with vertical weight 1, so it takes the spare height and keeps
			// the groups at the top.
			centrePanel.add(new JPanel(), 0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

			showSouthPanel();
			centrePanel.revalidate();
			centrePanel.repaint();
			updateEnabled();
			// Done last but still inside the initialising window, so putting the time back into
			// the field reports no edit.
			setTimeMS(timeMS);
		} finally {
			initialising = false;
		}
	}

	/**
	 * After initFor there is at least one group panel beside those two, so when called from there
	 * this always shows the footer.
	 */
	private void showSouthPanel() {
		// the add button and the filler panel are always present
		if (centrePanel.getComponentCount() > 2) {
			bottom.setVisible(true);
		} else {
			bottom.setVisible(false);
		}
	}
	
	/**
	 * Finds the first trigger in any group whose isCorollaryFor equals the master's ID and
	 * replaces it with a fresh corollary built from the master. The new alert keeps the old
	 * alert's ID through importIDfrom and has its name reset to the default. Only the first match
	 * is replaced, then the view is rebuilt. Each checked trigger's isCorollaryFor must be
	 * non-null, because equals is called on it.
	 */
	public void updateCorollary(com.syrorio.shelp.proxy.types.Alert master) {
		if (CentralDebugging.ALERT_COROLLARY) {
			System.out.println("[AlertCorollary] Checking for corollary of " + master.getID());
		}
		for (TriggerGroup group: triggerGroups) {
			if (CentralDebugging.ALERT_COROLLARY) {
				System.out.println("[AlertCorollary] Checking group");
			}
			for (int i = 0; i < group.triggers.size(); i++) {
				if (CentralDebugging.ALERT_COROLLARY) {
					System.out.println("[AlertCorollary] Checking trigger " + i);
				}
				com.syrorio.shelp.proxy.types.Alert check = group.triggers.get(i);
				if (CentralDebugging.ALERT_COROLLARY) {
					System.out.println("[AlertCorollary] Checking " + check.getName() + " (" + check.isCorollaryFor() + ")");
				}
				if (check.isCorollaryFor().equals(master.getID())) {
					Alert co = master.createCorollary();
					co.importIDfrom(check);
					co.setIsCorollaryFor(master.getID());
					co.setName(co.getDefaultName());
					co.setUsingDefaultName(true);					
					group.triggers.set(i, co);
					if (CentralDebugging.ALERT_COROLLARY) {
						System.out.println("[AlertCorollary] Found, created new corollary alert " + co.getName() + " / " + co.getID() + " (" + co.isCorollaryFor() + ")");
					}
					initFor(triggerGroups, conjunctionBetweenGroups, getTimeMS());
					return;
				}
			}
		}
	}
	
	/**
	 * Removes only the first matching corollary. If its group becomes empty, the rebuild disables
	 * the add button.
	 */
	public void removeCorollary(com.syrorio.shelp.proxy.types.Alert master) {
		if (CentralDebugging.ALERT_COROLLARY) {
			System.out.println("[AlertCorollary] Checking for corollary of " + master.getID());
		}
		for (TriggerGroup group: triggerGroups) {
			for (int i = 0; i < group.triggers.size(); i++) {
				com.syrorio.shelp.proxy.types.Alert check = group.triggers.get(i);
				if (check.isCorollaryFor().equals(master.getID())) {
					if (CentralDebugging.ALERT_COROLLARY) {
						System.out.println("[AlertCorollary] Found, removed.");
					}
					group.triggers.remove(i);
					initFor(triggerGroups, conjunctionBetweenGroups, getTimeMS());
					return;
				}
			}
		}		
	}
	
	public void removeCorollaryIfExists(com.syrorio.shelp.proxy.types.Alert master) {
		alertTriggersPanel.removeCorollaryIfExists(master, this);
	}

	public void updateCorollaryIfExists(com.syrorio.shelp.proxy.types.Alert master) {
		alertTriggersPanel.updateCorollaryIfExists(master, this);
	}
	
	
	/**
	 * Sends the group's position in this list, which is -1 if the group is not in it.
	 */
	public void corollaryCreated(Alert alert, TriggerGroup group) {
		alertTriggersPanel.corollaryCreated(alert, this, triggerGroups.indexOf(group));
	}

	private boolean containsEmptyTriggerGroup() {
		for (TriggerGroup group: triggerGroups) {
			if (group.triggers.size() == 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only one empty group may exist at a time: adding is blocked until every group holds at least
	 * one trigger.
	 */
	private void updateEnabled() {
		addNewGroupButton.setEnabled(!containsEmptyTriggerGroup());
		addNewGroupButton.repaint();
	}
	
	/**
	 * The new group is empty, so the rebuild's updateEnabled then disables the add button.
	 */
	private void addNewGroup() {
		TriggerGroup newGroup = new TriggerGroup();
		newGroup.triggers = new ArrayList<com.syrorio.shelp.proxy.types.Alert>();
		triggerGroups.add(newGroup);

		initFor(triggerGroups, conjunctionBetweenGroups, getTimeMS());
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == addNewGroupButton) {
			addNewGroup();
		} else if (e.getSource() == reverseConjunction) {
			// The setter rebuilds, and initFor sets the toggle's selected state to the new value,
			// so the button and the field stay in step.
			setConjunctionBetweenGroups(!isConjunctionBetweenGroups());
			setConjunctionTooltip();
		}
		
		// Runs after either source, so every add-group click or toggle counts as a change to the
		// alert.
		if (modify != null) {
			modify.alertModified();
		}
	}
	
	/**
	 * Removing the only group leaves an empty list, which initFor refills with one empty group.
	 */
	public void removeTriggerGroup(TriggerGroup triggerGroup) {
		triggerGroups.remove(triggerGroup);
		initFor(triggerGroups, conjunctionBetweenGroups, getTimeMS());
		if (modify != null) {
			modify.alertModified();
		}
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		if (initialising) {
			return;
		}
		if (modify != null) {
			modify.alertModified();
		}
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		if (initialising) {
			return;
		}
		if (modify != null) {
			modify.alertModified();
		}
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		if (initialising) {
			return;
		}
		if (modify != null) {
			modify.alertModified();
		}
	}

	@Override
	public void alertModified() {
		updateEnabled();
	}

	/**
	 * Shows the toggle once a group holds more than one trigger and never hides it. Hiding again
	 * happens only on the next initFor.
	 */
	public void threshholdAdded(TriggerGroup triggerGroup) {
		if (!reverseConjunction.isVisible() && triggerGroup.triggers.size() > 1) {
			reverseConjunction.setVisible(true);
		}
	}

}
