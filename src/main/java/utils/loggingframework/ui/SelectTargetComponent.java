/*
 * Shows a Swing panel for choosing one logging target from the repository's instances, setting
 * whether it runs once or on every machine, and showing that target's own configuration UI beneath
 * the row of controls. The constructor builds the controls, and later changes arrive through
 * actionPerformed. Picking a target in the combo box goes to setSelectedTarget, which puts the
 * target's TargetUI into the configuration panel and points it at the shared listener and events.
 * The initialising flag stops selection and scope events fired during programmatic loading from
 * being handled again. getSelectedAbstractTarget then builds a fresh target from the current
 * choices.
 */
package utils.loggingframework.ui;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.LocatableTarget;
import utils.loggingframework.targets.TargetRepository;
import utils.loggingframework.targets.TargetUI;
import utils.loggingframework.targets.TargetUIListener;
import utils.loggingframework.targets.donothing.DoNothing;
import utils.swing.SwingStyleInterface;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.components.SHComboBox;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.layout.GbPanel;

public class SelectTargetComponent implements ActionListener {
    /**
     * Classes compared for exact equality in filterTargetInstances; null or empty means every
     * repository instance is offered.
     */
    private final Class[] targetsToFilterOut;
    private final boolean showRemove;
    private SHComboBox scopeBox;
    private SHComboBox targetBox;
    private JToggleButton configureButton;
    private JButton removeButton;
    private GbPanel targetPanel;
    private JWrapLabel descriptionLabel = new JWrapLabel();
    private JPanel configurationPanel;
    private GbPanel rootComponent;
    /**
     * TargetUI of the most recently selected target; it receives events, scope-change
     * notifications and the final populateTarget call.
     */
    private TargetUI currentUI;
    private TargetUIListener canProceedListener;
    /**
     * Kept only to skip redundant rebuilds in setLogEventsToTarget and to hand to each newly
     * created TargetUI.
     */
    private LogEvent[] eventsToTarget = null;
    private SwingStyleInterface style;
    private boolean initialising;
    private ResourceBundle bundle;
    /**
     * Target last passed to load; scope-box changes are written straight into it, and
     * setShowConfiguration checks it for DoNothing.
     */
    private AbstractTarget currentSelection;
    private boolean showPerMachineOption;


    public SelectTargetComponent(ResourceBundle bundle, TargetUIListener canProceedListener, SwingStyleInterface style, boolean showPerMachineOption, Class[] targetsToFilterOut) {
        this.canProceedListener = canProceedListener;
        this.style = style;
        this.bundle = bundle;
        this.showPerMachineOption = showPerMachineOption;
        this.targetsToFilterOut = targetsToFilterOut;
        // The remove button exists only when the listener can take a remove request, so
        // removeButton stays null otherwise.
        showRemove = canProceedListener instanceof MultipleSelectTargetComponent.MultiTargetUIListener;
        initUI();
    }

    public SelectTargetComponent(ResourceBundle bundle, TargetUIListener canProceedListener, SwingStyleInterface style, boolean showPerMachineOption) {
        this(bundle, canProceedListener, style, showPerMachineOption, null);
    }

    public void load(AbstractTarget target) {
        // Raised for the whole method so that setSelectedItem and the scope-box calls below are
        // ignored by actionPerformed, and setSelectedTarget does not call back into load; finally
        // restores it even if a step throws.
        initialising = true;
        try {
            currentSelection = target;
            if (target != null) {
                targetBox.setSelectedItem(target);
                setSelectedTarget(target);
            } else {
                targetBox.setSelectedIndex(0);
            }
            targetBox.repaint();

            if (showPerMachineOption) {
                if (target instanceof LocatableTarget) {
                    LocatableTarget locTarget = (LocatableTarget) target;
                    if (locTarget.runPerMachine()) {
                        // Index 1 is the "every machine" entry and index 0 the "once" entry,
                        // matching the array order given to scopeBox in initUI.
                        scopeBox.setSelectedIndex(1);
                    } else {
                        scopeBox.setSelectedIndex(0);
                    }
                    // Locatable targets that must run one way get a disabled scope box, so the
                    // user sees the mode but cannot change it.
                    if (locTarget.runPerMachineIsOptional()) {
                        scopeBox.setEnabled(true);
                    } else {
                        scopeBox.setEnabled(false);
                    }
                } else {
                    scopeBox.setSelectedIndex(0);
                    scopeBox.setEnabled(false);
                }
            } else {
                // With the per-machine option turned off, the box is hidden and forced to "once",
                // so getSelectedAbstractTarget always sets run-per-machine to false.
                scopeBox.setVisible(false);
                scopeBox.setSelectedIndex(0);
            }
        } finally {
            initialising = false;
        }
    }

    public void setLogEventsToTarget(LogEvent eventsToTarget[]) {
        // The null check means the first call always rebuilds, even when the new events would
        // compare equal.
        if (this.eventsToTarget != null && Arrays.equals(eventsToTarget, this.eventsToTarget)) {
            return; //No change
        }
        // The list is re-read from the repository on every change so that entries no longer
        // offered are pruned from the combo box.
        AbstractTarget targetInstances[] = filterTargetInstances(TargetRepository.INSTANCE.getTargetInstances(bundle));
        initTargetBox(targetInstances);
        this.eventsToTarget = eventsToTarget;
        if (currentUI != null) {
            currentUI.setEventsToTarget(eventsToTarget);
        }
    }

    protected AbstractTarget[] filterTargetInstances(AbstractTarget[] targets) {
        if (targetsToFilterOut == null || targetsToFilterOut.length == 0) {
            return targets;
        }
        ArrayList<AbstractTarget> allTargets = new ArrayList<>();

        for (AbstractTarget target : targets) {
            boolean ignore = false;
            for (Class c : targetsToFilterOut) {
                // Exact class match: a subclass of a filtered class is still offered.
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

    private void initUI() {
        AbstractTarget targetInstances[] = filterTargetInstances(TargetRepository.INSTANCE.getTargetInstances(bundle));

        rootComponent = new ColorPropagatingGBPanel();
        rootComponent.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 3, 3));

        // Fields are created in dependency order: configurationPanel must exist before
        // initTargetPanel adds it, and targetBox before it is laid out.
        configureButton = new JToggleButton(bundle.getString("CONFIGURE"));
        if (showRemove) {
            removeButton = new JButton(bundle.getString("REMOVE"));
            SHButtonUI.makeButtonRed(removeButton);
            removeButton.addActionListener(this);
        }

        scopeBox = new SHComboBox(new String[]{bundle.getString("ACTION_FOR_ONCE"), bundle.getString("ACTION_FOR_EVERY_MACHINE")});

        initTargetBox(targetInstances);

        initConfigurationPanel();
        initTargetPanel();
        JLabel label = new JLabel(bundle.getString("LOGGING_FRAMEWORK_ACTION"));
        int x = 0;
        // Each control takes the next column through x++, so the configure button lands in column
        // 4 with a remove button and column 3 without; the target panel below then spans x columns
        // (5 or 4).
        rootComponent.add(label, x++, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(3, 3, 3, 3));
        rootComponent.add(targetBox, x++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new ScaledInsets(3, 3, 3, 3));
        // Only the scope box has horizontal weight, so it takes the spare width and pushes the
        // buttons to the right edge.
        rootComponent.add(scopeBox, x++, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new ScaledInsets(3, 3, 3, 3));
        if (showRemove) {
            rootComponent.add(removeButton, x++, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new ScaledInsets(3, 3, 3, 3));
        }
        rootComponent.add(configureButton, x++, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new ScaledInsets(3, 3, 3, 3));
        rootComponent.add(targetPanel, 0, 1, x, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(3, 3, 3, 3));
        // Listeners are attached last so building and filling the controls fires nothing at this
        // object.
        targetBox.addActionListener(this);
        scopeBox.addActionListener(this);
        configureButton.addActionListener(this);
        // Starts collapsed; the description and configuration appear only after a user selection
        // or a press of the configure toggle.
        setShowConfiguration(false);
    }

    protected void setSelectedTarget(AbstractTarget target) {
        // DoNothing has no settings, so its configure toggle is disabled.
        configureButton.setEnabled(!(target instanceof DoNothing));
        if (!initialising) {
            // Only on a user-driven change: load records the target as currentSelection and syncs
            // the scope box, then comes back here with initialising set.
            load(target);
        }
        descriptionLabel.setText(target.getDescription());
        currentUI = target.getTargetUI();
        currentUI.setResources(bundle, style);
        currentUI.setEventsToTarget(eventsToTarget);
        currentUI.addTargetUIListener(canProceedListener);
        currentUI.setEventsToTarget(eventsToTarget);
        currentUI.initWithTarget(target);
        if (currentUI.getRootComponent() != null) {
            currentUI.getRootComponent().repaint();
        }
        // The previous target's UI is dropped so the single-cell panel holds only the current one.
        configurationPanel.removeAll();
        configurationPanel.add(currentUI.getRootComponent());
        currentUI.getRootComponent().setBackground(configurationPanel.getBackground());
        configurationPanel.revalidate();
        configurationPanel.repaint();
        if (!initialising) {
            // Completion is reported only for user selections, so loading a saved target does not
            // notify the listener.
            currentUI.notifyIfComplete();
        }
        if (!initialising) {
            setShowConfiguration(true);
        }
        if (!(target instanceof LocatableTarget)) {
            scopeBox.setSelectedIndex(0);
            scopeBox.setEnabled(false);
        }
    }

    private void setShowConfiguration(boolean showConfiguration) {
        configureButton.setSelected(showConfiguration);
        // The toggle keeps the requested state, but the panels stay hidden while the current
        // selection is DoNothing.
        showConfiguration = showConfiguration && !(currentSelection instanceof DoNothing);
        descriptionLabel.setVisible(showConfiguration);
        configurationPanel.setVisible(showConfiguration);
    }

    private void initTargetPanel() {
        targetPanel = new ColorPropagatingGBPanel(new ScaledInsets(4, 4, 4, 4));

        targetPanel.add(descriptionLabel, 0, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(4, 4, 10, 4));
        // Weighty 100 against the description's 1 gives nearly all extra height to the
        // configuration panel.
        targetPanel.add(configurationPanel, 0, 2, 1, 1, 1, 100, GridBagConstraints.WEST, GridBagConstraints.BOTH);
    }

    private void initConfigurationPanel() {
        configurationPanel = new ColorPropagatingPanel();
        // A no-argument GridLayout is one cell, so the target UI added later fills the whole
        // panel.
        configurationPanel.setLayout(new GridLayout());
    }

    private void initTargetBox(AbstractTarget[] targetInstances) {
        // The first call creates the box; later calls only prune entries not equal to any offered
        // instance and never add new ones.
        if (targetBox == null) {
            targetBox = new SHComboBox(targetInstances);
        } else {
            //Remove targets from the box that are no longer offered.
            DefaultComboBoxModel model = (DefaultComboBoxModel) targetBox.getModel();
            ArrayList<AbstractTarget> removals = new ArrayList<>();
            for (int i = 0; i < model.getSize(); i++) {
                AbstractTarget targetInModel = (AbstractTarget) model.getElementAt(i);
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
            // Removals are collected first and applied afterwards so the index loop above never
            // runs over a model that is shrinking.
            for (AbstractTarget target : removals) {
                model.removeElement(target);
            }
        }
    }

    public JComponent getComponent() {
        return rootComponent;
    }

    public AbstractTarget getSelectedAbstractTarget() {
        AbstractTarget target = (AbstractTarget) targetBox.getSelectedItem();
        // The repository supplies a new instance, so the object shown in the combo box is not
        // changed; scope and UI settings are then applied to the copy.
        target = TargetRepository.INSTANCE.getNewTargetInstance(target);
        if (target instanceof LocatableTarget) {
            ((LocatableTarget) target).setRunPerMachine(scopeBox.getSelectedIndex() == 1);
        }
        if (currentUI != null) {
            currentUI.populateTarget(target);
        }
        return target;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == removeButton) {
            // Removal needs confirmation in a glass-pane dialog; removeButton is null without a
            // remove-capable listener, so this branch only matches when it exists.
            boolean remove = SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(rootComponent),
                    bundle.getString("REMOVE_ACTION_MSG"), bundle.getString("REMOVE_ACTION_TITLE"), style.getImageIcon("images/svg/dialogs/warning.svg,48"),
                    bundle.getString("REMOVE"), bundle.getString("CANCEL"));
            if (remove && canProceedListener instanceof MultipleSelectTargetComponent.MultiTargetUIListener) {
                ((MultipleSelectTargetComponent.MultiTargetUIListener) canProceedListener).remove(this);
            }
        } else if (e.getSource() == targetBox) {
            if (!initialising) {
                AbstractTarget target = (AbstractTarget) targetBox.getSelectedItem();
                setSelectedTarget(target);
            }
        } else if (e.getSource() == scopeBox) {
            // Scope changes go directly into currentSelection, and completion is re-checked
            // because the new mode may change what the target UI needs.
            if (!initialising && currentSelection != null && currentSelection instanceof LocatableTarget) {
                ((LocatableTarget) currentSelection).setRunPerMachine(scopeBox.getSelectedIndex() == 1);
                if (currentUI != null) {
                    currentUI.notifyIfComplete();
                }
            }
        } else if (e.getSource() == configureButton) {
            setShowConfiguration(configureButton.isSelected());
        }
    }

}
