package com.syrorio.shelp.tech.access.model.subgroups;

import javax.swing.Icon;

import utils.swing.images.transofmspecs.ImageSpec;

/**
 * Groups store an image specification and build their icon from it on request.
 */
public interface IconnableGroupInterface
{
    /**
     * Gets an icon for the specification or null if no specification exists or it cannot be found
     */
    public Icon getIcon();


    public ImageSpec getIconSpecification();


    public void setIconSpecification(ImageSpec icon);

}
