/*
 * Prints every return code it receives to standard output after a fixed label.
 */
package com.syrorio.shelp.util.notifications;

final class ReturnCodeListener implements NotificationPanel.NotificationPanelListener {

    @Override
    public void notificationClosed(int returnCode) {
        System.out.println("Return code - " + returnCode);
    }
}
