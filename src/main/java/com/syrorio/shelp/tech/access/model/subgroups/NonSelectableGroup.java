package com.syrorio.shelp.tech.access.model.subgroups;

/**
 * Marks rows (headings, blank rows) that cannot be selected.
 */
public interface NonSelectableGroup
{
}
