package com.syrorio.shelp.tech.hierarchy.model;

import com.syrorio.shelp.proxy.types.Machine;

import java.util.ArrayList;

/**
 * What appending elements to a group did: elements new to the group, elements taken out, and
 * elements already there that were updated, with the summed changes of the updates.
 */
public class MachineUpdateResult<TE extends TreeElement> {
    public ArrayList<TE> addedMachines = new ArrayList<TE>();
    public ArrayList<TE> removedMachines = new ArrayList<TE>();
    public ArrayList<TE> updatedMachines = new ArrayList<TE>();
    public Machine.MachineChanges updatedMachineChanges = null;
}
