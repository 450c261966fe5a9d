/*
 * Builds a Swing panel for choosing a logging target from TargetRepository, optionally whether it
 * runs once or on every machine, and for showing that target's own configuration UI below the
 * choice. The constructor builds every widget through initUI. load pushes an existing target into
 * the widgets while the initialising flag is set, so the action events this fires are ignored.
 * User changes arrive through actionPerformed, which routes them to setSelectedTarget, the scope
 * update, the configuration toggle or removal. getSelectedAbstractTarget then produces a fresh
 * target instance that the current TargetUI fills in.
 */
package utils.loggingframework.ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.LocatableAbstractTarget;
import utils.loggingframework.targets.TargetRepository;
import utils.loggingframework.targets.TargetUI;
import utils.loggingframework.targets.TargetUIListener;
import utils.loggingframework.targets.TargetUIRepository;
import utils.loggingframework.targets.donothing.DoNothing;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.components.SHComboBox;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.images.transofmspecs.TransformedImage;
import utils.swing.layout.GbPanel;

public class SelectTargetComponent implements ActionListener
{
	/**
	 * Targets whose runtime class is exactly one of these are dropped from the list; subclasses of
	 * a listed class are kept.
	 */
	private final     Class[]                                  targetsToFilterOut;
	/**
	 * True only when the listener is a MultiTargetUIListener, since only that listener can take a
	 * remove request; it decides whether removeButton is built at all.
	 */
	private final     boolean                                  showRemove;
	private           SHComboBox                               scopeBox;
	private           SHComboBox                               targetBox;
	private           JToggleButton                            configureButton;
	private           JButton                                  removeButton;
	private           GbPanel                                  targetPanel;
	private           JWrapLabel                               descriptionLabel   = new JWrapLabel();
	private           JPanel                                   configurationPanel;
	private           GbPanel                                  rootComponent;
	private           TargetUI                                 currentUI;
	private           TargetUIListener                         canProceedListener;
	/**
	 * Stays null until setLogEventsToTarget is called, and is handed to every TargetUI that
	 * setSelectedTarget installs.
	 */
	private           LogEvent[]                               eventsToTarget     = null;
	/**
	 * True only inside load; while set, actionPerformed ignores target and scope events, and
	 * setSelectedTarget neither re-enters load nor notifies or reveals the configuration.
	 */
	private           boolean                                  initialising;
	private           ResourceBundle 							bundle;
	/**
	 * Written only by load, which a user choice also reaches through setSelectedTarget; the
	 * configuration toggle and scope changes act on this object.
	 */
	private           AbstractTarget                           currentSelection;
	private           boolean                                  showPerMachineOption;
	
	

	
	public SelectTargetComponent( ResourceBundle bundle, TargetUIListener canProceedListener, boolean showPerMachineOption, Class[] targetsToFilterOut )
	{
		this.canProceedListener = canProceedListener;
		this.bundle 			= bundle;
		this.showPerMachineOption = showPerMachineOption;
		this.targetsToFilterOut = targetsToFilterOut;
		this.showRemove = canProceedListener instanceof MultiTargetUIListener;
		initUI();
	}

	/**
	 * A null target selects entry 0, but the resulting action event is ignored while initialising,
	 * so the configuration panel keeps whatever UI it already had.
	 */
	public void load( AbstractTarget target )
	{
		initialising = true;
		try
		{
			currentSelection = target;
			if (target != null)
			{
				targetBox.setSelectedItem(target);
				setSelectedTarget(target);
			}
			else
			{
				targetBox.setSelectedIndex(0);
			}

			targetBox.repaint();

			// The scope box is shown only when per-machine choice is enabled, the target is
			// locatable and the target marks the option as optional. Index 1 means "every
			// machine", so a target that runs per machine selects 1.
			if (showPerMachineOption )
			{
				if (target instanceof LocatableAbstractTarget)
				{
					LocatableAbstractTarget locTarget = (LocatableAbstractTarget)target;
					
					if( locTarget.runPerMachine() )
						scopeBox.setSelectedIndex(1);
					else
						scopeBox.setSelectedIndex(0);
						
					if (((LocatableAbstractTarget) target).runPerMachineIsOptional())
						scopeBox.setVisible(true);
					else
						scopeBox.setVisible(false);
				}
				else
				{
					scopeBox.setVisible(false);
					scopeBox.setSelectedIndex(0);
				}
			}
			else
			{
				scopeBox.setVisible(false);
				scopeBox.setSelectedIndex(0);
			}
		}
		finally
		{
			// Cleared in finally so an exception during loading cannot leave events suppressed for
			// good.
			initialising = false;
		}
	}
	/**
	 * The first call always runs, because the stored array starts null. A later call with an
	 * element-wise equal array returns early. The target box is only pruned here and never gains
	 * entries.
	 */
	public void setLogEventsToTarget( LogEvent[] eventsToTarget )
	{
		if (this.eventsToTarget != null)
		{
			if (Arrays.equals(eventsToTarget, this.eventsToTarget))
			{
				// No change to the events we're dealing with, no need to update the user interface.
				return;
			}
		}
		
		AbstractTarget[] targetInstances = filterTargetInstances( TargetRepository.INSTANCE.getTargetInstances(bundle) );
		initTargetBox(targetInstances);
		
		this.eventsToTarget = eventsToTarget;
		// Make sure we give the eventsToTarget to the TargetUI so it can configure itself
		if (currentUI!=null)
			currentUI.setEventsToTarget(eventsToTarget);
		
	}

	/**
	 * Returns the input array itself when there is nothing to filter; otherwise it builds a new
	 * array in the original order.
	 */
	private AbstractTarget[] filterTargetInstances( AbstractTarget[] targets )
	{
		if (targetsToFilterOut != null && targetsToFilterOut.length != 0) {
			ArrayList<AbstractTarget> allTargets = new ArrayList<AbstractTarget>();
			
			for (AbstractTarget target : targets) {
				boolean ignore = false;
				for (Class c : targetsToFilterOut) {
					if (target.getClass().equals(c)) {
						ignore = true;
						break;
					}
				}
				if (!ignore) {
					allTargets.add(target);
				}
			}
			
			return allTargets.toArray(new AbstractTarget[0]);
		}
		else {
			return targets;
		}
	}

	/**
	 * targetBox must exist before the layout adds it. Listeners are attached only after all
	 * widgets are built. The closing setShowConfiguration(false) hides the description and
	 * configuration until a target is chosen.
	 */
	private void initUI()
	{
		AbstractTarget[] targetInstances = filterTargetInstances( TargetRepository.INSTANCE.getTargetInstances(bundle) );
		
		rootComponent = new ColorPropagatingGBPanel(new ScaledInsets(3, 3, 0, 3));
		configureButton = new JToggleButton(bundle.getString("CONFIGURE"));
		configureButton.setEnabled(false);

		if (showRemove) {
			// The icon swaps from the disabled to the normal version while the mouse is over the
			// button, giving a hover highlight.
			removeButton = new JButton(LoggingIcons.DELETE_FILTER.getDisabled());
			removeButton.setBorderPainted(false);
			removeButton.setFocusPainted(false);
			removeButton.setBorder(SHBorderFactory.createEmptyBorder());
			removeButton.setContentAreaFilled(false);
			removeButton.setToolTipText(bundle.getString("REMOVE"));
			removeButton.addActionListener(this);
			removeButton.addMouseListener(new MouseAdapter() {
				public void mouseEntered(MouseEvent e) { removeButton.setIcon(LoggingIcons.DELETE_FILTER.get()); }
				public void mouseExited(MouseEvent e) { removeButton.setIcon(LoggingIcons.DELETE_FILTER.getDisabled()); }
			});
		}
		
		// The entry order matters: index 0 is "once" and index 1 is "every machine" in load,
		// getSelectedAbstractTarget and actionPerformed.
		scopeBox = new SHComboBox(new String[]{bundle.getString("ACTION_FOR_ONCE"), bundle.getString("ACTION_FOR_EVERY_MACHINE")});
		scopeBox.setVisible(false);

		initTargetBox(targetInstances);
		initConfigurationPanel();
		initTargetPanel();
		JLabel label = new JLabel(bundle.getString("LOGGING_FRAMEWORK_ACTION"));
		
		// x counts the columns used in the first row, so targetPanel spans 4 columns without the
		// remove button and 5 with it.
		int x = 0;
		rootComponent.add(label, x++, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		rootComponent.add(targetBox, x++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL);
		rootComponent.add(scopeBox, x++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL);
		// Only this cell has horizontal weight, so it takes the spare width and pushes the
		// configure and remove buttons to the right edge.
		rootComponent.add(configureButton, x++, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL);
		if (showRemove) {
			rootComponent.add(removeButton, x++, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL);
		}
		rootComponent.add(targetPanel, 0, 1, x, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

		targetBox.addActionListener(this);
		scopeBox.addActionListener(this);
		configureButton.addActionListener(this);
		
		setShowConfiguration(false);
	}

	/**
	 * For a user choice, initialising is false, so load runs first and calls back into this method
	 * with the flag set. The panel swap below therefore runs twice: an inner pass that stays
	 * quiet, then this outer pass, which also notifies the listener and reveals the configuration.
	 */
	protected void setSelectedTarget(AbstractTarget target)
	{
		configureButton.setEnabled(! (target instanceof DoNothing));

		if (!initialising) {
			load(target);
		}

		// target currently selected - update the target panel
		descriptionLabel.setText(target.getDescription());
		currentUI = TargetUIRepository.INSTANCE.getTargetUI(target.getID());
		currentUI.setResources(bundle);
		currentUI.setEventsToTarget( eventsToTarget );
		currentUI.addTargetUIListener(canProceedListener);
		currentUI.setEventsToTarget( eventsToTarget );
		currentUI.initWithTarget(target);
		
		if (currentUI.getRootComponent() != null) {
			currentUI.getRootComponent().repaint();
		}
		// The panel uses a single-cell GridLayout, so it is emptied and holds only the current
		// UI's root component.
		configurationPanel.removeAll();
		configurationPanel.add(currentUI.getRootComponent());
		currentUI.getRootComponent().setBackground(configurationPanel.getBackground());
		configurationPanel.revalidate();
		configurationPanel.repaint();

		if (!initialising) {
			currentUI.notifyIfComplete();
		}
		
		if (!initialising) {
			//Shows the panel after selecting a target 
			setShowConfiguration(true); //otherwise, it stays hidden
		}
		
		// A target that is not locatable cannot run per machine, so scope is forced to "once" and
		// locked. A locatable target follows the enabled state of the target box.
		if (!(target instanceof LocatableAbstractTarget))
		{
			scopeBox.setSelectedIndex(0);
			scopeBox.setEnabled(false);
		}
		else
		{
			scopeBox.setEnabled(targetBox.isEnabled());
		}
	}

	/**
	 * The toggle reflects the request, but a DoNothing selection keeps the description and
	 * configuration hidden even when the toggle is on.
	 */
	private void setShowConfiguration(boolean showConfiguration)
	{
		configureButton.setSelected(showConfiguration);
		
		// If 'Do Nothing' is selected, never show the panel (even if the user clicked the toggle button)
		showConfiguration = showConfiguration && !(currentSelection instanceof DoNothing);
		
		descriptionLabel.setVisible(showConfiguration);
		configurationPanel.setVisible(showConfiguration);
	}

	private void initTargetPanel()
	{
		targetPanel = new ColorPropagatingGBPanel(new ScaledInsets(4, 4, 4, 4));
		targetPanel.add(descriptionLabel, 0, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(8, 4, 4, 4));
		targetPanel.add(configurationPanel, 0, 2, 1, 1, 1, 100, GridBagConstraints.WEST, GridBagConstraints.BOTH);
	}

	private void initConfigurationPanel()
	{
		configurationPanel = new ColorPropagatingPanel();
		configurationPanel.setLayout(new GridLayout());
	}

	/**
	 * The first call creates the box. Later calls only remove model entries that no instance
	 * equals, so targets new to the repository are never added. For example, a model of [A, B, C]
	 * and instances [A, C, D] leaves [A, C].
	 */
	private void initTargetBox(AbstractTarget[] targetInstances)
	{
		if (targetBox == null) {
			targetBox = new SHComboBox(targetInstances);
			targetBox.setRenderer(new TargetComboBoxRenderer());
		}
		else {
			DefaultComboBoxModel model = (DefaultComboBoxModel)targetBox.getModel();

			ArrayList<AbstractTarget> removals = new ArrayList<AbstractTarget>();
			for (int i=0; i<model.getSize(); i++) {
				AbstractTarget targetInModel = (AbstractTarget)model.getElementAt(i);
				boolean found = false;
				for (AbstractTarget targetInstance : targetInstances) {
					if (targetInstance.equals(targetInModel)) {
						found = true;
						break;
					}
				}
				if (!found) {
					removals.add(targetInModel);
				}
			}
			
			for (AbstractTarget target : removals) {
				model.removeElement(target);
			}

		}
	}

	public JComponent getComponent()
	{
		return rootComponent;
	}

	/**
	 * The combo entry only serves as a template. The repository supplies a new instance, scope
	 * index 1 sets per-machine running, and the current UI copies its fields in. With no UI
	 * installed, the new instance is returned as the repository made it.
	 */
	public AbstractTarget getSelectedAbstractTarget()
	{
		AbstractTarget target = (AbstractTarget)targetBox.getSelectedItem();
		// The target needs a new instance every time we're called, never just reuse one.
		target = TargetRepository.INSTANCE.getNewTargetInstance(target);
		
		if (target instanceof LocatableAbstractTarget)
		{
			((LocatableAbstractTarget)target).setRunPerMachine(scopeBox.getSelectedIndex() == 1);
		}
		
		if (currentUI != null)
		{
			// Grab the data from the UI and populate the target accordingly
			currentUI.populateTarget(target);
		}	
		
		return target;
	}

	/**
	 * removeButton is null when removal is unsupported, so the first branch then never matches a
	 * real source.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == removeButton) {
			boolean remove = SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(rootComponent),
														bundle.getString("REMOVE_ACTION_MSG"),
														bundle.getString("REMOVE_ACTION_TITLE"),
														LoggingIcons.WARNING_DIALOG.get(),
														bundle.getString("REMOVE"),
														bundle.getString("CANCEL"));
														
			// Removal happens only when the dialog is confirmed. The listener type is checked
			// again before the cast.
			if (remove && canProceedListener instanceof MultiTargetUIListener) {
				((MultiTargetUIListener)canProceedListener).remove(this);
			}
		}
		else if (e.getSource() == targetBox) {
			if (!initialising) {
				AbstractTarget target = (AbstractTarget)targetBox.getSelectedItem();
				setSelectedTarget(target);
			}
		}
		else if (e.getSource() == scopeBox) {
			// This writes the scope onto the loaded target object, while getSelectedAbstractTarget
			// reads scopeBox directly for its fresh instance.
			if (!initialising && currentSelection != null && currentSelection instanceof LocatableAbstractTarget)
			{
				((LocatableAbstractTarget)currentSelection).setRunPerMachine(scopeBox.getSelectedIndex() == 1);
				if (currentUI != null) {
					currentUI.notifyIfComplete();
				}
			}
		}
		else if (e.getSource() == configureButton) {
			setShowConfiguration(configureButton.isSelected());
		}
	}

	public void setEnabled( boolean enabled )
	{
		scopeBox.setEnabled(enabled);
		targetBox.setEnabled(enabled);
		configureButton.setEnabled(enabled);
		// The remove button only exists when removal is supported
		if (removeButton != null)
			removeButton.setEnabled(enabled);
		
	}

	/**
	 * super supplies colours and the text from the value's toString and clears the icon. A
	 * target's icon is set only when both the image reference and the loaded icon are non-null, so
	 * a missing image leaves a text-only cell.
	 */
	class TargetComboBoxRenderer extends DefaultListCellRenderer
	{
		@Override
		public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus )
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			// The padding and icon gap go through the look-and-feel scaling, so spacing grows with
			// the UI scale.
			setBorder(SHBorderFactory.createEmptyBorder(3, 8, 3, 8));
			setIconTextGap(SHLF.scale(8));
			if (value instanceof AbstractTarget) {
				TransformedImage iconRef = ((AbstractTarget)value).getIcon();
				if (iconRef != null) {
					Icon imageIcon = ImageLoader.getImageIcon(iconRef); 
					if (imageIcon != null) {
						setIcon(imageIcon);
					}
				}
			}
			
			return this;
		}
	}

}
