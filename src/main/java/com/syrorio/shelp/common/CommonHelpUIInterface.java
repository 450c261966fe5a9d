/*
 * Declares the window-side operations that CommonHelpUtil drives during a customer session. These
 * are error dialogs, hiding the frame, wiring a controller and customer into the UI, and marking
 * the session connected. Its Connector calls them in this order: startConnector unless the session
 * is mobile, setNoChat when chat is off, initialiseConnection, setConnected or
 * showBadQueuePasswordError, then startTimer.
 */
package com.syrorio.shelp.common;

import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.server.controller.SDesktopServerController;
import com.syrorio.shelp.proxy.types.Customer;

public interface CommonHelpUIInterface {

    public abstract void showServerDownDialog(String codeBase);


    public abstract void hideFrame();

    public abstract void initialiseConnection(SDesktopServerController con, Customer customer);


    public abstract void setConnected();

    public abstract void startTimer();

    public abstract void showBadQueuePasswordError(String codeBase);

    public abstract boolean requestWindowClose();

    public abstract ServerUserInterface getServerUserInterface();

    public abstract NodeLinkStatusListener getStatusListener();

    /**
     * The listener passed in is the Connector thread itself.
     */
    public abstract void startConnector(boolean sdemoConnection, CommonHelpUtil.RemoteSupportReconnectListener reconnectListener);

    public abstract void setNoChat();
}
