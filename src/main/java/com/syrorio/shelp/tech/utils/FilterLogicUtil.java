package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.filters.Filter;

import java.util.ArrayList;
import java.util.Iterator;

public class FilterLogicUtil
{
	/**
	 * included and excluded count machines; allMachines holds only the included ones.
	 */
	static class FilterResult
	{
		ArrayList<Machine> allMachines;
		int included = 0;
		int excluded = 0;
	}
	
	/**
	 * Returns the machines that are shown after applying the filters.
	 */
	public static ArrayList<Machine> getShownMachines(Filter[] filters, ArrayList<Machine> allMachines)
	{
		FilterResult result = new FilterResult();
		result.allMachines = new ArrayList<Machine>();
		
		boolean allHide = areAllHide(filters);
		for (Machine m : allMachines) processFilter(m, filters, result, allHide);
		
		return result.allMachines;
	}
	
	/**
	 * Applies filters to a list of machines. <br>
	 * Returns the result which includes a list of machines, and numbers summarising how many machines were filtered out and filtered in.
	 */
	public static FilterResult applyFiltersToMachines(Filter[] filters, Iterator<Machine> descendentElements)
	{
		FilterResult result = new FilterResult();
		result.allMachines = new ArrayList<Machine>();
		
		boolean allHide = areAllHide(filters);
		
		while (descendentElements.hasNext()) {
			Machine m = descendentElements.next();
			processFilter(m, filters, result, allHide);
		}
		
		return result;
	}
	
	/**
	 * Determines whether all filters are hide only.
	 */
	private static boolean areAllHide(Filter[] filters)
	{
		boolean areAllHide = false;
		if (filters != null && filters.length > 0) {
			// if there are only hide filters, machines that no filter matches are shown
			areAllHide = true;
			for (Filter f : filters) if (f.isShow()) areAllHide = false;
		}
		
		return areAllHide;
	}
	
	/**
	 * The first filter that includes the machine decides it, so filter order matters. A show
	 * filter adds the machine; a hide filter only counts it as excluded. With no filters every
	 * machine is shown.
	 */
	private static void processFilter(Machine m, Filter[] filters, FilterResult result, boolean allHide)
	{
		if (filters == null || filters.length == 0)
		{
			result.allMachines.add(m);
			result.included++;
			return;
		}

		boolean machineProcessed = false;
		for (Filter f : filters)
		{
			if (f.include(m) == false) continue;
			
			machineProcessed = true;
			
			if (f.isShow()) {
				result.allMachines.add(m);
				result.included++;
			} else {
				result.excluded++;
			}
			
			break;
		}

		// Unmatched machines are shown only when every filter is a hide filter. A single show
		// filter makes the list a whitelist, so unmatched machines are excluded.
		if (machineProcessed == false) {
			if (allHide) {
				result.allMachines.add(m);
				result.included++;
			} else {
				result.excluded++;
			}
		}
	}
}
