package com.syrorio.shelp.tech.access.model.subgroups;

import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineGroupStats;

import javax.swing.Icon;

public class ActiveSessionIconnedMachineGroup extends IconnedMachineGroup
{
    protected ActiveSessionIconnedMachineGroup(String groupName, Icon icon)
    {
        super(groupName, icon);
    }


    public static MachineGroup newIconnedGroup(String name, Icon icon)
    {
        return new ActiveSessionIconnedMachineGroup(name, icon);
    }


    /**
     * Returns the count of active sessions rather than total machines as per supers
     * 
     * @see com.syrorio.shelp.tech.access.model.subgroups.IconnedMachineGroup#getTreeElementDescendents()
     */
    @Override
    public int getTreeElementDescendents()
    {
        // The cast assumes stats holds a MachineGroupStats, or it throws ClassCastException.
        // Sessions are counted, not machines: 2 machines with 3 sessions each report 6.
        MachineGroupStats machineStats = (MachineGroupStats) stats;
        return machineStats.activeSessionCount;
    }


    @Override
    public DropSupport supportsMachineDrop()
    {
        return DropSupport.DISABLED;
    }

}
