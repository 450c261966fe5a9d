package com.syrorio.shelp.proxy.types;

import com.syrorio.shelp.proxy.types.interfaces.MachineRegistryInterface;

import java.util.ArrayList;

import valriza.message.Message;

/**
 * Writes only the version byte; subclasses add their own fields.
 */
public abstract class AlertLocation extends VersionType {

    /**
     * A single line summary of the machine
     */
    public abstract String getMachineSummary();    

    /** True for alerts the server checks itself rather than any machine. */
    public abstract boolean isServerLocated();

    /** The IDs of the machines among allMachines that the alert runs on. */
    public abstract String[] getTargetMachines(MachineRegistryInterface macreg, ArrayList<Machine> allMachines, long round);
    
    public void toMessage(Message m) {
        m.append(version);
    }
    
    public void fromMessage(Message m) {
        version = m.getNextByte();
    }

}
