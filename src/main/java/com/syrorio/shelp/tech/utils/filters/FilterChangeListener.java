/*
 * Callback the filter panels invoke after the user changes a machine filter.
 */
package com.syrorio.shelp.tech.utils.filters;

public interface FilterChangeListener {
    void filterChanged();
}
