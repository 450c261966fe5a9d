/*
 * A machine group with a replaceable icon and a per-instance drop setting. The setting defaults to
 * ENABLED, and only the three-argument factory can choose a different value.
 */
package com.syrorio.shelp.tech.access.model.subgroups;

import com.syrorio.shelp.tech.access.model.machine.MachineGroup;

import javax.swing.Icon;

public class IconnedMachineGroup extends MachineGroup implements IconnedInterface
{
    private Icon icon;
    /**
     * Remains ENABLED unless the three-argument factory overrides it.
     */
    private DropSupport dropSupport = DropSupport.ENABLED;


    protected IconnedMachineGroup(String groupName, Icon icon)
    {
        super(groupName);
        this.icon = icon;
    }


    public static MachineGroup newIconnedGroup(String name, Icon icon)
    {
        return new IconnedMachineGroup(name, icon);
    }


    public static MachineGroup newIconnedGroup(String name, Icon icon, DropSupport support)
    {
        IconnedMachineGroup g = new IconnedMachineGroup(name, icon);
        // Set after construction because the constructor takes no drop setting.
        // RunToolMachineGroup and the session groups override supportsMachineDrop and ignore this
        // field.
        g.dropSupport = support;
        return g;
    }


    @Override
    public DropSupport supportsMachineDrop()
    {
        return dropSupport;
    }


    @Override
    public Icon getIconForGroup()
    {
        return icon;
    }


    @Override
    public void setIconForGroup(Icon icon)
    {
        this.icon = icon;
    }
}
