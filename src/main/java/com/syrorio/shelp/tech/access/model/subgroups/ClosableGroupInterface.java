package com.syrorio.shelp.tech.access.model.subgroups;

/**
 * Marks groups the technician can close (filter results, run tool groups).
 */
public interface ClosableGroupInterface
{
    /**
     * Whether the group goes once it holds nothing.
     */
    public default boolean removeIfEmpty()
    {
        return true;
    }
}
