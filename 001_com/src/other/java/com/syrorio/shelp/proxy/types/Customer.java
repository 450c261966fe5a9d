/*
 * Describes one remote customer machine, adding identity, login, location, network, hardware and
 * free-form key/value details to the fields of AbstractMachine. Outside the server JVM the
 * constructor fills in the OS, user name and country from the running process; on the server these
 * arrive only through fromMessage. toMessage and fromMessage must keep the same field order, and
 * fromMessage uses the version to skip fields that older senders did not write. Lookup, display,
 * filtering and equality all work from the details array and the customer ID.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.ServerManagement;
import com.syrorio.shelp.proxy.subservers.customer.APIServerCustomerTypes;

import java.util.LinkedHashMap;
import java.util.Map;

import valriza.message.Message;
import valriza.ostools.OSArch;
import valriza.ostools.OSType;

import utils.osstats.types.BasicInfo;
import utils.ostools.OS;
import utils.string.StringUtil;
import utils.swing.cui.types.ResultPair;

public class Customer extends AbstractMachine {

    /**
     * The kind code tested by isSH (0), isSG (1) and isDemo (2).
     */
    private byte type;
    private BasicInfo hardwareDetails;
    private
    APIServerCustomerTypes.MobileDeviceInfo mobileDeviceInfo;
    private String customerID;
    private long waitingFor; //Time waiting time in milliseconds.
    private String remoteUsername;
    private String country;
    private String requestDomain;
    private String requestURL;
    private String[] localIPs;
    private String localHostname;
    private String wanIP;
    /**
     * Ordered key/value pairs. In toShortString the first entry is shown bare, and
     * getUsefulHumanReadableName can fall back to its value.
     */
    private ResultPair[] detailsKeyValues = new ResultPair[0];
    /**
     * Set only when a message of version 19 or lower carries a text OS summary; getOsSummary
     * prefers it over os.
     */
    private String legacyOSSummary;

    /**
     * Marked transient and never written by toMessage.
     */
    private transient String[] requestedTechFilters = null;
    private transient String[] requestedGroupFilters = null;
    private OS os;

    public Customer(byte type, BasicInfo hardwareDetails) {
        this.type = type;
        this.hardwareDetails = hardwareDetails;
        // On the server JVM the OS, user name and country stay null here and are filled only by
        // fromMessage.
        if (!ServerManagement.isServerJVM()) {
            detectOS();            
            remoteUsername = System.getProperty("user.name");
            // Combines the user.country and user.timezone properties in the form "country
            // (timezone)".
            country = System.getProperty("user.country") + " (" + System.getProperty("user.timezone") + ")";
        }
    }

    public Customer(byte type, String customerID, BasicInfo hardwareDetails) {
        this(type, hardwareDetails);
        setCustomerID(customerID);
    }

    private void detectOS() {
        os = OS.detect();
        // Clearing the legacy summary makes getOsSummary use the detected OS name.
        legacyOSSummary = null;
    }
    
    public OS getOS() {
        return os;
    }

    public Customer(Message m) {
        // Builds through the main constructor with type 0 and no hardware details, then overwrites
        // every field the message carries.
        this((byte) 0, null);
        fromMessage(m);
    }

    @Override
    public Message toMessage() {
        Message m = new Message();
        super.toMessage(m);
        m.append(type);
        // Always written as a nested message, which fromMessage reads only when the version is
        // above 19.
        m.append(os.toMessage());
        m.append(customerID);
        m.append(waitingFor);
        m.append(remoteUsername);
        m.append(country);
        m.append(requestDomain);
        m.append(requestURL);
        // Arrays are written as a count followed by the entries. A null details array writes a
        // count of 0, so the reader creates an empty array.
        if (detailsKeyValues == null) {
            m.append(0);
        }
        else {
            m.append(detailsKeyValues.length);
            for (int i = 0; i < detailsKeyValues.length; ++i) {
                m.append(detailsKeyValues[i].getKey());
                m.append(detailsKeyValues[i].getValue());
            }
        }
        m.append(localHostname);
        // A null localIPs array and an empty one both write a count of 0 and read back as an empty
        // array.
        if (localIPs == null || localIPs.length == 0) {
            m.append(0);
        }
        else {
            m.append(localIPs.length);
            for (String localIP : localIPs) {
                m.append(localIP);
            }
        }
        m.append(wanIP);
        // Optional parts are written as a null message when absent; fromMessage leaves the field
        // unchanged when it reads a null.
        if (hardwareDetails != null) {
            m.append(hardwareDetails.toMessage());
        }
        else {
            m.append((Message) null);
        }
        if (mobileDeviceInfo==null) {
            m.append((Message)null);
        }
        else {
            m.append(mobileDeviceInfo.toMessage());
        }
        return m;
    }

    @Override
    public void fromMessage(Message m) {
        super.fromMessage(m);
        type = m.getNextByte();
        // Versions up to 19 carry the OS as three ints plus a text summary, and that summary is
        // kept for getOsSummary.
        if (version > 19) {
            os = OS.fromMessage(m.getNextMessage());
        }
        else {
            os = OS.generateLegacy(m.getNextInt(), m.getNextInt(), m.getNextInt());
            legacyOSSummary = m.getNextString();
        }
        customerID = m.getNextString();
        waitingFor = m.getNextLong();
        remoteUsername = m.getNextString();
        country = m.getNextString();
        requestDomain = m.getNextString();
        requestURL = m.getNextString();
        int count = m.getNextInt();
        detailsKeyValues = new ResultPair[count];
        for (int i = 0; i < count; ++i) {
            detailsKeyValues[i] = new ResultPair(m.getNextString(), m.getNextString());
        }
        // A version 0 message ends after the details. The hostname, IPs and WAN address come from
        // version 1 on, hardware from version 15 and mobile device info from version 19.
        if (version > 0) {
            localHostname = m.getNextString();
            count = m.getNextInt();
            localIPs = new String[count];
            for (int i = 0; i < count; ++i) {
                localIPs[i] = m.getNextString();
            }
            wanIP = m.getNextString();
            if (version > 14) {

                //Additional hardware details.
                Message hardwareMessage = m.getNextMessage();
                if (hardwareMessage != null) {
                    hardwareDetails = BasicInfo.fromMessage(hardwareMessage);
                }
            }
            if (version > 18) {
                Message deviceInfoMessage = m.getNextMessage();
                if (deviceInfoMessage != null) {
                    mobileDeviceInfo = APIServerCustomerTypes.MobileDeviceInfo.fromMessage(deviceInfoMessage);
                }
            }

        }
    }

    int legacyBaseType = OSType.UNKNOWN.getIndex();
    int legacyVariant = -1;
    int legacy64BitSystem = OSArch.UNKNOWN.getIndex();

    @Override
    public String getRootTag() {
        return "Customer";
    }

    public boolean isSH() {
        return type == 0;
    }

    public boolean isSG() {
        return type == 1;
    }

    public boolean isDemo() {
        return type == 2;
    }

    /**
     * @param customerID the customerID to set
     */
    public void setCustomerID(String customerID) {
        this.customerID = customerID;
    }

    /**
     * @return the waitingFor
     */
    public long getWaitingFor() {
        return waitingFor;
    }

    /**
     * @param waitingFor the waitingFor to set
     */
    public void setWaitingFor(long waitingFor) {
        this.waitingFor = waitingFor;
    }

    public String getRemoteUsername() {
        return remoteUsername;
    }

    public String getWanIP() {
        return wanIP;
    }

    public String getHostname() {
        return localHostname;
    }

    public String[] getLocalIPs() {
        return localIPs;
    }

    public String getCountry() {
        return country;
    }

    public String getRequestDomain() {
        return requestDomain;
    }

    public String getRequestURL() {
        return requestURL;
    }

    public void setDetails(ResultPair... details) {
        detailsKeyValues = details;
    }

    public ResultPair[] getDetails() {
        return detailsKeyValues;
    }

    /**
     * Resolution order: "ID" (in any case when ignoreCase is set) returns customerID, the empty
     * key returns the user and host, and any other key scans the details, returning the value of
     * the first matching key or null.
     */
    public String getValue(String key, boolean ignoreCase) {
        if (key.equals("ID") || (ignoreCase && key.equalsIgnoreCase("id"))) {
            return customerID;
        }
        if (key.isEmpty()) {
            String hostname = getHostname();
            if (hostname == null) {
                return getRemoteUsername();
            }
            // With username "ops" and hostname "pc1" the result is "ops @ pc1"; a null hostname
            // gives just the username.
            return getRemoteUsername() + " @ " + getHostname();
        }
        if (detailsKeyValues == null) {
            return null;
        }
        for (ResultPair detailsKeyValue : detailsKeyValues) {
            if (ignoreCase) {
                if (detailsKeyValue.getKey().equalsIgnoreCase(key)) {
                    return detailsKeyValue.getValue();
                }
            }
            else {
                if (detailsKeyValue.getKey().equals(key)) {
                    return detailsKeyValue.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Joins entries with " / ", so entries A and B give "A / B"; a null array gives an empty
     * string.
     */
    public String getLocalIPsAsString() {
        if (localIPs == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < localIPs.length; ++i) {
            if (i > 0) {
                result.append(" / ");
            }
            result.append(localIPs[i]);
        }
        return result.toString();
    }

    @Override
    public String toString() {
        return toString(true);
    }

    /**
     * Excludes OS and ID
     */
    public String toShortString() {
        // Example: details Name=X and Site=Y give "X (Site:Y)", so the first value stands alone
        // and later pairs are bracketed.
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < detailsKeyValues.length; ++i) {
            if (i > 0) {
                buffer.append(" (").append(detailsKeyValues[i].getKey()).append(":").append(detailsKeyValues[i].getValue()).append(")");
            }
            else {
                buffer.append(detailsKeyValues[i].getValue());
            }
        }
        return buffer.toString();
    }

    /**
     * Writes each detail as " (key:value)", then the OS from the superclass, then the country,
     * user, domain and URL only when they are not blank, and last the ID when includeId is set.
     */
    public String toString(boolean includeId) {
        StringBuilder buffer = new StringBuilder();
        for (ResultPair detailsKeyValue : detailsKeyValues) {
            buffer.append(" (").append(detailsKeyValue.getKey()).append(":").append(detailsKeyValue.getValue()).append(")");
        }
        buffer.append(" (OS:").append(super.toString()).append(")");
        if (!StringUtil.isBlank(country)) {
            buffer.append(" (Country:").append(country).append(")");
        }
        if (!StringUtil.isBlank(remoteUsername)) {
            buffer.append(" (OS User:").append(remoteUsername).append(")");
        }
        if (!StringUtil.isBlank(requestDomain)) {
            buffer.append(" (Domain:").append(requestDomain).append(")");
        }
        if (!StringUtil.isBlank(requestURL)) {
            buffer.append(" (URL:").append(requestURL).append(")");
        }
        if (includeId) {
            buffer.append(" [ID:").append(getCustomerID()).append(":ID]");
        }
        return buffer.toString();
    }

    /**
     * Fallback order: a Name detail in any case, then the user-and-host value from getValue(""),
     * then the value of the first detail, then remoteUsername, then localHostname, and finally the
     * customer ID.
     */
    public String getUsefulHumanReadableName() {
        String nameIfExists = getValue("Name", true);
        if (nameIfExists != null) {
            return nameIfExists;
        }
        nameIfExists = getValue("", true);
        if (nameIfExists != null) {
            return nameIfExists;
        }
        if (detailsKeyValues != null && detailsKeyValues.length > 0) {
            nameIfExists = getValue(detailsKeyValues[0].getKey(), true);
            if (nameIfExists != null) {
                return nameIfExists;
            }
        }
        if (remoteUsername != null) {
            return remoteUsername;
        }
        if (localHostname != null) {
            return localHostname;
        }
        return customerID;

    }

    public String getCustomerID() {
        return customerID;
    }

    public boolean hasDetails() {
        return detailsKeyValues != null && detailsKeyValues.length > 0;
    }

    /**
     * Equality depends only on the customer ID, with two null IDs counted as equal; hashCode
     * agrees by returning 0 for a null ID.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Customer)) {
            return false;
        }
        Customer type = (Customer) o;
        return getCustomerID() == null ? type.getCustomerID() == null : getCustomerID().equals(type.getCustomerID());
    }

    @Override
    public int hashCode() {
        return getCustomerID() == null ? 0 : getCustomerID().hashCode();
    }
    static final String[] firstNames = {"George", "Antony", "Bob", "Phil", "Megatron", "Scott", "Mark", "Tony", "Anderson", "O'Connor"};
    private static final String[] lastNames = {"Prime", "Harrowgate", "Miguel", "Clooney", "Optimus", "Putin", "Blair", "Bush", "Franco"};
    private static final String[] companyNames = {"Sampleworks Ltd", "Brightfield", "Microsoft Monicles", "Byzantine Bakeries and Baggery"};
    static int prev = 0;

    @Override
    public String getOsSummary() {
        // A message of version 19 or lower sets the legacy summary, which then wins over the OS
        // object.
        if (legacyOSSummary != null) {
            return legacyOSSummary;
        }
        return os.getName(OS.OSNameFormat.FULL);
    }

    /**
     * Performed on a customer object...
     *
     * @param filter the filter must be in lower case.
     */
    @Override
    public boolean matchesFilter(String filter) {
        // Each field is lower-cased before the substring test but the filter is used as given,
        // which is why it must already be lower case. Only detail values are searched, not their
        // keys.
        if (super.matchesFilter(filter)) {
            return true;
        }
        if (remoteUsername != null && remoteUsername.toLowerCase().contains(filter)) {
            return true;
        }
        if (country != null && country.toLowerCase().contains(filter)) {
            return true;
        }
        if (requestDomain != null && requestDomain.toLowerCase().contains(filter)) {
            return true;
        }
        if (requestURL != null && requestURL.toLowerCase().contains(filter)) {
            return true;
        }
        if (localIPs != null) {
            for (String s : localIPs) {
                if (s != null && s.toLowerCase().contains(filter)) {
                    return true;
                }
            }
        }
        if (localHostname != null && localHostname.toLowerCase().contains(filter)) {
            return true;
        }
        if (wanIP != null && wanIP.toLowerCase().contains(filter)) {
            return true;
        }
        for (ResultPair s : detailsKeyValues) {
            if (s != null && s.getValue().toLowerCase().contains(filter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The map keeps the array order; a duplicate key keeps its first position but takes the last
     * value.
     */
    public Map<String, String> getDetailsAsMap() {
        LinkedHashMap<String, String> map = new LinkedHashMap<String,String>(4);
        if (detailsKeyValues != null && detailsKeyValues != null) {
            for (ResultPair detailsKeyValue : detailsKeyValues) {
                map.put(detailsKeyValue.getKey(), detailsKeyValue.getValue());
            }
        }
        return map;
    }

    public BasicInfo getHardwareDetails() {
        return hardwareDetails;
    }
    
    public
    APIServerCustomerTypes.MobileDeviceInfo getMobileDeviceInfo(){
        return mobileDeviceInfo;
    }

}
