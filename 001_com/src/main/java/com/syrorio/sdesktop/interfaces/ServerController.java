package com.syrorio.sdesktop.interfaces;

import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.shelp.proxy.config.BasicTechUser;

public interface ServerController extends GC {

    /**
     * Declared to throw any Exception, so callers must catch broadly.
     */
    void backwardsConnection(ConnectionSettings connSettings, NodeLinkStatusListener listener) throws Exception;

    boolean userRequestedEndSession();

    void setTechnicianDetails(byte[] image, BasicTechUser invoker);

    /**
     * Nested interfaces are implicitly static, so this listener needs no ServerController
     * instance.
     */
    public static interface SessionStateListener {

        public void screenServerStarted();
    }
}
