/*
 * Lightweight technician record that writes its ID, three name strings and online flag to a
 * Message and reads them back in the same order.
 */
package com.syrorio.shelp.proxy.config;

import valriza.message.Message;

import utils.transaction.messages.AbstractSerialisableMessage;

/**
 * Basic technician user info
 */
public class BasicTechUser implements AbstractSerialisableMessage {
    public int uniqueID = -1; //unique tech user ID
    public String displayName = "";
    public String username = "";
    public String emailAddress = "";
    public boolean isOnline;

    public BasicTechUser() {
    }

    /**
     * Fills the fields from m at once by delegating to loadFromMessage; fromMessage wraps this
     * constructor.
     */
    public BasicTechUser(Message m) {
        this.loadFromMessage(m);
    }

    @Override
    public Message toMessage() {
        Message m = new Message();
        m.append(uniqueID);
        m.appendAll(displayName, username, emailAddress);
        m.append(isOnline);
        return m;
    }

    @Override
    public void loadFromMessage(Message m) {
        this.uniqueID = m.getNextInt();
        this.displayName = m.getNextString();
        this.username = m.getNextString();
        this.emailAddress = m.getNextString();
        this.isOnline = m.getNextBoolean();
    }

    @Override
    public boolean equals(Object o) {
        // Identity rests on uniqueID alone, matching hashCode, so two records with the same ID but
        // different names or online state are equal.
        if (o instanceof BasicTechUser) {
            return this.uniqueID == ((BasicTechUser) o).uniqueID;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.uniqueID;
    }

    public static BasicTechUser fromMessage(Message m) {
        return new BasicTechUser(m);
    }

    @Override
    public String toString(){
        return this.username+" ["+this.uniqueID+"]";
    }

    public String getName(){
        // Only a null displayName falls back to username; an empty string is returned as is.
        if( this.displayName!=null) {
            return this.displayName;
        }
        return this.username;
    }

    public boolean isMaintenanceUser(){
        return this.uniqueID==-3;
    }

}
