/*
 * Declares what a server-side session controller offers callers: starting, duplicating and
 * stopping backwards connections, disconnecting, passing messages and technician details, reading
 * users and whiteboards, toggling screen sharing and remote control, and checking hosts against
 * rules.
 */
package com.syrorio.sdesktop.interfaces;

import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.shelp.proxy.config.BasicTechUser;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Iterator;

public interface ServerController extends GC {

    /**
     * Declared to throw any Exception, so callers must catch broadly.
     */
    void backwardsConnection(ConnectionSettings connSettings, NodeLinkStatusListener listener) throws Exception;

    boolean userRequestedEndSession();

    void setTechnicianDetails(byte[] image, BasicTechUser invoker);

    /**
     * Like backwardsConnection, this declares the broad checked Exception, so every caller must
     * catch or rethrow it.
     */
    void duplicateBackwardsConnection() throws Exception;

    void stopBackwardsConnection();

    void disconnect(boolean andDie);

    void disableTechnicianReconnects();

    void notifyTechnicianCustomerDisconnect();

    void broadcastMessage(String msg, String username, String hostname);

    void notifyThatUserIsTyping(String displayName);

    boolean isRemoteWorkConnection();

    void addSessionStateListener(SessionStateListener listener);

    void setScreenSharingEnabled(boolean enabled);

    void checkConnections();

    int getFirstAccessiblePort();

    Image[] getWhiteboards();

    String[] getUsers();

    BufferedImage getUserWhiteboard(String user);

    void serverON();

    void serverOFF();

    boolean isRemoteControlON();

    boolean isRemoteServerControlON();

    /**
     * Remote control is switched by separate ON and OFF methods, not by a boolean setter like
     * setScreenSharingEnabled.
     */
    void remoteControlON();

    void remoteControlOFF();

    void remoteServerControlON();

    void remoteServerControlOFF();

    /**
     * Iterator is a raw type here, so implementations get each rule as Object and must cast it.
     */
    boolean verifyHost(String hostname, String hostip, boolean banMentioned, Iterator rules);

    /**
     * Nested interfaces are implicitly static, so this listener needs no ServerController
     * instance.
     */
    public static interface SessionStateListener {

        /**
         * This is the listener's only abstract method, so a lambda can implement it.
         */
        public void screenServerStarted();
    }
}
