/*
 * Lets a group expose and replace the Swing icon it holds.
 */
package com.syrorio.shelp.tech.access.model.subgroups;

import javax.swing.Icon;

public interface IconnedInterface
{
    public Icon getIconForGroup();


    public void setIconForGroup(Icon icon);
}
