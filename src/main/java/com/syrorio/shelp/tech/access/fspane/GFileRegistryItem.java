/*
 * Registry entry that pairs a machine ID with a GFile; getID keys the entry by that ID, and
 * toMessage writes a version int, the ID, then the nested GFile message.
 */
package com.syrorio.shelp.tech.access.fspane;

import com.syrorio.shelp.mdupload.fs.GFile;
import com.syrorio.shelp.proxy.GenericRegistry;

import valriza.message.Message;

public class GFileRegistryItem implements GenericRegistry.RegistryItem<String>
{
    private String machineID;
    private GFile gFile;

    public GFileRegistryItem ( String machineID, GFile gFile )
    {
        this.machineID = machineID;
        this.gFile = gFile;
    }

    // GenericRegistry.RegistryItem
    @Override public String getID ()
    {
        return this.machineID;
    }

    @Override public Message toMessage ()
    {
        Message message = new Message ();

        // FSPaneDirectoryRegistry.fromMessage reads and discards this 0, then reads the fields in
        // this same order, so reordering them breaks loading.
        message.append ( 0 );// version
        message.append ( this.machineID );
        message.append ( this.gFile.toMessage ( null ) );

        return message;
    }
    
    public GFile getGFile ()
    {
        return gFile;
    }
}
