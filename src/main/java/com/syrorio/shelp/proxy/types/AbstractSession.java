/*
 * Holds the data shared by support, access and demo sessions: technician, start time, durations,
 * post-session chat and comments, mode flags and the remote machine. It has four output forms: a
 * versioned binary Message, an XML document, a CSV row and a Properties set. The binary path runs
 * through toMessage and loadFrom, with the static fromMessage choosing the subclass from the
 * message type. The XML path runs through toXML and handleXMLElement, with fromFile choosing the
 * subclass from the root tag. Reader and writer must list fields in the same order.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.sdesktop.SessionPerformance;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

import valriza.message.Message;
import utils.stream.StreamUtils;
import utils.xml.XML14Util;

public abstract class AbstractSession extends VersionType implements GenericSessionType, FastXMLInterface, TypeUtil.XMLListener {

    private String technicianDisplayName = null;
    private String technicianUsername = null;
    private int technicianID; // New as of version 11
    /** Carried by later session formats only, so null for sessions read in this one. */
    private String technicianIPAddress = null;
    /**
     * Session duration in milliseconds; getDuration and setDuration expose it under that name.
     */
    private long elapsed_time = 0;
    private long prev_elapsed_time = 0;
    /**
     * Epoch milliseconds; the constructor sets it to the creation time, and message or XML input
     * may replace it.
     */
    private long startTime = 0;
    // the time when the session was sent to us by the device.
    private transient long receivedTime;

    private transient boolean hasVideoRecording = false;

    /**
     * Live performance figures; while this is null, the getPerformance methods return 0 or an
     * empty string.
     */
    private transient SessionPerformance transientStats = null;

    private String sessionID;

    private String postSessionChat;
    private String postSessionComments;

    private AbstractMachine remoteDevice;

    private boolean isMobile;

    /**
     * Stays -1 until set or read; the value 5 marks an app tunnel session, and AccessSession reads
     * and writes extra tunnel fields only in that mode.
     */
    private int sessionMode = -1;

    public boolean isAppTunnelSession() {
        return sessionMode == 5;
    }

    public boolean isMobile() {
        return isMobile;
    }

    public void setIsMobile(boolean isMobile) {
        this.isMobile = isMobile;
    }


    public String getPostSessionChat() {
        return postSessionChat;
    }

    @Override
    public boolean hasSessionRecording() {
        return hasVideoRecording;
    }

    public void setHasSessionRecording(boolean hasVideo) {
        hasVideoRecording = hasVideo;
    }

    public String getPostSessionComments() {
        return postSessionComments;
    }

    @Override
    public abstract String getDescription();

    public int getTechnicianID() {
        return technicianID;
    }

    public String toXML() {
        return toXML(0);
    }


    /**
     * Wraps the body in the subclass's root tag, placing the tags at the given tab depth and the
     * body one tab deeper. With indents 1, the output starts with "\t<AccessSession>\n".
     */
    public String toXML(int indents) {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < indents; i++) {
            buffer.append("\t");
        }
        buffer.append("<" + getRootTag() + ">\n");
        toXML(buffer, indents + 1);
        for (int i = 0; i < indents; i++) {
            buffer.append("\t");
        }
        buffer.append("</" + getRootTag() + ">\n");

        return buffer.toString();
    }

    /**
     * Both times start at creation, so getIncrementedElapsedTime counts from here until loadFrom
     * resets receivedTime.
     */
    public AbstractSession(AbstractMachine remoteDevice) {
        this.remoteDevice = remoteDevice;

        startTime = System.currentTimeMillis();
        receivedTime = startTime;
    }

    private static final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
    private static final ElapsedTimeFormatter elapsedTimeFormat = new ElapsedTimeFormatter();

    /**
     * A null field becomes an empty quoted cell. Double quotes turn into single quotes and
     * newlines turn into a literal backslash-n, so every value stays in one quoted cell.
     */
    private static final String quoteForCSV(String element) {
        if (element == null) {
            return "\"\"";
        }
        return "\"" + element.replace('"', '\'').replace("\n", "\\n").replace('"', '\'') + "\"";
    }


    /**
     * The column order must match csvHeaders. The first cell is the root tag, the date uses the
     * long locale format, and the duration uses the abbreviated elapsed-time form.
     */
    public String toCSV() {
        StringBuffer result = new StringBuffer();
        String sep = ",";

        result.append("\"").append(getRootTag().replace('"', '\'')).append("\"")
                .append(sep)
                .append(quoteForCSV(technicianDisplayName)).append(sep)
                .append(quoteForCSV(technicianUsername)).append(sep)
                .append(quoteForCSV(dateFormat.format(new Date(startTime)))).append(sep)
                .append(quoteForCSV(elapsedTimeFormat.getAbbreviatedFormattedTime(elapsed_time, false))).append(sep)
                .append(quoteForCSV(remoteDevice.toString())).append(sep)
                .append(quoteForCSV(postSessionComments)).append(sep)
                .append(quoteForCSV(postSessionChat));


        return result.toString();
    }


    /**
     * Prints a header row and one CSV row for each of two random test sessions.
     */
    public static void main(String[] args) {
        AccessSession accessSession = AccessSession.createTestSession();
        SupportSession supportSession = SupportSession.createTestSession();
        System.out.println(accessSession.csvHeaders());
        System.out.println(accessSession.toCSV());
        System.out.println(supportSession.toCSV());
    }


    /**
     * Labels come from the language table in the same order as the toCSV columns.
     */
    public String csvHeaders() {
        return quoteForCSV(Language.get("TECH_SESSION_TITLE"))
                .concat(",").concat(quoteForCSV(Language.get("TECHNICIAN")))
                .concat(",").concat(quoteForCSV(Language.get("USERNAME")))
                .concat(",").concat(quoteForCSV(Language.get("SG_SERVICE_START_LABEL")))
                .concat(",").concat(quoteForCSV(Language.get("DURATION")))
                .concat(",").concat(quoteForCSV(Language.get("SESSION_DETAILS")))
                .concat(",").concat(quoteForCSV(Language.get("ADMIN_NOTIFY_SESSION_TAB")))
                .concat(",").concat(quoteForCSV(Language.get("CHAT_TRANSCRIPT")));
    }

    /**
     * Reads the fields in the order toMessage writes them, with the version byte first. Fields
     * added in later versions are read only when the sender's version is high enough. A version 4
     * message, for example, fills the recording and mobile flags, while sessionMode stays -1 and
     * technicianID stays 0.
     */
    public void loadFrom(Message m) {
        // Marks the moment this copy arrived, which is the base for getIncrementedElapsedTime.
        receivedTime = System.currentTimeMillis();

        version = m.getNextByte();

        sessionID = m.getNextString();
        technicianDisplayName = m.getNextString();
        technicianUsername = m.getNextString();
        elapsed_time = m.getNextLong();
        prev_elapsed_time = m.getNextLong();
        startTime = m.getNextLong();
        postSessionChat = m.getNextString();
        postSessionComments = m.getNextString();

        // The machine travels as a nested message and is decoded into the existing remoteDevice
        // object.
        Message rdMessage = m.getNextMessage();
        remoteDevice.fromMessage(rdMessage);

        if (version >= 3) {
            hasVideoRecording = m.getNextBoolean();
        }

        if (version >= 4) {
            isMobile = m.getNextBoolean();
        }

        if (version >= 9) {
            sessionMode = m.getNextInt();
        }
        if (version >= 11) {
            technicianID = m.getNextInt();
        }
    }


    /**
     * Always writes the current VERSION and every field, including the ones that loadFrom reads
     * only for newer versions. The order here must match loadFrom.
     */
    public void toMessage(Message m) {
        m.append(VERSION);

        m.append(sessionID);
        m.append(technicianDisplayName);
        m.append(technicianUsername);
        m.append(elapsed_time);
        m.append(prev_elapsed_time);
        m.append(startTime);
        m.append(postSessionChat);
        m.append(postSessionComments);
        m.append(remoteDevice.toMessage());
        m.append(hasVideoRecording);
        m.append(isMobile);
        m.append(sessionMode);
        m.append(technicianID);
    }

    public void setSessionMode(int sessionMode) {
        this.sessionMode = sessionMode;
    }

    public void setPostSessionChat(String c) {
        postSessionChat = c;
    }

    public void setPostSessionComments(String c) {
        postSessionComments = c;
    }

    @Override
    public String toString() {
        return remoteDevice.toString() + " " + technicianDisplayName + " " + technicianUsername + " ";
    }


    /**
     * Hands off to the subclass override for the three known kinds and returns null for any other
     * kind.
     */
    public Message toMessage() {
        if (this instanceof SupportSession) {
            return ((SupportSession) this).toMessage();
        }
        if (this instanceof AccessSession) {
            return ((AccessSession) this).toMessage();
        }
        if (this instanceof DemoSession) {
            return ((DemoSession) this).toMessage();
        }
        return null;
    }

    private static final byte VERSION = 11;


    /**
     * The message type picks the subclass: 0 for support, 1 for access, 2 for demo. Any other type
     * returns null without reading the message.
     */
    public static AbstractSession fromMessage(Message m) {
        AbstractSession result;

        int type = m.getType();
        if (type == 0) {
            result = new SupportSession();
        } else if (type == 1) {
            result = new AccessSession();
        } else if (type == 2) {
            result = new DemoSession();
        } else {
            return null;
        }

        result.loadFrom(m);
        return result;
    }

    @Override
    public int getOsBaseType() {
        return remoteDevice.getOsBaseType();
    }

    @Override
    public int getOsVariant() {
        return remoteDevice.getOsVariant();
    }

    @Override
    public String getOSSummary() {
        return remoteDevice.getOsSummary();
    }

    @Override
    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public AbstractMachine getRemoteMachine() {
        return remoteDevice;
    }


    @Override
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }


    @Override
    public String getTechnicianDisplayName() {
        return technicianDisplayName;
    }

    public String getTechnicianIPAddress() {
        return technicianIPAddress;
    }

    public void setTechnicianDisplayName(String techDisplayName) {
        this.technicianDisplayName = techDisplayName;
    }


    public String getTechnicianUsername() {
        return technicianUsername;
    }

    public void setTechnicianUsername(String techUsername) {
        this.technicianUsername = techUsername;
    }

    @Override
    public long getDuration() {
        return elapsed_time;
    }

    /**
     * Adds the time since receipt to the stored duration. With 60000 ms stored, 5000 ms after
     * receipt this returns 65000.
     */
    public long getIncrementedElapsedTime() {
        return System.currentTimeMillis() - receivedTime + elapsed_time;
    }

    public void setDuration(long duration) {
        elapsed_time = duration;
    }

    public long getPrevElapsedTime() {
        return prev_elapsed_time;
    }

    public void setPrevElapsedTime(long d) {
        prev_elapsed_time = d;
    }

    /**
     * Picks the subclass from the exact opening characters of the file, so a file that starts with
     * whitespace or an XML declaration gives null. The stream is closed even when reading fails.
     */
    public static AbstractSession fromFile(File file) throws IOException {
        AbstractSession result = null;

        BufferedInputStream bin = new BufferedInputStream(new FileInputStream(file));

        try {
            String xml = StreamUtils.readAllAsStringUTF8(bin);

            if (xml.startsWith("<SupportSession")) {
                result = SupportSession.fromXML(xml);
            } else if (xml.startsWith("<AccessSession")) {
                result = AccessSession.fromXML(xml);
            } else if (xml.startsWith("<DemoSession")) {
                result = DemoSession.fromXML(xml);
            }
        } finally {
            bin.close();
        }

        return result;
    }

    /**
     * Chat and Comments are written only when non-null. The machine's elements go at the same
     * depth as the session's, inside the same root tag.
     */
    public void toXML(StringBuffer buffer, int indents) {
        String tabs = TypeUtil.getTabString(indents);

        buffer.append(tabs).append("<Version>").append(VERSION).append("</Version>\n");


        buffer.append(tabs).append("<ID>").append(XML14Util.escape(sessionID)).append("</ID>\n");
        buffer.append(tabs).append("<Start>").append(startTime).append("</Start>\n");
        buffer.append(tabs).append("<Duration>").append(elapsed_time).append("</Duration>\n");
        buffer.append(tabs).append("<Technician>").append(XML14Util.escape(technicianUsername)).append("</Technician>\n");
        buffer.append(tabs).append("<TechnicianName>").append(XML14Util.escape(technicianDisplayName)).append("</TechnicianName>\n");

        buffer.append(tabs).append("<Mobile>").append(Boolean.toString(isMobile)).append("</Mobile>\n");

        buffer.append(tabs).append("<Mode>").append(Integer.toString(sessionMode)).append("</Mode>\n");

        if (postSessionChat != null) {
            buffer.append(tabs).append("<Chat>").append(XML14Util.escape(postSessionChat)).append("</Chat>\n");
        }

        if (postSessionComments != null) {
            buffer.append(tabs).append("<Comments>").append(XML14Util.escape(postSessionComments)).append("</Comments>\n");
        }

        remoteDevice.toXML(buffer, indents);
    }


    /**
     * Handles a parsed XML element of the session.
     *
     * @param elementName The element name
     * @param content     The element content
     * @param attribute   The attribute value
     */
    @Override
    public void handleXMLElement(String elementName, String content, String attribute) {
        // The version in XML is ignored, so the fields keep their defaults except for what the
        // elements supply. Start, Duration and Mode throw NumberFormatException on non-numeric
        // content.
        if (elementName.equals("Version")) {
            return;
        }
        if (elementName.equals("ID")) {
            sessionID = content;
        } else if (elementName.equals("Start")) {
            startTime = Long.parseLong(content);
        } else if (elementName.equals("Duration")) {
            elapsed_time = Long.parseLong(content);
        } else if (elementName.equals("Technician")) {
            technicianUsername = content;
        } else if (elementName.equals("TechnicianName")) {
            technicianDisplayName = content;
        } else if (elementName.equals("Chat")) {
            postSessionChat = content;
        } else if (elementName.equals("Comments")) {
            postSessionComments = content;
        } else if (elementName.equals("Mobile")) {
            isMobile = Boolean.parseBoolean(content);
        } else if (elementName.equals("Mode")) {
            sessionMode = Integer.parseInt(content);
        } else {
            // must be one of the remoteDevice types.
            String xml = content;
            // Any other element name goes to the remote machine with its content as the XML.
            TypeUtil.fromXML(xml, remoteDevice, false);
        }

    }

    // must match ALL of the filters
    public boolean isIncludedByFilters(String filter[]) {
        // Matching is against the lowercased machine summary and technician names, so filters must
        // already be lowercase; an empty filter array includes every session.
        String sessionDetails = toString();

        for (int j = 0; j < filter.length; j++) {
            if (!sessionDetails.toLowerCase().contains(filter[j])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof AbstractSession)) {
            return false;
        }

        // Two sessions are equal when their session IDs are equal, whatever their subclass or
        // other fields.
        return ((AbstractSession) o).sessionID.equals(this.sessionID);
    }

    /**
     * Null strings are skipped because Properties, as a Hashtable, rejects null values. Numbers
     * and flags are stored as strings, and the machine then adds its own keys.
     */
    public void toProperties(Properties p) {
        if (technicianDisplayName != null) {
            p.put("technicianDisplayName", technicianDisplayName);
        }
        if (technicianUsername != null) {
            p.put("technicianUsername", technicianUsername);
        }
        p.put("startTime", String.valueOf(startTime));
        p.put("duration", String.valueOf(elapsed_time));
        p.put("mobile", String.valueOf(isMobile));
        p.put("mode", String.valueOf(sessionMode));
        if (sessionID != null) {
            p.put("sessionID", sessionID);
        }
        remoteDevice.toProperties(p);
    }

    public void setTransientStats(SessionPerformance stats) {
        transientStats = stats;
    }

    public SessionPerformance getTransientStats() {
        return transientStats;
    }

    public long getPerformanceColourDepth() {
        if (transientStats == null) {
            return 0;
        }
        return transientStats.getColourDepth();
    }

    public long getPerformanceFPS() {
        if (transientStats == null) {
            return 0;
        }
        // Converts the update delay into frames per second; a 40 ms delay gives 25.
        return 1000L / transientStats.getUpdateDelayMS();
    }

    public String getPerformanceConnetionType() {
        if (transientStats == null) {
            return "";
        }
        // Local and remote connection types are joined with " | ".
        return transientStats.getLocalConnectionType() + " | " + transientStats.getRemoteConnectionType();
    }

    /**
     * An empty string counts the same as no chat.
     */
    public boolean hasChat() {
        return postSessionChat != null && postSessionChat.length() > 0;
    }

    public boolean hasComments() {
        return postSessionComments != null && postSessionComments.length() > 0;
    }
}
