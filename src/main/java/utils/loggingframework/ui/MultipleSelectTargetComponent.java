/*
 * Manages a growing list of SelectTargetComponent panels, each configuring one log target, plus a
 * button that appends a new empty panel. Each panel reports through its own StateTargetUIListener,
 * which records whether that panel is complete and forwards to one shared
 * CompoundTargetUIListener. The compound listener passes completeness on to the caller's listener
 * only when every registered child is complete, while change and incomplete notices pass straight
 * through. setTargets rebuilds the list from saved targets, and getTargets reads one
 * AbstractTarget back from each panel in order.
 */
package utils.loggingframework.ui;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JScrollPane;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.TargetUIListener;
import utils.swing.SwingStyleInterface;
import utils.swing.components.StrippedContentPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.layout.GbPanel;

/**
 * a GUI to select multiple targets
 */
public class MultipleSelectTargetComponent implements ActionListener {

	/**
	 * propagate the sub-events to the parent component
	 */
	interface MultiTargetUIListener extends TargetUIListener {
		/**
		 * called when the target is removed
		 * @param selectTargetComponent
		 */
		void remove(SelectTargetComponent selectTargetComponent);
	}

	/**
	 * Per-child listener: isUIComplete caches the child's last reported state so that the compound
	 * listener can check all children at once.
	 */
	class StateTargetUIListener implements MultiTargetUIListener {
		TargetUIListener parentListener;
		boolean isUIComplete;

		public StateTargetUIListener(TargetUIListener rootListener) {
			parentListener = rootListener;
		}

		@Override
		public void targetUIComplete() {
			isUIComplete = true;
			parentListener.targetUIComplete();
		}

		@Override
		public void targetUIIncomplete() {
			isUIComplete = false;
			parentListener.targetUIIncomplete();
		}

		@Override
		public void targetChanged() {
			parentListener.targetChanged();
		}

		@Override
		public void remove(SelectTargetComponent selectTargetComponent) {
			// Unregisters itself before the panel is removed, so the removed child's state can no
			// longer block the completeness check.
			compoundTargetUIListener.listeners.remove(this);
			removeTarget(selectTargetComponent);
		}
	}

	class CompoundTargetUIListener implements TargetUIListener {

		private final TargetUIListener rootListener;
		private final ArrayList<StateTargetUIListener> listeners = new ArrayList<StateTargetUIListener>();

		public CompoundTargetUIListener(TargetUIListener rootListener) {
			this.rootListener = rootListener;
		}

		public void addChildListener(StateTargetUIListener listener) {
			listeners.add(listener);
		}

		@Override
		public void targetUIComplete() {
			// Stops here while any child is incomplete: with three children of which one is
			// incomplete, the root listener hears nothing until that one reports complete. With no
			// children registered, the loop passes and the root is told complete.
			for (StateTargetUIListener listener : listeners) {
				if (!listener.isUIComplete) {
					return;
				}
			}
			rootListener.targetUIComplete();
		}

		@Override
		public void targetUIIncomplete() {
			// One incomplete child makes the whole incomplete, so no check of the other children
			// is needed.
			rootListener.targetUIIncomplete();
		}

		@Override
		public void targetChanged() {
			rootListener.targetChanged();
		}

	}

	/**
	 * Created in initUI, which the constructor runs, so it exists before any target is added.
	 */
	private CompoundTargetUIListener compoundTargetUIListener;

	private final ResourceBundle lang;

	private final TargetUIListener canProceedListener;

	private final SwingStyleInterface style;

	private final boolean showPerMachineOption; // whether an option to target
												// is logged per machine should
												// be available in every
												// SelectTargetComponent

	private GbPanel rootComponent = new GbPanel();

	private JScrollPane pane;

	private GbPanel listComponent = new GbPanel();

	private StrippedContentPanel contentPanel;

	private ArrayList<SelectTargetComponent> targetComponents = new ArrayList<SelectTargetComponent>();

	private JButton addNewTargetButton;

	private LogEvent[] logEventsToTarget;

	/**
	 * Passed unchanged to each new SelectTargetComponent.
	 */
	private Class[] targetsToIgnore;

	public MultipleSelectTargetComponent(ResourceBundle lang,
			TargetUIListener canProceedListener, SwingStyleInterface style,
			boolean showPerMachineOption,
			Class[] targetsToIgnore) {
		contentPanel = new StrippedContentPanel(listComponent, null, null);
		this.lang = lang;
		this.targetsToIgnore = targetsToIgnore;
		this.canProceedListener = canProceedListener;
		this.style = style;
		this.showPerMachineOption = showPerMachineOption;
		initUI();
	}

	public void setTargets(ArrayList<AbstractTarget> targets) {
		// Clears the panels, the component list and the child listeners together, so listeners of
		// replaced panels cannot hold back completeness.
		listComponent.removeAll();
		targetComponents.clear();
		compoundTargetUIListener.listeners.clear();
		for (AbstractTarget target : targets) {
			createNewTarget(target);
		}
	}

	public ArrayList<AbstractTarget> getTargets() {
		ArrayList<AbstractTarget> result = new ArrayList<>();

		for (SelectTargetComponent targetComponent : targetComponents) {
			// One entry per panel, in the order the panels were added.
			result.add(targetComponent.getSelectedAbstractTarget());
		}
		return result;
	}

	private void initUI() {

		  // The button label comes from the bundle key NEW_ACTION; a bundle without that key makes
		  // getString throw MissingResourceException.
		  addNewTargetButton = new JButton(
					lang.getString("NEW_ACTION"));

		pane = new JScrollPane(listComponent);

		pane.setBorder(SHBorderFactory.createEmptyBorder());

		GbPanel newActionPanel = new GbPanel();
		newActionPanel
				.setBorder(SHBorderFactory.createCompoundBorder(
						SHBorderFactory.createMatteBorder(1, 0, 0, 0,
								SHStyle.BORDER_COLOR), SHBorderFactory
								.createEmptyBorder(3, 3, 3, 3)));
		newActionPanel.add(addNewTargetButton, 0, 0, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.NONE);

		rootComponent.add(pane, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH);
		rootComponent.add(newActionPanel, 0, 1, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH);

		// This instance handles the button itself in actionPerformed.
		addNewTargetButton.addActionListener(this);
		compoundTargetUIListener = new CompoundTargetUIListener(canProceedListener);
	}

	public GbPanel getRootComponent() {
		return rootComponent;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == addNewTargetButton) {
			// The new blank panel registers a listener that starts incomplete, so the root is not
			// told complete again until that panel reports complete.
			createNewTarget();
			compoundTargetUIListener.targetChanged();
		}
	}

	private void createNewTarget() {
		// The listener is registered before the panel is built, so any report the panel makes
		// during construction is counted.
		StateTargetUIListener stateListener = new StateTargetUIListener(compoundTargetUIListener);
		compoundTargetUIListener.addChildListener(stateListener);
		SelectTargetComponent newTarget = new SelectTargetComponent(lang,
				stateListener, style, showPerMachineOption, targetsToIgnore);
		// Only panels created after setLogEventsToTarget receive these events; existing panels
		// keep what they were given.
		newTarget.setLogEventsToTarget(logEventsToTarget);
		addNewTarget(newTarget);
	}

	private void createNewTarget(AbstractTarget target) {
		StateTargetUIListener stateListener = new StateTargetUIListener(compoundTargetUIListener);
		compoundTargetUIListener.addChildListener(stateListener);
		// A loaded target was saved complete, and load reports nothing
		stateListener.isUIComplete = true;
		SelectTargetComponent newTarget = new SelectTargetComponent(lang,
				stateListener, style, showPerMachineOption, targetsToIgnore);
		newTarget.setLogEventsToTarget(logEventsToTarget);
		newTarget.load(target);
		addNewTarget(newTarget);
	}

	private void addNewTarget(SelectTargetComponent newTarget) {
		// The filler is removed and re-added around the new content so that it sits below the
		// newest panel, and the background colours are reapplied for the new number of panels.
		contentPanel.removeVerticalFiller();
		targetComponents.add(newTarget);
		contentPanel.addContent(newTarget.getComponent(), null);
		contentPanel.addVerticalFiller();
		contentPanel.setBackgroundColours();
		rootComponent.revalidate();
		rootComponent.repaint();
	}

	private void removeTarget(SelectTargetComponent target) {
		targetComponents.remove(target);
		contentPanel.removeContent(target.getComponent());
		// Only a change notice is sent; completeness is not rechecked here, and the removed
		// child's listener was already dropped by StateTargetUIListener.remove.
		compoundTargetUIListener.targetChanged();

	}

	public void setLogEventsToTarget(LogEvent[] logEventsToTarget) {
		// Stored for panels created later, which receive it in createNewTarget.
		this.logEventsToTarget = logEventsToTarget;
	}

	/**
	 * filter hook for target instances; returns them unchanged by default.
	 * Override this method to alter the selection.
	 * 
	 * @param instances
	 */
	protected AbstractTarget[] filterTargetInstances(AbstractTarget[] instances) {
		return instances;
	}

}
