/*
 * Report notification whose metadata names a file and its creation time, carried in the nested
 * Message after the common Notification fields.
 */
package com.syrorio.shelp.proxy.common.notifications;

import com.syrorio.shelp.proxy.common.Notification;

import valriza.message.Message;

public class ReportNotification extends Notification {

    public static class ReportMetadata implements NotificationMetadata{
        public String filename;
        public long creationTime;

        private ReportMetadata(){

        }

        @Override
        public Message toMessage() {
            Message m = new Message();
            // The filename is written before creationTime, and fromMessage reads them in that same
            // order.
            m.append(filename);
            m.append(creationTime);
            return m;
        }

        @Override
        public void fromMessage(Message m) {
            this.filename = m.getNextString();
            this.creationTime = m.getNextLong();
        }
    }

    @Override
    protected void loadMetadataFrom(Message m){
        metadata = new ReportMetadata();
        metadata.fromMessage(m);
    }
}
