package com.syrorio.shelp.tech.access.model.subgroups;

import com.syrorio.shelp.tech.access.model.machine.MachineGroup;

import javax.swing.Icon;

public class RunToolMachineGroup extends IconnedMachineGroup implements ClosableGroupInterface
{

    public RunToolMachineGroup(String name, Icon icon)
    {
        super(name, icon);
    }


    /**
     * Creates a Run tool group. Group drops are disabled and it can be closed
     * 
     * @param name
     * @param icon
     */
    public static RunToolMachineGroup newRunToolMachineGroup(String name, Icon icon)
    {
        return new RunToolMachineGroup(name, icon);
    }


    @Override
    public DropSupport supportsMachineDrop()
    {
        // The inherited dropSupport field stays ENABLED but is never read for this type.
        return DropSupport.DISABLED;
    }

}
