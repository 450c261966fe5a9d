/*
 * Builds a row holding a title label, a tag summary of the picked machines and groups, and a
 * button that opens a MachinePickerTree dialog. The tree and the panel share one
 * SimpleMachineFilter: the dialog edits it, and once the call returns the panel walks its nodes.
 * It resolves those nodes against the MachineTreeModel into machine and group lists, refreshes the
 * summary and notifies the listener. setMachineTreeModel must be called before picking or asking
 * for selected IDs, since both resolve through the model.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.filters.SimpleMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.filters.simplemachinemodel.MachineGroupNode;
import com.syrorio.shelp.tech.filters.simplemachinemodel.MachineNode;
import com.syrorio.shelp.tech.filters.simplemachinemodel.SimpleMachineNode;

import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanel;

public class MachinesPickerPanel {

    private final ActionListener listener;
    private MachineTreeModel machineTreeModel;
    private String pickerTitle;
    private final String pickerEmptyText;
    private GbPanel rootComponent = new ColorPropagatingGBPanel();
    private MachinePickerTree pickerTree;
    private JLabel notifyLabel;
    private JButton pickMachineButton;
    private MachinesSummaryLabel machinesSummaryLabel;
    private Icon titleIcon;
    /**
     * Rebuilt from the filter after every dialog; these lists are the only source for the summary
     * and the selected IDs.
     */
    private ArrayList<Machine> selectedMachines = new ArrayList<Machine>();
    private ArrayList<MachineGroup> selectedGroups = new ArrayList<MachineGroup>();

    /**
     * The same instance is handed to pickerTree, which is how the dialog's choices reach
     * showPickerDialog.
     */
    private SimpleMachineFilter filter = new SimpleMachineFilter();

    public MachinesPickerPanel(boolean oneLine, String pickerTitle, String pickerEmptyText, ActionListener listener) {
        this.pickerTitle = pickerTitle;
        this.pickerEmptyText = pickerEmptyText;
        this.listener = listener;
        pickerTree = new MachinePickerTree(filter, true, false);

        initUI(oneLine);
    }

    public void setMachineTreeModel(MachineTreeModel model) {
        this.machineTreeModel = model;
        pickerTree.setMachineTreeModel(model);
    }

    public JPanel getRootComponent() {
        return rootComponent;
    }

    private void initUI(boolean oneLine) {
        // With a limit of 5, five or more picked items collapse into count tags.
        machinesSummaryLabel = new MachinesSummaryLabel(oneLine, 5);
        machinesSummaryLabel.setTagColor(SHStyle.TAG_COLOUR_BLUE);

        notifyLabel = new JLabel(pickerTitle);
        notifyLabel.setIconTextGap(QuaneVikLookAndFeel.scale(15));

        pickMachineButton = new JButton(Language.get("PICK_MACHINES_OR_GROUPS"));
        pickMachineButton.addActionListener(e -> showPickerDialog());

        // Column layout: the title sits at 0, the summary at 1 takes all extra width and height,
        // and the button sits at 2.
        rootComponent.add(notifyLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(8, 0, 0, 3));
        rootComponent.add(machinesSummaryLabel.getRootComponent(), 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
        rootComponent.add(pickMachineButton, 2, 0, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new ScaledInsets(5, 3, 0, 0));

        updateSummaryLabel();
    }

    private void updateSummaryLabel() {
        machinesSummaryLabel.setPickedMachinesAndGroups(selectedMachines.toArray(new Machine[0]), selectedGroups.toArray(new MachineGroup[0]));

        // The choice depends on the tree's includes, not on the selected lists, so the title
        // reflects the filter state.
        if (pickerTree.containsIncludes()) {
            //There are includes. Use normal text and no image
            notifyLabel.setIcon(null);
            notifyLabel.setText(pickerTitle);

        } else {
            //No includes. Use Picker Title + Picker Empty Text
            notifyLabel.setIcon(titleIcon);
            // The html string greys out the empty text that follows the title.
            notifyLabel.setText("<html>" + pickerTitle + " <font color=" + "#626262" + ">" + pickerEmptyText);
        }
    }

    protected void showPickerDialog() {
        pickerTree.showInDialog(SwingUtil.getRootPaneContainer(rootComponent));

        //Extract the filter into a list of machines and groups
        SimpleMachineFilter.SimpleNodeIterator nodeIterator = filter.getNodeIterator();

        // The lists are cleared first so that an item removed in the dialog disappears.
        selectedMachines.clear();
        selectedGroups.clear();

        for (SimpleMachineNode next; nodeIterator.hasNext(); ) {
            next = nodeIterator.next();

            if (next instanceof MachineNode) {
                selectedMachines.add(machineTreeModel.getElementWithID(((MachineNode) next).getLeafID()));

            } else {
                // Groups are looked up by path; a path the model does not resolve yields null and
                // is skipped.
                MachineGroup group = (machineTreeModel.getGroup(((MachineGroupNode) next).getPath(), false));
                if (group != null) selectedGroups.add(group);
            }
        }

        updateSummaryLabel();

        //Notify the provided listener
        if (listener != null) listener.actionPerformed(null);

    }

    public void setTitleIcon(Icon titleIcon) {
        this.titleIcon = titleIcon;
        // The title text is cleared so the icon stands alone; when includes exist the icon is
        // removed too, and the label shows nothing.
        this.pickerTitle = "";
        updateSummaryLabel();
    }

    public int getButtonWidth() {
        return pickMachineButton.getPreferredSize().width;
    }

    public void setButtonWidth(int buttonWidth) {
        SwingUtil.setWidth(pickMachineButton, buttonWidth);
    }

    public String[] getSelectedMachinesIDs() {
        // The set drops repeated IDs, so a machine inside two selected groups is reported once;
        // order is not kept.
        HashSet<String> result = new HashSet<String>();

        for (Machine m : selectedMachines) result.add(m.getID());

        for (MachineGroup group : selectedGroups) {
            // Each group expands to every descendant machine the model returns, not only its
            // direct members.
            for (Machine machine : machineTreeModel.getDescendentElementsArray(group)) {
                result.add(machine.getMachineID());
            }
        }

        return result.toArray(new String[0]);
    }
}
