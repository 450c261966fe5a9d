/*
 * Official notification whose metadata is a single string, read from the nested Message by
 * loadMetadataFrom; when the message is null the method returns early and metadata is not set.
 */
package com.syrorio.shelp.proxy.common.notifications;

import com.syrorio.shelp.proxy.common.Notification;

import valriza.message.Message;

public class OfficialNotification extends Notification {
    public static class OfficialNotificationMetadata implements NotificationMetadata{
        private String link = null;

        private OfficialNotificationMetadata(){

        }

        @Override
        public Message toMessage() {
            // One string is the whole layout, matching what fromMessage reads.
            Message m = new Message();
            m.append(link);
            return m;
        }

        @Override
        public void fromMessage(Message m) {
            this.link = m.getNextString();
        }
    }




    @Override
    protected void loadMetadataFrom(Message m){
        if( m==null ){
            return;
        }

        metadata = new OfficialNotificationMetadata();
        metadata.fromMessage(m);
    }


}
