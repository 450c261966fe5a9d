/*
 * Holds one user-facing notification and converts it to and from a Message. fromMessage reads a
 * version byte, type and subtype, asks getNewNotification for the matching subclass, then fills
 * the shared fields and, when a metadata flag is set, hands the nested Message to that subclass's
 * loadMetadataFrom. The field order in toMessage and fromMessage must stay identical, since each
 * read simply takes the next value.
 */
package com.syrorio.shelp.proxy.common;

import com.syrorio.shelp.proxy.common.notifications.AlertErrorNotification;
import com.syrorio.shelp.proxy.common.notifications.AlertNotification;
import com.syrorio.shelp.proxy.common.notifications.OfficialNotification;
import com.syrorio.shelp.proxy.common.notifications.ReportNotification;

import java.util.Objects;

import valriza.message.Message;

import utils.transaction.messages.AbstractSerialisableWriteOnlyMessage;

public class Notification implements AbstractSerialisableWriteOnlyMessage {
    /**
     * Per-subclass extra data, carried as a nested Message after the common fields.
     */
    public interface NotificationMetadata{
        public Message toMessage();
        public void fromMessage(Message m);
    }

    public byte type;
    public byte subtype;

    public long timestamp;
    public boolean read = false;
    public String title;
    public String message;
    public NotificationMetadata metadata;

    @Override
    public boolean equals(Object o){
        if( !(o instanceof Notification) ){
            return false;
        }

        //all the properties to match:
        // byte type;
        // byte subtype;
        // long timestamp;
        // String title;
        // String message;

        Notification n = (Notification)o;
        // Equality ignores read and metadata, so a notification compares equal to its copy whether
        // or not it has been marked read.
        if( n.type==this.type &&
            n.subtype==this.subtype &&
            n.timestamp==this.timestamp &&
            Objects.equals(n.title, this.title) &&
            Objects.equals(n.message, this.message)){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Type and subtype choose the class: type 5 needs subtype 1 and type 2 needs subtype 0, while
     * types 3 and 6 match any subtype; for example type 5 with subtype 0 falls through to a plain
     * Notification.
     */
    private static Notification getNewNotification(byte type, byte subtype){
        Notification n;
        if( type==5 && subtype==1 ){
            n = new AlertErrorNotification();
        } else if( type==3 ){
            n = new ReportNotification();
        } else if( type==2 && subtype==0){
            n = new AlertNotification();
        }else if( type==6 ){
            n = new OfficialNotification();
        } else {
            n = new Notification();
        }

        n.type = type;
        n.subtype = subtype;

        return n;
    }

    /**
     * The base class keeps no metadata, so the nested message is ignored and metadata is cleared.
     */
    protected void loadMetadataFrom(Message m){
        //do nothing by default
        metadata = null;
    }

    /**
     * Protected constructor; instances are created through "getNewNotification" above.
     */
    protected Notification(){
    }

    @Override
    public Message toMessage() {
        Message m = new Message(10022000);
        m.append((byte) 0); //version.
        m.append(type);
        m.append(subtype);
        m.append(timestamp);
        m.append(read);
        // A null title or message is written as an empty string, so after a round trip through
        // fromMessage it comes back empty, not null.
        if (title != null) {
            m.append(title);
        } else {
            m.append("");
        }

        if (message != null) {
            m.append(message);
        } else {
            m.append("");
        }

        // A boolean flag precedes the metadata so the reader knows whether a nested message
        // follows.
        if( metadata!=null ){
            m.append(true);
            m.append(metadata.toMessage());
        } else {
            m.append(false);
        }
        return m;
    }

    public static Notification fromMessage(Message m) {
        m.getNextByte(); //version
        byte type = m.getNextByte();
        byte subtype = m.getNextByte();
        Notification n = getNewNotification(type, subtype);

        n.timestamp = m.getNextLong();
        n.read = m.getNextBoolean();
        n.title = m.getNextString();
        n.message = m.getNextString();

        if( m.getNextBoolean()==true ){
            //we have metadata.
            Message metadataMessage = m.getNextMessage();
            n.loadMetadataFrom(metadataMessage);
        }

        return n;
    }

}
