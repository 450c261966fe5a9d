package com.syrorio.shelp.tech.access.fspane;

import com.syrorio.shelp.mdupload.fs.GFile;
import com.syrorio.shelp.proxy.GenericRegistry;

import java.io.File;

import valriza.message.Message;

import dortanix.jwutils.JWSystem;

public class FSPaneDirectoryRegistry extends GenericRegistry<String, GFileRegistryItem>
{   // uses String as the ID of the RegistryItem

    public FSPaneDirectoryRegistry()
    {
        // Entries are saved to fspane.registry in the folder given by
        // getAllAppVersionsSharedFolder.
        super ( "FSPaneDirectoryRegistry",
                new File ( JWSystem.getAllAppVersionsSharedFolder (), "fspane.registry" ),
                null );
    }

    // GenericRegistry
    @Override public GFileRegistryItem fromMessage ( Message message )
    {
        // The version written by GFileRegistryItem.toMessage is read only to move past it; the
        // remaining fields must be read in the order they were written.
        message.getNextInt (); // read the version, not used

        return new GFileRegistryItem ( message.getNextString (), GFile.fromMessage (
                message.getNextMessage () ) );
    }

    /**
     * Whether to log debugging information in the methods.
     *
     * @return true if debug logging should occur.
     */
    @Override public boolean debugLogging ()
    {
        return false;
    }

    /**
     * Whether the registry reloads itself automatically.
     *
     * @return true to enable automatic reloading.
     */
    @Override protected boolean supportAutoReload ()
    {
        return false;
    }
}
