/*
 * A titled row that cannot be selected and refuses machine drops. Its icon is set at creation and
 * can be replaced later.
 */
package com.syrorio.shelp.tech.access.model.subgroups;

import com.syrorio.shelp.tech.access.model.machine.MachineGroup;

import javax.swing.Icon;

public class HeadingGroup extends MachineGroup implements IconnedInterface, NonSelectableGroup
{
    private Icon icon;


    protected HeadingGroup(String groupName, Icon icon)
    {
        super(groupName);
        // Stored as given; setIconForGroup may swap it afterwards.
        this.icon = icon;
    }


    public static HeadingGroup newHeadingGroup(String name, Icon icon)
    {
        return new HeadingGroup(name, icon);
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


    @Override
    public DropSupport supportsMachineDrop()
    {
        return DropSupport.DISABLED;
    }

}
