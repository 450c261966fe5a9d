/*
 * Shows a glass-pane dialog listing the machines a filter setup lets through, with a footer
 * reporting included and excluded counts. showDialog walks every descendant of the model's
 * available-machines group, runs them through FilterLogicUtil or takes all of them when no filter
 * is set, and passes the result to setMachinesToShow, which feeds group paths and names into a
 * SimpleMachineGroupList.
 */
package com.syrorio.shelp.tech.utils.filters;

import com.syrorio.sgateway.ui.SimpleMachineGroupList;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.filters.Filter;
import com.syrorio.shelp.proxy.types.filters.SimpleMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;

public class MachineTestFiltersDialog extends OKCancelDialogPanel {
    private SimpleMachineGroupList groupList;
    private JLabel southLabel = new JLabel("");

    public MachineTestFiltersDialog() {
        super(Language.get("CLOSE"));
        addLeftComponent(southLabel);

        // getContentPanel creates groupList as a side effect, so it must run here before
        // setMachinesToShow is used.
        JPanel contentPanel = getContentPanel();

        // Scaled so the preferred size follows the look-and-feel scale factor.
        contentPanel.setPreferredSize(QuaneVikLookAndFeel.scale(new Dimension(500, 300)));

        FixedWidthPanel panel = new FixedWidthPanel(contentPanel);

        setContent(panel);
    }

    public static void showDialog(RootPaneContainer rpc, MachineTreeModel model, Filter[] filters, SimpleMachineFilter simpleFilter) {

        int included = 0;
        int excluded = 0;
        Iterator<Machine> iterator = model.getDescendentElements(model.getAvailableMachinesGroup());

        ArrayList<Machine> allMachines;

        // A filter counts as set only when the simple filter is non-empty or the rule array has
        // entries; for example, an empty simple filter with null rules lists every machine with an
        // excluded count of 0.
        if ((simpleFilter != null && !simpleFilter.isEmpty()) || (filters != null && filters.length != 0)) {
            FilterLogicUtil.FilterResult result = FilterLogicUtil.applyFiltersToMachines(filters, simpleFilter, iterator);
            allMachines = result.allMachines;
            included = result.included;
            excluded = result.excluded;
        } else {
            // without filters every machine is included
            allMachines = new ArrayList<Machine>();
            while (iterator.hasNext()) {
                allMachines.add(iterator.next());
                included++;
            }
        }

        MachineTestFiltersDialog dialog = new MachineTestFiltersDialog();
        dialog.setMachinesToShow(allMachines.toArray(new Machine[0]), included, excluded);
        AbstractGlassDialog abstractGlassDialog = new AbstractGlassDialog(rpc, 500, dialog);
        abstractGlassDialog.setTitle(Language.get("FILTERED_MACHINE_LIST"));
        abstractGlassDialog.showDialog();
    }

    protected JPanel getContentPanel() {
        groupList = new SimpleMachineGroupList();

        JPanel result = new JPanel(new GridLayout(1, 1));
        result.add(groupList.getRootComponent());
        return result;
    }


    /**
     * Builds two parallel lists where position i holds the group path and name of the same
     * machine; the counts only feed the footer label and are not derived from the array.
     */
    public void setMachinesToShow(Machine[] allMachines, int included, int excluded) {

        ArrayList<String[]> groupsToShow = new ArrayList<String[]>();
        ArrayList<String> machineNames = new ArrayList<String>();

        for (Machine m : allMachines) {
            groupsToShow.add(m.getName().getGroup());
            machineNames.add(m.getName().getName());
        }

        groupList.setGroupsToShow(groupsToShow, machineNames, null);


        // The counts are converted to strings to serve as arguments for the localized message.
        southLabel.setText(Language.get("MACHINE_FILTERS_SOUTH_DESC", included + "", excluded + ""));
        southLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
    }


    // test
    public static void showTestDialog(RootPaneContainer rpc) {

        Machine[] allMachines = Machine.createRandomMachines(1000);

        MachineTestFiltersDialog dialog = new MachineTestFiltersDialog();
        dialog.setMachinesToShow(allMachines, 10, 5);

        AbstractGlassDialog abstractGlassDialog = new AbstractGlassDialog(rpc, 500, dialog);
        abstractGlassDialog.setTitle(Language.get("FILTERED_MACHINE_LIST"));
        abstractGlassDialog.showDialog();
    }

}
