/*
 * Shows a tree model's groups as a vertical stack of group panels inside a scroll pane, and keeps
 * that stack, the selection and the element subscriptions in step with the model. initUI rebuilds
 * everything: it walks the group tree, adds a panel for each non-empty group, then asks for
 * subscriptions on every shown element. Later model callbacks go through machinesChanged, which
 * adds panels for groups that gain elements and drops panels that become empty. During each
 * repaint, panels report the elements they drew through justPainted. The container compares that
 * set with the last one and calls elementsHaveBeenPainted only when new elements appeared.
 */
package com.syrorio.shelp.tech.hierarchy.ui;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.access.contents.ContentsMetrics;
import com.syrorio.shelp.tech.access.model.subgroups.FilterResultsGroup;
import com.syrorio.shelp.tech.access.model.subgroups.RunToolMachineGroup;
import com.syrorio.shelp.tech.hierarchy.model.AbstractModelChangeListener;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.TreeElement;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import utils.progtools.RunOnSilentThreadLock;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.components.ScrollablePanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

public abstract class AbstractGroupsList<TG extends TreeGroup<TG, TE>, TE extends TreeElement> implements AbstractModelChangeListener<TG,TE> {

    /**
     * The map finds a group's panel by group, and the list keeps the panels in display order,
     * which the range and selection walks depend on. registerGroupPanelFor adds to both, and each
     * removal must update both.
     */
    private HashMap<TG, AbstractGroupPanel<TG,TE>> groupToPanelMap = new HashMap<>();
    protected ArrayList<AbstractGroupPanel<TG,TE>> groupPanelList = new ArrayList<>();
    private final boolean singleGroupPanelMode = false;

    private AbstractGroupPanel<TG,TE> singleGroupPanel;

    /**
     * Handed unchanged to elementsHaveBeenPainted on every change in the painted set.
     */
    protected RunOnSilentThreadLock paintedLock = new RunOnSilentThreadLock(50, 1000);
    /**
     * Elements drawn in the last paint pass that counted as a change; tempPaintedMachines collects
     * the pass in progress.
     */
    protected ArrayList<TE> paintedMachines = new ArrayList<>();
    protected ArrayList<TE> tempPaintedMachines = new ArrayList<>();
    /**
     * Each sum is the total of the listed elements' hashCode values, so it ignores order.
     * Comparing the two sums is a quick first test for "same set as last time".
     */
    protected long tempPaintedMachinesHashSum = 0;
    protected long paintedMachinesHashSum = 0;

    public ArrayList<TE> getPaintedElements() {
        return paintedMachines;
    }

    private AbstractGroupPanel<TG,TE> getGroupPanelFor(TG group) {
        return groupToPanelMap.get(group);
    }

    private void registerGroupPanelFor(TG group, AbstractGroupPanel<TG,TE> panel) {
        groupToPanelMap.put(group, panel);
        groupPanelList.add(panel);
    }

    /**
     * Also drops singleGroupPanel, so no panel survives a rebuild.
     */
    private void clearGroupPanels() {
        singleGroupPanel = null;
        groupToPanelMap.clear();
        groupPanelList.clear();
    }

    /**
     * With the sum at zero and the list empty, the next paint that draws any element fails both
     * the sum test and the subset test in paintChildren, so elementsHaveBeenPainted fires again.
     */
    public void clearPaintedElements() {
        paintedMachinesHashSum = 0;
        paintedMachines.clear();
    }

    /**
     * Meant to be called by panels while paintChildren runs, since paintChildren clears the
     * temporary list and sum just before it paints the children.
     */
    public void justPainted(TE machine) {
        tempPaintedMachines.add(machine);
        tempPaintedMachinesHashSum += machine.hashCode();
    }

    /**
     * Called from paintChildren after paintedMachines has been replaced, so implementations can
     * read the new set through getPaintedElements.
     */
    protected abstract void elementsHaveBeenPainted(RunOnSilentThreadLock paintedLock, AbstractTreeModel<TG, TE> groupInterface, AbstractGroupsList<TG, TE> groupsList);

    protected abstract Icon getNoContentIcon();
    protected abstract String getNoContentText();

    /**
     * Scrollable content that spreads its children over a chain of GbPanel sub-panels, each
     * holding at most 500 children. The sub-panels are placed in the container through the
     * wrapper, and subPanels is locked on every access.
     */
    class MultiPanelContainer extends ScrollablePanel {

        private final ArrayList<GbPanel> subPanels = new ArrayList<>();
        private GbPanelWrapper wrapper = new GbPanelWrapper(this);

        public MultiPanelContainer() {
        }

        @Override
        public void removeAll() {
            synchronized(subPanels) {
                for (GbPanel panel : subPanels) {
                    panel.removeAll();
                }
                subPanels.clear();
            }
        }

        /**
         * Counts the group panels held across all sub-panels, not the sub-panels themselves.
         */
        public int getSubComponentCount() {
            int total = 0;
            synchronized(subPanels) {
                for (GbPanel panel : subPanels) {
                    total += panel.getComponentCount();
                }
            }
            return total;
        }

        /**
         * Adds to the last sub-panel and opens a new one when there is none or the last is full.
         * For example, the 501st child starts a second sub-panel.
         */
        public void addSubComponent(JComponent subComponent) {

            GbPanel panel;

            synchronized(subPanels) {
                if (subPanels.size() == 0) {
                    panel = newPanel();
                }
                else {
                    panel = subPanels.get(subPanels.size() - 1);
                    if (panel.getComponentCount() == 500) {
                        panel = newPanel();
                    }
                }

                // Uses the sub-panel's current child count as the position argument, so each child
                // follows the ones before it.
                panel.add(subComponent, 0, panel.getComponentCount(), 1, 1, 1, 1, 11, 1);
            }
        }

        /**
         * Prints the child count of each existing sub-panel, then creates, records and places a
         * new one. It is only called with the subPanels lock already held by addSubComponent; the
         * lock is reentrant, so taking it again is allowed.
         */
        private GbPanel newPanel() {

            String debug = "[MultiPanelContainer] Creating new panel container ( ";
            GbPanel panel;

            synchronized(subPanels) {
                for (GbPanel subPanel : subPanels) {
                    debug += subPanel.getComponentCount() + " ";
                }
                System.out.println(debug + ")");

                panel = new GbPanel();
                subPanels.add(panel);

                // The container's own child count is used as the position, so sub-panels stack in
                // creation order.
                wrapper.add(panel, 0, getComponentCount(), 1, 1, 1, 0, 11, 1);
            }
            return panel;
        }

        @Override
        public void paintChildren(Graphics g) {
            if (CentralDebugging.SHOW_ACCESS_SUBSCRIPTIONS) {
                System.out.println("[Subscriptions][AbstractGroupList] Clearing tmp painted machines");
            }
            // Clear any old painted machines
            tempPaintedMachines = new ArrayList<>();
            // Clear old hash sum
            tempPaintedMachinesHashSum = 0;
            // Repaint all groups
            super.paintChildren(g);
            // now check if the paintedMachineHashSum matches our recent paint
            if (tempPaintedMachinesHashSum == paintedMachinesHashSum) {
                if (CentralDebugging.SHOW_ACCESS_SUBSCRIPTIONS) {
                    System.out.println("[Subscriptions][AbstractGroupList] Painted machine lists match");
                }
                return;
            }
            // A pass that drew only some of the earlier elements, for example after scrolling to a
            // smaller visible part, is ignored. Only a pass that drew at least one element outside
            // the old set goes on.
            if (tempPaintedMachines.size() <= paintedMachines.size()) {
                if (paintedMachines.containsAll(tempPaintedMachines)) {
                    // We're not interested in if less machines were painted than before
                    // Only when a super set of them were painted
                    return;
                }
            }
            // As it stands paintedMachines does not match tempPaintedMachine list
            if (CentralDebugging.SHOW_ACCESS_SUBSCRIPTIONS) {
                for (TE m : tempPaintedMachines) {
                    System.out.println("[Subscriptions][AbstractGroupList] tempPaintedMachines: " + m);
                }
            }
            // The new pass becomes the reference for the next comparison before subclasses are
            // told.
            paintedMachines = tempPaintedMachines;
            paintedMachinesHashSum = tempPaintedMachinesHashSum;
            elementsHaveBeenPainted(paintedLock, groupInterface, AbstractGroupsList.this);
        }

        /**
         * Sets each child's gridy to its index, so rows stay contiguous after a removal.
         */
        private void relayoutGBLComponents(GbPanel parent) {
            for (int index = 0; index < parent.getComponentCount(); index++) {
                Component c = parent.getComponent(index);
                GridBagConstraints constraints = parent.getGridBagLayout().getConstraints(c);
                constraints.gridy = index;
                parent.getGridBagLayout().setConstraints(c, constraints);
            }
        }

        /**
         * The same renumbering, but reading and writing the constraints through the wrapper's
         * layout, for the children placed by the wrapper.
         */
        private void relayoutGBLComponents(JPanel parent, GbPanelWrapper parentWrapper) {
            for (int index = 0; index < parent.getComponentCount(); index++) {
                Component c = parent.getComponent(index);
                GridBagConstraints constraints = parentWrapper.gbl.getConstraints(c);
                constraints.gridy = index;
                parentWrapper.gbl.setConstraints(c, constraints);
            }
        }

        /**
         * Searches the sub-panels from last to first and removes rootComponent wherever it is a
         * direct child. An emptied sub-panel is dropped from subPanels and the container rows are
         * renumbered; otherwise only that sub-panel is renumbered. Both cases revalidate and
         * repaint.
         */
        public void removeSubComponent(JComponent rootComponent) {
            synchronized(subPanels) {
                for (int i = subPanels.size() - 1; i >= 0; i--) {
                    GbPanel panel = subPanels.get(i);
                    Component[] children = panel.getComponents();
                    for (int j = 0; j < children.length; j++) {
                        Component child = children[j];
                        if (child instanceof JComponent) {
                            if (((JComponent)child).equals(rootComponent)) {
                                panel.remove(rootComponent);
                                // Remove the panel if empty
                                if (panel.getComponentCount() == 0) {
                                    subPanels.remove(panel);
                                    // Fix affected layouts
                                    relayoutGBLComponents(this, wrapper);
                                    this.revalidate();
                                    this.repaint();
                                }
                                else {
                                    relayoutGBLComponents(panel);
                                    panel.revalidate();
                                    panel.repaint();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * Scrolling components
     */
    protected MultiPanelContainer newRootContentsComponent = new MultiPanelContainer();
    protected JScrollPane rootScrollPane;
    /**
     * Built during field initialization, which runs before a subclass constructor body.
     * getNoContentText and getNoContentIcon, and getBackground and getNoContentSubText called from
     * the constructor, must therefore not rely on the subclass's own instance fields.
     */
    protected NoContentsInfoPanel rootComponent = new NoContentsInfoPanel(getNoContentText(), getNoContentIcon(), false);

    /*
     * Listener and spawner
     */
    protected HierarchyPanelListener<TG,TE> hierarchyPanelListener;

    /* 
     * Misc groups and methods to handle the display of machines in this panel
     */
    private TG[] coreShowingGroups;
    /**
     * Set by initUI; machinesChanged reuses it when it creates panels later.
     */
    private AbstractTreeModel<TG,TE> groupInterface;
    /**
     * Updated only by setVisible; while false, machinesChanged ignores every model change.
     */
    private boolean isVisible;

    private ContentsMetrics stats;

    /**
     * The scroll pane wraps the multi-panel container. The no-contents panel then takes the scroll
     * pane as its contents, so it can switch between the list and the empty-state message.
     */
    public AbstractGroupsList(HierarchyPanelListener<TG,TE> hierarchyPanelListener) {

        this.hierarchyPanelListener = hierarchyPanelListener;

        machineSelectionModel = new SelectionUtil<TG,TE>(this);

        rootScrollPane = new JScrollPane(newRootContentsComponent);
        rootScrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        rootScrollPane.setBorder(SHBorderFactory.createEmptyBorder());
        rootScrollPane.getViewport().setBackground(getBackground());

        rootComponent.setContentsPanel(rootScrollPane);
        rootComponent.setSubText(getNoContentSubText());
    }

    protected abstract String getNoContentSubText();
    /*
     * Selection utilities
     */
    private SelectionUtil<TG,TE> machineSelectionModel;

    public SelectionUtil<TG,TE> getSelectionModel() {
        return machineSelectionModel;
    }

    /**
     * The listener's batch flag is set around the loop and cleared afterwards, so it is on while
     * each other panel clears its selection.
     */
    public void clearSelectionsNotInGroup(AbstractGroupPanel<TG,TE> exception) {
        hierarchyPanelListener.setBatchSelection(true);
        for (AbstractGroupPanel<TG,TE> panel: groupToPanelMap.values()) {
            if (panel == exception) {
                continue;
            }
            panel.clearSelection();
        }
        hierarchyPanelListener.setBatchSelection(false);
    }
    /*
     * Position of a group panel in the list
     */
    public int indexOfGroupPanel(AbstractGroupPanel<TG,TE> panel) {
        return groupPanelList.indexOf(panel);
    }

    /*
     * Selects all elements in every group panel other than the given one
     */
    public void selectAllExceptIn(AbstractGroupPanel<TG,TE> groupPanel) {

        for (AbstractGroupPanel<TG,TE> panel: groupPanelList) {
            if (groupPanel == null) {
                continue;
            }
            if (panel == groupPanel) {
                continue;
            }
            panel.selectAllElements();
        }
    }
    /*
     * Seeks the first pivot, and then the second, and selects the machines
     * in the group panels between them.
     */
    public void selectMachinesInGroupsBetween(AbstractGroupPanel<TG,TE> anchorGroupPanel, AbstractGroupPanel<TG,TE> leadGroupPanel) {

        // For panels [A, X, L] with anchor A and lead L, A starts the range with the flag true, X
        // is fully selected, and at L the call becomes A.selectElements(true). If L comes first,
        // the flag is false.
        boolean start = false;
        boolean selectAfterAnchorRow = true;

        for (AbstractGroupPanel<TG,TE> panel: groupPanelList) {
            if (panel == anchorGroupPanel || panel == leadGroupPanel) {
                if (!start) {
                    if (panel == leadGroupPanel) {
                        // The start / anchor panel is AFTER the lead panel
                        selectAfterAnchorRow = false;
                    }
                    start = true;
                }
                else {
                    // Now we span the selection between the two anchors
                    anchorGroupPanel.selectElements(selectAfterAnchorRow);
                    // Done
                    break;
                }
            }
            else {
                if (start) {
                    panel.selectAllElements();
                }
            }
        }
    }

    /**
     * Needs initUI to have set coreShowingGroups. A group qualifies if isDescendentOf is true
     * against any of those roots.
     */
    protected boolean shouldBeShowingGroup(TG childGroup) {
        for (TG group: coreShowingGroups) {
            if (childGroup.isDescendentOf(group)) {
                return true;
            }
        }
        return false;
    }

    public JPanel getRootComponent() {
        return rootComponent;
    }
    protected void addHeading() {
    }

    /**
     * Call order matters here. The old view, subscriptions and painted record are cleared first.
     * Then the model and roots are stored and the panels are rebuilt with fresh metrics. Only
     * after that are subscriptions gathered and sent and the stats published.
     */
    public void initUI(AbstractTreeModel<TG,TE> groupInterface, TG[] groups) {

        newRootContentsComponent.removeAll();
        addHeading();

        if (hierarchyPanelListener.getTechClient() != null) {
            hierarchyPanelListener.getTechClient().clearMachineSubscriptions();
        }
        /*
         * Clear recorded painted machine status, in order to initiate a new set of 
         * refreshes in case a machine has already had an update added after that
         * set of machines was removed and a new set was added
         */
        clearPaintedElements();

        this.groupInterface = groupInterface;
        this.coreShowingGroups = groups;

        clearGroupPanels();

        stats = new ContentsMetrics();
        // Metrics are reset just before this call, because addGroupPanel adds to them for each
        // panel it creates.
        recursiveAddGroups(groupInterface, groups, null);

        /*
         * Ask for subscriptions on the batch
         */
        subscribeToVisibleElements();
        if (hierarchyPanelListener.getTechClient() != null) {
            hierarchyPanelListener.getTechClient().sendSubscribeList();
        }
        hierarchyPanelListener.notifyOfContentsStatsChange(stats);

        // With no group holding elements, the no-contents message is shown instead of the list.
        rootComponent.setHasContents(newRootContentsComponent.getSubComponentCount() > 0);

        newRootContentsComponent.revalidate();
        newRootContentsComponent.repaint();
    }

    /**
     * Depth-first, so each group's panel comes before its descendants' panels in the list and on
     * screen. Groups with no elements get no panel, but their children are still visited.
     */
    private void recursiveAddGroups(AbstractTreeModel<TG,TE> groupInterface, TG[] groups, Boolean showMachineIcons) {
        if (groups == null) {
            return;
        }

        for (TG group: groups) {

            // Once set, the flag is not reset. The choice made for the first group of the
            // top-level call therefore also applies to the later groups and to all descendants.
            if (showMachineIcons == null) {
                showMachineIcons = shouldShowIconsFor(group);
            }

            AbstractGroupPanel<TG,TE> abstractGroupPanel = getGroupPanelFor(group);
            // A group already mapped to a panel is not added twice.
            if (abstractGroupPanel == null) {
                if (group.getElementCount() > 0) {
                    addGroupPanel(groupInterface, group, showMachineIcons);
                }
            }

            TG[] childrenGroup = groupInterface.getGroupsIn(group);
            recursiveAddGroups(groupInterface, childrenGroup, showMachineIcons);
        }
    }
    /*
     * Filter result and run tool groups render with machine icons.
     */
    private Boolean shouldShowIconsFor(TG group) {
        if (group != null && (group instanceof FilterResultsGroup || group instanceof RunToolMachineGroup)) {
            return Boolean.valueOf(true);
        }
        return Boolean.valueOf(false);
    }
    /*
     * Creates a group panel for the group and adds it to the list
     */
    private AbstractGroupPanel<TG,TE> addGroupPanel(AbstractTreeModel<TG,TE> groupInterface, TG group, boolean showMachineIcons) {
        // The new panel counts as first only when the container holds no group panels yet.
        AbstractGroupPanel<TG,TE> groupPanel = createGroupPanel(groupInterface, group, hierarchyPanelListener, (newRootContentsComponent.getSubComponentCount() == 0), this, showMachineIcons);
	// Headers are made visible on the previous and the new panel once there are at least two
	// panels. The header of a lone panel keeps whatever visibility createGroupPanel gave it.
	if (groupPanelList.size() > 0){
	 	AbstractGroupPanel<TG,TE> previousGroupHeader = groupPanelList.get(groupPanelList.size()-1);
		 previousGroupHeader.getGroupHeader().setVisible(true);
		 previousGroupHeader.rootComponent.repaint();
		 groupPanel.getGroupHeader().setVisible(true);
	}
        newRootContentsComponent.addSubComponent(groupPanel.getRootComponent());

        rootComponent.setHasContents(true);

        registerGroupPanelFor(group, groupPanel);

        newRootContentsComponent.revalidate();
        newRootContentsComponent.repaint();

        // machineCount grows by the group's whole element count at creation, which is why
        // machinesChanged skips counting inserted elements for a panel it has just created.
        stats.groupCount ++;
        stats.machineCount += group.getElementCount();

        return groupPanel;
    }
    /**
     * Asks elementsAreShowing for the full element list of each shown group, in display order.
     */
    public void subscribeToVisibleElements() {
        for (AbstractGroupPanel<TG,TE> groupPanel: groupPanelList) {
            if (groupPanel.getGroup() != null) {
                elementsAreShowing(groupPanel.getGroup().getElements());
            }
        }
    }
    /*
     * Abstract API. 
     * 
     * Default Swing API
     */
    protected abstract void elementsAreShowing(List<TE> elements);

    protected abstract AbstractGroupPanel<TG,TE> createGroupPanel(
            AbstractTreeModel<TG, TE> groupInterface,
            TG group, HierarchyPanelListener hierarchyPanelListener,
            boolean isFirstGroup, AbstractGroupsList<TG, TE> groupsList,
            boolean showMachineIcons);

    protected abstract Color getBackground();
    /*
     * Group interface callbacks
     */
    @Override
    public void groupsRemoved(TG parentGroup, TG[] removedChildren, int[] removedIndices) {
    }

    @Override
    public void groupsAdded(TG parentGroup, TG[] insertedChildren, int[] insertedIndices) {
    }

    @Override
    public void filterProcessorChanged() { }

    @Override
    public void machinesChanged(TG parent, TE[] inserted, TE[] removed, TE[] updated, Machine.MachineChanges updateResults) {

        if (!isVisible) {
            return;
        }

        // apply changes to machines in this parent
        // if the group now contains no machines, remove
        // if the group was not previously visible yet machines are being added to it, add the group

        // Get this parent displayed
        boolean groupPanelCreated = false;
        AbstractGroupPanel<TG,TE> groupPanel = getGroupPanelFor(parent);
        // A missing panel is only created when elements are being inserted and the group lies
        // under one of the roots shown by initUI. Removals or updates for an unshown group are
        // dropped.
        if (groupPanel == null) {
            if ((inserted != null) && (inserted.length > 0)) {
                // group does not exist, but machines being inserted to it
                // attempt to add...
                boolean shouldBeShowingGroup = shouldBeShowingGroup(parent);

                // inserting machines into not showing group
                if (!shouldBeShowingGroup) {
                    return;
                }

                boolean showIconsForGroup = shouldShowIconsFor(parent);

                groupPanel = addGroupPanel(groupInterface, parent, showIconsForGroup);
                groupPanelCreated = true;
            }
        }

        if (groupPanel != null) {
            addToGroupPanel(groupPanel, parent, inserted, removed, updated, updateResults);
            /*
             * Ask for largest subscription possible: asks for machines in this group
             */
            if (!groupPanelCreated && inserted != null) {
                elementsAreShowing(Arrays.asList(inserted));
            }

            if (updated != null) {
                // Updated elements are subscribed only when updateResults reports a positive
                // availableCount, so updateResults must be non-null whenever updated is.
                if (updateResults.availableCount > 0) {
                    elementsAreShowing(Arrays.asList(updated));
                }
            }

            if (hierarchyPanelListener.getTechClient() != null) {
                hierarchyPanelListener.getTechClient().sendSubscribeList();
            }

            // The emptied panel is removed from the map, the list and the container, and the
            // no-contents state is checked again.
            if (groupPanel.isEmpty()) {
                groupToPanelMap.remove(parent);
                groupPanelList.remove(groupPanel);
                stats.groupCount --;
                // Remove this panel
                newRootContentsComponent.removeSubComponent(groupPanel.getRootComponent());
                // We removed the last group
                rootComponent.setHasContents(newRootContentsComponent.getSubComponentCount() > 0);
            }

            // For example, three inserted and one removed on an existing panel changes
            // machineCount by +2.
            if (inserted != null && !groupPanelCreated) {
                stats.machineCount += inserted.length;
            }
            if (removed != null) {
                stats.machineCount -= removed.length;
            }

            hierarchyPanelListener.notifyOfContentsStatsChange(stats);

            // The group's own stats take in the change, then its header reloads them.
            if (updateResults != null) {

                // now fudge any group numbers
                parent.getGroupStats().updateWith(updateResults);
                groupPanel.getGroupHeader().updateWithNewStats();
            }
        }
    }

    protected abstract void addToGroupPanel(
            AbstractGroupPanel<TG, TE> groupPanel,
            TG g, TE[] inserted, TE[] removed, TE[] updated,
            Machine.MachineChanges updateResults);
    /*
     * Misc
     */
    public void setVisible(boolean b) {
        isVisible = b;
    }

    /*
     * Poll selections on area events to forward to the tool area control panel dispatcher
     */
    public void notifySelectionChange() {

        // Gathers the non-empty selections of all panels, in display order, into one selection
        // built by the subclass and passes it on.
        TreeSelection<TG,TE> selection = initTreeSelection();

        for (AbstractGroupPanel<TG,TE> panel: groupPanelList) {
            TE[] groupSelection = panel.getSelectedElements();
            if ((groupSelection != null) && (groupSelection.length > 0)) {
                selection.addMachines(panel.group, groupSelection);
            }
        }

        notifySelectionChange(selection);
    }

    protected abstract void notifySelectionChange(TreeSelection<TG, TE> selection);
    protected abstract TreeSelection<TG, TE> initTreeSelection();
    /*
     * Selects the machine in its group panel and scrolls that panel into view,
     * moving to the event thread first if needed.
     */
    public void ensureMachineIsSelected(final TG group, final TE machine) {

        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    ensureMachineIsSelected(group, machine);
                }
            });
            return;
        }

        AbstractGroupPanel<TG,TE> groupPanel = getGroupPanelFor(group);

        System.out.println("[AbstractGroupList] Selecting element " + machine + " in group " + group);

        if (groupPanel != null) {
            groupPanel.ensureElementIsSelected(group, machine);

            Rectangle groupPanelBounds = groupPanel.rootComponent.getBounds();

            // Adds the y offsets of each component from the panel's root up to the container.
            // This gives the panel's position in the container's coordinates as passed to
            // scrollRectToVisible.
            int y = 0;
            Component parent;
            // If the panel root sits at y 40 inside a sub-panel at y 1000, then y becomes 1040 in
            // the container's coordinates.
            for (parent = groupPanel.rootComponent; parent != newRootContentsComponent; parent = parent.getParent()) {
                Rectangle bounds = parent.getBounds();
                y += bounds.y;
            }

            // Only y is replaced; the panel's own width and height are kept.
            groupPanelBounds.y = y;

            // Scroll to this amazing new selection location
            newRootContentsComponent.scrollRectToVisible(groupPanelBounds);
        }
        else {
            System.out.println("[AbstractGroupList] The group panel for " + group + " does not exist");
        }
        rootScrollPane.repaint();
    }
}
