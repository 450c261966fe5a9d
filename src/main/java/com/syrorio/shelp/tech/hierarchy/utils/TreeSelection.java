package com.syrorio.shelp.tech.hierarchy.utils;

import com.syrorio.shelp.tech.hierarchy.model.TreeElement;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * The elements selected in the contents panels, by the group they were selected in, with
 * statistics that subclasses extend through addMachineToStats and removeMachineFromStats.
 */
public abstract class TreeSelection<TG extends TreeGroup<TG, TE>, TE extends TreeElement> implements Iterable<TE> {

    /**
     * The elements selected in one group.
     */
    public class SelectedGroup {
        public TG group;
        public ArrayList<TE> machines = new ArrayList<TE>();

        public SelectedGroup(TG group) {
            this.group = group;
        }

        public TE getFirstMachine() {
            return machines.size() > 0 ? machines.get(0) : null;
        }
    }

    protected ArrayList<SelectedGroup> selectedGroups = new ArrayList<SelectedGroup>();
    public int machineCount = 0;

    protected abstract TE[] initElementArray(int size);

    /**
     * Selections made in the same group are joined.
     */
    public void addMachines(TG group, TE[] machines) {
        SelectedGroup selected = null;
        for (SelectedGroup g : selectedGroups) {
            if (g.group == group)
                selected = g;
        }
        if (selected == null) {
            selected = new SelectedGroup(group);
            selectedGroups.add(selected);
        }
        for (TE machine : machines) {
            selected.machines.add(machine);
            addMachineToStats(machine);
        }
    }

    protected void addMachineToStats(TE machine) {
        machineCount++;
    }

    protected void removeMachineFromStats(TE machine) {
        machineCount--;
    }

    public int getMachineCount() {
        return machineCount;
    }

    public SelectedGroup getFirstSelectedGroup() {
        return selectedGroups.size() > 0 ? selectedGroups.get(0) : null;
    }

    public TE getFirstMachine() {
        SelectedGroup first = getFirstSelectedGroup();
        return first == null ? null : first.getFirstMachine();
    }

    public TE[] getAllElements() {
        ArrayList<TE> all = new ArrayList<TE>();
        for (SelectedGroup g : selectedGroups)
            all.addAll(g.machines);
        return all.toArray(initElementArray(0));
    }

    public Iterator<TE> iterator() {
        return Arrays.asList(getAllElements()).iterator();
    }
}
