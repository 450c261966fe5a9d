/*
 * Holds the record of one remote session (technician, timing, the remote machine, and post-session
 * chat and comments) and converts it to and from a binary Message, an XML document, a CSV row and
 * a Properties set. The static fromMessage and fromStream pick the concrete subclass from the
 * message type or the XML root tag, then fill it from the message through loadFrom or from XML
 * elements arriving through handleXMLElement. Subclasses add their own fields after calling up to
 * these methods. In every format the remote machine writes or reads its own part through its
 * toMessage, toXML, fromMessage or toProperties. receivedTime is stamped at construction and on
 * each loadFrom, which lets getIncrementedElapsedTime keep counting between updates.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.sdesktop.SessionPerformance;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

import utils.message.Message;
import utils.stream.StreamUtils;
import utils.xml.XML14Util;

public abstract class AbstractSession extends VersionType implements GenericSessionType, FastXMLInterface, TypeUtil.XMLListener {

    private String technicianDisplayName = null;
    private String technicianUsername = null;
    private int technicianID;
    /**
     * Held in milliseconds, since getIncrementedElapsedTime adds wall-clock millisecond
     * differences to it; it is written as the Duration element and CSV column.
     */
    private long elapsed_time = 0L;
    private long prev_elapsed_time = 0L;
    private long startTime = 0L;
    /**
     * The moment the current elapsed_time value was taken, so the live duration can be
     * extrapolated from it.
     */
    private transient long receivedTime;
    private transient boolean hasVideoRecording = false;
    /**
     * lastModifiedTime and transientStats live only in memory: none of toMessage, toXML or
     * toProperties writes them.
     */
    private transient long lastModifiedTime;
    private transient SessionPerformance transientStats = null;
    private String sessionID;
    private String postSessionChat;
    private String postSessionComments;
    private AbstractMachine remoteDevice;
    private boolean isMobile = false;
    /**
     * -1 means no mode was set, and it stays -1 for messages older than version 9; mode 5 marks an
     * application tunnel session.
     */
    private int sessionMode = -1;

    public boolean isAppTunnelSession() {
        // mode 5 is an application tunnel session
        return (this.sessionMode == 5);
    }

    public boolean isMobile() {
        return isMobile;
    }

    public void setIsMobile(boolean b) {
        isMobile = b;
    }

    public String getPostSessionChat() {
        return postSessionChat;
    }

    public boolean hasSessionRecording() {
        return hasVideoRecording;
    }

    public void setHasSessionRecording(boolean b) {
        hasVideoRecording = b;
    }

    public String getPostSessionComments() {
        return postSessionComments;
    }

    public String toXML() {
        return toXML(0);
    }

    /**
     * The root tag comes from the subclass's getRootTag and the body is indented one tab deeper.
     * For example, indents 1 gives "\t<AccessSession>", field lines with two tabs, then
     * "\t</AccessSession>".
     */
    public String toXML(int indents) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < indents; i++) {
            b.append("\t");
        }
        b.append("<" + getRootTag() + ">\n");
        toXML(b, indents + 1);
        for (int i = 0; i < indents; i++) {
            b.append("\t");
        }
        b.append("</" + getRootTag() + ">\n");
        return b.toString();
    }

    public AbstractSession(AbstractMachine remoteDevice) {
        this.remoteDevice = remoteDevice;
        // receivedTime starts equal to startTime, so before any loadFrom the live duration counts
        // from construction.
        this.startTime = System.currentTimeMillis();
        this.receivedTime = this.startTime;
    }

    private static final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
    private static final ElapsedTimeFormatter elapsedTimeFormat = new ElapsedTimeFormatter();

    /**
     * A null value becomes an empty quoted field. Double quotes turn into single quotes and line
     * breaks into the two characters backslash and n, so a value never ends its field early or
     * splits the row; for example, He said "hi" becomes "He said 'hi'".
     */
    private static final String quoteForCSV(String element) {
        if (element == null) {
            return "\"\"";
        }
        return "\"" + element.replace('"', '\'').replace("\n", "\\n").replace('"', '\'') + "\"";
    }

    public String toCSV() {
        // Nine columns in the same order as csvHeaders. The root tag is quoted inline rather than
        // through quoteForCSV, and remoteDevice must not be null here.
        return "\"" + getRootTag().replace('"', '\'') + "\"," + quoteForCSV(technicianDisplayName) + "," + quoteForCSV(technicianUsername) + "," + quoteForCSV(dateFormat.format(new Date(startTime))) + "," + quoteForCSV(elapsedTimeFormat.getAbbreviatedFormattedTime(elapsed_time, false)) + "," + quoteForCSV(remoteDevice.toString()) + "," + quoteForCSV(postSessionComments) + "," + quoteForCSV(postSessionChat) + "," + quoteForCSV(sessionID);
    }

    /**
     * Prints the CSV header and two sample rows built by the subclasses' test factories.
     */
    public static void main(String[] args) {
        AccessSession accessSession = AccessSession.createTestSession();
        SupportSession supportSession = SupportSession.createTestSession();
        System.out.println(accessSession.csvHeaders());
        System.out.println(accessSession.toCSV());
        System.out.println(supportSession.toCSV());
    }

    public String csvHeaders() {
        // Labels are looked up through Language; their order must stay in step with the columns of
        // toCSV.
        return quoteForCSV(Language.get("TECH_SESSION_TITLE")) + "," + quoteForCSV(Language.get("TECHNICIAN")) + "," + quoteForCSV(Language.get("USERNAME")) + "," + quoteForCSV(Language.get("SG_SERVICE_START_LABEL")) + "," + quoteForCSV(Language.get("DURATION")) + "," + quoteForCSV(Language.get("SESSION_DETAILS")) + "," + quoteForCSV(Language.get("ADMIN_NOTIFY_SESSION_TAB")) + "," + quoteForCSV(Language.get("CHAT_TRANSCRIPT")) + "," + quoteForCSV(Language.get("SESSION") + " ID");
    }

    public void loadFrom(Message m) {
        // Stamped before reading so that getIncrementedElapsedTime counts from this update.
        this.receivedTime = System.currentTimeMillis();

        // The read order must match toMessage exactly. Fields behind a version check are read only
        // when the sender's version is high enough, so older messages leave the defaults: no
        // recording, not mobile, mode -1 and technician ID 0.
        this.version = m.getNextByte();
        this.sessionID = m.getNextString();
        this.technicianDisplayName = m.getNextString();
        this.technicianUsername = m.getNextString();
        this.elapsed_time = m.getNextLong();
        this.prev_elapsed_time = m.getNextLong();
        this.startTime = m.getNextLong();
        this.postSessionChat = m.getNextString();
        this.postSessionComments = m.getNextString();
        // The machine's data travels as a nested message that remoteDevice parses itself.
        Message mm = m.getNextMessage();
        remoteDevice.fromMessage(mm);

        // introduced in v3
        if (this.version >= 3) {
            hasVideoRecording = m.getNextBoolean();
        }
        // introduced in v4
        if (this.version >= 4) {
            isMobile = m.getNextBoolean();
        }
        if (this.version >= 9) {
            sessionMode = m.getNextInt();
        }
        if (this.version >= 11) {
            technicianID = m.getNextInt();
        }
    }

    public void toMessage(Message m) {
        // Always writes version 14 and every field, so a reader of this output takes all the
        // version branches in loadFrom; subclasses append their own fields after technicianID.
        m.append((byte) 14);
        m.append(this.sessionID);
        m.append(this.technicianDisplayName);
        m.append(this.technicianUsername);
        m.append(this.elapsed_time);
        m.append(this.prev_elapsed_time);
        m.append(this.startTime);
        m.append(this.postSessionChat);
        m.append(this.postSessionComments);
        m.append(remoteDevice.toMessage());
        m.append(hasVideoRecording);
        m.append(isMobile);
        m.append(sessionMode);
        m.append(technicianID);
    }

    public void setSessionMode(int sessionMode) {
        this.sessionMode = sessionMode;
    }

    public void setPostSessionChat(String chat) {
        this.postSessionChat = chat;
    }

    public void setPostSessionComments(String comments) {
        this.postSessionComments = comments;
    }

    @Override
    public String toString() {
        // This string is also the text that isIncludedByFilters searches.
        return remoteDevice.toString() + " " + technicianDisplayName + " " + technicianUsername + " ";
    }

    public Message toMessage() {
        // Dispatches to the concrete subclass; any other subclass gets null.
        if (this instanceof SupportSession) {
            return ((SupportSession) this).toMessage();
        } else if (this instanceof AccessSession) {
            return ((AccessSession) this).toMessage();
        } else if (this instanceof DemoSession) {
            return ((DemoSession) this).toMessage();
        }
        return null;
    }

    public static AbstractSession fromMessage(Message m) {
        AbstractSession session;
        // Type codes 0, 1 and 2 match the Message type each subclass's toMessage sets
        // (AccessSession uses 1); any other type returns null without reading the message.
        if (m.getType() == 0) {
            session = new SupportSession();
        } else if (m.getType() == 1) {
            session = new AccessSession();
        } else if (m.getType() == 2) {
            session = new DemoSession();
        } else {
            return null;
        }
        session.loadFrom(m);
        return session;
    }

    public int getOsBaseType() {
        return remoteDevice.getOsBaseType();
    }

    public int getOsVariant() {
        return remoteDevice.getOsVariant();
    }

    public String getOSSummary() {
        return remoteDevice.getOsSummary();
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public AbstractMachine getRemoteMachine() {
        return remoteDevice;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getTechnicianDisplayName() {
        return technicianDisplayName;
    }

    public void setTechnicianDisplayName(String technicianDisplayName) {
        this.technicianDisplayName = technicianDisplayName;
    }

    public String getTechnicianUsername() {
        return technicianUsername;
    }

    public void setTechnicianUsername(String technicianUsername) {
        this.technicianUsername = technicianUsername;
    }

    public long getDuration() {
        return elapsed_time;
    }

    public long getIncrementedElapsedTime() {
        // Adds the time since the last update. For example, with an elapsed_time of 60000 received
        // 5000 ms ago, it returns 65000.
        return System.currentTimeMillis() - receivedTime + elapsed_time;
    }

    public void setDuration(long elapsed) {
        this.elapsed_time = elapsed;
    }

    public long getPrevElapsedTime() {
        return prev_elapsed_time;
    }

    public void setPrevElapsedTime(long value) {
        this.prev_elapsed_time = value;
    }

    public static AbstractSession fromFile(File file) throws IOException {
        BufferedInputStream bin = new BufferedInputStream(new FileInputStream(file));
        try {
            return fromStream(bin);
        } finally {
            // Closing in finally releases the file even when reading or parsing throws.
            bin.close();
        }
    }

    public static AbstractSession fromStream(InputStream in) throws IOException {
        String xml = StreamUtils.readAllAsStringUTF8(in);
        // The root tag must be the very first characters, so text with leading whitespace or an
        // XML declaration returns null.
        if (xml.startsWith("<SupportSession")) {
            return SupportSession.fromXML(xml);
        } else if (xml.startsWith("<AccessSession")) {
            return AccessSession.fromXML(xml);
        } else if (xml.startsWith("<DemoSession")) {
            return DemoSession.fromXML(xml);
        }
        return null;
    }

    public void toXML(StringBuffer builder, int indentLevel) {
        String tabs = TypeUtil.getTabString(indentLevel);
        // Version is written as 14 but ignored on reading. Chat and Comments are left out when
        // null, so they read back as null, and the machine's elements follow at the same indent
        // level.
        builder.append(tabs).append("<Version>").append(14).append("</Version>\n");
        builder.append(tabs).append("<ID>").append(XML14Util.escape(sessionID)).append("</ID>\n");
        builder.append(tabs).append("<Start>").append(startTime).append("</Start>\n");
        builder.append(tabs).append("<Duration>").append(elapsed_time).append("</Duration>\n");
        builder.append(tabs).append("<Technician>").append(XML14Util.escape(technicianUsername)).append("</Technician>\n");
        builder.append(tabs).append("<TechnicianName>").append(XML14Util.escape(technicianDisplayName)).append("</TechnicianName>\n");
        builder.append(tabs).append("<Mobile>").append(Boolean.toString(isMobile)).append("</Mobile>\n");
        builder.append(tabs).append("<Mode>").append(Integer.toString(sessionMode)).append("</Mode>\n");
        if (postSessionChat != null) {
            builder.append(tabs).append("<Chat>").append(XML14Util.escape(postSessionChat)).append("</Chat>\n");
        }
        if (postSessionComments != null) {
            builder.append(tabs).append("<Comments>").append(XML14Util.escape(postSessionComments)).append("</Comments>\n");
        }
        remoteDevice.toXML(builder, indentLevel);
    }

    public void handleXMLElement(String elementName, String elementValue, String attributes) {
        // Version is accepted but not stored.
        if (elementName.equals("Version")) {
        } else if (elementName.equals("ID")) {
            sessionID = elementValue;
        } else if (elementName.equals("Start")) {
            startTime = Long.parseLong(elementValue);
        } else if (elementName.equals("Duration")) {
            elapsed_time = Long.parseLong(elementValue);
        } else if (elementName.equals("Technician")) {
            technicianUsername = elementValue;
        } else if (elementName.equals("TechnicianName")) {
            technicianDisplayName = elementValue;
        } else if (elementName.equals("Chat")) {
            postSessionChat = elementValue;
        } else if (elementName.equals("Comments")) {
            postSessionComments = elementValue;
        } else if (elementName.equals("Mobile")) {
            isMobile = Boolean.parseBoolean(elementValue);
        } else if (elementName.equals("Mode")) {
            sessionMode = Integer.parseInt(elementValue);
        } else {
            // collect a child element and pass it down
            String xml = elementValue;
            // Any element name not listed above is treated as machine data, so a new session
            // element must be added to this chain or it will be handed to remoteDevice.
            TypeUtil.fromXML(xml, remoteDevice, false);
        }
    }

    public boolean isIncludedByFilters(String[] filtersLowerCase) {
        // Every filter must occur (AND), and an empty array matches everything. Only the session
        // string is lowercased, so filters must already be lowercase; for example, {"win",
        // "alice"} matches "Windows 10 Alice alice ".
        String str = toString();
        for (String filter : filtersLowerCase) {
            if (!(str.toLowerCase().contains(filter))) {
                return false;
            }
        }
        return true;
    }

    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof AbstractSession)) {
            return false;
        }
        // Equality rests on sessionID alone, whatever the subclass or other fields.
        return ((AbstractSession) o).sessionID.equals(this.sessionID);
    }

    /**
     * Properties rejects null values, so technician names and a sessionID that are not set are
     * left out.
     */
    public void toProperties(Properties p) {
        if (technicianDisplayName != null) {
            p.put("technicianDisplayName", technicianDisplayName);
        }
        if (technicianUsername != null) {
            p.put("technicianUsername", technicianUsername);
        }
        // Numbers and the flag are stored as decimal strings. remoteDevice then adds its own keys
        // to the same Properties.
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
        this.transientStats = stats;
    }

    public SessionPerformance getTransientStats() {
        return this.transientStats;
    }

    public long getPerformanceColourDepth() {
        // With no stats attached, each performance getter returns 0 or an empty string instead of
        // failing.
        if (this.transientStats == null) {
            return 0;
        }
        return this.transientStats.getColourDepth();
    }

    public long getPerformanceFPS() {
        if (this.transientStats == null) {
            return 0;
        }
        // Frames per second is derived from the delay between updates: a 40 ms delay gives 25, and
        // 300 ms gives 3 because of integer division.
        return 1000L / this.transientStats.getUpdateDelayMS();
    }

    public String getPerformanceConnetionType() {
        if (this.transientStats == null) {
            return "";
        }
        // Formatted as the local type, " | ", then the remote type.
        return this.transientStats.getLocalConnectionType() + " | " + this.transientStats.getRemoteConnectionType();
    }

    public boolean hasChat() {
        // An empty string counts as having no chat, as it does for comments below.
        return postSessionChat != null && postSessionChat.length() > 0;
    }

    public boolean hasComments() {
        return postSessionComments != null && postSessionComments.length() > 0;
    }

    public int getSessionMode() {
        return this.sessionMode;
    }

    public void setLastModified(long modified) {
        this.lastModifiedTime = modified;
    }

    public long getLastModified() {
        return this.lastModifiedTime;
    }

    public int getTechnicianID() {
        return this.technicianID;
    }
}
