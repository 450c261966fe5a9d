package utils.loggingframework.ui;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.LocatableTarget;
import utils.loggingframework.targets.TargetRepository;
import utils.loggingframework.targets.TargetUI;
import utils.loggingframework.targets.TargetUIListener;
import utils.loggingframework.targets.donothing.DoNothing;
import utils.swing.SwingStyleInterface;
import utils.swing.components.JWrapLabel;
import utils.swing.components.SHComboBox;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;

/**
 * Lets the user pick a logging target from the repository and configure it. Each target's UI sits
 * on its own card in configurationPanel, switched when the combo box selection changes.
 */
public class SelectTargetComponent {
	/**
	 * this combo box specifies what kind of target action to run
	 * (append to file, append to database, send an email, etc)
	 */
	private SHComboBox targetBox;
	
	private JPanel targetPanel;
	
	/**
	 * this label describes the selected target action
	 */
	private JWrapLabel descriptionLabel = new JWrapLabel();
	
	/**
	 * contains the configuration panels for all target
	 * options.
	 */
	private JPanel configurationPanel;
	
	/**
	 * used to show the current configuration panel
	 */
	private CardLayout cLayout= new CardLayout();
	
	private GbPanel rootComponent;
	
	/**
	 * map names of targets to their UI
	 */
	private HashMap<String, TargetUI> nameToTargetUIMap = new HashMap<String, TargetUI>();
	
	/**
	 * current UI in use
	 */
	private TargetUI currentUI;
	
	/**
	 * listener to notify when a target is ready to be saved
	 */
	private TargetUIListener canProceedListener;
	
	/**
	 * to be passed to each UI as it is selected
	 */
	private LogEvent [] eventsToTarget = null;
	
	private SwingStyleInterface style;
	
	private boolean initialising;
	
	private GbPanel tPanel;
	
	private ResourceBundle bundle;
	
	/**
	 * last loaded target
	 */
	private AbstractTarget currentSelection;
	
	/**
	 * true if we should display run per machine options 
	 */
	private boolean showPerMachineOption;
	
	/**
	 * this combo box specifies if the operation should be run once or once for each computer
	 */
	private SHComboBox scopeBox;
	
	public SelectTargetComponent(ResourceBundle bundle, TargetUIListener canProceedListener, SwingStyleInterface style, boolean showPerMachineOption) {
		this.canProceedListener = canProceedListener;
		this.style = style;
		this.bundle = bundle;
		this.showPerMachineOption = showPerMachineOption;
		initUI();
	}
	
	public void load(AbstractTarget target) {
		// Set for the whole load so that the listener fired by setSelectedItem does not call
		// load() again and the scope is not written back. The finally block clears it even if a UI
		// throws.
		initialising = true;
		try {
			currentSelection = target;
			// Every UI receives the target, not only the one matching it.
			Iterator <TargetUI> iterator = nameToTargetUIMap.values().iterator();
			while (iterator.hasNext()) {
				TargetUI targetUI = iterator.next();
				targetUI.initWithTarget(target);
				if (targetUI.getRootComponent() != null) {
					targetUI.getRootComponent().repaint();
				}
			}
			// select the corresponding target
			if (target != null) {
				targetBox.setSelectedItem(target);
			} else {
				// A null target selects the first entry, which fires the box listener like any
				// other selection.
				targetBox.setSelectedIndex(0);
			}
			targetBox.repaint();
			if (showPerMachineOption) {
				if (target instanceof LocatableTarget) {
					LocatableTarget locTarget = (LocatableTarget) target;
					if (locTarget.runPerMachine()) {
						scopeBox.setSelectedIndex(1);
					} else {
						scopeBox.setSelectedIndex(0);
					}
					// The scope choice is editable only when the target reports that running per
					// machine is optional.
					if (locTarget.runPerMachineIsOptional()) {
						scopeBox.setEnabled(true);
					} else {
						scopeBox.setEnabled(false);
					}
				}
			} else {
				// Without the per-machine option, the scope box is hidden and held at index 0, the
				// run-once choice.
				scopeBox.setVisible(false);
				scopeBox.setSelectedIndex(0);
			}
		} finally {
			initialising = false;
		}

	}
	
	/**
	 * set the events to which targeting will be applied.
	 * If this array is passed to a UI and it makes 
	 * use of variables in the event strings, then 
	 * these will be shown appropriately.
	 * 
	 * @param eventsToTarget
	 */
	public void setLogEventsToTarget(LogEvent [] eventsToTarget) {
		// The first call always runs, even with an empty array. Later calls with equal contents
		// are skipped, so the target list and the UIs are not rebuilt.
		if (this.eventsToTarget != null && Arrays.equals(eventsToTarget, this.eventsToTarget)) {
			return;
		}
		AbstractTarget [] targetInstances = filterTargetInstances(TargetRepository.INSTANCE.getTargetInstances(bundle));
		// This only removes entries the repository no longer offers. Targets missing from the box
		// are not added back.
		initTargetBox(targetInstances);
		this.eventsToTarget = eventsToTarget;
		if (currentUI != null) {
			currentUI.setEventsToTarget(eventsToTarget);
		}
	}
	
	/**
	 * can be overridden to exclude certain targets
	 * @param instances
	 * @return
	 */
	protected AbstractTarget [] filterTargetInstances(AbstractTarget [] instances) {
		return instances;
	}
	
	private void initUI() {
		AbstractTarget [] targetInstances  = filterTargetInstances(TargetRepository.INSTANCE.getTargetInstances(bundle));
		rootComponent = new GbPanel();
		// Entry order matters: index 0 is run once and index 1 is run for every machine, as read
		// in load(), the scope listener and getSelectedAbstractTarget().
		scopeBox = new SHComboBox(new String [] {bundle.getString("ACTION_FOR_ONCE"), bundle.getString("ACTION_FOR_EVERY_MACHINE")});
		initTargetBox(targetInstances);
		initConfigurationPanel(bundle, targetInstances);
		initTargetPanel();
		int Y = 0;
		JLabel label = new JLabel(bundle.getString("LOGGING_FRAMEWORK_ACTION"));
		rootComponent.add(label, 0,Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3,3,3,3));
		rootComponent.add(targetBox, 1,Y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3,3,3,3));
		rootComponent.add(scopeBox, 2,Y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3,3,3,3));
		rootComponent.add(new JPanel(), 2,Y, 1, 1, 1000, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3,3,3,3));
		Y++;
		rootComponent.add(targetPanel, 0,Y, 4, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3,3,3,3));
		
		targetBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				AbstractTarget target = (AbstractTarget) targetBox.getSelectedItem();
				setSelectedTarget(target);
			}
		});
		scopeBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Ignored while load() is positioning the boxes, so only user changes are written
				// back to the loaded target. Index 1 is the per-machine entry, matching the order
				// the box was built with.
				if (!initialising && currentSelection != null && currentSelection instanceof LocatableTarget) {
					((LocatableTarget)currentSelection).setRunPerMachine(scopeBox.getSelectedIndex() == 1);
					if (currentUI != null) {
						currentUI.notifyIfComplete();
					}
				}
			}
		});
	}
	
	protected void setSelectedTarget(AbstractTarget target) {
		// A user selection reloads every UI with the new target. When this is reached from load()
		// itself, the flag stops the recursion.
		if (!initialising) {
			load(target);
		}
		// The card name, the map key and the target name must be the same string. A target whose
		// UI has no component has no card, and CardLayout then keeps showing the previous card.
		cLayout.show(configurationPanel, target.getName());
		descriptionLabel.setText(target.getDescription());
		currentUI = (TargetUI) nameToTargetUIMap.get(target.getName());
		currentUI.setEventsToTarget(eventsToTarget);
		// Listeners hear about completeness only for user changes, not during a load.
		if (!initialising) {
			currentUI.notifyIfComplete();
		}
		boolean showConfiguration = !(target instanceof DoNothing);
		descriptionLabel.setVisible(showConfiguration);
		configurationPanel.setVisible(showConfiguration);	
		if (showConfiguration) {
			targetPanel.setBorder(style.getBorder());
		} else {
			targetPanel.setBorder(SHBorderFactory.createEmptyBorder());
		}
		// Targets that cannot run per machine are forced back to the run-once choice, and the
		// scope box is locked.
		if (!(target instanceof LocatableTarget)) {
			scopeBox.setSelectedIndex(0);
			scopeBox.setEnabled(false);
		}
	}
	
	private void initTargetPanel() {
		tPanel = new GbPanel(new ScaledInsets(4,4,4,4));
		tPanel.add(descriptionLabel, 0, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4,4,10,4));
		tPanel.add(configurationPanel, 0, 2, 1, 1, 1, 100, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		targetPanel = tPanel;
		setTargetPanelBorder();
	}
	
	private void setTargetPanelBorder() {
		targetPanel.setBorder(style.getBorder());
	}
	
	/**
	 * initialise the configuration panel to contain a configuration
	 * panel from each action options.  The CardLayout will show the specific
	 * GUIs when appropriate.
	 * @param bundle
	 */
	private void initConfigurationPanel(ResourceBundle bundle, AbstractTarget [] targetInstances) {
		configurationPanel = new JPanel();
		configurationPanel.setLayout(cLayout);
		if (style.getInnerBorderColor() != null) {
			configurationPanel.setBackground(style.getInnerBorderColor());
		}
		
		for (int i = 0; i < targetInstances.length; i++) {
			TargetUI targetUI = targetInstances[i].getTargetUI();
			targetUI.setResources(bundle, style);
			// eventsToTarget is still null when this runs from the constructor. The events arrive
			// later through setLogEventsToTarget.
			targetUI.setEventsToTarget(eventsToTarget);
			targetUI.addTargetUIListener(canProceedListener);
			// some target UIs have no component to display
			if (targetUI.getRootComponent() != null) {
				configurationPanel.add(targetUI.getRootComponent(), targetInstances[i].getName());
			}
			// Target names must be unique. A later target with the same name replaces the earlier
			// UI in the map.
			nameToTargetUIMap.put(targetInstances[i].getName(),targetUI);
		}
	}
	
	private void initTargetBox(AbstractTarget [] targetInstances) {
		if (targetBox == null) {
			targetBox = new SHComboBox(targetInstances);
		} else {
			// remove targets not in this array
			DefaultComboBoxModel model = (DefaultComboBoxModel) targetBox.getModel();
			ArrayList <AbstractTarget> removals = new ArrayList<AbstractTarget>();
			for (int i = 0; i < model.getSize(); i++) {
				AbstractTarget targetInModel = (AbstractTarget) model.getElementAt(i);
				boolean found = false;
				for (AbstractTarget targetInstance:targetInstances) {
					if (targetInstance.equals(targetInModel)) {
						found = true;
						break;
					}
				}
				if (!found) {
					removals.add(targetInModel);
				}
			}
			for (AbstractTarget target:removals) {
				model.removeElement(target);
			}
		}
	}
	
	public JComponent getComponent() {
		return rootComponent;
	}
	
	public AbstractTarget getSelectedAbstractTarget() {
		AbstractTarget target = (AbstractTarget) targetBox.getSelectedItem();
		// The returned target comes from the repository, based on the selected entry. It is then
		// given the scope and the current UI's settings.
		target = (AbstractTarget) TargetRepository.INSTANCE.getNewTargetInstance(target);
		if (target instanceof LocatableTarget) {
			((LocatableTarget)target).setRunPerMachine(scopeBox.getSelectedIndex() == 1);
		}
		if (currentUI != null) {
			currentUI.populateTarget(target);
		}
		return target;
	}

}
