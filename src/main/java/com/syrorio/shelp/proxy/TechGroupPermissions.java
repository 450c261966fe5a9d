/*
 * Holds one technician group's permission flags, each a boolean whose field initializer gives its
 * default, and moves them between three forms: a positional Message (fromMessage and toMessage
 * must agree on order), an XML element listing only non-default flags (toXML and parseXML, matched
 * to fields by name through reflection), and a merged copy where allowances add up and obligations
 * must be shared. DEFAULTS_INSTANCE supplies the defaults the XML code compares against. Transient
 * fields are kept out of XML. Only boolean fields whose names start with "can" or "must" are
 * merged, so a new flag needs one of those prefixes and the same position in both message methods.
 */
package com.syrorio.shelp.proxy;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import valriza.message.Message;
import utils.xml.XML14Util;

public class TechGroupPermissions {
    /**
     * A fresh instance that nothing in this class changes, so its fields are the defaults that
     * toXML and parseXML compare against. It is transient, so the reflective XML loops skip it,
     * and it is not boolean, so merging skips it too.
     */
    private final transient static TechGroupPermissions DEFAULTS_INSTANCE =
            new TechGroupPermissions();

    /**
     * The prefix of each flag name decides how mergeWithAndCopy combines it: "can" fields are ORed
     * and "must" fields are ANDed, so moving a flag to the other prefix changes merge results. XML
     * tag names are derived from these names too, so renaming a field stops stored XML from
     * matching it.
     */
    boolean canInstallPersistentConnection = true;
    boolean canManagePersistentConnections = true;

    boolean canRemoteSupport = true;
    boolean canRemoteAccess = true;
    boolean canPresent = true;
    boolean canViewOtherConnectedSessions = true;
    boolean canTerminateOtherUsersSessions = true;
    boolean canRemoveCustomersFromQueue = true;
    boolean canUsePortForwarding = true;
    boolean canUseFileTransfer = true;
    boolean canUseDiagnostics = true;
    boolean canUseAppTunnels = true;
    boolean canCaptureAudio = true;
    boolean canEchoText = true;
    boolean canControlSessions = true;
    /**
     * Obligations default to false, so a fresh instance demands nothing and grants every "can"
     * flag except canAdminServer.
     */
    boolean mustRequestControl = false;
    boolean mustRequestScreen = false;
    boolean mustRequestConnection = false;

    boolean canManageRecordings = true;
    boolean canUploadRecordings = true;
    boolean mustAlwaysRecord = false;
    boolean mustAlwaysUploadRecordings = false;
    boolean canRecord = true;
    boolean canViewOwnHistory = true;
    boolean canViewGroupHistory = true;
    boolean canViewAllHistory = true;

    boolean canManageMonitoring = true;
    boolean canViewMonitoring = true;
    boolean canViewScreenshots = true;
    boolean canViewMetrics = true;

    boolean canCopyFiles = true;
    boolean canRunTools = true;
    boolean canRunToolsInSessions = true;

    boolean canManageAlerts = true;
    boolean canViewAllAlerts = true;

    boolean canManageServerEvents = true;

    /**
     * These five fields are network settings: canUseUDP stands alone, while the other four form a
     * one-of-four mode that the setters near the end switch together.
     */
    boolean canUseUDP = true;
    boolean canUseAnyNetworkConnection = true;
    boolean mustUseTCP = false;
    boolean mustUseUDP = false;
    boolean mustUseUDPDirect = false;

    boolean mustLockMachineOnLogout = false;

    boolean canViewTags = true;
    boolean canManageTags = true;
    boolean canAssignTags = true;
    boolean canUseChat = true;
    boolean mustBlankScreen = false;

    /**
     * The notice shown on a blanked screen; null gives the standard notice. Not booleans, so the
     * flag handling (messages, XML, merging) leaves them out.
     */
    public transient String blankMessageTitle;
    public transient String blankMessageMessage;

    /**
     * It has no initializer, so it defaults to false; toXML therefore writes it only when it is
     * true. Its "can" prefix makes it ORed when merging.
     */
    boolean canAdminServer;

    /**
     * Builds a new instance in which each "can" flag is true if either side allows it and each
     * "must" flag is true only if both sides demand it; for example, canRecord false here and true
     * in alt gives true, while mustAlwaysRecord true here and false in alt gives false. Neither
     * input is changed. The reflective loop covers every declared boolean, so new flags are merged
     * without edits; a boolean with neither prefix would keep its default in the copy.
     */
    public TechGroupPermissions mergeWithAndCopy(TechGroupPermissions alt) {
        TechGroupPermissions tmp = new TechGroupPermissions();
        Field[] fields = getClass().getDeclaredFields();
        for (Field field : fields) {
            // Only boolean fields are combined, so the blank-screen strings of the copy stay null.
            if (field.getType() == boolean.class) {
                if (field.getName().startsWith("can")) {
                    field.setAccessible(true);
                    try {
                        field.set(tmp, field.getBoolean(this) || field.getBoolean(alt));
                    }
                    catch (Exception x) {
                        // A failed read or write is only printed; that flag keeps its default in
                        // the copy and the loop moves on to the next field.
                        x.printStackTrace();
                    }
                }
                else if (field.getName().startsWith("must")) {
                    field.setAccessible(true);
                    try {
                        field.set(tmp, field.getBoolean(this) && field.getBoolean(alt));
                    }
                    catch (Exception x) {
                        x.printStackTrace();
                    }
                }
            }
        }
        return tmp;
    }

    /**
     * Turns off direct control and makes viewing require a screen request, leaving other flags as
     * they are. A TechPermissionsHandler built afterwards reports canView false until
     * requestScreenApproved, and canControl and canControlOrRequestControl stay false even after
     * that.
     */
    public void debug() {
        canControlSessions = false;
        mustRequestControl = false;
        mustRequestScreen = true;
    }

    /**
     * Reads the flags back in the exact positional order that toMessage writes them, which differs
     * from the field declaration order; moving a flag in one method but not the other shifts every
     * later value. The first 43 values are read unconditionally, and any field not read keeps its
     * default.
     */
    public static TechGroupPermissions fromMessage(Message m) {
        int index = 0;
        TechGroupPermissions permissions = new TechGroupPermissions();
        permissions.canInstallPersistentConnection = m.getAsBoolean(index++);
        permissions.canManagePersistentConnections = m.getAsBoolean(index++);

        permissions.canViewOtherConnectedSessions = m.getAsBoolean(index++);
        permissions.canTerminateOtherUsersSessions = m.getAsBoolean(index++);
        permissions.canRemoveCustomersFromQueue = m.getAsBoolean(index++);
        permissions.canUsePortForwarding = m.getAsBoolean(index++);
        permissions.canUseFileTransfer = m.getAsBoolean(index++);
        permissions.canUseDiagnostics = m.getAsBoolean(index++);
        permissions.canUseAppTunnels = m.getAsBoolean(index++);
        permissions.canEchoText = m.getAsBoolean(index++);
        permissions.canCaptureAudio = m.getAsBoolean(index++);
        permissions.canRemoteSupport = m.getAsBoolean(index++);
        permissions.canControlSessions = m.getAsBoolean(index++);
        permissions.canRemoteAccess = m.getAsBoolean(index++);
        permissions.canPresent = m.getAsBoolean(index++);
        permissions.mustRequestControl = m.getAsBoolean(index++);
        permissions.mustRequestScreen = m.getAsBoolean(index++);
        permissions.mustRequestConnection = m.getAsBoolean(index++);

        permissions.canManageRecordings = m.getAsBoolean(index++);
        permissions.canUploadRecordings = m.getAsBoolean(index++);
        permissions.mustAlwaysUploadRecordings = m.getAsBoolean(index++);
        permissions.mustAlwaysRecord = m.getAsBoolean(index++);

        permissions.canManageAlerts = m.getAsBoolean(index++);
        permissions.canRecord = m.getAsBoolean(index++);
        permissions.canViewOwnHistory = m.getAsBoolean(index++);
        permissions.canViewGroupHistory = m.getAsBoolean(index++);
        permissions.canViewAllHistory = m.getAsBoolean(index++);

        permissions.canManageMonitoring = m.getAsBoolean(index++);
        permissions.canViewMonitoring = m.getAsBoolean(index++);
        permissions.canViewScreenshots = m.getAsBoolean(index++);
        permissions.canViewMetrics = m.getAsBoolean(index++);

        permissions.canCopyFiles = m.getAsBoolean(index++);
        permissions.canRunTools = m.getAsBoolean(index++);
        permissions.canRunToolsInSessions = m.getAsBoolean(index++);

        permissions.canManageServerEvents = m.getAsBoolean(index++);

        permissions.canViewAllAlerts = m.getAsBoolean(index++);

        permissions.canUseUDP = m.getAsBoolean(index++);
        permissions.canUseAnyNetworkConnection = m.getAsBoolean(index++);
        permissions.mustUseTCP = m.getAsBoolean(index++);
        permissions.mustUseUDP = m.getAsBoolean(index++);
        permissions.mustUseUDPDirect = m.getAsBoolean(index++);

        permissions.mustLockMachineOnLogout = m.getAsBoolean(index++);

        permissions.canAdminServer = m.getAsBoolean(index++);
        // Flags added later follow, when the sender has them.
        if (m.length() > index) {
            permissions.canViewTags = m.getAsBoolean(index++);
            permissions.canManageTags = m.getAsBoolean(index++);
            permissions.canAssignTags = m.getAsBoolean(index++);
            permissions.canUseChat = m.getAsBoolean(index++);
            permissions.mustBlankScreen = m.getAsBoolean(index++);
        }
        return permissions;
    }

    /**
     * Writes 48 booleans in fromMessage's order, always including the five later flags; appending
     * new values after mustBlankScreen keeps every earlier position where fromMessage expects it.
     */
    public Message toMessage() {
        Message m = new Message();
        m.append(canInstallPersistentConnection);
        m.append(canManagePersistentConnections);

        m.append(canViewOtherConnectedSessions);
        m.append(canTerminateOtherUsersSessions);
        m.append(canRemoveCustomersFromQueue);
        m.append(canUsePortForwarding);
        m.append(canUseFileTransfer);
        m.append(canUseDiagnostics);
        m.append(canUseAppTunnels);
        m.append(canEchoText);
        m.append(canCaptureAudio);
        m.append(canRemoteSupport);
        m.append(canControlSessions);
        m.append(canRemoteAccess);
        m.append(canPresent);
        m.append(mustRequestControl);
        m.append(mustRequestScreen);
        m.append(mustRequestConnection);

        m.append(canManageRecordings);
        m.append(canUploadRecordings);
        m.append(mustAlwaysUploadRecordings);
        m.append(mustAlwaysRecord);

        m.append(canManageAlerts);
        m.append(canRecord);
        m.append(canViewOwnHistory);
        m.append(canViewGroupHistory);
        m.append(canViewAllHistory);

        m.append(canManageMonitoring);
        m.append(canViewMonitoring);
        m.append(canViewScreenshots);
        m.append(canViewMetrics);

        m.append(canCopyFiles);
        m.append(canRunTools);
        m.append(canRunToolsInSessions);

        m.append(canManageServerEvents);

        m.append(canViewAllAlerts);

        m.append(canUseUDP);
        m.append(canUseAnyNetworkConnection);
        m.append(mustUseTCP);
        m.append(mustUseUDP);
        m.append(mustUseUDPDirect);

        m.append(mustLockMachineOnLogout);

        m.append(canAdminServer);
        m.append(canViewTags);
        m.append(canManageTags);
        m.append(canAssignTags);
        m.append(canUseChat);
        m.append(mustBlankScreen);
        return m;
    }

    /**
     * Updates gp in place from child elements such as <CanRecord>no</CanRecord>: the tag's first
     * letter is lowercased to give the field name (canRecord), and the element's text sets the
     * flag. Flags with no element keep whatever gp already had, so parsing into a fresh instance
     * pairs with toXML, which writes only non-default flags. Children that are not elements, such
     * as whitespace text, are skipped.
     */
    public static void parseXML(TechGroupPermissions gp, Element techGroupPermissionsElement) {
        NodeList list = techGroupPermissionsElement.getChildNodes();
        for (int i = 0; i < list.getLength(); ++i) {
            Object o = list.item(i);
            if (o instanceof Element) {
                Element childElement = (Element)o;
                String value = XML14Util.getTextContent(childElement);
                String fieldName = childElement.getTagName();
                fieldName = Character.toLowerCase(fieldName.charAt(0)) + fieldName.substring(1);
                try {
                    Field field = gp.getClass().getDeclaredField(fieldName);
                    // Transient fields, namely DEFAULTS_INSTANCE and the blank-screen strings,
                    // cannot be set from XML.
                    if (!Modifier.isTransient(field.getModifiers())) {
                        boolean defaultValue = field.getBoolean(DEFAULTS_INSTANCE);
                        boolean newValue;
                        // An element with null or empty text restores the default rather than
                        // false: <CanRecord></CanRecord> gives true and
                        // <CanAdminServer></CanAdminServer> gives false.
                        if (value == null || value.length() == 0) {
                            newValue = defaultValue;
                        }
                        else {
                            // Only the exact text "yes" gives true; "no", "Yes", "true" or any
                            // other text gives false.
                            newValue = value.equals("yes");
                        }
                        field.setBoolean(gp, newValue);
                    }
                }
                catch (Exception e) {
                    // An unknown tag makes getDeclaredField throw; the exception is printed and
                    // the remaining children are still processed.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Emits only flags that differ from DEFAULTS_INSTANCE, one per line with the first letter of
     * the name uppercased; for example, canRecord false becomes <CanRecord>no</CanRecord> and
     * canAdminServer true becomes <CanAdminServer>yes</CanAdminServer>. A default instance gives
     * just the opening and closing lines. The outer tags take the given indent and each flag line
     * gets one extra tab.
     */
    public String toXML(int indent) {
        String indentString = XML14Util.getIndent(indent);
        StringBuffer result = new StringBuffer();
        result.append(indentString).append("<TechGroupPermissions>\n");
        Field[] fields = getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; ++i) {
            // Both start true, so a field whose two reads both fail compares equal and is not
            // written.
            boolean value = true;
            boolean defaultValue = true;
            // This skips DEFAULTS_INSTANCE and the two strings, for which getBoolean would throw
            // because they are not boolean.
            if (!Modifier.isTransient(fields[i].getModifiers())) {
                try {
                    value = fields[i].getBoolean(this);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    defaultValue = fields[i].getBoolean(DEFAULTS_INSTANCE);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                String fieldName = fields[i].getName();
                fieldName = Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
                if (value != defaultValue) {
                    String setValue = "yes";
                    if (!value) {
                        setValue = "no";
                    }
                    result.append(indentString).append("\t<").append(fieldName).append('>').append(setValue).append("</").append(fieldName).append(">\n");
                }
            }
        }
        result.append(indentString).append("</TechGroupPermissions>\n");
        return result.toString();
    }
    public boolean canViewOtherConnectedSessions() {
        return canViewOtherConnectedSessions;
    }

    public void setCanViewOtherConnectedSessions(boolean canViewOtherConnectedSessions) {
        this.canViewOtherConnectedSessions = canViewOtherConnectedSessions;
    }

    public boolean canRemoveCustomersFromQueue() {
        return canRemoveCustomersFromQueue;
    }

    public void setCanRemoveCustomersFromQueue(boolean canRemoveCustomersFromQueue) {
        this.canRemoveCustomersFromQueue = canRemoveCustomersFromQueue;
    }

    public boolean canRemoteSupport() {
        return canRemoteSupport;
    }

    public void setCanRemoteSupport(boolean canRemoteSupport) {
        this.canRemoteSupport = canRemoteSupport;
    }

    public boolean canControlSessions() {
        return canControlSessions;
    }

    public void setCanControlSessions(boolean canControlSessions) {
        this.canControlSessions = canControlSessions;
    }

    public boolean canRemoteAccess() {
        return canRemoteAccess;
    }

    public void setCanRemoteAccess(boolean canRemoteAccess) {
        this.canRemoteAccess = canRemoteAccess;
    }

    public boolean canPresent() {
        return canPresent;
    }

    public void setCanPresent(boolean canPresent) {
        this.canPresent = canPresent;
    }

    public boolean canTerminateOtherUsersSessions() {
        return canTerminateOtherUsersSessions;
    }

    public void setCanTerminateOtherUsersSessions(boolean canTerminateOtherUsersSessions) {
        this.canTerminateOtherUsersSessions = canTerminateOtherUsersSessions;
    }

    public boolean canUsePortForwarding() {
        return canUsePortForwarding;
    }

    public void setCanUsePortForwarding(boolean canUsePortForwarding) {
        this.canUsePortForwarding = canUsePortForwarding;
    }

    public boolean canUseFileTransfer() {
        return canUseFileTransfer;
    }

    public void setCanUseFileTransfer(boolean canUseFileTransfer) {
        this.canUseFileTransfer = canUseFileTransfer;
    }

    public boolean canCaptureAudio() {
        return canCaptureAudio;
    }

    public void setCanCaptureAudio(boolean canCaptureAudio) {
        this.canCaptureAudio = canCaptureAudio;
    }

    public boolean canEchoText() {
        return canEchoText;
    }

    public void setCanEchoText(boolean canEchoText) {
        this.canEchoText = canEchoText;
    }

    public boolean canUseAppTunnels() {
        return canUseAppTunnels;
    }

    public void setCanUseAppTunnels(boolean canUseAppTunnels) {
        this.canUseAppTunnels = canUseAppTunnels;
    }

    public boolean canUseDiagnostics() {
        return canUseDiagnostics;
    }

    public void setCanUseDiagnostics(boolean canUseDiagnostics) {
        this.canUseDiagnostics = canUseDiagnostics;
    }

    public boolean canInstallPersistentConnection() {
        return canInstallPersistentConnection;
    }

    public boolean canManagePersistentConnections() {
        return canManagePersistentConnections;
    }

    public void setCanInstallPersistentConnection(boolean canInstallPersistentConnection) {
        this.canInstallPersistentConnection = canInstallPersistentConnection;
    }

    public boolean canManageRecordings() {
        return canManageRecordings;
    }

    public void setCanManageRecordings(boolean canManageRecordings) {
        this.canManageRecordings = canManageRecordings;
    }

    public void setCanManagePersistentConnections(boolean canManage) {
        this.canManagePersistentConnections = canManage;
    }

    public boolean mustRequestControl() {
        return mustRequestControl;
    }

    public void setMustRequestControl(boolean canRequest) {
        mustRequestControl = canRequest;
    }

    public boolean mustRequestScreen() {
        return mustRequestScreen;
    }

    public void setMustRequestScreen(boolean mustRequest) {
        mustRequestScreen = mustRequest;
    }

    public boolean mustRequestConnection() {
        return mustRequestConnection;
    }

    public void setMustRequestConnection(boolean mustRequest) {
        mustRequestConnection = mustRequest;
    }

    public boolean mustAlwaysRecord() {
        return mustAlwaysRecord;
    }

    public boolean mustAlwaysUpload() {
        return mustAlwaysUploadRecordings;
    }

    public boolean canUpload() {
        return canUploadRecordings;
    }

    public void setCanUpload(boolean canUpload) {
        this.canUploadRecordings = canUpload;
    }

    public void setMustAlwaysRecord(boolean alwaysRecord) {
        mustAlwaysRecord = alwaysRecord;
    }

    public void setMustAlwaysUploadRecordings(boolean alwaysUpload) {
        mustAlwaysUploadRecordings = alwaysUpload;
    }

    /**
     * Returns true for every group; no field backs it, so it is not sent, stored or merged.
     */
    public boolean canUseVNC() {
        return true;
    }

    public boolean canManageAlerts() {
        return canManageAlerts;
    }

    public void setCanManageAlerts(boolean canManageAlerts) {
        this.canManageAlerts = canManageAlerts;
    }

    public boolean canRecord() {
        return canRecord;
    }

    public void setCanRecord(boolean canRecord) {
        this.canRecord = canRecord;
    }

    public boolean canViewOwnHistory() {
        return canViewOwnHistory;
    }

    public void setCanViewOwnHistory(boolean canViewOwnHistory) {
        this.canViewOwnHistory = canViewOwnHistory;
    }

    public boolean canViewGroupHistory() {
        return canViewGroupHistory;
    }

    public void setCanViewGroupHistory(boolean canViewGroupHistory) {
        this.canViewGroupHistory = canViewGroupHistory;
    }

    public boolean canViewAllHistory() {
        return canViewAllHistory;
    }

    public void setCanViewAllHistory(boolean canViewAllHistory) {
        this.canViewAllHistory = canViewAllHistory;
    }

    public boolean canViewMonitoring() {
        return canViewMonitoring;
    }

    public void setCanViewMonitoring(boolean canViewMonitoring) {
        this.canViewMonitoring = canViewMonitoring;
    }

    public boolean canViewScreenshots() {
        return canViewScreenshots;
    }

    public void setCanViewScreenshots(boolean canViewScreenshots) {
        this.canViewScreenshots = canViewScreenshots;
    }

    public boolean canViewMetrics() {
        return canViewMetrics;
    }

    public void setCanViewMetrics(boolean canViewMetrics) {
        this.canViewMetrics = canViewMetrics;
    }

    public boolean canCopyFiles() {
        return canCopyFiles;
    }

    public void setCanCopyFiles(boolean canCopyFiles) {
        this.canCopyFiles = canCopyFiles;
    }

    public boolean canRunTools() {
        return canRunTools;
    }

    public void setCanRunTools(boolean canRunTools) {
        this.canRunTools = canRunTools;
    }

    public boolean canRunToolsInSessions() {
        return canRunToolsInSessions;
    }

    public void setCanRunToolsInSessions(boolean canRunToolsInSessions) {
        this.canRunToolsInSessions = canRunToolsInSessions;
    }

    public boolean canManageServerEvents() {
        return canManageServerEvents;
    }

    public void setCanManageServerEvents(boolean canManageServerEvents) {
        this.canManageServerEvents = canManageServerEvents;
    }

    public boolean canViewAllAlerts() {
        // Managing alerts implies seeing them all, so this is true when either flag is set, even
        // if canViewAllAlerts itself is false.
        return this.canViewAllAlerts || this.canManageAlerts;
    }

    public void setCanViewAllAlerts(boolean canViewAllAlerts) {
        this.canViewAllAlerts = canViewAllAlerts;
    }

    public boolean canManageMonitoring() {
        return canManageMonitoring;
    }

    public void setCanManageMonitoring(boolean canManageMonitoring) {
        this.canManageMonitoring = canManageMonitoring;
    }

    /**
     * True when any of the three history scopes is allowed.
     */
    public boolean showHistoryTab() {
        return canViewAllHistory || canViewGroupHistory || canViewOwnHistory;
    }

    public boolean canViewTags() {
        return canViewTags;
    }

    public boolean canManageTags() {
        return canManageTags;
    }

    public boolean canAssignTags() {
        return canAssignTags;
    }

    public boolean canUseChat() {
        return canUseChat;
    }

    public void setCanUseChat(boolean canUseChat) {
        this.canUseChat = canUseChat;
    }

    public boolean mustBlankScreen() {
        return mustBlankScreen;
    }

    /**
     * A direct connection to the machine is allowed unless the group pins one network mode.
     */
    public boolean canUseDirectTCP() {
        return canUseAnyNetworkConnection;
    }

    /**
     * The permissions that apply on machines in the given group. Groups keep one set of
     * permissions for all machine groups, so this is a copy of this set.
     */
    public TechGroupPermissions cloneForMachineGroup(String[] machineGroup) {
        // Merging a set with itself leaves each flag unchanged, since x || x and x && x both equal
        // x; machineGroup is not read.
        return mergeWithAndCopy(this);
    }

    public boolean canUseUDP() {
        return canUseUDP;
    }

    public boolean canUseAnyNetworkConnection() {
        return canUseAnyNetworkConnection;
    }

    public boolean mustUseTCP() {
        return mustUseTCP;
    }

    public boolean mustUseUDP() {
        return mustUseUDP;
    }

    public boolean mustUseUDPDirect() {
        return mustUseUDPDirect;
    }

    public void setCanUseUDP(boolean canUseUDP) {
        this.canUseUDP = canUseUDP;
    }

    /**
     * Selects the unrestricted network mode. This setter and the three after it each set one mode
     * flag and clear the other three, so exactly one mode holds after any of them; canUseUDP is
     * left unchanged.
     */
    public void setCanUseAnyNetworkConnection() {
        this.canUseAnyNetworkConnection = true;
        this.mustUseTCP = false;
        this.mustUseUDP = false;
        this.mustUseUDPDirect = false;
    }

    public void setMustUseTCP() {
        this.canUseAnyNetworkConnection = false;
        this.mustUseTCP = true;
        this.mustUseUDP = false;
        this.mustUseUDPDirect = false;
    }

    public void setMustUseUDP() {
        this.canUseAnyNetworkConnection = false;
        this.mustUseTCP = false;
        this.mustUseUDP = true;
        this.mustUseUDPDirect = false;
    }

    public void setMustUseUDPDirect() {
        this.canUseAnyNetworkConnection = false;
        this.mustUseTCP = false;
        this.mustUseUDP = false;
        this.mustUseUDPDirect = true;
    }

    public boolean mustLockMachineOnLogout() {
        return mustLockMachineOnLogout;
    }

    public void setMustLockMachineOnLogout(boolean mustLock) {
        mustLockMachineOnLogout = mustLock;
    }

    public void setCanAdminServer(boolean canAdminServer) {
        this.canAdminServer = canAdminServer;
    }

    public boolean canAdminServer() {
        return canAdminServer;
    }
}
