/*
 * Implements ClientUserInterfaceMessaging with empty bodies, so every connection and session
 * status notice is dropped. ClientUserInterfaceAdapter hands out a new instance of it from
 * getSessionMessagingHandler.
 */
package com.syrorio.sdesktop.interfaces;

public class ClientUserInterfaceMessagingAdapter implements ClientUserInterfaceMessaging {

    @Override
    public void setConnecting() {
    }

    @Override
    public void setConnectionFailed(String errMsg) {
    }

    @Override
    public void setConnected() {
    }

    @Override
    public void setAdditionalMessage(String additionalMessage) {
    }

    @Override
    public void setSessionEnded(String userMessage) {
    }

    @Override
    public void setSessionEnding(boolean showMessageToUser) {
    }
}
