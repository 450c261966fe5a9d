/*
 * An icon group fixed as either a remote-work sessions group or a technician sessions group, with
 * exactly one of the two flags true. The flag setters are overridden to do nothing, so the type
 * chosen at creation cannot change. It takes no machine drops.
 */
package com.syrorio.shelp.tech.access.model.subgroups;

import com.syrorio.shelp.tech.access.model.machine.MachineGroup;

import javax.swing.Icon;

public class SessionIconnedMachineGroup extends IconnedMachineGroup
{

    protected SessionIconnedMachineGroup(String groupName, Icon icon, boolean remoteWorkSessions)
    {
        super(groupName, icon);
        // The inherited fields are written directly because the overridden setters ignore every
        // call. For example, true gives remote true and technician false.
        super.isRemoteWorkSessionsGroup = remoteWorkSessions;
        super.isTechnicianSessionsGroup = !remoteWorkSessions;
    }


    public static MachineGroup newSessionIconnedGroup(String name, Icon icon, boolean remoteWorkSessions)
    {
        return new SessionIconnedMachineGroup(name, icon, remoteWorkSessions);
    }


    @Override
    public int getTreeElementDescendents()
    {
        // Returns the inherited count unchanged, unlike ActiveSessionIconnedMachineGroup, which
        // reports active sessions.
        return super.getTreeElementDescendents();
    }


    @Override
    public void setIsTechnicianSessionsGroup(boolean isTechnicianSessionsGroup)
    {
        //prevent changes of the session types groups
    }


    @Override
    public void setIsRemoteWorkSessionsGroup(boolean isRemoteWorkSessionsGroup)
    {
        //prevent changes of the session types groups
    }


    @Override
    public DropSupport supportsMachineDrop()
    {
        //session detail groups don't take machine drops
        return DropSupport.DISABLED;
    }

}
