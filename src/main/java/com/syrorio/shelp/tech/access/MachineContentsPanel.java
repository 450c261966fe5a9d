/*
 * Shows the machines of a MachineTreeModel in a toolbar-topped panel whose centre switches between
 * a grid view and a table view through a CardLayout. Construction builds both views, registers
 * them as model listeners and starts on the table. Groups selected elsewhere are stored and
 * replayed into whichever view is current, always on the Swing event thread. Search text flows
 * from setFilter into a single FilterSetter thread that waits for typing to pause, splits the text
 * into terms, and then, on the event thread, refills a results group through a text filter. The
 * report button gathers machine IDs on a background thread from the current machine selection or
 * from the selected groups.
 */
package com.syrorio.shelp.tech.access;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.contents.ContentsMetrics;
import com.syrorio.shelp.tech.access.contents.grid.GridGroupList;
import com.syrorio.shelp.tech.access.contents.table.TableGroupList;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineModelChangeListener;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.access.model.machine.filters.TextMachineFilter;
import com.syrorio.shelp.tech.access.model.subgroups.FilterResultsGroup;
import com.syrorio.shelp.tech.access.utils.MachineSelection;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupsList;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;
import com.syrorio.shelp.tech.reporting.ReportingClient;
import com.syrorio.shelp.util.swing.ShSearchTextField;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import utils.progtools.arrays.ArrayUtils;
import utils.string.SearchTermSplitter;
import utils.swing.SwingUtil;
import utils.swing.components.JIconTextField;
import utils.swing.components.JSearchTextField;
import utils.swing.components.messagefields.MessageFieldHandler;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.switches.Switches;

/**
 * Button clicks are handled by ButtonListener; the class-level actionPerformed has an empty body.
 */
public class MachineContentsPanel implements MessageFieldHandler.FilterListener, MachineModelChangeListener, ActionListener {

    // visible components
    private JPanel rootComponent = new JPanel(new BorderLayout());

    /**
     * Always refers to either machineGrid or machineTable; updateSelectedView switches it, and
     * group changes and search results are pushed into whichever one it holds.
     */
    private AbstractGroupsList<MachineGroup, Machine> currentContentsPanel;
    private AbstractGroupsList<MachineGroup, Machine> machineGrid;
    private AbstractGroupsList<MachineGroup, Machine> machineTable;
    /**
     * The card names "GRID" and "TABLE" used when adding the views must match the names passed to
     * show in updateSelectedView.
     */
    private CardLayout contentsCardLayout;
    private AccessPanelListener accessPanelListener;
    private MachineTreeModel machineModel;

    private JPanel cardPanel;
    private GbPanel buttonPanel;

    public Component getRootComponent() {
        return rootComponent;
    }

    /**
     * The one live debounce thread, or null when none is waiting; it is read and replaced only
     * while setFilterLock is held.
     */
    private FilterSetter delayedFilterSetter = null;
    /**
     * Guards delayedFilterSetter and is also the monitor FilterSetter waits on, so a notify from
     * setFilter wakes the waiting thread to recompute its deadline.
     */
    private final Object setFilterLock = new Object();

    private ButtonListener buttonListener = new ButtonListener();

    private JButton toggleTableGridButton;
    private JToggleButton toggleDetailsButton;
    private JButton launchProfilePopup;

    private JButton generateReportButton;

    /**
     * True means the table card is shown; the toggle button flips it and updateSelectedView acts
     * on it.
     */
    private boolean isTableSelected = true;
    private JSearchTextField filterField;

    /**
     * The group that collects search hits; it is replaced by a fresh one when a search is kept
     * through the search-field icon.
     */
    private MachineGroup resultsGroup;
    private TextMachineFilter searchFilter;

    /**
     * Starts null; setSelectedGroups compares it element by element, so passing an equal array
     * again does nothing.
     */
    private MachineGroup[] selectedGroups;

    private boolean isDetailsPanelVisible = true;

    /**
     * Held as a MachineSelection; initUI sets it to MachineSelection.EMPTY, so isMachineSelected
     * and the report thread find it set.
     */
    private MachineSelection selection;

    public MachineContentsPanel(MachineTreeModel machineInterface, AccessPanelListener listener) {
        this.accessPanelListener = listener;
        this.machineModel = machineInterface;

        initUI();
    }

    /**
     * JToggleButton.setSelected fires no ActionEvent, so syncing the button here does not call
     * back into accessPanelListener through ButtonListener.
     */
    public void setDetailsPanelIsShowing(boolean isDetailsPanelVisible) {
        this.isDetailsPanelVisible = isDetailsPanelVisible;
        toggleDetailsButton.setSelected(isDetailsPanelVisible);
        setDetailsButtonTooltip();
    }

    private void initContentsMetrics() {
    }

    /**
     * Together with initButtonPanel, which creates the button disabled, a report can only be
     * requested once metrics report at least one machine.
     */
    public void updateUIWithMetrics(ContentsMetrics contentsMetrics) {
        generateReportButton.setEnabled(contentsMetrics.machineCount > 0);
        generateReportButton.repaint();
    }

    private void initUI() {
        initContentsMetrics();

        resultsGroup = FilterResultsGroup.newResultsGroup(Language.get("SEARCH_RESULTS"), false);
        searchFilter = new TextMachineFilter(resultsGroup);

        // The grid is filled with the root groups before it starts listening to the model; the
        // table is registered first and filled at the end of initUI.
        machineGrid = new GridGroupList(accessPanelListener);
        machineGrid.initUI(machineModel, machineModel.getRootGroups());
        machineModel.addModelChangeListener(machineGrid);

        machineTable = new TableGroupList(accessPanelListener);

        machineModel.addModelChangeListener(machineTable);
        contentsCardLayout = new CardLayout();
        cardPanel = new JPanel(contentsCardLayout);
        cardPanel.add(machineGrid.getRootComponent(), "GRID");
        cardPanel.add(machineTable.getRootComponent(), "TABLE");

        // Must be set before initButtonPanel, because that calls updateSelectedView, which hides
        // and re-initialises currentContentsPanel.
        currentContentsPanel = machineTable;

        initButtonPanel();

        rootComponent.add(cardPanel, BorderLayout.CENTER);
        rootComponent.add(buttonPanel, BorderLayout.NORTH);

        toggleTableGridButton.addActionListener(buttonListener);
        toggleDetailsButton.addActionListener(buttonListener);
        launchProfilePopup.addActionListener(buttonListener);
        generateReportButton.addActionListener(buttonListener);

        // updateSelectedView has already initialised the table with selectedGroups while that
        // field was still unset; this call fills it with the root groups instead.
        machineTable.initUI(machineModel, machineModel.getRootGroups());

        setSelectedMachines(MachineSelection.EMPTY);
    }

    private void initButtonPanel() {
        buttonPanel = new GbPanel(new ScaledInsets(3, 3, 3, 3));
        buttonPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARK);

        Border outer = SHBorderFactory.createMatteBorder(0, 0, 1, 0, AccessStyle.GROUP_TITLE_BORDER_TOP);
        Border inner = SHBorderFactory.createEmptyBorder(2, 2, 2, 2);
        buttonPanel.setBorder(SHBorderFactory.createCompoundBorder(outer, inner));

        // The toggle button shows the icon of the view it switches to, so the grid icon appears
        // while the table is shown.
        toggleTableGridButton = new JButton(ImageLoader.getImageIcon("images/svg/general/grid.svg,16"));
        toggleDetailsButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/dialogs/information-square-green.svg,16"));

        launchProfilePopup = new JButton(ImageLoader.getImageIcon(Icons.ACCESS_LAUNCH_PROFILE));
        launchProfilePopup.setToolTipText(Language.get("LAUNCH_PROFILE_TOOLTIP"));

        generateReportButton = new JButton(ImageLoader.getImageIcon("images/svg/arrows/share.svg,16"));
        generateReportButton.setToolTipText(Language.get("GENERATE_REPORT_TOOLTIP"));
        generateReportButton.setEnabled(false);

        toggleDetailsButton.setSelected(true);
        setDetailsButtonTooltip();
        isTableSelected = true;
        updateSelectedView();

        filterField = new ShSearchTextField();
        filterField.setFilterListener(this);
        // Clicking the star keeps the current search: the results group is moved to the last child
        // position, renamed to the trimmed search text and marked non-temporary. A new empty
        // results group takes its place, and the field is cleared back to the magnifying-glass
        // icon.
        filterField.addIconClickListener(new JIconTextField.IconClickListener() {
            @Override
            public void iconClicked(String id) {
                // Only the icon registered as "SEARCH" with text in the field keeps a search; an
                // empty field leaves everything unchanged.
                if (id.equals("SEARCH") && filterField.getText().length() > 0) {
                    MachineGroup groupToSave = resultsGroup;

                    resultsGroup = FilterResultsGroup.newResultsGroup(Language.get("SEARCH_RESULTS"), false);

                    machineModel.moveGroupToFinalChild(groupToSave);
                    machineModel.renameGroup(groupToSave, filterField.getText().trim());

                    if (groupToSave instanceof FilterResultsGroup)
                        ((FilterResultsGroup) groupToSave).setTemporary(false);

                    filterField.setText(null);
                    filterField.changeIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"), "SEARCH");
                    filterField.repaint();

                    accessPanelListener.renameSelectedNode(groupToSave);
                    machineModel.notifyFilterProcessorChange();
                }
            }
        });


        // The scaled size becomes the preferred size and fixed width, so the field keeps the same
        // width as the toolbar resizes.
        filterField.setSize(QuaneVikLookAndFeel.scale(250), QuaneVikLookAndFeel.scale(26));
        filterField.setPreferredSize(filterField.getSize());
        SwingUtil.setWidth(filterField, filterField.getSize().width);

        // X is only advanced when a component is added, so the columns stay contiguous when a
        // switch leaves out the profile or report button.
        int X = 0;
        buttonPanel.add(toggleTableGridButton, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3));

        buttonPanel.add(toggleDetailsButton, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3));

        if (Switches.SH_raAppProfileShortcut) {
            buttonPanel.add(launchProfilePopup, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3));
        }

        if (Switches.SH_remoteAccessReport) {
            buttonPanel.add(generateReportButton, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3));
        }

        buttonPanel.add(filterField, X++, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 0, 2, 3));
    }

    /**
     * Any change of groups also clears the machine selection, so a report cannot mix machines from
     * groups that are no longer shown.
     */
    public void setSelectedGroups(MachineGroup[] selectedGroups) {
        if (Arrays.equals(selectedGroups, this.selectedGroups))
            return;

        this.selectedGroups = selectedGroups;

        setSelectedMachines(MachineSelection.EMPTY);

        // The runnable reads selectedGroups when it runs, not when it is created, so a later call
        // made before a queued run is applied with the newest groups.
        Runnable work = new Runnable() {
            @Override
            public void run() {
                currentContentsPanel.initUI(machineModel, MachineContentsPanel.this.selectedGroups);
            }
        };
        if (SwingUtilities.isEventDispatchThread())
            work.run();
        else
            SwingUtilities.invokeLater(work);
    }

    public void setSelectedGroup(MachineGroup selectedGroup) {
        setSelectedGroups(new MachineGroup[]{selectedGroup});
    }

    /**
     * Dispatches by comparing the event source with each toolbar button; the search field is
     * handled separately through the filter and icon listeners.
     */
    class ButtonListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();

            if (source == toggleTableGridButton) {
                isTableSelected = !isTableSelected;
                updateSelectedView();
            } else if (source == generateReportButton) {
                // Machine IDs are collected off the event thread. With no machines selected,
                // selecting the available, online or offline group sets the matching flag and
                // sends an empty ID array. For example, choosing only the online filter group
                // sends reportOnOnlineMachines true with no IDs. Otherwise the IDs of every
                // descendant machine of each selected group are sent. When machines are selected,
                // only their IDs are sent and all three flags stay false.
                new Thread("ReportRequestThread") {
                    @Override
                    public void run() {
                        boolean reportOnAllMachines = false;
                        boolean reportOnOnlineMachines = false;
                        boolean reportOnOfflineMachines = false;

                        ArrayList<String> machineIDs = new ArrayList<>();

                        // if nothing is selected
                        if (selection == null || selection.machineCount == 0) {
                            // checking what AccessPanel group/s are selected
                            reportOnAllMachines = ArrayUtils.contains(selectedGroups, machineModel.getAvailableMachinesGroup());
                            reportOnOnlineMachines = ArrayUtils.contains(selectedGroups, machineModel.getOnlineFilterGroup());
                            reportOnOfflineMachines = ArrayUtils.contains(selectedGroups, machineModel.getOfflineFilterGroup());

                            if (!reportOnAllMachines && !reportOnOnlineMachines && !reportOnOfflineMachines) {
                                // adding all machines of selected group/s
                                for (MachineGroup group : selectedGroups) {
                                    Iterator<Machine> descendentElements = machineModel.getDescendentElements(group);
                                    while (descendentElements.hasNext()) {
                                        Machine m = descendentElements.next();
                                        machineIDs.add(m.getMachineID());
                                    }
                                }
                            }
                        } else {
                            // is selection is not "empty", add whats selected
                            for (Machine m : selection) {
                                machineIDs.add(m.getMachineID());
                            }
                        }

                        ReportingClient.showAccessPanelReportDialog(SwingUtil.getRootPaneContainer(rootComponent), accessPanelListener.getTechClient(),
                                reportOnAllMachines, reportOnOnlineMachines, reportOnOfflineMachines, machineIDs.toArray(new String[0]));
                    }
                }.start();
            } else if (source == launchProfilePopup) {
                accessPanelListener.showPreconfiguredAccessApps();
            } else if (source == toggleDetailsButton) {
                // The details panel follows the button's new state, and the tooltip is updated to
                // offer the opposite action.
                boolean shouldShowDetails = toggleDetailsButton.isSelected();
                accessPanelListener.setDetailsPanelVisiblity(shouldShowDetails);
                setDetailsButtonTooltip();
            }

        }

    }

    /**
     * The newly shown view is re-initialised with the current selectedGroups, because it may have
     * missed group changes while its card was hidden.
     */
    public void updateSelectedView() {
        currentContentsPanel.setVisible(false);

        if (!isTableSelected) {
            contentsCardLayout.show(cardPanel, "GRID");
            currentContentsPanel = machineGrid;
            toggleTableGridButton.setIcon(ImageLoader.getImageIcon("images/svg/general/table.svg,16"));
            toggleTableGridButton.setToolTipText(Language.get("SWITCH_TABLE_VIEW"));
            toggleTableGridButton.repaint();

            currentContentsPanel.initUI(machineModel, selectedGroups);
        } else {
            contentsCardLayout.show(cardPanel, "TABLE");
            currentContentsPanel = machineTable;
            toggleTableGridButton.setIcon(ImageLoader.getImageIcon("images/svg/general/grid.svg,16"));
            toggleTableGridButton.setToolTipText(Language.get("SWITCH_GRID_VIEW"));
            toggleTableGridButton.repaint();

            currentContentsPanel.initUI(machineModel, selectedGroups);
        }
        currentContentsPanel.setVisible(true);
    }

    public void setDetailsButtonTooltip() {
        if (toggleDetailsButton.isSelected())
            toggleDetailsButton.setToolTipText(Language.get("HIDE_DETAILS_TOOLTIP"));
        else
            toggleDetailsButton.setToolTipText(Language.get("SHOW_DETAILS_TOOLTIP"));
    }

    /**
     * Coalesces typing. While a FilterSetter is waiting, only its text and deadline are updated;
     * otherwise a new thread is started.
     */
    @Override
    public void setFilter(String filter, boolean immediately) {
        synchronized (setFilterLock) {
            if (delayedFilterSetter != null) {
                delayedFilterSetter.setFilter(filter, immediately);
            } else
                delayedFilterSetter = new FilterSetter(filter, immediately);
        }
    }

    // Applies the filter text once input has been idle for 500 ms, or at once when asked to.
    class FilterSetter extends Thread {

        /**
         * The time in milliseconds after which run stops waiting; each new keystroke pushes it
         * back.
         */
        private long endTime;
        private String filter;

        public FilterSetter(String filter, boolean immediately) {
            super("FilterSetter");
            setFilter(filter, immediately);
            start();
        }

        public void setEndTime(long time) {
            endTime = time;
        }

        /**
         * A non-immediate call moves the deadline to 500 ms from now. For example, keys typed at
         * 0, 200 and 400 ms give deadlines of 500, 700 and 900 ms, so the filter is applied once
         * at 900 ms with the last text.
         */
        public void setFilter(String filter, boolean immediately) {
            synchronized (setFilterLock) {
                this.filter = filter;
                if (immediately == false)
                    endTime = System.currentTimeMillis() + 500;
                else
                    endTime = System.currentTimeMillis();
                setFilterLock.notify();
            }
        }

        @Override
        public void run() {
            String[] newFilter = null;
            synchronized (setFilterLock) {
                // The loop re-checks the time because wait can return early after a notify or a
                // spurious wakeup. Math.max keeps the timeout at least 1 ms, since wait(0) would
                // block until notified.
                while (System.currentTimeMillis() < endTime) {
                    try {
                        setFilterLock.wait(Math.max(1, endTime - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Blank text leaves newFilter null. Otherwise the text is split either by the
                // quote-aware SearchTermSplitter or by lowercasing and splitting on runs of
                // whitespace, so "Foo  Bar" becomes ["foo", "bar"].
                if (filter != null && filter.trim().length() != 0) {
                    if (Switches.SH_handleQuotesInAccessFilter) {
                        SearchTermSplitter sts = new SearchTermSplitter();
                        ArrayList<String> terms = sts.splitTerms(filter);

                        newFilter = new String[terms.size()];
                        newFilter = terms.toArray(newFilter);
                    } else {
                        newFilter = filter.toLowerCase().split("\\s+");
                        for (int i = 0; i < newFilter.length; i++)
                            newFilter[i] = newFilter[i].trim();
                    }
                }
                // Cleared while the lock is held, so text typed from now on starts a new thread
                // rather than changing this finished one.
                delayedFilterSetter = null;
            }

            // An empty search removes the results, detaches the filter from the results group and
            // restores the magnifying-glass icon on the event thread.
            if (newFilter == null) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        clearSearchResults();
                        machineModel.removeFilter(resultsGroup);
                        filterField.changeIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"), "SEARCH");
                        filterField.repaint();
                    }
                });
                return;
            }

            final String[] finalFilter = newFilter;

            // Model and UI work is handed to the event thread. It empties the results group, gives
            // the filter every term as a conjunction, registers it on the group and selects that
            // group. The star icon then shown is the one the icon listener treats as a request to
            // keep the search.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    clearSearchResults();
                    filterField.changeIcon(ImageLoader.getImageIcon("images/svg/general/star.svg,16"), "SEARCH");
                    filterField.repaint();

                    machineModel.removeAllGroupsAndMachines(resultsGroup);
                    searchFilter.setRoot(resultsGroup);
                    searchFilter.setConjunctionFilters(finalFilter);
                    machineModel.addFilterProcessor(searchFilter, resultsGroup, true);

                    accessPanelListener.setSelectedGroups(MachineContentsPanel.this, new MachineGroup[]{resultsGroup});
                    currentContentsPanel.initUI(machineModel, selectedGroups);
                }
            });
        }
    }

    /**
     * Removes the child groups left under the results group by an earlier search; a null result
     * means there is nothing to remove.
     */
    public void clearSearchResults() {
        // removing previous results
        MachineGroup[] groupsIn = machineModel.getGroupsIn(resultsGroup);
        if (groupsIn != null) {
            machineModel.removeGroups(groupsIn);
        }
    }

    @Override
    public void groupsRemoved(MachineGroup parentGroup, MachineGroup[] removedChildren, int[] removedIndices) {
        if (isSelectedGroup(parentGroup)) {
            setSelectedGroups(selectedGroups);
        }
    }

    @Override
    public void groupsAdded(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices) {
        if (isSelectedGroup(parentGroup)) {
            setSelectedGroups(selectedGroups);
        }
    }

    @Override
    public void groupsChanged(MachineGroup parentGroup, MachineGroup[] changedGroups, int[] indices) {
    }

    /**
     * Returns true when the group or any of its ancestors is among selectedGroups; the recursion
     * stops at a null parent. For example, with [A] selected and C inside B inside A, C fails, B
     * fails, then A matches.
     */
    private boolean isSelectedGroup(MachineGroup group) {
        if (selectedGroups != null && group != null) {
            for (MachineGroup selectedGroup : selectedGroups) {
                if (selectedGroup.equals(group))
                    return true;

                if (isSelectedGroup(group.getParent()))
                    return true;

            }
        } else
            return false;

        return false;
    }

    @Override
    public void machinesChanged(MachineGroup parent, Machine[] inserted, Machine[] removed, Machine[] updated,
                                Machine.MachineChanges updateResults) {
    }

    @Override
    public void sessionsAdded(MachineGroup parentGroup, Machine machine, AbstractSession[] insertedSessions) {
    }

    @Override
    public void sessionsRemoved(MachineGroup parentGroup, Machine machine, AbstractSession[] removedSessions) {
    }

    /**
     * The cast means a TreeSelection of any other type fails with a ClassCastException.
     */
    public void setSelectedMachines(TreeSelection<MachineGroup, Machine> selection) {
        this.selection = (MachineSelection) selection;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }

    @Override
    public void filterProcessorChanged() {
    }

    /**
     * True only when exactly one machine is selected and it equals the given one; a selection of
     * several machines never matches.
     */
    public boolean isMachineSelected(Machine machine) {
        if (selection.getMachineCount() == 1) {
            Machine selectedObject = selection.getAllElements()[0];
            if (selectedObject.equals(machine))
                return true;
        }
        return false;
    }

    /**
     * The listener selects the group first, with a null source, so the current view then shows
     * that group's machines before it selects the machine.
     */
    public void ensureMachineIsSelected(MachineGroup group, Machine machine) {
        accessPanelListener.setSelectedGroup(null, group);

        currentContentsPanel.ensureMachineIsSelected(group, machine);
    }

    /**
     * Sets the field and applies the filter on the event thread with immediately set, so the 500
     * ms wait is skipped.
     */
    public void debugSetSearchString(final String s) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                filterField.setText(s);
                setFilter(s, true);
            }
        });
    }

}
