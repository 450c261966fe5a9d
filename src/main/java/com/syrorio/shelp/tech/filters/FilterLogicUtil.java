/*
 * Decides which machines a filter set shows, and counts the shown and hidden ones.
 * applyFiltersToMachines drains the iterator and passes each machine to processFilter, which
 * appends shown machines to the FilterResult list and raises included or excluded. When a
 * SimpleMachineFilter is given it takes precedence over the Filter array; with neither,
 * defaultToShow alone decides. A machine that no rule decides falls back on areAllHide: if every
 * rule hides, it is shown, otherwise it is excluded.
 */
package com.syrorio.shelp.tech.filters;

import com.syrorio.shelp.proxy.common.TagAPI;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.filters.Filter;
import com.syrorio.shelp.proxy.types.filters.MachineFilter;
import com.syrorio.shelp.proxy.types.filters.SimpleMachineFilter;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class implements the logic to determine which machines are viewed by a
 * filter.
 */
public class FilterLogicUtil {

	/**
	 * Every add to allMachines is paired with included++, so included equals the list size.
	 * Machines dropped only because defaultToShow is false are counted in neither field.
	 */
	public static class FilterResult {

		public ArrayList<Machine> allMachines;
		public int included = 0;
		public int excluded = 0;

	}

	public static FilterResult applyFiltersToMachines(Filter[] filters, SimpleMachineFilter simpleMachineFilter,
			Iterator<Machine> descendentElements, TagAPI tagsAPI, boolean defaultToShow) {

		FilterResult result = new FilterResult();
		result.allMachines = new ArrayList<Machine>();

		// see if all rules that appear effect folders that are removed
		boolean allHide = areAllHide(filters, simpleMachineFilter);

		while(descendentElements.hasNext()) {
			
			Machine m = descendentElements.next();
			processFilter(m, filters, simpleMachineFilter, result, allHide, tagsAPI, defaultToShow);
			
		}

		return result;

	}

	/**
	 * Example: rules hide,hide give true, and hide,show gives false. A null or empty array with no
	 * simple filter gives false, so undecided machines are then excluded.
	 */
	private static boolean areAllHide(Filter[] filters, SimpleMachineFilter simpleFilter) {

		boolean areAllHide = false;

		if (simpleFilter != null) {
			
			// if we do not contain any includes we have all removes
			return !simpleFilter.containsAnyIncludes();
			
		} else if (filters != null && filters.length > 0) {

			areAllHide = true;

			for (Filter f : filters) {

				if (f.isShow()) {
					areAllHide = false;
				}

			}

		}

		return areAllHide;
		
	}

	private static void processFilter(Machine m, Filter[] filters, SimpleMachineFilter simpleFilter, FilterResult result, boolean allHide, TagAPI tagsAPI, boolean defaultToShow) {

		boolean machineProcessed = false;

		if (simpleFilter != null) {
			
			if(simpleFilter.isEmpty()) {
				
				// With defaultToShow false the machine is marked processed, yet it is neither
				// listed nor counted as excluded.
				if (defaultToShow) {

					result.allMachines.add(m);
					result.included++;

				}

				machineProcessed = true;
				
			} else {
				
				Boolean state = simpleFilter.getStateFor(m, true);

				// A null state leaves the machine undecided, so the allHide fallback below settles
				// it.
				if (state != null) {
					
					if(state) {
						
						machineProcessed = true;
						result.allMachines.add(m);
						result.included++;
						
					} else {
						
						machineProcessed = true;
						result.excluded++;
						
					}
					
				}
				
			}

		} else if (filters != null) {

			// For an empty array defaultToShow decides, and the loop below then has nothing to
			// check.
			if (filters.length == 0) {

				if (defaultToShow) {

					result.allMachines.add(m);
					result.included++;

				}

				machineProcessed = true;

			}

			// should we add it to the main list or not
			for (Filter f : filters) {

				if (f instanceof MachineFilter) {

					MachineFilter ff = (MachineFilter) f;
					
					if (ff.include(m, tagsAPI)) {
						
						machineProcessed = true;

						if (ff.isShow()) {

							result.allMachines.add(m);
							result.included++;
							break;

						} else {

							result.excluded++;
							break;

						}
						
					}

				}

			}

		} else {

			if (defaultToShow) {

				result.allMachines.add(m);
				result.included++;

			}

			machineProcessed = true;

		}

		// Example: rules hide,hide and a machine neither rule matches; allHide is true, so the
		// machine is shown.
		if (!machineProcessed) {

			if (allHide) {

				result.allMachines.add(m);
				result.included++;

			} else {

				result.excluded++;

			}

		}

	}

}
