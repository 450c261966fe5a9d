/*
 * Represents a tag as a group that holds its tag ID and a replaceable icon. Equality is decided by
 * tag ID alone.
 */
package com.syrorio.shelp.tech.access.model.subgroups;

import com.syrorio.shelp.tech.access.model.machine.MachineGroup;

import javax.swing.Icon;

/**
 * Encapulates a Tag as a Machine group within the tree model, holding its tag ID
 */
public class TagMachineGroup extends MachineGroup implements IconnedInterface
{
    /**
     * The only value equals compares, so it is final.
     */
    private final int tagID;
    private Icon icon;


    protected TagMachineGroup(String tagName, int tagID, Icon icon)
    {
        super(tagName);
        this.icon = icon;
        this.tagID = tagID;
    }


    public static TagMachineGroup newTagGroup(String name, int tagID, Icon icon)
    {
        return new TagMachineGroup(name, tagID, icon);
    }


    @Override
    public Icon getIconForGroup()
    {
        return icon;
    }


    /**
     * @return the tagID
     */
    public int getTagID()
    {
        return tagID;
    }


    @Override
    public void setIconForGroup(Icon icon)
    {
        this.icon = icon;
    }


    @Override
    public boolean equals(Object o)
    {
        if (o instanceof TagMachineGroup)
        {
            // Name and icon are ignored, so two groups with tag ID 7 and different names are
            // equal. Unlike BlankRowGroup, super.equals is not consulted.
            return tagID == ((TagMachineGroup) o).tagID;
        }
        else
        {
            return false;
        }
    }
}
