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
     * Returns the count of remote work sessions and technician sessions rather than total machines as per supers
     * 
     * @see com.syrorio.shelp.tech.access.model.subgroups.IconnedMachineGroup#getTreeElementDescendents()
     */
    @Override
    public int getTreeElementDescendents()
    {
        // The cast assumes stats holds a MachineGroupStats, or it throws ClassCastException.
        // Sessions are counted, not machines: 2 technician and 3 remote work sessions report 5.
        MachineGroupStats machineStats = (MachineGroupStats) stats;
        return machineStats.technicianSessionCount + machineStats.remoteWorkSessionCount;
    }


    @Override
    public DropSupport supportsMachineDrop()
    {
        return DropSupport.DISABLED;
    }

}
