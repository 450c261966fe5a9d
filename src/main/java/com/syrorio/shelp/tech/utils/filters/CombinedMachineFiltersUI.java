/*
 * Builds a panel where the user chooses how machines are filtered: an optional "all machines"
 * mode, a simple picker-tree mode or an advanced rule list, with the matching sub-panel swapped in
 * below a row holding a combo box and two buttons. Combo box events drive updateSelection, which
 * writes the chosen type into the shared CombinedMachineFilter, shows or hides the buttons and
 * redoes the layout, then actionPerformed notifies the FilterChangeListener unless blockSaves is
 * set. getMachineFilter relies on setExistingFilters having supplied the filter object first, and
 * it writes both sub-panels' current contents back into that object. The action button opens the
 * simple picker or adds an advanced rule, and the view button opens MachineTestFiltersDialog using
 * the model given to setMachineTreeModel.
 */
package com.syrorio.shelp.tech.utils.filters;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.filters.CombinedMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import utils.swing.SwingUtil;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class CombinedMachineFiltersUI implements ActionListener {
    /**
     * When true the combo box gets a leading "all machines" entry, which shifts simple and
     * advanced to indexes 1 and 2; every index check in this class branches on this flag.
     */
    private final boolean showAllMachinesOption;
    private final FilterChangeListener filterChangeListener;
    private GbPanel rootComponent = new GbPanel();
    private JComboBox optionsBox;
    private SimpleMachineFiltersUI simpleUI;
    private AdvancedFiltersUI advancedUI;

    /**
     * Its text is replaced in updateSelection with the pick or add label, depending on the
     * selected mode.
     */
    private JButton actionButton = new JButton(ImageLoader.getImageIcon("images/svg/general/add.svg,16")); // PICK/ADD
    private JButton viewMachinesButton = new JButton();
    private MachineTreeModel model;

    /**
     * Supplied by setExistingFilters and null until then, so updateSelection skips setType and
     * getMachineFilter cannot run before that call.
     */
    private CombinedMachineFilter machineFilter;
    /**
     * True while this class changes the combo selection itself, during construction and
     * setExistingFilters, so actionPerformed does not report those changes to the listener.
     */
    private boolean blockSaves = false;
    private JPanel rightButtonPanel;

    public CombinedMachineFiltersUI(FilterChangeListener listener, boolean showAllMachinesOption) {
        this.filterChangeListener = listener;
        this.showAllMachinesOption = showAllMachinesOption;
        // The flag is reset in finally so a failure in initUI cannot leave listener notifications
        // suppressed.
        try {
            blockSaves = true;
            initUI(listener);
        } finally {
            blockSaves = false;
        }
    }

    public GbPanel getRootComponent() {
        return rootComponent;
    }

    private void initUI(FilterChangeListener listener) {

        // The order of these entries defines what each index means in updateSelection,
        // isSimpleMachineFilter and setExistingFilters.
        if (showAllMachinesOption) {
            optionsBox = new JComboBox(new String[]{Language.get("ALL_MACHINES"), Language.get("MACHINE_FILTERS_SIMPLE"), Language.get("MACHINE_FILTERS_ADVANCED")});
        } else {
            optionsBox = new JComboBox(new String[]{Language.get("MACHINE_FILTERS_SIMPLE"), Language.get("MACHINE_FILTERS_ADVANCED")});
        }
        optionsBox.addActionListener(this);
        simpleUI = new SimpleMachineFiltersUI(listener);
        advancedUI = new AdvancedFiltersUI(listener, true);

        rightButtonPanel=new JPanel(new BorderLayout());
        rightButtonPanel.add(actionButton,BorderLayout.WEST);
        rightButtonPanel.add(viewMachinesButton,BorderLayout.EAST);
        SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(actionButton, viewMachinesButton);

        JPanel buttonsPanel = new JPanel(new BorderLayout(QuaneVikLookAndFeel.scale(5), QuaneVikLookAndFeel.scale(5)));
        buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(5, 0, 5, 0));

        buttonsPanel.add(optionsBox, BorderLayout.WEST);
        buttonsPanel.add(rightButtonPanel, BorderLayout.EAST);

        actionButton.addActionListener(this);
        viewMachinesButton.setText(Language.get("MACHINE_TEST_BUTTON"));
        viewMachinesButton.addActionListener(this);

        rootComponent.setLayout(new BorderLayout());
        rootComponent.add(simpleUI.getRootComponent(), BorderLayout.CENTER);
        rootComponent.add(buttonsPanel, BorderLayout.NORTH);

        // Syncs the panel with the initial index 0; in all-machines mode this removes the simple
        // panel that was just added and hides the buttons, and setType is skipped because
        // machineFilter is still null.
        updateSelection();

    }

    /**
     * Maps the selected index to one of three modes; for example, with showAllMachinesOption
     * false, index 1 selects advanced, sets TYPE_ADVANCED and swaps in the advanced panel.
     * Removing the other panel before adding matters because add without a constraint goes to
     * BorderLayout's CENTER, which holds only one component.
     */
    private void updateSelection() {
        if (showAllMachinesOption && optionsBox.getSelectedIndex() == 0) {
            // none
            if (machineFilter != null) {
                machineFilter.setType(CombinedMachineFilter.TYPE_ALL_MACHINES);
            }
            rootComponent.remove(simpleUI.getRootComponent());
            rootComponent.remove(advancedUI.getRootComponent());
            rightButtonPanel.setVisible(false);
        } else if (showAllMachinesOption && optionsBox.getSelectedIndex() == 1 ||
            !showAllMachinesOption && optionsBox.getSelectedIndex() == 0) {
            // simple
            if (machineFilter != null) {
                machineFilter.setType(CombinedMachineFilter.TYPE_SIMPLE);
            }
            rightButtonPanel.setVisible(true);
            actionButton.setText(Language.get("FILTER_PICK"));
            rootComponent.remove(advancedUI.getRootComponent());
            rootComponent.add(simpleUI.getRootComponent());
        } else if (showAllMachinesOption && optionsBox.getSelectedIndex() == 2 ||
            !showAllMachinesOption && optionsBox.getSelectedIndex() == 1) {
            // advanced
            if (machineFilter != null) {
                machineFilter.setType(CombinedMachineFilter.TYPE_ADVANCED);
            }
            rightButtonPanel.setVisible(true);
            actionButton.setText(Language.get("FILTER_ADD"));
            rootComponent.remove(simpleUI.getRootComponent());
            rootComponent.add(advancedUI.getRootComponent());
        }
        // Needed because components are swapped in a panel that may already be displayed.
        rootComponent.revalidate();
        rootComponent.repaint();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Dispatch by source: the action button, the view button, and any other source, which is
        // the combo box.
        if (e.getSource() == actionButton) {
            if (isSimpleMachineFilter()) {
                simpleUI.showPicker();
            } else {
                advancedUI.addNewFilter();
            }
        } else if (e.getSource() == viewMachinesButton) {
            if (isSimpleMachineFilter()) {
                // The dialog gets exactly one filter source and null for the other, and it treats
                // a non-empty simple filter as taking precedence over rules.
                MachineTestFiltersDialog.showDialog(SwingUtil.getRootPaneContainer(rootComponent), model, null, simpleUI.getFilter());
            } else {
                MachineTestFiltersDialog.showDialog(SwingUtil.getRootPaneContainer(rootComponent), model, advancedUI.getFilters(), null);
            }
        }else {
            updateSelection();
            if (!blockSaves) {
                filterChangeListener.filterChanged();
            }
        }
    }

    /**
     * Same index mapping as the simple branch of updateSelection; false in both all-machines and
     * advanced mode, so the buttons take the advanced path unless simple mode is selected.
     */
    public boolean isSimpleMachineFilter() {
        return showAllMachinesOption && optionsBox.getSelectedIndex() == 1 ||
            !showAllMachinesOption && optionsBox.getSelectedIndex() == 0;
    }

    public void setDetailKeys(String[] result) {
        advancedUI.setDetailKeys(result);
    }

    /**
     * With no all-machines entry, an all-machines filter is shown as simple: showAllMachines true
     * selects index 0, and updateSelection then sets TYPE_SIMPLE on it.
     */
    public void setExistingFilters(CombinedMachineFilter machineFilter) {
        try {
            blockSaves = true;
            this.machineFilter = machineFilter;
            if (showAllMachinesOption) {
                if (machineFilter.showAllMachines()) {
                    optionsBox.setSelectedIndex(0);
                } else if (machineFilter.useSimpleFilter()) {
                    optionsBox.setSelectedIndex(1);
                } else {
                    optionsBox.setSelectedIndex(2);
                }
            } else {
                if (machineFilter.useSimpleFilter() || machineFilter.showAllMachines()) {
                    optionsBox.setSelectedIndex(0);
                } else {
                    optionsBox.setSelectedIndex(1);
                }
            }

            simpleUI.setExistingFilter(machineFilter.getSimpleMachineFilter());
            advancedUI.setExistingFilters(machineFilter.getAdvancedFilters());

            // Runs after both sub-panels are loaded so the final layout and filter type match the
            // loaded data.
            updateSelection();
        } finally {
            blockSaves = false;
        }
    }

    public void setMachineTreeModel(MachineTreeModel model) {
        this.model = model;
        simpleUI.setMachineTreeModel(model);
    }

    /**
     * Only the two sub-panels are affected; the combo box and buttons keep their state.
     */
    public void setEnabled(boolean enabled) {
        simpleUI.setEnabled(enabled);
        advancedUI.setEnabled(enabled);
    }

    /**
     * Returns the same object passed to setExistingFilters, updated in place with the sub-panels'
     * current filters.
     */
    public CombinedMachineFilter getMachineFilter() {
        machineFilter.setAdvancedFilters(advancedUI.getFilters());
        machineFilter.setSimpleMachineFilter(simpleUI.getFilter());
        return machineFilter;
    }
}
