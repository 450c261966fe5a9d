/*
 * Declares access to a combined machine filter and to an array of customer filters that can be
 * read and replaced.
 */
package com.syrorio.shelp.proxy.config;

import com.syrorio.shelp.proxy.types.filters.CombinedMachineFilter;
import com.syrorio.shelp.proxy.types.filters.CustomerFilter;

public interface TechFilterProvider {
	public CombinedMachineFilter getMachineFilters();
	public CustomerFilter[] getCustomerFilters();
	public void setCustomerFilters(CustomerFilter[] filters);
}
