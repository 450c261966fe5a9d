/*
 * Extends the shared session with access-specific data: a terminal (console) flag, app tunnel host
 * and port, and remote-work details. The tunnel fields travel in the message only when the session
 * mode marks an app tunnel. XML writes the tunnel fields whenever the host is set. It also builds
 * randomized test sessions used for CSV output.
 */
package com.syrorio.shelp.proxy.types;

import java.util.Random;

import valriza.message.Message;
import utils.xml.XML14Util;

public class AccessSession extends AbstractSession {

    private boolean isConsoleSession = false;


    /**
     * A null host means no tunnel information; a port of -1 means no port was given.
     */
    private String appTunnelHost = null;
    private int appTunnelPort = -1;

    /**
     * Kept only in memory: neither the message nor the XML output carries these two fields.
     */
    private boolean isRemoteWorkSession = false;
    private String remoteWorkEmailAddress;

    public AccessSession(Machine m, String sessionID) {
        super(m);
        setSessionID(sessionID);
    }

    public AccessSession() {
        // The machine is built with a null name and the session ID stays null until loaded.
        super(new Machine((String) null));
    }

    public void setAppTunnelSessionInfo(String host, int port) {
        appTunnelHost = host;
        appTunnelPort = port;
    }

    /**
     * A null or empty host gives null. Host "h" with port 8080 gives "h:8080", and with port -1
     * gives just "h".
     */
    public String getAppTunnelSummaryString() {
        if (appTunnelHost == null || appTunnelHost.length() <= 0) {
            return null;
        } else {
            if (appTunnelPort != -1) {
                return appTunnelHost + ":" + appTunnelPort;
            } else {
                return appTunnelHost;
            }
        }

    }


    @Override
    public Message toMessage() {
        // Type 1 is the code the static AbstractSession.fromMessage maps to AccessSession.
        Message m = new Message(1);

        super.toMessage(m);

        m.append(isConsoleSession);

        // Written only in app tunnel mode, matching the condition loadFrom uses when reading them
        // back.
        if (isAppTunnelSession()) {
            m.append(appTunnelHost);
            m.append(appTunnelPort);
        }
        return m;
    }

    @Override
    public void loadFrom(Message m) {
        super.loadFrom(m);
        // The console flag is read only from version 5 on, because the check is "> 4".
        if (version > 4) {
            isConsoleSession = m.getNextBoolean();
        }

        if (version >= 9) {
            // Relies on super.loadFrom having already read sessionMode, which happens for version
            // 9 and later.
            if (isAppTunnelSession()) {
                appTunnelHost = m.getNextString();
                appTunnelPort = m.getNextInt();
            }
        }

    }

    public Machine getMachine() {
        // The cast holds for sessions built by this class's constructors, all of which pass a
        // Machine.
        return (Machine) super.getRemoteMachine();
    }


    public static String[] toString(AccessSession[] all) {
        String[] result = new String[all.length];
        for (int i = 0; i < all.length; i++) {
            result[i] = all[i].toString();
        }
        return result;
    }

    public static AccessSession createTestSession(Machine m) {
        Random random = new Random();
        // The session ID is a random number from 0 to 99999 followed by a fixed suffix.
        AccessSession result = new AccessSession(m, (random.nextInt(100000) + " - session ID"));

        String name = SupportSession.testTechnicianNames[random.nextInt(SupportSession.testTechnicianNames.length)];
        // The username is the display name with spaces turned into underscores and lowercased, so
        // "A B" becomes "a_b"; half the time a fixed name replaces it.
        String username = name.replace(' ', '_').toLowerCase();

        if (random.nextBoolean()) {
            username = "george";
        }

        result.setTechnicianDisplayName(name);
        result.setTechnicianUsername(username);
        // The duration is below 86400000 ms, which is one day.
        result.setDuration(random.nextInt(86400000));

        String someText = "Lorem ipsum dolor sit amet, consectetur adipisicing elit, " +
                "sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, " +
                "quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. Duis aute irure " +
                "dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur. Excepteur " +
                "sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum ";
        someText += " " + someText;

        if (random.nextBoolean()) {
            // Takes a random-length prefix of the doubled text, trimmed and ended with a period.
            result.setPostSessionChat(someText.substring(0, random.nextInt(someText.length())).trim() + ".");
        }

        if (random.nextBoolean()) {
            result.setPostSessionComments(someText.substring(0, random.nextInt(someText.length())).trim() + ".");
        }

        if (random.nextBoolean()) {
            result.setHasSessionRecording(true);
        }

        // Picks one of four cases: terminal, app tunnel mode, mobile, or nothing. Case 2 falls
        // through to default, which does nothing more.
        switch (random.nextInt(4)) {
            case 0:
                result.setIsTerminal(true);
                break;
            case 1:
                result.setSessionMode(5);
                break;
            case 2:
                result.setIsMobile(true);
            default:
                break;
        }

        return result;
    }

    public static AccessSession createTestSession() {
        Machine m = Machine.createTestMachine();
        return createTestSession(m);

    }


    @Override
    public String getDescription() {
        return getMachine().getMachineName().getName();
    }

    public String getAdditionalDescription() {
        return getMachine().getMachineName().getGroupString();
    }

    public static AccessSession fromXML(String xml) {
        // TypeUtil.fromXML fills the empty session from the document.
        AccessSession result = new AccessSession(new Machine((String) null), null);
        TypeUtil.fromXML(xml, result);
        return result;
    }

    /**
     * Handles a parsed XML element of the access session.
     *
     * @param elementName The element name
     * @param content     The element content
     * @param attribute   The attribute value
     */
    @Override
    public void handleXMLElement(String elementName, String content, String attribute) {
        // Handles the three access-only elements here and passes every other name to the shared
        // session handler.
        if (elementName.equals("Terminal")) {
            isConsoleSession = Boolean.parseBoolean(content);
        } else if (elementName.equals("AppTunnelHost")) {
            appTunnelHost = content;
        } else if (elementName.equals("AppTunnelPort")) {
            appTunnelPort = Integer.parseInt(content);
        } else {
            super.handleXMLElement(elementName, content, attribute);
        }

    }

    @Override
    public String getRootTag() {
        return "AccessSession";
    }

    public void setIsTerminal(boolean b) {
        isConsoleSession = b;
    }

    public boolean isTerminalSession() {
        return isConsoleSession;
    }

    public void setIsRemoteWork(boolean isRemoteWork, String emailAddress) {
        this.isRemoteWorkSession = isRemoteWork;
        remoteWorkEmailAddress = emailAddress;
    }

    /**
     * True for a session of the remote work app, where a user reaches their own machine, rather
     * than a technician's session.
     */
    public boolean isRemoteWorkSession() {
        return isRemoteWorkSession;
    }

    public String getRemoteWorkEmailAddress() {
        return remoteWorkEmailAddress;
    }

    @Override
    public void toXML(StringBuffer buffer, int indents) {
        super.toXML(buffer, indents);

        String tabs = TypeUtil.getTabString(indents);

        // Terminal is always written after the shared elements. The port is written with the host
        // even when it is -1.
        buffer.append(tabs).append("<Terminal>").append(Boolean.toString(isConsoleSession)).append("</Terminal>\n");


        if (appTunnelHost != null) {
            buffer.append(tabs).append("<AppTunnelHost>").append(XML14Util.escape(appTunnelHost)).append("</AppTunnelHost>\n");
            buffer.append(tabs).append("<AppTunnelPort>").append(Integer.toString(appTunnelPort)).append("</AppTunnelPort>\n");
        }
    }
}
