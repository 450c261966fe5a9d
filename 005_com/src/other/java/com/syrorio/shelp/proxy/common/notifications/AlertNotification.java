/*
 * Alert notification whose metadata is a single machine ID string, decoded from the nested Message
 * only when one is supplied; a null message returns early and leaves metadata untouched.
 */
package com.syrorio.shelp.proxy.common.notifications;

import com.syrorio.shelp.proxy.common.Notification;

import valriza.message.Message;

public class AlertNotification extends Notification {

    public static class AlertNotificationMetadata implements NotificationMetadata{
        private String machineID = null;

        private AlertNotificationMetadata(){

        }

        @Override
        public Message toMessage() {
            // Carries only the machine ID, and fromMessage reads back that same one-field layout.
            Message m = new Message();
            m.append(machineID);
            return m;
        }

        @Override
        public void fromMessage(Message m) {
            this.machineID = m.getNextString();
        }
    }


    @Override
    protected void loadMetadataFrom(Message m){
        if( m==null ){
            return;
        }

        metadata = new AlertNotificationMetadata();
        metadata.fromMessage(m);
    }

}
