/*
 * Small read-only group record of ID, name and remote-work flag, filled from a message by reading
 * an int, a string and a boolean in that order; toString gives just the name.
 */
package com.syrorio.shelp.proxy.config;

import valriza.message.Message;

public class TransientTechGroup
{
    private int uniqueID;
    private String name;
    private boolean isRemoteWork;

    public TransientTechGroup()
    {

    }

    public TransientTechGroup(int id, String name)
    {
        this.uniqueID = id;
        this.name = name;
    }

    public static TransientTechGroup fromMessage(Message m)
    {
        TransientTechGroup user = new TransientTechGroup();
        int i = 0;
        // The read order must match the order in which the sender appended the values.
        user.uniqueID = m.getNextInt();
        user.name = m.getNextString();
        user.isRemoteWork = m.getNextBoolean();
        return user;
    }

    @Override
    public String toString()
    {
        return name;
    }

    public String getName()
    {
        return name;
    }

    public int getGroupID()
    {
        return uniqueID;
    }

    public boolean isRemoteWorkGroup()
    {
        return isRemoteWork;
    }
}
