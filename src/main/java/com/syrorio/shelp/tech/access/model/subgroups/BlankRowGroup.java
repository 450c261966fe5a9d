/*
 * An empty, unnamed tree row that cannot be selected and takes no machine drops; a per-instance id
 * keeps separate blank rows from comparing equal.
 */
package com.syrorio.shelp.tech.access.model.subgroups;

import com.syrorio.shelp.tech.access.model.machine.MachineGroup;

public class BlankRowGroup extends MachineGroup implements NonSelectableGroup
{
    private int id = 0;
    private static int total = 0;


    protected BlankRowGroup()
    {
        super("");
        // The static counter hands each new row the next number, so the first row gets 0 and the
        // second gets 1.
        id = total++;
    }


    public static BlankRowGroup newBlankRowGroup()
    {
        return new BlankRowGroup();
    }


    @Override
    public boolean equals(Object o)
    {
        if (!super.equals(o))
        {
            return false;
        }
        else if (o instanceof BlankRowGroup)
        {
            // Both rows have an empty name, so the id is what tells them apart.
            return id == ((BlankRowGroup) o).id;
        }
        else
        {
            return false;
        }
    }


    @Override
    public DropSupport supportsMachineDrop()
    {
        return DropSupport.DISABLED;
    }

}
