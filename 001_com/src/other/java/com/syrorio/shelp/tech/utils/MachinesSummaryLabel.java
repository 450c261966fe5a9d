/*
 * Renders a chosen set of machines and machine groups as a row of tag labels inside one Swing
 * panel, which callers embed through getRootComponent. setPickedMachinesAndGroups stores the
 * arrays, chooses the layout and calls initUI, which rebuilds the panel contents from scratch each
 * time. When the combined count reaches the element limit, each kind collapses into a single count
 * tag. Otherwise every machine and then every group gets its own name tag.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.border.Border;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.images.ImageLoader;
import utils.swing.layout.WrapLayout;

public class MachinesSummaryLabel {
    /**
     * The element limit; -1 means no limit, so every element is listed individually.
     */
    private int maxElements = -1;
    private JPanel rootComponent = new JPanel();

    private Machine[] machines;
    private MachineGroup[] machineGroups;
    private boolean oneLine;
    /**
     * Read only while tags are built, so a new colour appears on the next initUI and not on tags
     * already shown.
     */
    private Color tagColor = SHStyle.PANEL_BACKGROUND_BLUE;
    /**
     * One border object shared by every tag, giving each the same spacing from its neighbours.
     */
    private Border labelBorder = SHBorderFactory.createEmptyBorder(5, 0, 0, 5);

    public MachinesSummaryLabel(boolean oneLine, int maxElements) {
        this.oneLine = oneLine;
        this.maxElements = maxElements;
    }

    /**
     * The layout is replaced on every call: one-line mode uses ScaledFlowLayout, otherwise
     * WrapLayout lets tags flow onto further rows. Either array may be null, and initUI treats
     * that as empty.
     */
    public void setPickedMachinesAndGroups(Machine[] machines, MachineGroup[] machineGroups) {
        this.machineGroups = machineGroups;
        this.machines = machines;
        if (oneLine)
            rootComponent.setLayout(new ScaledFlowLayout(FlowLayout.LEFT, 0, 0));
        else
            rootComponent.setLayout(new WrapLayout(FlowLayout.LEFT, 0, 0));

        initUI();
    }

    public void setTagColor(Color color) {
        this.tagColor = color;
    }

    public void initUI() {
        //Add a label per element, or a summary when there are too many
        int count = 0;
        if (machines != null) count += machines.length;
        if (machineGroups != null) count += machineGroups.length;

        // Tags from the previous call are discarded so the panel shows only the current arrays.
        rootComponent.removeAll();

        // The limit counts machines and groups together: with a limit of 5, 3 machines and 2
        // groups give 5, so two count tags are shown instead of five name tags.
        if (maxElements != -1 && count >= maxElements) {
            //Sum up the result
            if (machines != null && machines.length > 0) {
                SummaryBlobLabel label;
                // Singular and plural use different language keys; one machine gives "1 " followed
                // by the MACHINE_SHORT text.
                if (machines.length > 1) {
                    label = new SummaryBlobLabel(machines.length + " " + Language.get("MACHINES_SHORT"), ImageLoader.getImageIcon(ClientSharedIcons.MACHINE), ImageLoader.getImageIconDisabled(ClientSharedIcons.MACHINE), tagColor);
                } else {
                    label = new SummaryBlobLabel(machines.length + " " + Language.get("MACHINE_SHORT"), ImageLoader.getImageIcon(ClientSharedIcons.MACHINE), ImageLoader.getImageIconDisabled(ClientSharedIcons.MACHINE), tagColor);
                }

                // Copying the panel background makes each tag blend into the panel behind it.
                label.setBackground(rootComponent.getBackground());
                label.setBorder(labelBorder);

                rootComponent.add(label);
            }

            if (machineGroups != null && machineGroups.length > 0) {
                SummaryBlobLabel label;
                if (machineGroups.length > 1) {
                    label = new SummaryBlobLabel(machineGroups.length + " " + Language.get("MACHINE_GROUPS_SHORT"), ImageLoader.getImageIcon(ClientSharedIcons.ACCESS_GROUP), ImageLoader.getImageIconDisabled(ClientSharedIcons.ACCESS_GROUP), tagColor);
                } else {
                    label = new SummaryBlobLabel(machineGroups.length + " " + Language.get("MACHINE_GROUP_SHORT"), ImageLoader.getImageIcon(ClientSharedIcons.ACCESS_GROUP), ImageLoader.getImageIconDisabled(ClientSharedIcons.ACCESS_GROUP), tagColor);
                }

                label.setBackground(rootComponent.getBackground());
                label.setBorder(labelBorder);
                rootComponent.add(label);

            }

        } else {

            //Add full list, counting the labels added
            count = 0;
            if (machines != null && machines.length > 0) {
                for (Machine machine : machines) {
                    SummaryBlobLabel label;
                    // Each machine tag shows the name held in its machine name object, next to the
                    // machine icon.
                    label = new SummaryBlobLabel(machine.getMachineName().getName(), ImageLoader.getImageIcon(ClientSharedIcons.MACHINE), ImageLoader.getImageIconDisabled(ClientSharedIcons.MACHINE), tagColor);

                    label.setBackground(rootComponent.getBackground());
                    label.setBorder(labelBorder);
                    rootComponent.add(label);

                    count++;
                    if (maxElements != -1 && count > maxElements) break;
                }
            }

            // Groups are added after all machines, so machine tags always come first.
            if (maxElements == -1 || count < maxElements) {
                if (machineGroups != null && machineGroups.length > 0) {
                    for (MachineGroup group : machineGroups) {

                        SummaryBlobLabel label;

                        // Group tags use the group's name field and the access-group icon.
                        label = new SummaryBlobLabel(group.groupName, ImageLoader.getImageIcon(ClientSharedIcons.ACCESS_GROUP), ImageLoader.getImageIconDisabled(ClientSharedIcons.ACCESS_GROUP), tagColor);

                        label.setBackground(rootComponent.getBackground());
                        label.setBorder(labelBorder);
                        rootComponent.add(label);

                        count++;
                        if (maxElements != -1 && count > maxElements) break;
                    }
                }
            }
        }

        // The panel may already be on screen, and without revalidate and repaint Swing keeps
        // showing the old layout.
        rootComponent.revalidate();
        rootComponent.repaint();
    }

    /**
     * Returns the same panel for the object's whole lifetime; each initUI changes its contents in
     * place.
     */
    public Component getRootComponent() {
        return rootComponent;
    }

}
