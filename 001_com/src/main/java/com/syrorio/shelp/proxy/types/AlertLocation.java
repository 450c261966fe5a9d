package com.syrorio.shelp.proxy.types;

import valriza.message.Message;

/**
 * Writes only the version byte; subclasses add their own fields.
 */
public abstract class AlertLocation extends VersionType {

    /**
     * A single line summary of the machine
     */
    public abstract String getMachineSummary();    
    
    public void toMessage(Message m) {
        m.append(version);
    }
    
    public void fromMessage(Message m) {
        version = m.getNextByte();
    }

}
