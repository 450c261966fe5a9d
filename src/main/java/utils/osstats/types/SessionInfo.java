package utils.osstats.types;

import valriza.message.Message;

/**
 * What the technician is shown about the machine a session is connected to.
 */
public class SessionInfo {
    public String machineTitle;
    public String hostname;
    public String username;
    public String osNameWithBitness;
    public String wanip;
    public String[] localip = new String[0];

    /**
     * Reads title, hostname, user name, OS name, WAN address and the local addresses, in that
     * order, from the start of the message.
     */
    public static SessionInfo fromMessage(Message m) {
        SessionInfo info = new SessionInfo();
        m.resetIndex();
        info.machineTitle = m.getNextString();
        info.hostname = m.getNextString();
        info.username = m.getNextString();
        info.osNameWithBitness = m.getNextString();
        info.wanip = m.getNextString();
        info.localip = m.getNextStringArray();
        return info;
    }
}
