/*
 * Admin screen for simulations: a split pane lists simulations on the left and shows the selected
 * simulation's ordered steps on the right, where the admin can add, configure, reorder and delete
 * steps or start a run. The simulations are fetched through the tech client when it is set.
 * Renames, finished step configurations, step deletions and reorders are sent back one at a time
 * through a background save pool. Simulations being run are kept in a map keyed by simulation id
 * under a lock; while a simulation is in that map the right side shows its run panel and the
 * editing buttons are disabled, and finishedRunning removes it and redraws on the event thread.
 * The single stepRemove button is rewired as the right-hand view changes, acting as step delete,
 * cancel-add or cancel-configure.
 */
package com.syrorio.shelp.tech.admin.subsections.simulation;

import aurelienribon.slidinglayout.SLSide;

import com.syrorio.StyleUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.AdminPanel;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.gstarted.TrialUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import utils.progtools.OnDemandThreadPool;
import utils.progtools.SaverUtil;
import utils.swing.SwingUtil;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.components.SHSplitPane;
import utils.swing.components.animated.slider.ChoiceItem;
import utils.swing.components.animated.slider.SlidingChoiceList;
import utils.swing.components.animated.slider.SlidingChoiceListener;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.jlist.DragDropReorderList;
import utils.swing.layout.AnimCardPanel;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.VariableLinePanel;

/**
 * Also acts as the owner passed to each SimulationRun, which reports back through finishedRunning.
 */
public class AdminSimulation extends SubSection  implements ValidationKeyListener.ValidationInterface, SaverUtil.SaveListener {

    /**
     * Shared padding applied by both the simulation renderer and the step renderer.
     */
    private final Border listRendererBorder = SHBorderFactory.createEmptyBorder(5, 5, 5, 5);

    /**
     * saveSimulation queues its server calls here so that the network work runs off the Swing
     * event thread.
     */
    private final OnDemandThreadPool savePool = new OnDemandThreadPool("AdminSimulationSaver", 1, 1, 5);

    /**
     * Shows either the split pane or the enterprise-required notice built by licenseChanged.
     */
    private AnimCardPanel cardPanel;
    private SHSplitPane pane;

    private JList<Simulation> simulationsList;
    private DefaultListModel<Simulation> simulationsListModel;

    private JButton simAdd;
    private JButton simRemove;
    private JButton simRun;
    private JButton stepAdd;
    private JButton stepRemove;

    /**
     * Guards running, which is read on the event thread and changed by finishedRunning, which can
     * be called from elsewhere and so defers its UI work through invokeLater.
     */
    private static final Object running_LOCK = new Object();
    /**
     * Keyed by Simulation.getId(); a simulation counts as running exactly while it has an entry
     * here.
     */
    private final HashMap<Long, SimulationRun> running = new HashMap<>();

    private AnimCardPanel simPanel;
    /**
     * Simulation whose content the right side shows; set only by showSimulation and cleared when
     * the list selection becomes empty, and read by the delete, step-add and Finish handlers.
     */
    private Simulation currentSimulation;
    /**
     * Replaced on each non-running showSimulation so that a rename can update the title currently
     * on screen.
     */
    private JLabel currentTitle;

    public AdminSimulation() {
        super();
    }

    @Override
    public boolean insertDefaultPadding() { return false; }
    @Override
    public boolean grabAllVerticalSpace() { return true; }

    @Override
    protected void initUI() {
        rootComponent.setLayout(new BorderLayout());

        cardPanel = new AnimCardPanel();

        rootComponent.add("Center", cardPanel);

        // left side: simulations list
        simulationsListModel = new DefaultListModel<>();
        simulationsList = new JList<>(simulationsListModel);
        // Same scaled row height as the step list in SimulationList, so both lists line up.
        simulationsList.setFixedCellHeight(QuaneVikLookAndFeel.scale(29));
        simulationsList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // The border is only set when the renderer result is a JComponent; every row then
                // gets the same icon.
                if (c instanceof JComponent) {
                    ((JComponent) c).setBorder(listRendererBorder);
                }
                setIcon(ImageLoader.getImageIcon("images/svg/computing/design-color_code-editor.svg,24"));
                return c;
            }
        });

        simulationsList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // The running check is made only for a single selection; with two or more rows
                // selected the running state is ignored.
                boolean isRunning = false;
                if (simulationsList.getSelectedIndices().length == 1) {
                    Simulation sim = simulationsList.getSelectedValue();
                    isRunning = isRunning(sim);
                }
                if (isRunning) {
                    stepAdd.setEnabled(false);
                    simRun.setEnabled(false);
                    simRemove.setEnabled(false);
                    stepRemove.setEnabled(false);
                } else if (simulationsList.getSelectedIndices().length == 0) {
                    currentSimulation = null;
                    stepAdd.setEnabled(false);
                    simRun.setEnabled(false);
                    simRemove.setEnabled(false);
                    stepRemove.setEnabled(false);
                } else {
                    stepAdd.setEnabled(true);
                    // Run needs exactly one selection: with two rows selected add and remove stay
                    // enabled but run is disabled. stepRemove is not set here because
                    // showSimulation rewires and enables it through showTrashButton.
                    simRun.setEnabled(simulationsList.getSelectedIndices().length == 1);
                    simRemove.setEnabled(true);
                }

                // getSelectedIndex returns the lowest selected index, so with several rows
                // selected the first one is shown.
                if (simulationsList.getSelectedIndex() < 0) {
                    showEmpty();
                } else {
                    Simulation sim = simulationsListModel.get(simulationsList.getSelectedIndex());
                    showSimulation(sim);
                }
            }
        });
        // Rename handler: the edited text for a row becomes the simulation's name, the visible
        // title is updated if a simulation view has been built, and the simulation is saved.
        Action edit = new EditListAction() {
            @Override
            protected void applyValueToModel(String value, ListModel model, int row) {
                DefaultListModel dlm = (DefaultListModel) model;
                Simulation sim = (Simulation) dlm.get(row);
                System.out.println("[AdminSimulation] Simulation renamed: " + value);
                sim.setName(value);

                if (currentTitle != null) {
                    currentTitle.setText(value);
                }

                saveSimulation(sim);
            }
        };
        // Attaches the rename action to the simulations list through ListAction.
        new ListAction(simulationsList, edit);

        // rhs
        simPanel = new AnimCardPanel();

        // split pane
        pane = new SHSplitPane();
        pane.setBorder(SHBorderFactory.createEmptyBorder());
        pane.setDividerLocation(0.25);

        BorderPanel bp = new BorderPanel();
        BorderPanel buttons = new BorderPanel();

        VariableLinePanel lp = new VariableLinePanel(1, true, false);
        VariableLinePanel wp = new VariableLinePanel(1, false, true);

        buttons.addCenter(lp);
        buttons.addWest(wp);

        StyleUtil.makeButtonPanel(lp);
        StyleUtil.makeButtonPanel(wp);

        simAdd = new JButton(ImageLoader.getImageIcon("images/svg/general/add.svg,16"));
        simRemove = new JButton(ImageLoader.getImageIcon("images/svg/general/trash.svg,16"));

        // The new simulation is shown but not selected and not saved here; it first reaches the
        // server when a rename, a step Finish, a step delete or a reorder calls saveSimulation.
        simAdd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Simulation sim = new Simulation();
                simulationsListModel.addElement(sim);
                showSimulation(sim);
            }
        });
        lp.add(simAdd);

        simRemove.addActionListener(new TrashAction());

        wp.add(simRemove);

        JScrollPane sp = new JScrollPane(simulationsList);
        sp.setBorder(SHBorderFactory.createEmptyBorder());

        bp.addNorth(buttons);
        bp.addCenter(sp);
        pane.setLeftComponent(bp);

        // right side

        BorderPanel bp1 = new BorderPanel();
        BorderPanel buttons1 = new BorderPanel();

        VariableLinePanel lp1 = new VariableLinePanel(1, false, true);
        VariableLinePanel ep = new VariableLinePanel(1, true, false);

        buttons1.addCenter(lp1);
        buttons1.addEast(ep);

        StyleUtil.makeButtonPanel(lp1);
        StyleUtil.makeButtonPanel(ep);

        simRun = new JButton(ImageLoader.getImageIcon("images/svg/av/play.svg,16"));
        stepAdd = new JButton(ImageLoader.getImageIcon("images/svg/general/add.svg,16"));
        stepRemove = new JButton(ImageLoader.getImageIcon("images/svg/general/trash.svg,16"));

        // Records the run before calling showSimulation, so that isRunning is already true there
        // and the run panel is shown instead of the step list.
        simRun.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Simulation sim = simulationsList.getSelectedValue();
                if (sim != null) {
                    SimulationRun run = new SimulationRun(AdminSimulation.this, sim);

                    stepAdd.setEnabled(false);
                    simRun.setEnabled(false);
                    stepRemove.setEnabled(false);

                    // Locked because finishedRunning removes entries from this map and may run on
                    // another thread.
                    synchronized (running_LOCK) {
                        running.put(sim.getId(), run);
                    }

                    showSimulation(sim);
                }
            }
        });

        // Offers every entry of Simulation.ALL_STEPS as a sliding choice; picking one appends it
        // to the current simulation and opens its configuration.
        stepAdd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                ArrayList<ChoiceItem> list = new ArrayList<>();
                for (SimulationStep step : Simulation.ALL_STEPS) {
                    list.add(getChoiceItem(step));
                }

                final SlidingChoiceList choiceList = new SlidingChoiceList(list);
                choiceList.setSlidingChoiceListener(new SlidingChoiceListener() {
                    @Override
                    public void transitionedTo(ChoiceItem item) {
                        SimulationStep step = (SimulationStep)item.getUserObject();
                        // The step is appended before it is configured so that the cancel-add
                        // button can remove that same object again.
                        currentSimulation.getList().addElement(step);
                        showCancelAddButton(step);
                        configureStep(step);
                    }
                });

                // While the user is still choosing, stepRemove only returns to the simulation view
                // and nothing has been added yet.
                showCancelConfigureButton();
                simPanel.showCard(choiceList.getRootComponent(), SLSide.RIGHT);

            }
        });

        lp1.add(stepAdd);
        lp1.add(simRun);

        ep.add(stepRemove);

        bp1.addNorth(buttons1);
        bp1.addCenter(simPanel);
        pane.setRightComponent(bp1);

        // Starts on the split pane; licenseChanged may later swap in the enterprise notice.
        cardPanel.showInstantCard(pane);

        // Nothing is selected yet, so every action button starts disabled.
        simRemove.setEnabled(false);
        stepAdd.setEnabled(false);
        simRun.setEnabled(false);
        stepRemove.setEnabled(false);

        showEmpty();
    }

    /**
     * Deletes the current simulation after an OK/Cancel confirmation; only the list model is
     * changed and no server call is made here.
     */
    class TrashAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (currentSimulation == null) { return; }

            boolean isOK = SHGlassOptionPane.showOkCancelDialog(
                    SwingUtil.getRootPaneContainer(rootComponent),
                    Language.get("SIM_DELETE_ENTIRE_MSG", "'" + currentSimulation.getName() + "'"), Language.get("SIM_DELETE_ENTIRE"),
                    ImageLoader.getImageIcon("images/svg/general/trash.svg,48"),
                    Language.get("DELETE"), Language.get("CANCEL")
            );
            if (!isOK) {
                return;
            }
            // Removing the element changes the selection; the new selected value may be null, in
            // which case showSimulation falls back to showEmpty.
            simulationsListModel.removeElement(currentSimulation);
            Simulation sim = simulationsList.getSelectedValue();
            showSimulation(sim);
        }
    }

    /**
     * Installed on stepRemove by showTrashButton; bound to the simulation and the step list view
     * that were shown when it was installed.
     */
    class StepTrashAction implements ActionListener {

        final Simulation sim;
        final SimulationList list;

        public StepTrashAction(Simulation sim, SimulationList list) {
            this.sim = sim;
            this.list = list;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            boolean isOK = SHGlassOptionPane.showOkCancelDialog(
                    SwingUtil.getRootPaneContainer(rootComponent),
                    Language.get("SIM_DELETE_STEP_MSG"), Language.get("SIM_DELETE_STEP"),
                    ImageLoader.getImageIcon("images/svg/general/trash.svg,48"),
                    Language.get("DELETE"), Language.get("CANCEL")
            );
            if (!isOK) {
                return;
            }

            // The steps are removed from the simulation's list before the save is queued, so the
            // saved simulation no longer holds them.
            list.deleteSelected();
            saveSimulation(sim);
        }
    }

    /**
     * Shows the step's own configuration panel with a Finish button; Finish applies the panel
     * through finishAndSave, returns to the simulation view and saves currentSimulation.
     */
    private void configureStep(SimulationStep step) {
        BorderPanel bp = new BorderPanel();
        VariableLinePanel buttons = new VariableLinePanel(1, true, false);
        StyleUtil.makeButtonPanel(buttons);
        JButton finished = new JButton(Language.get("FINISH"));
        buttons.add(finished);

        final SimulationStepConfigPanel panel = step.getTypeConfigurationPanel();
        finished.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                panel.finishAndSave();

                // currentSimulation is passed, so showSimulation sees no change and swaps the card
                // instantly; the LEFT side is only used when that simulation is running.
                showSimulation(currentSimulation, SLSide.LEFT);
                saveSimulation(currentSimulation);
            }
        });

        bp.addSouth(buttons);
        bp.addCenter(panel);
        simPanel.showCard(bp, SLSide.RIGHT);
    }

    /**
     * Previous listeners are removed first so stepRemove has a single role. A freshly built
     * SimulationList has no selection, so the button starts disabled until a step is selected.
     */
    private void showTrashButton(Simulation sim, SimulationList list) {
        SwingUtil.removeAllActionListeners(stepRemove);
        stepRemove.addActionListener(new StepTrashAction(sim, list));
        stepRemove.setIcon(ImageLoader.getImageIcon("images/svg/general/trash.svg,16"));
        stepRemove.setEnabled(list.getSelectedCount() > 0);
    }

    /**
     * Cancel for a step just picked from the choice list: removes that appended step and returns
     * to the simulation view without saving.
     */
    private void showCancelAddButton(final SimulationStep step) {
        SwingUtil.removeAllActionListeners(stepRemove);
        stepRemove.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                currentSimulation.getList().removeElement(step);
                showSimulation(currentSimulation);
            }
        });
        stepRemove.setIcon(ImageLoader.getImageIcon("images/svg/general/remove.svg,16"));
        stepRemove.setEnabled(true);
    }

    /**
     * Cancel while choosing or configuring: returns to the simulation view without calling
     * finishAndSave on any configuration panel.
     */
    private void showCancelConfigureButton() {
        SwingUtil.removeAllActionListeners(stepRemove);
        stepRemove.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showSimulation(currentSimulation);
            }
        });
        stepRemove.setIcon(ImageLoader.getImageIcon("images/svg/general/remove.svg,16"));
        stepRemove.setEnabled(true);
    }

    /**
     * Builds the large choice entry for a step type, drawing the overlay icon on top of the type
     * icon when the step has an overlay key.
     */
    private ChoiceItem getChoiceItem(SimulationStep step) {
        Icon icon;
        if (step.getTypeOverlayKeyNoSize() != null) {
            icon = ImageLoader.getImageIcon(Icons.overlay(step.getTypeIconKeyNoSize() + ",48", step.getTypeOverlayKeyNoSize() + ",24"));
        } else {
            icon = ImageLoader.getImageIcon(step.getTypeIconKeyNoSize() + ",48");
        }

        ChoiceItem cc = new ChoiceItem(
                Language.get(step.getTypeNameKey()),
                Language.get(step.getTypeDescKey()),
                null,
                icon,
                step.getTypeConfigurationPanel()
        );
        cc.setUserObject(step);
        return cc;
    }

    @Override
    public String getTitle() {
        return Language.get("ADMIN_SIMULATION_TAB");
    }

    /**
     * Shows an upgrade notice instead of the editor unless the loaded license is version 2
     * enterprise or an enterprise trial is active.
     */
    public void licenseChanged() {
        if (!AdminPanel.LOADED_LICENSES.isVersion2Enterprise() && !TrialUtils.amTriallingEnt()) {
            JPanel flow = new JPanel();
            flow.setLayout(new ScaledFlowLayout(FlowLayout.CENTER));

            VariableLinePanel lines = new VariableLinePanel(0, true, true);
            flow.add(lines);
            JLabel noent = new JLabel(Language.get("ENTERPRISE_NO"), SwingConstants.CENTER);
            JButton more = new JButton(Language.get("MORE_DETAILS"));
            more.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    TrialUtils.entUpgradeRequestPopup(SwingUtil.getRootPaneContainer(rootComponent), rootComponent, techClient);
                }
            });
            lines.add(noent);

            JPanel panel = new JPanel();
            panel.setLayout(new ScaledFlowLayout());
            panel.add(more);
            lines.add(panel);

            // add to the card panel
            cardPanel.showInstantCard(flow);
        } else {
            // Restores the split pane once the license allows it.
            cardPanel.showInstantCard(pane);
        }
    }

    public boolean isRunning(Simulation sim) {
        if (sim == null) {
            return false;
        }
        synchronized (running_LOCK) {
            SimulationRun run = running.get(sim.getId());
            return run != null;
        }
    }

    /**
     * The message is printed before the null check. Entries are removed under the lock, and all
     * Swing work is deferred to the event thread.
     */
    public void finishedRunning(final Simulation sim) {
        System.out.println("[AdminSimulation] Simulation finished - " + sim);
        if (sim == null) { return; }
        synchronized (running_LOCK) {
            running.remove(sim.getId());
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The buttons are only re-enabled if the finished simulation is still the one on
                // screen; simRemove is not changed here.
                if (sim == currentSimulation) {
                    stepAdd.setEnabled(true);
                    simRun.setEnabled(true);
                    stepRemove.setEnabled(true);
                }
                // Switches the right side to the finished simulation, which also makes it
                // currentSimulation even if another one was shown.
                showSimulation(sim);
            }
        });
    }

    private void showSimulation(Simulation sim) {
        showSimulation(sim, SLSide.RIGHT);
    }

    private void showSimulation(Simulation sim, SLSide side) {
        // Compared before currentSimulation is overwritten: a different simulation slides in from
        // the given side, and the same one is replaced instantly.
        boolean doTransition = sim != currentSimulation;
        currentSimulation = sim;
        if (sim == null) {
            showEmpty();
        } else {
            // A running simulation always shows its run panel with an animated transition, whether
            // or not it was already current.
            if (isRunning(sim)) {
                synchronized (running_LOCK) {
                    SimulationRun run = running.get(sim.getId());
                    simPanel.showCard(run.getPanel(), side);
                }
            } else {
                System.out.println("[AdminSimulation] Showing simulation: " + sim);

                // A new step view is built on every call and stepRemove is rebound to it, so the
                // delete button acts on the list that is visible.
                SimulationList simulationList = new SimulationList(sim);
                showTrashButton(sim, simulationList);

                BorderPanel titledPanel = new BorderPanel();
                currentTitle = new JLabel();
                titledPanel.addNorth(StyleUtil.makeTitlePanel("images/svg/computing/design-color_code-editor.svg", sim.getName(), currentTitle));
                titledPanel.addCenter(simulationList);

                if (doTransition) {
                    simPanel.showCard(titledPanel, side);
                } else {
                    simPanel.showInstantCard(titledPanel);
                }
            }
        }
    }

    /**
     * Placeholder shown when no simulation is selected or the selected one was deleted.
     */
    private void showEmpty() {
        NoContentsInfoPanel nop = new NoContentsInfoPanel(
                Language.get("NO_SIMULATIONS"),
                ImageLoader.getImageIconDisabled("images/svg/computing/design-color_code-editor.svg,48"),
                false);
        JPanel c = new JPanel();
        nop.setContentsPanel(c);
        nop.setHasContents(false);
        simPanel.showInstantCard(nop);
    }

    /**
     * Runs synchronously in setTechClient. On any exception the trace is printed and the list
     * keeps its previous model.
     */
    private void loadNow() { // happens once the techclient is set
        try {
            System.out.println("[AdminSimulation] Fetching all simulations");
            ArrayList<Simulation> list = techClient.getAllSimulations();
            System.out.println("[AdminSimulation] Fetched " + list.size() + " simulations");
            // A new model replaces the field, so later additions go into the loaded list. setModel
            // also clears the selection, which fires the selection listener.
            simulationsListModel = new DefaultListModel<>();
            for (Simulation sim : list) {
                simulationsListModel.addElement(sim);
            }

            simulationsList.setModel(simulationsListModel);
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Simulations are not kept in ServerConfig; these hooks do nothing, and persistence goes
     * through saveSimulation.
     */
    @Override
    public void loadFrom(ServerConfig config) {
    }

    @Override
    public void saveTo(ServerConfig config) {
    }

    @Override
    public void performSave() {
    }

    @Override
    public void checkEnabled() {
    }

    /**
     * Loading has to wait until the tech client exists, so it is triggered here rather than in
     * initUI.
     */
    @Override
    public void setTechClient(TechClient techClient) {
        super.setTechClient(techClient);
        loadNow();
    }

    /**
     * The simulation object is still shared with the UI, so the save sends its state as it is when
     * the pooled task runs. A failure only prints a stack trace.
     */
    private void saveSimulation(final Simulation sim) {
        savePool.runAsync(new Runnable() {
            @Override
            public void run() {
                System.out.println("[AdminSimulation] Saving Simulation: " + sim.getName());
                try {
                    techClient.saveSimulation(sim);
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        });
    }

    /**
     * Editable view of one simulation's steps; it works directly on listSim.getList(), so every
     * change shows in the model the simulation holds.
     */
    class SimulationList extends BorderPanel {

        final Simulation listSim;
        /**
         * Holds the DragDropReorderList built in initUI, used for selection counts and deletion.
         */
        JList list;

        public SimulationList(Simulation sim) {
            this.listSim = sim;
            initUI();
        }

        public int getSelectedCount() {
            return list.getSelectedIndices().length;
        }

        /**
         * The selected values are collected before anything is removed and are then removed by
         * value, so index shifts during the loop do not matter.
         */
        public void deleteSelected() {
            List values = list.getSelectedValuesList();
            for (Object value : values) {
                listSim.getList().removeElement(value);
            }
        }

        private void initUI() {
            final JButton edit = new JButton(ImageLoader.getImageIcon("images/svg/general/pencil.svg,16"));
            DragDropReorderList list = new DragDropReorderList(listSim.getList()) {
                @Override
                public void reorderRequested(int index, int targetIndex) {
                    // targetIndex is the slot before which the step is dropped. Moving index 1 to
                    // target 4 in five steps removes it first, so the later steps shift down and
                    // it is inserted at 3, just before the step that was originally at 4.
                    if (index == targetIndex) {
                        return;
                    }
                    SimulationStep step = (SimulationStep)listSim.getList().get(index);
                    listSim.getList().remove(index);
                    if (index < targetIndex) {
                        targetIndex--;
                    }
                    listSim.getList().insertElementAt(step, targetIndex);
                    saveSimulation(listSim);
                }
            };
            list.setFixedCellHeight(QuaneVikLookAndFeel.scale(29));
            this.list = list;

            // Keeps stepRemove in step with the selection while this list is shown with the delete
            // role.
            list.addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    if (list.getSelectedIndices().length == 0) {
                        stepRemove.setEnabled(false);
                    } else {
                        stepRemove.setEnabled(true);
                    }
                }
            });

            // Minimal Action: it reports itself disabled and ignores properties; only
            // actionPerformed does anything, opening the selected step's configuration with a
            // cancel button.
            final Action action = new Action() {
                @Override
                public Object getValue(String key) {
                    return null;
                }

                @Override
                public void putValue(String key, Object value) {
                }

                @Override
                public void setEnabled(boolean b) {
                }

                @Override
                public boolean isEnabled() {
                    return false;
                }

                @Override
                public void addPropertyChangeListener(PropertyChangeListener listener) {

                }

                @Override
                public void removePropertyChangeListener(PropertyChangeListener listener) {

                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    SimulationStep step = (SimulationStep) list.getSelectedValue();
                    if (step == null) {
                        return;
                    }
                    showCancelConfigureButton();
                    configureStep(step);
                }
            };
            new ListAction(list, action);
            list.addMouseListener(new MouseListener() {
                @Override
                public void mouseClicked(MouseEvent e) {

                }

                @Override
                public void mousePressed(MouseEvent e) {
                    int width = list.getWidth();
                    if (e.getX() > (width - (edit.getWidth() + 5))) {
                        // null is passed because actionPerformed reads only the list selection.
                        action.actionPerformed(null);
                    }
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
            });

            final VariableLinePanel editp = new VariableLinePanel(0, true, true);
            // The right padding of 5 is the same 5 used in the press hit test above.
            editp.setBorder(SHBorderFactory.createEmptyBorder(0,0,0,5));
            editp.add(edit);
            // One BorderPanel is reused for every row: it wraps this label and adds the pencil on
            // the east side only for a selected or focused row.
            list.setCellRenderer(new DefaultListCellRenderer() {

                final BorderPanel bp = new BorderPanel();

                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    SimulationStep step = (SimulationStep)value;
                    Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                    // The pencil panel takes the row's background, so the selection colour runs
                    // across the full row.
                    editp.setBackground(c.getBackground());
                    editp.setOpaque(true);

                    Icon icon;
                    if (step.getTypeOverlayKeyNoSize() != null) {
                        icon = ImageLoader.getImageIcon(Icons.overlay(step.getTypeIconKeyNoSize() + ",24", step.getTypeOverlayKeyNoSize() + ",16"));
                    } else {
                        icon = ImageLoader.getImageIcon(step.getTypeIconKeyNoSize() + ",24");
                    }
                    setIcon(icon);
                    setText(step.getSummary());

                    // Cleared first because the same panel is returned for every row, and
                    // otherwise the pencil from an earlier selected row would stay.
                    bp.removeAll();
                    bp.addCenter(this);
                    if (isSelected || cellHasFocus) {
                        bp.addEast(editp);
                    }

                    if (c instanceof JComponent) {
                        ((JComponent) c).setBorder(listRendererBorder);
                    }
                    return bp;
                }
            });

            // The step list scrolls within the right-hand card, below the title added by
            // showSimulation.
            JScrollPane pane = new JScrollPane(list);
            pane.setBorder(SHBorderFactory.createEmptyBorder());
            addCenter(pane);
        }
    }
}
