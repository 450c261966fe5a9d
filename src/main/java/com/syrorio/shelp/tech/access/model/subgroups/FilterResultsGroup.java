/*
 * Holds filter results as a group with a temporary flag, a fixed remove-when-empty flag and an
 * optional icon specification. The specification is stored only if an icon can be loaded from it.
 * The factory always creates groups marked temporary, and drops are reported as DESCENDENTS.
 */
package com.syrorio.shelp.tech.access.model.subgroups;

import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.hierarchy.model.TemporaryTreeGroupInterface;

import javax.swing.Icon;

import utils.swing.images.ImageLoader;
import utils.swing.images.transofmspecs.ImageSpec;

/**
 * The temporary group for filter results.
 */
public class FilterResultsGroup extends MachineGroup implements ClosableGroupInterface, IconnableGroupInterface,
        TemporaryTreeGroupInterface
{
    /**
     * Fixed at construction and only read back through removeIfEmpty().
     */
    private final boolean removeIfEmpty;
    private boolean isTemporary = false;
    private ImageSpec iconSpecification;


    protected FilterResultsGroup(String groupName, boolean isTemporary, boolean removeIfEmpty)
    {
        super(groupName);
        setTemporary(isTemporary);
        this.removeIfEmpty = removeIfEmpty;
    }


    public static FilterResultsGroup newResultsGroup(String name, boolean removeIfEmpty)
    {
        // Always passes true for isTemporary; callers can clear it later through setTemporary.
        return new FilterResultsGroup(name, true, removeIfEmpty);
    }


    /**
     * @return the isTemporary
     */
    public boolean isTemporary()
    {
        return isTemporary;
    }


    /**
     * @param isTemporary the isTemporary to set
     */
    @Override
    public void setTemporary(boolean isTemporary)
    {
        this.isTemporary = isTemporary;
    }


    public void renameTo(String newName)
    {
        // Changes the inherited name on this same instance rather than creating a new group.
        groupName = newName;
    }


    @Override
    public boolean removeIfEmpty()
    {
        return removeIfEmpty;
    }


    @Override
    public Icon getIcon()
    {
        if (iconSpecification == null)
        {
            return null;
        }
        else
        {//by default we return 16 size icons
            // A new 16-pixel icon is requested from the stored specification on every call.
            return ImageLoader.getImageIcon(new ImageSpec(iconSpecification, 16));
        }
    }


    @Override
    public ImageSpec getIconSpecification()
    {
        return iconSpecification;
    }


    @Override
    public void setIconSpecification(ImageSpec icon)
    {
        //test that it is found before accepting the icon specification
        Icon result = ImageLoader.getImageIcon(new ImageSpec(icon, 16));
        // If loading fails, the earlier specification is kept, so an unfound icon never replaces a
        // working one.
        if (result != null)
        {
            iconSpecification = icon;
        }
    }


    @Override
    public DropSupport supportsMachineDrop()
    {
        return DropSupport.DESCENDENTS;
    }

}
