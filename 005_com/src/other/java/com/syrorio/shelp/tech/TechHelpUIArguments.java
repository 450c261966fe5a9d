/*
 * Stores launch arguments for the tech help UI as string key/value pairs. Setters write into a
 * Properties object, which can be handed out as is or serialised to XML bytes. Getters read
 * through one lookup that uses either that same object or the launch properties, depending on
 * loadDataFromLocalProperties; while that flag is false, a value just set here is not what the
 * getters return. Getters parse the text into booleans, numbers, byte arrays or window bounds, and
 * fall back to fixed defaults when a value is missing or empty. The session token and tech name
 * travel as hex text.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.common.properties.DesiredWindowBounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import valriza.string.encoding.HexData;

import dortanix.updater.JWLaunchProperties;

/**
 * @noinspection StringConcatenationMissingWhitespace,DuplicateStringLiteralInspection,DuplicateStringLiteralInspection,
 */
public class TechHelpUIArguments {
    /**
     * Target of every setter, and the getters' source only when loadDataFromLocalProperties is
     * true.
     */
    private Properties properties;
    //return the arguments from the local properties rather than from the launch properties
    boolean loadDataFromLocalProperties = false;

    /**
     * Keeps the given object itself, so later setters also change the caller's Properties.
     */
    public TechHelpUIArguments(Properties properties_) {
        properties = properties_;
    }

    public TechHelpUIArguments() {
        this(new Properties());
    }

    /**
     * Single lookup behind every getter. With local reading, a missing key becomes an empty string
     * unless allowNull is true. Otherwise the launch properties are asked, through the
     * possibly-null variant when allowNull is true. This is why most getters test for both null
     * and empty before parsing.
     */
    private String getRelevantProperty(boolean allowNull, String string) {
        if (loadDataFromLocalProperties) {
            final String value = properties.getProperty(string);
            if (!allowNull && value == null) {
                return "";
            } else {
                return value;
            }
        } else {
            if (allowNull) {
                return JWLaunchProperties.getPropertyPossiblyNull(string);
            } else {
                return JWLaunchProperties.getProperty(string);
            }
        }
    }

    public Properties getPopulatedProperties() {
        return properties;
    }

    /**
     * Writes the whole property set into memory as an XML document with an empty comment;
     * storeToXML encodes it as UTF-8 by default.
     */
    public byte[] getSerialisedProperties() throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        properties.storeToXML(bout, "");
        return bout.toByteArray();
    }

    /**
     * A missing or empty value gives null rather than an empty array; any other text is decoded
     * from hex into raw bytes.
     */
    public byte[] getSessionToken() {
        String val = getRelevantProperty(false, "TechHelpUiTTSessionID");
        if (val != null && val.length() > 0) {
            return HexData.hexStringToByteArray(val);
        }
        return null;
    }

    /**
     * Null bounds change nothing. The maximised flag is written even when the bounds have no
     * string form, in which case any bounds string set earlier stays in place.
     */
    public void setWindowBounds(DesiredWindowBounds windowBounds_) {
        if (windowBounds_ != null) {
            if (windowBounds_.getStringRepresentation() != null) {
                properties.setProperty("TechHelpUiWindowBounds", windowBounds_.getStringRepresentation());
            }
            properties.setProperty("TechHelpUiWindowMax", Boolean.toString(windowBounds_.isMaximized()));
        }
    }

    /**
     * Bounds are rebuilt only from a non-empty string. The maximised text parses as false unless
     * it reads "true" ignoring case, so a missing value gives false. The last two arguments are
     * always -1 here.
     */
    public DesiredWindowBounds getWindowBounds() {
        String val = getRelevantProperty(false, "TechHelpUiWindowBounds");
        String isMaximizedVal = getRelevantProperty(false, "TechHelpUiWindowMax");
        System.out.println("[TechClient] Retrieving window bounds as " + val);
        if (val != null && val.length() != 0) {
            return DesiredWindowBounds.fromStringRepresentation(val,Boolean.parseBoolean(isMaximizedVal), -1,-1);
        }
        return null;
    }

    /**
     * A null token leaves any earlier one in place; the bytes are stored as hex text so
     * getSessionToken can decode them.
     */
    public void setSessionToken(byte[] _sessionID) {
        if (_sessionID != null) {
            properties.setProperty("TechHelpUiTTSessionID", HexData.byteArrayToHexString(_sessionID));
        }
    }

    public void setInitialSessionType(int _type) {
        properties.setProperty("TechHelpUiSessionType", Integer.toString(_type));
    }

    /**
     * Gives -1 when the value is missing or empty; text that is not an integer makes
     * Integer.parseInt throw NumberFormatException.
     */
    public int getInitialSessionType() {
        String val = getRelevantProperty(false, "TechHelpUiSessionType");
        if (val != null && val.length() > 0) {
            return Integer.parseInt(val);
        }
        return -1;
    }

    /**
     * Unlike most boolean getters here, a missing or empty value defaults to true, as with
     * useTabbedSessions.
     */
    public boolean isUseCachedTranslations() {
        String val = getRelevantProperty(false, "TechHelpUiCachedTrans");
        if (val != null && val.length() > 0) {
            return Boolean.parseBoolean(val);
        }
        return true;
    }

    public void setViewOnly(boolean _viewOnly) {
        properties.setProperty("TechHelpUiViewOnly", Boolean.toString(_viewOnly));
    }

    public boolean isViewOnly() {
        String val = getRelevantProperty(false, "TechHelpUiViewOnly");
        if (val != null && val.length() > 0) {
            return Boolean.parseBoolean(val);
        }
        return false;
    }


    /**
     * A null address writes neither key, so this method sets host and port together or not at all.
     */
    public void setPortForwardSettings(String _addr, int _port) {
        if (_addr != null) {
            properties.setProperty("TechHelpUiPFHost", _addr);
            properties.setProperty("TechHelpUiPFPort", Integer.toString(_port));
        }
    }

    public String getPortForwardHostname() {
        return getRelevantProperty(true, "TechHelpUiPFHost");
    }

    /**
     * Reads with allowNull, so only a missing key maps to -1; any text that is present goes
     * straight to Integer.parseInt.
     */
    public int getPortForwardPort() {
        String val = getRelevantProperty(true, "TechHelpUiPFPort");
        if (val == null) {
            return -1;
        }
        return Integer.parseInt(val);
    }

    public void setRequestAccess(boolean _requestAccessEnabled) {
        properties.setProperty("TechHelpUiRequestAccess", Boolean.toString(_requestAccessEnabled));
    }

    public void setRequestTimeout(long _requestTimeout) {
        properties.setProperty("TechHelpUiRequestAccessTimeout", Long.toString(_requestTimeout));
    }

    public void setRequestAccessMessage(String _msg) {
        properties.setProperty("TechHelpUiRequestAccessMessage", _msg);
    }

    public boolean isRequestAccess() {
        String val = getRelevantProperty(false, "TechHelpUiRequestAccess");
        if (val != null && val.length() > 0) {
            return Boolean.parseBoolean(val);
        }
        return false;
    }

    /**
     * Parse errors, for example from "abc", are caught and printed, then fall through to the same
     * 0 that a missing value gives.
     */
    public long getRequestAccessTimeout() {
        String val = getRelevantProperty(false, "TechHelpUiRequestAccessTimeout");
        try {
            if (val != null && val.length() > 0) {
                return Long.parseLong(val);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return 0; //default to no timeout
    }

    public String getRequestAccessMessage() {
        return getRelevantProperty(true, "TechHelpUiRequestAccessMessage");
    }

    public void setSHRetry(boolean _retry) {
        properties.setProperty("TechHelpUiRetry", Boolean.toString(_retry));
    }

    public boolean isSHRetry() {
        String val = getRelevantProperty(false, "TechHelpUiRetry");
        if (val != null && val.length() > 0) {
            return Boolean.parseBoolean(val);
        }
        return false;
    }

    /**
     * For example "Al" becomes the UTF-8 bytes 41 6C and is stored as that hex text.
     */
    public void setTechName(String _techName) {
        if (_techName != null) {
            //store the tech name as hex encoded UTF-8 bytes
            String hexEncodedVersion = HexData.byteArrayToHexString(_techName.getBytes(StandardCharsets.UTF_8));
            properties.setProperty("TechHelpUiHexTechName", hexEncodedVersion);
        }
    }

    /**
     * The plain-text key is read only when the hex key is missing. A hex value that fails to
     * decode gives null without trying the plain key, and any null or empty result ends as an
     * empty string.
     */
    public String getTechName() {
        //prefer to read the tech name in hex form
        String val;
        String hexName = getRelevantProperty(true, "TechHelpUiHexTechName");
        if (hexName == null) {
            //fall back to the plain text tech name if the hex version is not found
            val = getRelevantProperty(false, "TechHelpUiTechName");
        } else {
            try {
                val = new String(HexData.hexStringToByteArray(hexName), StandardCharsets.UTF_8);
            } catch (Throwable t) {
                t.printStackTrace();
                val = null;
            }
        }

        if (val != null && val.length() > 0) {
            return val;
        }
        return "";
    }

    public void setConnectCustomerOrMachineByID(String _id) {
        if (_id != null) {
            properties.setProperty("TechHelpUiId", _id);
        }
    }

    /**
     * Returns the raw value; with local reading a missing id comes back as an empty string, not
     * null, and the filter, host, proxy and pre-connected getters below behave the same way.
     */
    public String getConnectCustomerOrMachineID() {
        return getRelevantProperty(false, "TechHelpUiId");
    }

    public String getMachineFilter() {
        return getRelevantProperty(false, "TechHelpUiMFilter");
    }

    public String getCustomerFilter() {
        return getRelevantProperty(false, "TechHelpUiCFilter");
    }

    /**
     * A missing or empty password maps to null, whereas getPassword returns the raw value.
     */
    public String getMachinePassword() {
        String val = getRelevantProperty(false, "TechHelpMachPassword");
        if (val != null && val.length() > 0) {
            return val;
        }
        return null;
    }

    public void setUsername(String _username) {
        if (_username != null) {
            properties.setProperty("TechHelpUiUsername", _username);
        }
    }

    /**
     * A missing or empty username is normalised to an empty string.
     */
    public String getUsername() {
        String val = getRelevantProperty(false, "TechHelpUiUsername");
        if (val != null && val.length() > 0) {
            return val;
        }
        return "";
    }

    public void setPassword(String _password) {
        if (_password != null) {
            properties.setProperty("TechHelpUiPassword", _password);
        }
    }

    public String getPassword() {
        return getRelevantProperty(false, "TechHelpUiPassword");
    }

    public void setPort(int _port) {
        properties.setProperty("TechHelpUiPort", Integer.toString(_port));
    }

    /**
     * Like getInitialSessionType, gives -1 when the value is missing or empty, and non-numeric
     * text makes parseInt throw.
     */
    public int getPort() {
        String val = getRelevantProperty(false, "TechHelpUiPort");
        if (val != null && val.length() > 0) {
            return Integer.parseInt(val);
        }
        return -1;
    }

    public void setHost(String _host) {
        if (_host != null) {
            properties.setProperty("TechHelpUiHost", _host);
        }
    }

    public String getHost() {
        return getRelevantProperty(false, "TechHelpUiHost");
    }

    public void setIsMachine(boolean _isMachine) {
        properties.setProperty("TechHelpUiIsMachine", Boolean.toString(_isMachine));
    }

    public boolean isMachine() {
        String val = getRelevantProperty(false, "TechHelpUiIsMachine");
        if (val != null && val.length() > 0) {
            return Boolean.parseBoolean(val);
        }
        return false;
    }

    public void setLanguage(String _language) {
        if (_language != null) {
            properties.setProperty("TechHelpUiLanguage", _language);
        }
    }

    public void setPreConnectedSessionID(String _preConnectedSessionID) {
        if (_preConnectedSessionID != null) {
            properties.setProperty("TechHelpUiPreConnectedID", _preConnectedSessionID);
        }
    }

    public String getPreConnectedSessionID() {
        return getRelevantProperty(false, "TechHelpUiPreConnectedID");
    }

    public void setPreConnectedConnectionID(String _preConnectedConnectionID) {
        if (_preConnectedConnectionID != null) {
            properties.setProperty("TechHelpUiPreConnectedConnectionID", _preConnectedConnectionID);
        }
    }

    public String getPreConnectedConnectionID() {
        return getRelevantProperty(false, "TechHelpUiPreConnectedConnectionID");
    }

    public void setProxyHost(String _proxyHost) {
        if (_proxyHost != null) {
            properties.setProperty("TechHelpUiProxyHost", _proxyHost);
        }
    }

    public String getProxyHost() {
        return getRelevantProperty(false, "TechHelpUiProxyHost");
    }

    /**
     * The proxy port is stored as the given text with no parsing, unlike setPort, which takes an
     * int.
     */
    public void setProxyPort(String _proxyPort) {
        if (_proxyPort != null) {
            properties.setProperty("TechHelpUiProxyPort", _proxyPort);
        }
    }

    public String getProxyPort() {
        return getRelevantProperty(false, "TechHelpUiProxyPort");
    }

    public void setRequestedWindowsSessionID(String _requestedWindowsSessionID) {
        if (_requestedWindowsSessionID != null) {
            properties.setProperty("TechHelpUiWinSession", _requestedWindowsSessionID);
        }
    }

    public String getRequestedWindowsSessionID() {
        return getRelevantProperty(false, "TechHelpUiWinSession");
    }

    public void setUseTabbedSessions(boolean _launchTabbedSessions) {
        properties.setProperty("TechHelpUiTabs", Boolean.toString(_launchTabbedSessions));
    }

    /**
     * Defaults to true when the value is missing or empty, so tabs stay on unless "false" or other
     * non-"true" text is set.
     */
    public boolean useTabbedSessions() {
        String val = getRelevantProperty(false, "TechHelpUiTabs");
        if (val != null && val.length() > 0) {
            return Boolean.parseBoolean(val);
        }
        return true;
    }
}
