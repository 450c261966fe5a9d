/*
 * Describes an alert location that picks its target machines by applying an array of advanced
 * filters plus one simple filter to the full machine list. getTargetMachines hands both filters
 * and the list to FilterLogicUtil and turns the machines it keeps into an array of IDs in the same
 * order. Messages carry the superclass fields, then the filters, then the simple filter, each as a
 * nested message; the simple filter is read back only when the inherited version is at least 14.
 */
package com.syrorio.shelp.proxy.types.alertlocs;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.AlertLocation;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.filters.MachineFilter;
import com.syrorio.shelp.proxy.types.filters.SimpleMachineFilter;
import com.syrorio.shelp.proxy.types.interfaces.MachineRegistryInterface;
import com.syrorio.shelp.tech.utils.filters.FilterLogicUtil;

import java.util.ArrayList;

import valriza.message.Message;

public class MachineFilterAloc extends AlertLocation {
    public static final Object ID = "MachineFilterAloc";
    /**
     * Starts as an empty array, but setFilters may replace it with null, which toMessage writes as
     * a null nested message.
     */
    private MachineFilter[] filters = new MachineFilter[0];
    private SimpleMachineFilter simpleMachineFilter;

    public void setFilters(MachineFilter[] fts, SimpleMachineFilter sf) {
        this.filters = fts;
        simpleMachineFilter = sf;
    }

    public MachineFilter[] getFiltersAdvanced() {
        return filters;
    }

    public SimpleMachineFilter getFilterSimple() {
        return simpleMachineFilter;
    }

    public boolean isServerLocated() {
        return false;
    }

    public String[] getTargetMachines(MachineRegistryInterface macreg, ArrayList<Machine> allMachines, long dealer) {
        // The registry and dealer are not used; only the filters and allMachines decide the
        // result, and an empty selection yields an empty array.
        ArrayList<Machine> shown = FilterLogicUtil.getShownMachines(filters, simpleMachineFilter, allMachines);

        String[] ids = new String[shown.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = shown.get(i).getMachineID();
        return ids;
    }

    @Override
    public void toMessage(Message m) {
        super.toMessage(m);
        if (filters == null)
            m.append((Message) null);
        else
            m.append(MachineFilter.toMessage(filters));
        if (simpleMachineFilter == null)
            m.append((Message) null);
        else
            m.append(SimpleMachineFilter.toMessage(simpleMachineFilter));
    }

    @Override
    public void fromMessage(Message m) {
        super.fromMessage(m);
        filters = MachineFilter.filtersFromMessage(m.getNextMessage());
        // Older messages carry no simple filter, so simpleMachineFilter keeps its current value,
        // which is null on a newly constructed instance.
        if (version >= 14)
            simpleMachineFilter = SimpleMachineFilter.fromMessage(m.getNextMessage());
    }

    public String getMachineSummary() {
        return Language.get("MACHINE_PICKER_FILTER");
    }
}
