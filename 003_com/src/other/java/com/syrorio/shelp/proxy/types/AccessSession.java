/*
 * Adds to the base session a console (terminal) flag and, for application tunnel sessions (mode
 * 5), a target host and port. toMessage writes message type 1 and appends these after the base
 * fields. loadFrom reads them back by seeking near the end of the message, so it relies on the
 * base loadFrom having already set the version and session mode. On the XML side it adds Terminal,
 * AppTunnelHost and AppTunnelPort elements and passes every other element to the base class, while
 * createTestSession builds randomized sample sessions.
 */
package com.syrorio.shelp.proxy.types;

import java.util.Random;

import utils.message.Message;
import utils.xml.XML14Util;

public class AccessSession extends AbstractSession {

    private boolean isConsoleSession = false;
    private String appTunnelHost = null;
    /**
     * -1 means no port, and getAppTunnelSummaryString then leaves the port out.
     */
    private int appTunnelPort = -1;

    public AccessSession(Machine machine, String sessionID) {
        super(machine);
        setSessionID(sessionID);
    }

    public AccessSession() {
        super(new Machine((String) null));
    }

    public void setAppTunnelSessionInfo(String appTunnelHost, int appTunnelPort) {
        this.appTunnelHost = appTunnelHost;
        this.appTunnelPort = appTunnelPort;
    }

    /**
     * Returns "host:port" such as "db01:5432", only the host when the port is -1, and null when
     * the host is null or empty.
     */
    public String getAppTunnelSummaryString() {
        if (this.appTunnelHost == null || this.appTunnelHost.length() <= 0) {
            return null;
        }
        if (this.appTunnelPort != -1) {
            return this.appTunnelHost + ":" + this.appTunnelPort;
        } else {
            return this.appTunnelHost;
        }
    }

    public Message toMessage() {
        Message m = new Message(1);
        super.toMessage(m);
        m.append(this.isConsoleSession);
        // Host and port are written only for mode 5, and loadFrom checks the same mode before
        // reading them.
        if (isAppTunnelSession()) {
            m.append(this.appTunnelHost);
            m.append(this.appTunnelPort);
        }
        return m;
    }

    public void loadFrom(Message m) {
        super.loadFrom(m);
        // Version 4 and earlier carry no console flag, so it stays false.
        if (this.version > 4) {
            // The console flag sits last, or third from last when host and port follow it,
            // matching the order in toMessage. Seeking from the end skips any base entries this
            // reader did not consume; for example, a tunnel message of 18 entries puts the cursor
            // at index 15.
            if (this.version >= 9 && isAppTunnelSession()) {
                // jump to a fixed offset from the end of the message
                m.setCurrentIndex(m.length() - 3);
            } else {
                // jump to a fixed offset from the end of the message
                m.setCurrentIndex(m.length() - 1);
            }
            this.isConsoleSession = m.getNextBoolean();
            if (this.version >= 9 && isAppTunnelSession()) {
                this.appTunnelHost = m.getNextString();
                this.appTunnelPort = m.getNextInt();
            }
        }
    }

    public Machine getMachine() {
        return (Machine) super.getRemoteMachine();
    }

    public static String[] toString(AccessSession[] list) {
        String[] result = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            result[i] = list[i].toString();
        }
        return result;
    }

    public static AccessSession createTestSession(Machine machine) {
        Random r = new Random();
        // The ID is the current time in milliseconds followed by a random int, which may carry a
        // minus sign.
        AccessSession session = new AccessSession(machine, System.currentTimeMillis() + "" + r.nextInt());
        String displayName = SupportSession.testTechnicianNames[r.nextInt(SupportSession.testTechnicianNames.length)];
        String username = displayName.replace(' ', '_').toLowerCase();
        if (r.nextBoolean()) {
            username = "sample_tech";
        }
        session.setTechnicianDisplayName(displayName);
        session.setTechnicianUsername(username);
        // The duration is at most 180000 ms, which is three minutes.
        session.setDuration(r.nextInt(180000));
        String text = "Lorem ipsum dolor sit amet, consectetur adipisicing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum ";
        // Doubling the text lengthens it, and the random substring below gives chat or comments of
        // varying length.
        text += " " + text;
        if (r.nextBoolean()) {
            session.setPostSessionChat(text.substring(0, r.nextInt(text.length())).trim() + ".");
        }
        if (r.nextBoolean()) {
            session.setPostSessionComments(text.substring(0, r.nextInt(text.length())).trim() + ".");
        }
        if (r.nextBoolean()) {
            session.setHasSessionRecording(true);
        }
        // Four outcomes: terminal, app tunnel mode, mobile, or, for case 3, the defaults.
        switch (r.nextInt(4)) {
            case 0:
                session.setIsTerminal(true);
                break;
            case 1:
                session.setSessionMode(5);
                break;
            case 2:
                session.setIsMobile(true);
                break;
        }

        return session;
    }

    public static AccessSession createTestSession() {
        Machine machine = Machine.createTestMachine();
        return createTestSession(machine);
    }

    public String getDescription() {
        return getMachine().getMachineName().getName();
    }

    public String getAdditionalDescription() {
        return getMachine().getMachineName().getGroupString();
    }

    public static AccessSession fromXML(String xml) {
        // Starts from an empty machine and a null ID; TypeUtil then fills both from the XML.
        AccessSession session = new AccessSession(new Machine((String) null), null);
        TypeUtil.fromXML(xml, session);
        return session;
    }

    public void handleXMLElement(String elementName, String elementValue, String attributes) {
        // Subclass elements are matched first, and everything else falls through to the base class
        // and from there to the machine.
        if (elementName.equals("Terminal")) {
            isConsoleSession = Boolean.parseBoolean(elementValue);
        } else if (elementName.equals("AppTunnelHost")) {
            appTunnelHost = elementValue;
        } else if (elementName.equals("AppTunnelPort")) {
            appTunnelPort = Integer.parseInt(elementValue);
        } else {
            super.handleXMLElement(elementName, elementValue, attributes);
        }
    }

    public String getRootTag() {
        return "AccessSession";
    }

    public void setIsTerminal(boolean isTerminalSession) {
        this.isConsoleSession = isTerminalSession;
    }

    public boolean isTerminalSession() {
        return isConsoleSession;
    }

    @Override
    public void toXML(StringBuffer builder, int indentLevel) {
        super.toXML(builder, indentLevel);
        String tabs = TypeUtil.getTabString(indentLevel);
        builder.append(tabs).append("<Terminal>").append(Boolean.toString(isConsoleSession)).append("</Terminal>\n");
        // Host and port are written as a pair only when a host is set, so the port may be written
        // as -1.
        if (appTunnelHost != null) {
            builder.append(tabs).append("<AppTunnelHost>").append(XML14Util.escape(appTunnelHost)).append("</AppTunnelHost>\n");
            builder.append(tabs).append("<AppTunnelPort>").append(Integer.toString(appTunnelPort)).append("</AppTunnelPort>\n");
        }
    }
}
