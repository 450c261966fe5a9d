/*
 * Runs the administrator tab for simulations: a left-hand list of the server's simulations, and a
 * right-hand card area showing the selected simulation's steps, a step's configuration panel, or
 * the panel of a simulation that is running. List selection and the button handlers all end up in
 * showSimulation or showEmpty, which rebuild and swap that card. The shared stepRemove button is
 * rebound to a different action depending on what the right side shows. Edits are pushed to the
 * server through saveSimulation on a background pool. The list is filled only when setTechClient
 * runs loadNow. Running simulations are tracked by id in a map guarded by running_LOCK, because
 * finishedRunning may be called from any thread.
 */
package com.syrorio.shelp.tech.admin.subsections.simulation;

import aurelienribon.slidinglayout.SLSide;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.LicenseSet;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.AdminPanel;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.admin.subsections.simulation.ui.SimulationStepConfigPanel;
import com.syrorio.shelp.tech.admin.subsections.simulation.ui.SimulationUI;
import com.syrorio.shelp.tech.gstarted.TrialUtils;
import com.syrorio.shelp.tech.simulation.Simulation;
import com.syrorio.shelp.tech.simulation.SimulationStep;
import com.syrorio.utils.TrialUtil;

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
import javax.swing.BoxLayout;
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

import utils.progtools.OnDemandThreadPool;
import utils.progtools.SaverUtil;
import utils.swing.SwingUtil;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.components.SHSplitPane;
import utils.swing.components.animated.slider.ChoiceItem;
import utils.swing.components.animated.slider.SlidingChoiceList;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.images.transofmspecs.ImageSpec;
import utils.swing.images.transofmspecs.OverlaySpec;
import utils.swing.jlist.DragDropReorderList;
import utils.swing.layout.AnimCardPanel;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.VariableLinePanel;

public class AdminSimulation extends SubSection implements SaverUtil.SaveListener
{
    /**
     * One border instance is reused by both cell renderers on every call, instead of allocating a
     * border per rendered row.
     */
    private final Border listRendererBorder = SHBorderFactory.createEmptyBorder(5,5,5,5);
    /**
     * Single pool that all saveSimulation calls go through, so server saves never block the Swing
     * event thread.
     */
    private final OnDemandThreadPool savePool = new OnDemandThreadPool("AdminSimulationSaver",1, 1, 5);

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
     * Static, so every instance of this tab shares one monitor for the running map, although each
     * instance has its own map.
     */
    private static final Object running_LOCK = new Object();
    /**
     * Simulations that have been started, keyed by Simulation.getId(). An entry exists from the
     * press of the run button until finishedRunning removes it. While it exists, showSimulation
     * shows the run's panel instead of the step list.
     */
    private final HashMap<Long, SimulationRun> running = new HashMap<>();

    private AnimCardPanel simPanel;

    /**
     * The simulation whose card is on the right. It is cleared when nothing is selected, and it is
     * the target of step additions and of the whole-simulation delete.
     */
    private Simulation currentSimulation;
    /**
     * Title label of the step list currently shown. It is kept so a rename can update the visible
     * title without rebuilding the card.
     */
    private JLabel currentTitle;

    @Override
    public boolean insertDefaultPadding() { return false; }

    @Override
    public boolean grabAllVerticalSpace() { return true; }

    @Override
    protected void initUI()
    {
        // The root holds a card panel so licenseChanged can swap the whole split pane for an
        // enterprise-only notice and back.
        rootComponent.setLayout(new BorderLayout());
        cardPanel = new AnimCardPanel();
        rootComponent.add(BorderLayout.CENTER, cardPanel);

        simulationsListModel = new DefaultListModel<>();
        simulationsList = new JList<>(simulationsListModel);

        // The fixed height is passed through the look-and-feel scale, so rows keep their
        // proportion on scaled displays.
        simulationsList.setFixedCellHeight(QuaneVikLookAndFeel.scale(29));
        simulationsList.setCellRenderer(new DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
            {
                Component c = super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
                if (c instanceof JComponent)
                    ((JComponent) c).setBorder(listRendererBorder);
                setIcon(ImageLoader.getImageIcon(TechnicianIcons.ADMIN_SIM));
                return c;
            }
        });

        // Button states follow the selection. If exactly one simulation is selected and it is
        // running, all four buttons are disabled. If nothing is selected, they are disabled and
        // currentSimulation is cleared. Otherwise add-step and delete are enabled, and run only
        // for a single selection. stepRemove is left for showSimulation to set through
        // showTrashButton.
        simulationsList.addListSelectionListener(e ->
        {
            boolean isRunning = false;
            if (simulationsList.getSelectedIndices().length == 1)
            {
                Simulation sim = simulationsList.getSelectedValue();
                isRunning = isRunning(sim);
            }

            if (isRunning)
            {
                stepAdd.setEnabled(false);
                simRun.setEnabled(false);
                simRemove.setEnabled(false);
                stepRemove.setEnabled(false);
            }
            else
            {
                if (simulationsList.getSelectedIndices().length == 0)
                {
                    currentSimulation = null;
                    stepAdd.setEnabled(false);
                    simRun.setEnabled(false);
                    simRemove.setEnabled(false);
                    stepRemove.setEnabled(false);
                }
                else
                {
                    stepAdd.setEnabled(true);
                    simRun.setEnabled(simulationsList.getSelectedIndices().length == 1);
                    simRemove.setEnabled(true);
                }
            }

            // getSelectedIndex returns the lowest selected index, so with a multiple selection the
            // first selected simulation is the one shown.
            if (simulationsList.getSelectedIndex() < 0)
                showEmpty();
            else
            {
                // The model is read through the field, which loadNow may have replaced, rather
                // than through the list.
                Simulation sim = simulationsListModel.get(simulationsList.getSelectedIndex());
                showSimulation(sim);
            }
        });

        Action edit = new EditListAction()
        {
            @Override
            protected void applyValueToModel( String value, ListModel model, int row )
            {
                DefaultListModel dlm = (DefaultListModel) model;
                Simulation sim = (Simulation) dlm.get(row);
                System.out.println("[AdminSimulation] Simulation renamed: " + value);
                sim.setName(value);
                if (currentTitle != null)
                    currentTitle.setText(value);
                saveSimulation(sim);
            }
        }; 

        new ListAction(simulationsList, edit);

        simPanel = new AnimCardPanel();

        pane = new SHSplitPane();
        pane.setBorder(SHBorderFactory.createEmptyBorder());
        // The divider starts at a quarter of the width, giving the simulation list the narrower
        // left side.
        pane.setDividerLocation(0.25);

        BorderPanel bp = new BorderPanel();
        BorderPanel buttons = new BorderPanel();
        VariableLinePanel lp = new VariableLinePanel(1, true, false);
        VariableLinePanel wp = new VariableLinePanel(1, false, true);
        buttons.addCenter(lp);
        buttons.addWest(wp);
        StyleUtil.makeButtonPanel(lp);
        StyleUtil.makeButtonPanel(wp);
        simAdd = new JButton(ImageLoader.getImageIcon(TechnicianIcons.ADD));
        simRemove = new JButton(ImageLoader.getImageIcon(TechnicianIcons.TRASH));
        // A new simulation is added to the model and shown, but it is not sent to the server here.
        // It is first saved by the next rename, step change or reorder, since those are the paths
        // that call saveSimulation.
        simAdd.addActionListener(e ->
        {
            Simulation sim = new Simulation();
            simulationsListModel.addElement(sim);
            showSimulation(sim);
        });
        lp.add(simAdd);
        simRemove.addActionListener(new TrashAction());
        wp.add(simRemove);

        JScrollPane sp = new JScrollPane(this.simulationsList);
        sp.setBorder(SHBorderFactory.createEmptyBorder());

        bp.addNorth(buttons);
        bp.addCenter(sp);

        pane.setLeftComponent(bp);

        BorderPanel bp1 = new BorderPanel();
        BorderPanel buttons1 = new BorderPanel();
        VariableLinePanel lp1 = new VariableLinePanel(1, false, true);
        VariableLinePanel ep = new VariableLinePanel(1, true, false);
        buttons1.addCenter(lp1);
        buttons1.addEast(ep);
        StyleUtil.makeButtonPanel(lp1);
        StyleUtil.makeButtonPanel(ep);
        this.simRun = new JButton(ImageLoader.getImageIcon(TechnicianIcons.ADMIN_SIM_RUN));
        stepAdd = new JButton(ImageLoader.getImageIcon(TechnicianIcons.ADD));
        stepRemove = new JButton(ImageLoader.getImageIcon(TechnicianIcons.TRASH));
        // Starting a run: the selected simulation gets a SimulationRun and is entered in the
        // running map under the lock. The step-editing buttons are disabled. showSimulation then
        // sees isRunning as true and shows the run's panel instead of the step list.
        simRun.addActionListener(e->
        {
            Simulation sim = simulationsList.getSelectedValue();
            if (sim != null)
            {
                SimulationRun run = new SimulationRun(this, sim);

                stepAdd.setEnabled(false);
                simRun.setEnabled(false);
                stepRemove.setEnabled(false);

                synchronized (running_LOCK)
                {
                    running.put(sim.getId(), run);
                }

                showSimulation(sim);
            }
        });

        // Opens a sliding chooser with one item per entry of Simulation.ALL_STEPS. stepRemove is
        // turned into a cancel button that returns to the step list without changes.
        stepAdd.addActionListener(e ->
        {
            ArrayList<ChoiceItem> list = new ArrayList<>();
            for (SimulationStep step : Simulation.ALL_STEPS)
                list.add(getChoiceItem(step));

            SlidingChoiceList choiceList = new SlidingChoiceList(list);
            choiceList.setSlidingChoiceListener(item ->
            {
                SimulationStep step = (SimulationStep) item.getUserObject();
                currentSimulation.getList().addElement(step);

                showCancelAddButton(step);
                configureStep(step);
            });

            showCancelConfigureButton();

            simPanel.showCard(choiceList.getRootComponent(), SLSide.RIGHT);
        });

        lp1.add(this.stepAdd);
        lp1.add(this.simRun);
        ep.add(this.stepRemove);

        bp1.addNorth(buttons1);
        bp1.addCenter(simPanel);

        pane.setRightComponent(bp1);

        // The split pane is shown instantly at start. licenseChanged may later replace it.
        cardPanel.showInstantCard(pane);

        // All buttons start disabled because no simulation is selected yet. The selection listener
        // enables them.
        simRemove.setEnabled(false);
        stepAdd.setEnabled(false);
        simRun.setEnabled(false);
        stepRemove.setEnabled(false);

        showEmpty();
    }

    @Override
    public void performSave() { }

    class TrashAction implements ActionListener
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            // Deletion targets currentSimulation, not the list selection. With nothing shown it
            // does nothing.
            if (currentSimulation == null)
                return;
            boolean isOK = SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(rootComponent),
                    Language.get("SIM_DELETE_ENTIRE_MSG", "'" + currentSimulation.getName() + "'"), Language.get("SIM_DELETE_ENTIRE"),
                    ImageLoader.getImageIcon(TechnicianIcons.TRASH_DIALOG), Language.get("DELETE"), Language.get("CANCEL"));

            if (!isOK) return;

            // After removal the right side follows whatever the list still has selected. If
            // nothing is selected, showSimulation receives null and shows the empty panel.
            simulationsListModel.removeElement(currentSimulation);
            Simulation sim = simulationsList.getSelectedValue();
            showSimulation(sim);
        }
    }

    /**
     * Bound to stepRemove by showTrashButton for one particular step list. It captures both the
     * simulation and its list view, so it acts on the list that was on screen when the binding was
     * made.
     */
    class StepTrashAction implements ActionListener
    {
        final Simulation sim;
        final SimulationList list;

        public StepTrashAction( Simulation sim, SimulationList list )
        {
            this.sim = sim;
            this.list = list;
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            boolean isOK = SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(rootComponent),
                    Language.get("SIM_DELETE_STEP_MSG"), Language.get("SIM_DELETE_STEP"),
                    ImageLoader.getImageIcon(TechnicianIcons.TRASH_DIALOG), Language.get("DELETE"), Language.get("CANCEL"));

            if (!isOK) return;

            // Removes every selected step from the simulation's model, then saves the simulation
            // in the background.
            list.deleteSelected();
            saveSimulation(sim);
        }
    }

    /**
     * Shows a step's type-specific configuration panel with a Finish button. Finish lets the panel
     * store its values through finishAndSave, returns to the step list, then saves the whole
     * simulation. This is used both for a newly added step and for editing an existing one.
     */
    private void configureStep( SimulationStep step )
    {
        BorderPanel bp = new BorderPanel();
        VariableLinePanel buttons = new VariableLinePanel(1, true, false);
        StyleUtil.makeButtonPanel(buttons);
        JButton finished = new JButton(Language.get("FINISH"));
        buttons.add(finished);

        SimulationStepConfigPanel panel = SimulationUI.getTypeConfigurationPanel(step);

        finished.addActionListener(e ->
        {
            panel.finishAndSave();
            // Because currentSimulation is unchanged here, showSimulation sees no simulation
            // change and swaps the card instantly. The LEFT side is therefore only used when that
            // simulation is running.
            showSimulation(currentSimulation, SLSide.LEFT);
            saveSimulation(currentSimulation);
        });

        bp.addSouth(buttons);
        bp.addCenter(panel);

        simPanel.showCard(bp, SLSide.RIGHT);
    }

    private void showTrashButton( Simulation sim, SimulationList list )
    {
        // All listeners are cleared before one is added. stepRemove is rebound on each view
        // change, and without the clear, earlier actions would fire too.
        SwingUtil.removeAllActionListeners(stepRemove);
        stepRemove.addActionListener(new StepTrashAction(sim, list));
        stepRemove.setIcon(ImageLoader.getImageIcon(TechnicianIcons.TRASH));
        // The trash starts enabled only if the new list already has a selection. Normally it has
        // none, so it starts disabled and the list's own selection listener enables it later.
        stepRemove.setEnabled(list.getSelectedCount() > 0);
    }

    /**
     * Turns stepRemove into a cancel for a step that was just added. It removes the step from the
     * current simulation and rebuilds the step list, with no save.
     */
    private void showCancelAddButton( SimulationStep step )
    {
        SwingUtil.removeAllActionListeners(stepRemove);
        stepRemove.addActionListener(e ->
        {
            currentSimulation.getList().removeElement(step);
            showSimulation(currentSimulation);
        });
        stepRemove.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.REMOVE));
        stepRemove.setEnabled(true);
    }

    /**
     * Turns stepRemove into a plain back button. It re-shows the current simulation without
     * changing anything, used while choosing or configuring a step.
     */
    private void showCancelConfigureButton()
    {
        SwingUtil.removeAllActionListeners(stepRemove);
        stepRemove.addActionListener(e ->
        {
            showSimulation(currentSimulation);
        });
        stepRemove.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.REMOVE));
        stepRemove.setEnabled(true);
    }

    private ChoiceItem getChoiceItem( SimulationStep step )
    {
        // The icon is drawn at 48 pixels, with a 24-pixel overlay when the step type defines one.
        // The same scheme is used at 24/16 in the step list renderer.
        Icon icon;
        if (step.getTypeOverlayKeyNoSize() != null)
            icon = ImageLoader.getImageIcon(new OverlaySpec(new ImageSpec(step.getTypeIconKeyNoSize(), 48),
                    new ImageSpec(step.getTypeOverlayKeyNoSize(), 24)));
        else icon = ImageLoader.getImageIcon(new ImageSpec(step.getTypeIconKeyNoSize(), 48));

        ChoiceItem cc = new ChoiceItem(Language.get(step.getTypeNameKey()), Language.get(step.getTypeDescKey()), null,
                icon, SimulationUI.getTypeConfigurationPanel(step));

        // The step is kept as the item's user object so the chooser listener can recover it from
        // the selected item.
        cc.setUserObject(step);

        return cc;
    }

    @Override
    public String getTitle() { return Language.get("ADMIN_SIMULATION_TAB"); }

    @Override
    public void licenseChanged( LicenseSet licenseSet )
    {
        // Without a version-2 enterprise license or an enterprise trial, the tab shows a centred
        // notice and a details button instead of the editor. Otherwise the split pane is restored.
        // Both cases swap instantly.
        if (!AdminPanel.LOADED_LICENSES.isVersion2Enterprise()
                && !TrialUtil.amTriallingEnt())
        {
            JPanel flow = new JPanel();
            flow.setLayout(new ScaledFlowLayout(FlowLayout.CENTER));

            VariableLinePanel lines = new VariableLinePanel(0, true, true);
            flow.add(lines);

            JLabel noent = new JLabel(Language.get("ENTERPRISE_NO"), SwingConstants.CENTER);
            JButton more = new JButton(Language.get("MORE_DETAILS"));

            more.addActionListener(e -> TrialUtils.entUpgradeRequestPopup
                    (SwingUtil.getRootPaneContainer(rootComponent), rootComponent, techClient));

            lines.add(noent);
            JPanel panel = new JPanel();
            panel.setLayout(new ScaledFlowLayout());
            panel.add(more);
            lines.add(panel);
            cardPanel.showInstantCard(flow);
        }
        else cardPanel.showInstantCard(pane);
    }

    /**
     * Checks only the running map, under the lock. A null simulation counts as not running.
     */
    public boolean isRunning( Simulation sim )
    {
        if (sim == null) return false;
        synchronized (running_LOCK)
        {
            SimulationRun run = running.get(sim.getId());
            return run != null;
        }
    }

    /**
     * Can be called from any thread. The map entry is removed under the lock, and all Swing work
     * is queued with invokeLater. Buttons are re-enabled only if the finished simulation is still
     * the one shown. showSimulation then replaces the run panel with the step list.
     */
    public void finishedRunning( Simulation sim )
    {
        System.out.println("[AdminSimulation] Simulation finished - " + sim);
        if (sim == null) return;

        synchronized (running_LOCK)
        {
            running.remove(sim.getId());
        }

        SwingUtilities.invokeLater(() ->
        {
            if (sim == currentSimulation)
            {
                stepAdd.setEnabled(true);
                simRun.setEnabled(true);
                stepRemove.setEnabled(true);
            }
            showSimulation(sim);
        });
    }

    /**
     * The default slide direction is from the right, used for moving forward into a simulation.
     */
    private void showSimulation( Simulation sim )
    {
        showSimulation(sim, SLSide.RIGHT);
    }

    private void showSimulation( Simulation sim, SLSide side )
    {
        // An animated slide is used only when switching to a different simulation. Re-showing the
        // same one, for example after a step edit, swaps the card instantly. Example: A is shown,
        // then showSimulation(A) gives an instant swap, while showSimulation(B) slides from the
        // given side.
        boolean doTransition = (sim != currentSimulation);
        currentSimulation = sim;

        if (sim == null)
            showEmpty();
        else
        {
            // A running simulation shows the panel owned by its SimulationRun instead of an
            // editable list, so its steps cannot be changed mid-run from here.
            if (isRunning(sim))
            {
                synchronized (running_LOCK)
                {
                    SimulationRun run = running.get(sim.getId());
                    simPanel.showCard(run.getPanel(), side);
                }
            }
            else
            {
                System.out.println("[AdminSimulation] Showing simulation: " + sim);
                // A fresh step list view is built on each call. stepRemove is rebound to it so
                // deletes act on the list now on screen.
                SimulationList simulationList = new SimulationList(sim);
                showTrashButton(sim, simulationList);

                BorderPanel titledPanel = new BorderPanel();
                // The title label is recreated with each card, and the field is updated so renames
                // reach the visible title.
                currentTitle = new JLabel();
                titledPanel.addNorth(StyleUtil.makeTitlePanel(TechnicianIcons.ADMIN_V2_SIMULATION_NOSIZE, sim.getName(), currentTitle));
                titledPanel.addCenter(simulationList);

                if (doTransition)
                    simPanel.showCard(titledPanel, side);
                else simPanel.showInstantCard(titledPanel);
            }
        }
    }

    private void showEmpty()
    {
        // The placeholder uses a disabled form of the simulation icon and an empty contents panel
        // marked as having no contents.
        NoContentsInfoPanel nop = new NoContentsInfoPanel(Language.get("NO_SIMULATIONS"),
                ImageLoader.getImageIconDisabled(TechnicianIcons.ADMIN_V2_SIMULATION), false);
        nop.setContentsPanel(new JPanel());
        nop.setHasContents(false);
        simPanel.showInstantCard(nop);
    }

    /**
     * Loads only when the client may administer the server. The list model is replaced with a
     * fresh one rather than cleared, and the field is updated to match so later reads use the new
     * model. Any failure is printed and leaves the previous model in place.
     */
    private void loadNow()
    {
        try
        {
            if (techClient.canAdministerServer())
            {
                ArrayList<Simulation> list = techClient.getAllSimulations();
                if (list.size() > 0) System.out.println("[AdminSimulation] Fetched " + list.size() + " simulations");

                simulationsListModel = new DefaultListModel<>();
                for (Simulation sim : list)
                    simulationsListModel.addElement(sim);
                simulationsList.setModel(simulationsListModel);
            }
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
    }

    @Override
    public void loadFrom( ServerConfig config ) { }

    @Override
    public void saveTo( ServerConfig config ) { }

    /**
     * Setting the client is what triggers the load, so the list stays empty until this is called.
     */
    @Override
    public void setTechClient( TechClient techClient )
    {
        super.setTechClient(techClient);
        loadNow();
    }

    /**
     * The Simulation object itself is captured and saved later on the pool thread. Failures are
     * only printed and are not reported back to the UI.
     */
    private void saveSimulation( Simulation sim )
    {
        savePool.runAsync(() ->
        {
            System.out.println("[AdminSimulation] Saving Simulation: " + sim.getName());
            try
            {
                techClient.saveSimulation(sim);
            }
            catch (Exception x)
            {
                x.printStackTrace();
            }
        });
    }

    /**
     * Right-hand view of one simulation's steps. It reads and edits that simulation's list model
     * directly, so additions, deletes and reorders change the Simulation object itself.
     */
    class SimulationList extends BorderPanel
    {
        final Simulation listSim;
        /**
         * Set inside initUI. getSelectedCount and deleteSelected depend on it, so they are usable
         * only after construction finishes.
         */
        JList list;

        public SimulationList( Simulation sim )
        {
            this.listSim = sim;
            initUI();
        }

        public int getSelectedCount()
        {
            return list.getSelectedIndices().length;
        }

        public void deleteSelected()
        {
            // The selected values are copied first and then removed by value, so removing one
            // entry does not shift which entries are removed next.
            List values = list.getSelectedValuesList();
            for (Object value : values)
            {
                listSim.getList().removeElement(value);
            }
        }

        private void initUI()
        {
            JButton edit = new JButton(ImageLoader.getImageIcon(TechnicianIcons.EDIT));

            DragDropReorderList list = new DragDropReorderList(listSim.getList())
            {
                @Override
                public void reorderRequested( int index, int targetIndex )
                {
                    if (index == targetIndex) return;

                    SimulationStep step = (SimulationStep) listSim.getList().get(index);

                    listSim.getList().remove(index);
                    if (index < targetIndex)
                        targetIndex--;

                    listSim.getList().insertElementAt(step, targetIndex);
                    saveSimulation(listSim);
                }
            };
            list.setFixedCellHeight(QuaneVikLookAndFeel.scale(29));
            this.list = list;

            // Enables stepRemove whenever at least one step is selected. This relies on stepRemove
            // currently being bound to this list's trash action.
            list.addListSelectionListener(e->
            {
                if (list.getSelectedIndices().length == 0)
                    stepRemove.setEnabled(false);
                else stepRemove.setEnabled(true);
            });

            // Only actionPerformed does any work here. It opens the configuration of the selected
            // step and turns stepRemove into a back button. The mouse listener below calls it
            // directly.
            Action action = new Action()
            {
                @Override
                public Object getValue( String key )
                {
                    return null;
                }

                @Override
                public void putValue( String key, Object value )
                {

                }

                @Override
                public void setEnabled( boolean b )
                {

                }

                @Override
                public boolean isEnabled()
                {
                    return false;
                }

                @Override
                public void addPropertyChangeListener( PropertyChangeListener listener )
                {

                }

                @Override
                public void removePropertyChangeListener( PropertyChangeListener listener )
                {

                }

                @Override
                public void actionPerformed( ActionEvent e )
                {
                    SimulationStep step = (SimulationStep) list.getSelectedValue();
                    if (step == null) return;
                    showCancelConfigureButton();
                    configureStep(step);
                }
            };

            new ListAction(list, action);

            list.addMouseListener(new MouseListener()
            {
                @Override
                public void mouseClicked( MouseEvent e ) { }

                @Override
                public void mousePressed( MouseEvent e )
                {
                    int width = list.getWidth();
                    if (e.getX() > width - (edit.getWidth() + 5))
                        action.actionPerformed(null);
                }

                @Override
                public void mouseReleased( MouseEvent e ) { }

                @Override
                public void mouseEntered( MouseEvent e ) { }

                @Override
                public void mouseExited( MouseEvent e ) { }
            });

            // The edit strip is never placed in the live component tree. It is only stamped into
            // selected rows by the renderer below, which is why clicks on it are detected by
            // position.
            final VariableLinePanel editp = new VariableLinePanel(BoxLayout.X_AXIS, true, true);
            editp.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 5));
            editp.add(edit);

            list.setCellRenderer(new DefaultListCellRenderer()
            {
                // One panel is reused for every row. It is emptied and refilled on each call,
                // because a renderer only needs to be correct for the row being painted.
                final BorderPanel bp = new BorderPanel();
                @Override
                public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
                {
                    SimulationStep step = (SimulationStep) value;
                    Component c = super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
                    // The strip copies the row's background so it matches the selection highlight.
                    // It is made opaque so that colour is actually painted.
                    editp.setBackground(c.getBackground());
                     editp.setOpaque(true);

                    Icon icon;
                    if (step.getTypeOverlayKeyNoSize() != null)
                        icon = ImageLoader.getImageIcon(new OverlaySpec(new ImageSpec(step.getTypeIconKeyNoSize(), 24),
                                new ImageSpec(step.getTypeOverlayKeyNoSize(), 16)));
                    else icon = ImageLoader.getImageIcon(new ImageSpec(step.getTypeIconKeyNoSize(), 24));

                    setIcon(icon);
                    // The row text comes from the step's own summary, so it reflects the values
                    // set in its configuration panel.
                    setText(step.getSummary());

                    bp.removeAll();
                    bp.addCenter(this);
                    // The edit strip appears only on the selected or focused row, which matches
                    // where the mouse listener accepts edit presses.
                    if (isSelected || cellHasFocus)
                        bp.addEast(editp);

                    if (c instanceof JComponent)
                        ((JComponent) c).setBorder(listRendererBorder);
                    // The wrapper panel is returned instead of the label, so the label and the
                    // edit strip render together as one row.
                    return bp;
                }
            });

            JScrollPane pane = new JScrollPane(list);
            pane.setBorder(SHBorderFactory.createEmptyBorder());
            addCenter(pane);
        }
    }
}
