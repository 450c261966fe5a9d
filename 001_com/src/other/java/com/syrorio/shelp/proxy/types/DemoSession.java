/*
 * Session type for a presentation machine that serialises its name, description and attendee count
 * after the fields written by AbstractSession; the name also serves as the session's description.
 */
package com.syrorio.shelp.proxy.types;

import valriza.message.Message;

public class DemoSession extends AbstractSession {
    private String name;
    private String desc;
    private int attendeeCount;

    public String getName() {
        return name;
    }

    public int getAttendeeCount() {
        return attendeeCount;
    }

    public DemoSession() {
        super(new PresentationMachine());
    }

    @Override
    public String getDescription() {
        return name;
    }

    @Override
    public String getAdditionalDescription() {
        return null;
    }

    @Override
    public Message toMessage() {
        Message m = new Message(2);
        toMessage(m);
        return m;
    }

    @Override
    public void loadFrom(Message m) {
        super.loadFrom(m);
        // The three fields of this class are the last entries toMessage appends, so reading
        // resumes at length minus three, after the superclass has read its part.
        m.setCurrentIndex(m.length() - 3);
        name = m.getNextString();
        desc = m.getNextString();
        attendeeCount = m.getNextInt();
    }

    @Override
    public void toMessage(Message m) {
        super.toMessage(m);
        m.append(name);
        m.append(desc);
        m.append(attendeeCount);
    }

    @Override
    public String getRootTag() {
        return "DemoSession";
    }
}
