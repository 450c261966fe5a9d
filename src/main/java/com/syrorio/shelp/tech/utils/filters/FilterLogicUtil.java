/*
 * Decides which machines a filter setup shows, using either a SimpleMachineFilter or an array of
 * Filter rules. Both public entry points compute an allHide flag once, then run processFilter on
 * each machine, collecting shown machines and included and excluded counts in a FilterResult. When
 * a simple filter is given it takes precedence and the rule array is not consulted per machine.
 */
package com.syrorio.shelp.tech.utils.filters;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.filters.Filter;
import com.syrorio.shelp.proxy.types.filters.MachineFilter;
import com.syrorio.shelp.proxy.types.filters.SimpleMachineFilter;

import java.util.ArrayList;
import java.util.Iterator;

public class FilterLogicUtil {

    /**
     * allMachines holds only the shown machines; included counts them and excluded counts the
     * machines left out.
     */
    static class FilterResult {
        ArrayList<Machine> allMachines;
        int included = 0;
        int excluded = 0;
    }

    /**
     * Same logic as applyFiltersToMachines over a list, returning only the shown machines without
     * the counts.
     */
    public static ArrayList<Machine> getShownMachines(Filter[] filters, SimpleMachineFilter simpleMachineFilter, ArrayList<Machine> allMachines) {
        FilterResult result = new FilterResult();
        result.allMachines = new ArrayList<Machine>();

        boolean allHide = areAllHide(filters, simpleMachineFilter);

        for (Machine m : allMachines) {
            processFilter(m, filters, simpleMachineFilter, result, allHide);
        }
        return result.allMachines;
    }

    public static FilterResult applyFiltersToMachines(Filter[] filters, SimpleMachineFilter simpleMachineFilter, Iterator<Machine> descendentElements) {
        FilterResult result = new FilterResult();
        result.allMachines = new ArrayList<Machine>();

        boolean allHide = areAllHide(filters, simpleMachineFilter);
        while (descendentElements.hasNext()) {
            Machine m = descendentElements.next();
            processFilter(m, filters, simpleMachineFilter, result, allHide);
        }
        return result;
    }

    /**
     * True when nothing in the setup shows machines; the simple filter is checked first, and with
     * no simple filter and no rules the result is false. For example, rules [hide A, hide B] give
     * true, while [hide A, show B] give false.
     */
    private static boolean areAllHide(Filter[] filters, SimpleMachineFilter simpleFilter) {
        boolean areAllHide = false;

        if (simpleFilter != null) {
            areAllHide = !simpleFilter.containsAnyIncludes();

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

    private static void processFilter(Machine m, Filter[] filters, SimpleMachineFilter simpleFilter, FilterResult result, boolean allHide) {


        // if there are no filters at all, the machine is included
        if (filters == null || filters.length == 0) {

            if (simpleFilter == null || simpleFilter.isEmpty()) {
                result.allMachines.add(m);
                result.included++;
                return;
            }
        }

        boolean machineProcessed = false;

        if (simpleFilter != null) {
            // A null state means the simple filter has no decision for this machine, which leaves
            // it to the default below.
            Boolean state = simpleFilter.getStateFor(m, true);
            if (state != null) {
                if (state.booleanValue()) {
                    machineProcessed = true;
                    result.allMachines.add(m);
                    result.included++;
                } else {
                    machineProcessed = true;
                    result.excluded++;
                }
            }

        } else { // not a simple machine filter so iterate through filters
            // First match wins in array order: the first MachineFilter whose include accepts the
            // machine decides show or hide, and other Filter types are skipped.
            for (Filter f : filters) {
                if (f instanceof MachineFilter) {
                    MachineFilter ff = (MachineFilter) f;
                    if (ff.include(m)) {
                        machineProcessed = true;

                        if (ff.isShow()) {
                            result.allMachines.add(m);
                            result.included++;
                        } else {
                            result.excluded++;
                        }
                        break;
                    }
                }
            }
        }

        // Unmatched machines are shown only in an all-hide setup; for example, with the single
        // rule [hide group X], a machine outside X is shown, but with [show group X] it is
        // excluded.
        if (!machineProcessed) {
            if (allHide) { // if every filter hides, unmatched machines are shown by default
                result.allMachines.add(m);
                result.included++;
            } else {
                result.excluded++;
            }
        }
    }


}
