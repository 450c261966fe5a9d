/*
 * Carries the launch arguments of the technician session UI as string properties. Setters always
 * write into the held Properties. Getters go through getRelevantProperty, which reads that same
 * object only when the instance was built from serialised bytes, and otherwise reads
 * JWLaunchProperties. A launcher can fill an instance and turn it into XML bytes with
 * getSerialisedProperties; the receiving side rebuilds it with the byte-array constructor so that
 * its getters see those values. Missing keys map to per-getter defaults such as -1, false, "" or
 * null.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.common.properties.WindowBoundsUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import dortanix.updater.JWLaunchProperties;

import utils.string.HexData;

public class TechHelpUIArguments
{
	/**
	 * Every setter writes here; getters read it back only when loadDataFromLocalProperties is
	 * true.
	 */
	private Properties properties;
	
	public static final String KEY_LANGUAGE="TechHelpUiLanguage";
	public static final String KEY_ISMACHINE="TechHelpUiIsMachine";
	public static final String KEY_HOST="TechHelpUiHost";
	public static final String KEY_PORT="TechHelpUiPort";
	public static final String KEY_USERNAME="TechHelpUiUsername";
	public static final String KEY_PASSWORD="TechHelpUiPassword";
	public static final String KEY_MACHINE_PASSWORD="TechHelpMachPassword";
	public static final String KEY_CONNECT_TO_ID="TechHelpUiId";
	public static final String KEY_CONNECT_MACHINE_FILTER="TechHelpUiMFilter";
	public static final String KEY_CONNECT_CUSTOMER_FILTER="TechHelpUiCFilter";
	public static final String KEY_TECHNAME="TechHelpUiTechName";
	public static final String KEY_TECHNAMEHEX="TechHelpUiHexTechName";
	public static final String KEY_SH_RETRY="TechHelpUiRetry";
	public static final String KEY_INIT_SESSION_TYPE="TechHelpUiSessionType";
	public static final String KEY_REQUEST_ACCESS="TechHelpUiRequestAccess";
	public static final String KEY_REQUEST_ACCESS_TIMEOUT="TechHelpUiRequestAccessTimeout";
	public static final String KEY_VIEW_ONLY="TechHelpUiViewOnly";
	public static final String KEY_TT_SESSION_ID="TechHelpUiTTSessionID";
	public static final String KEY_PRE_CONNECTED_ID="TechHelpUiPreConnectedID";
	public static final String KEY_PROXYHOST="TechHelpUiProxyHost";
	public static final String KEY_PROXYPORT="TechHelpUiProxyPort";
	public static final String KEY_USE_CACHED_TRANSLATIONS="TechHelpUiCachedTrans";
	public static final String KEY_WINDOW_BOUNDS="TechHelpUiWindowBounds";
	public static final String KEY_REQUESTED_WINDOWS_SESSION="TechHelpUiWinSession";
	
	// port forward key
	public static final String KEY_PF_HOSTNAME="TechHelpUiPFHost";
	public static final String KEY_PF_PORT="TechHelpUiPFPort";
	
	/**
	 * Picks the source for getters: false (set by the first two constructors) means
	 * JWLaunchProperties, true (set by the byte-array constructor) means the local properties.
	 */
	boolean loadDataFromLocalProperties=false;
	
	/**
	 * Keeps the given object itself, so later setters change the caller's Properties too, while
	 * getters on this instance still read JWLaunchProperties.
	 */
	public TechHelpUIArguments(Properties properties)
	{
		this.properties=properties;
	}
	
	public TechHelpUIArguments()
	{
		this(new Properties());
	}
	
	/**
	 * Expects the XML written by getSerialisedProperties; input that loadFromXML cannot parse ends
	 * in an IOException.
	 */
	public TechHelpUIArguments(byte serialisedProperties[]) throws IOException
	{
		properties=deserialiseProperties(serialisedProperties);
		loadDataFromLocalProperties=true;
	}
	
	/**
	 * In local mode a missing key gives null when allowNull is true and "" otherwise; in launch
	 * mode allowNull picks between the two JWLaunchProperties lookups.
	 */
	private String getRelevantProperty(boolean allowNull,String name)
	{
		if (loadDataFromLocalProperties)
		{
			String value = properties.getProperty(name);
			if (!allowNull && value==null) value="";
			return value;
		}
		if (allowNull)
		{
			return JWLaunchProperties.getPropertyPossiblyNull(name);
		}
		else
		{
			return JWLaunchProperties.getProperty(name);
		}
	}
	
	public Properties getPopulatedProperties()
	{
		return properties;
	}
	
	/**
	 * Writes every property as XML with an empty comment; deserialiseProperties reads that format
	 * back.
	 */
	public byte[] getSerialisedProperties() throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		properties.storeToXML(bout, "");
		return bout.toByteArray();
	}
	
	private static Properties deserialiseProperties(byte dat[]) throws IOException
	{
		ByteArrayInputStream in = new ByteArrayInputStream(dat);
		Properties props = new Properties();
		props.loadFromXML(in);
		return props;
	}
	
	/**
	 * Returns the bytes decoded from the hex text stored by setTTSessionID, or null when the value
	 * is missing or empty.
	 */
	public byte[] getTTSessionID()
	{
		String val = getRelevantProperty(false,KEY_TT_SESSION_ID);
		if (val!=null && val.length()>0) {
			return HexData.hexStringToByteArray(val);
		} else {
			return null;
		}
	}
	
	/**
	 * Null bounds, or bounds without a string form, are ignored and leave any earlier value in
	 * place.
	 */
	public void setWindowBounds(WindowBoundsUtil.DesiredWindowBounds windowBounds)
	{
		if (windowBounds!=null && windowBounds.getStringRepresentation()!=null)
			properties.setProperty(KEY_WINDOW_BOUNDS, windowBounds.getStringRepresentation());
	}
	
	public WindowBoundsUtil.DesiredWindowBounds getWindowBounds()
	{
		String val = getRelevantProperty(false,KEY_WINDOW_BOUNDS);
		System.out.println("[TechClient] Retrieving window bounds as "+val);
		// An empty or missing value gives null instead of being parsed.
		if (val==null || val.length()==0)
			return null;
		return WindowBoundsUtil.DesiredWindowBounds.fromStringRepresentation(val);
	}
	
	public void setTTSessionID(byte sessionID[])
	{
		if (sessionID!=null)
			properties.setProperty(KEY_TT_SESSION_ID, HexData.byteArrayToHexString(sessionID));
	}
	
	public void setInitialSessionScreen()
	{
		setInitialSessionType(0);
	}
	
	public void setInitialSessionFiles()
	{
		setInitialSessionType(1);
	}
	
	public void setInitialSessionDiagnostics()
	{
		setInitialSessionType(2);
	}
	
	/**
	 * Stores the type as decimal text; the three setters above use 0 for screen, 1 for files and 2
	 * for diagnostics.
	 */
	public void setInitialSessionType(int type)
	{
		properties.setProperty(KEY_INIT_SESSION_TYPE, Integer.toString(type));
	}
	
	/**
	 * Returns -1 when no type was set; non-numeric text makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public int getInitialSessionType()
	{
		String val = getRelevantProperty(false,KEY_INIT_SESSION_TYPE);
		if (val==null || val.length()<=0)
			return -1;
		return Integer.parseInt(val);
	}
	
	public void setUseCachedTranslations(boolean useCached)
	{
		properties.setProperty(KEY_USE_CACHED_TRANSLATIONS, Boolean.toString(useCached));
	}
	
	/**
	 * Defaults to true when the key is missing or empty; any text other than "true" (case ignored)
	 * gives false.
	 */
	public boolean isUseCachedTranslations()
	{
		String val = getRelevantProperty(false,KEY_USE_CACHED_TRANSLATIONS);
		if (val==null || val.length()<=0)
			return true;
		return Boolean.parseBoolean(val);
	}
	
	public static void main(String args[])
	{
	}
	
	public void setViewOnly(boolean viewOnly)
	{
		properties.setProperty(KEY_VIEW_ONLY, Boolean.toString(viewOnly));
	}
	
	/**
	 * Like the other boolean getters here, a missing or empty value gives false and only "true"
	 * (case ignored) gives true.
	 */
	public boolean isViewOnly()
	{
		String val = getRelevantProperty(false,KEY_VIEW_ONLY);
		if (val==null || val.length()<=0)
			return false;
		return Boolean.parseBoolean(val);
	}
	
	/**
	 * The port is written only together with a non-null hostname; a null hostname leaves both keys
	 * untouched.
	 */
	public void setPortForwardSettings(String hostname,int port)
	{
		if (hostname!=null)
		{
			properties.setProperty(KEY_PF_HOSTNAME, hostname);
			properties.setProperty(KEY_PF_PORT, Integer.toString(port));
		}
	}
	
	public String getPortForwardHostname()
	{
		return getRelevantProperty(true,KEY_PF_HOSTNAME);
	}
	
	/**
	 * Reads with allowNull, so a missing port gives null and then -1; an empty or non-numeric
	 * value makes parseInt throw.
	 */
	public int getPortForwardPort()
	{
		String val = getRelevantProperty(true,KEY_PF_PORT);
		if (val==null)return -1;
		return Integer.parseInt(val);
	}
	
	public void setRequestAccess(boolean request)
	{
		properties.setProperty(KEY_REQUEST_ACCESS, Boolean.toString(request));
	}
	
	public void setRequestTimeout(long requestTimeout)
	{
		properties.setProperty(KEY_REQUEST_ACCESS_TIMEOUT, Long.toString(requestTimeout));
	}
	
	public boolean isRequestAccess()
	{
		String val = getRelevantProperty(false,KEY_REQUEST_ACCESS);
		if (val==null || val.length()<=0)
			return false;
		return Boolean.parseBoolean(val);
	}
	
	/**
	 * Unlike getPort, parse failures are caught and logged, so both "" and "abc" give 0.
	 */
	public long getRequestAccessTimeout()
	{
		long ret;
		String val = getRelevantProperty(false,KEY_REQUEST_ACCESS_TIMEOUT);
		try
		{
			if (val==null || val.length()<=0)
				ret=0;
			else
				ret=Long.parseLong(val);
		} catch (Throwable t)
		{
			t.printStackTrace();
			ret=0;
		}
		return ret;
	}

	public void setSHRetry(boolean retry)
	{
		properties.setProperty(KEY_SH_RETRY, Boolean.toString(retry));
	}
	
	public boolean isSHRetry()
	{
		String val = getRelevantProperty(false,KEY_SH_RETRY);
		if (val==null || val.length()<=0)
			return false;
		return Boolean.parseBoolean(val);
	}
	
	/**
	 * Stores only the hex form of the name's UTF-8 bytes under KEY_TECHNAMEHEX, so any Unicode
	 * name is kept as plain hex digits. For example, "Al" becomes the hex of bytes 0x41 0x6C.
	 * KEY_TECHNAME is never written here.
	 */
	public void setTechName(String name)
	{
		if (name!=null)
		{
			try
			{
				String hexEncodedVersion = HexData.byteArrayToHexString(name.getBytes("UTF-8"));
				properties.setProperty(KEY_TECHNAMEHEX, hexEncodedVersion);
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Prefers the hex key and falls back to the plain KEY_TECHNAME only when the hex key is
	 * absent. A hex value whose decoding throws gives "" rather than falling back.
	 */
	public String getTechName()
	{
		String val;
		String hexName = getRelevantProperty(true,KEY_TECHNAMEHEX);
		if (hexName==null)
		{
			val = getRelevantProperty(false,KEY_TECHNAME);
		}
		else
		{
			try
			{
				val=new String(HexData.hexStringToByteArray(hexName),"UTF-8");
			} catch (Throwable t)
			{
				t.printStackTrace();
				val = null;
			}
		}
		
		if (val==null || val.length()<=0)
			return "";
		return val;
	}
	
	public void setConnectCustomerOrMachineByID(String id)
	{
		if (id!=null)
			properties.setProperty(KEY_CONNECT_TO_ID, id);
	}
	
	public String getConnectCustomerOrMachineID()
	{
		return getRelevantProperty(false,KEY_CONNECT_TO_ID);
	}

	public void setConnectMachineFilter(String filter)
	{
		if (filter!=null)
			properties.setProperty(KEY_CONNECT_MACHINE_FILTER, filter);
	}
	
	public void setConnectCustomerFilter(String filter)
	{
		if (filter!=null)
			properties.setProperty(KEY_CONNECT_CUSTOMER_FILTER, filter);
	}
	
	public String getMachineFilter()
	{
		return getRelevantProperty(false,KEY_CONNECT_MACHINE_FILTER);
	}
	
	public String getCustomerFilter()
	{
		return getRelevantProperty(false,KEY_CONNECT_CUSTOMER_FILTER);
	}

	/**
	 * Turns an empty or missing password into null, whereas getUsername turns the same case into
	 * "".
	 */
	public String getMachinePassword()
	{
		String val = getRelevantProperty(false,KEY_MACHINE_PASSWORD);
		if (val==null || val.length()<=0)
			return null;
		
		return val;
	}
	
	public void setMachinePassword(String password)
	{
		if (password!=null)
			properties.setProperty(KEY_MACHINE_PASSWORD, password);
	}
	
	public void setUsername(String username)
	{
		if (username!=null)
			properties.setProperty(KEY_USERNAME, username);
	}
	
	public String getUsername()
	{
		String val = getRelevantProperty(false,KEY_USERNAME);
		if (val==null || val.length()<=0)
			return "";

		return val;
	}
	
	public void setPassword(String password)
	{
		if (password!=null)
			properties.setProperty(KEY_PASSWORD, password);
	}
	
	public String getPassword()
	{
		return getRelevantProperty(false,KEY_PASSWORD);
	}
	
	public void setPort(int port)
	{
		properties.setProperty(KEY_PORT, Integer.toString(port));
	}
	
	public int getPort()
	{
		String val = getRelevantProperty(false,KEY_PORT);
		if (val==null || val.length()<=0)
			return -1;
		return Integer.parseInt(val);
	}
	
	public void setHostAndPortFromURL(String url_string) throws MalformedURLException
	{
		if (url_string==null || url_string.length()==0)
		{
			System.out.println("[TechHelpUiArguments] Skipping host and port setting given '"+url_string+"'. Defaulting to "+getHost()+":"+getPort()+".");
			return;
		}
		System.out.println("[TechHelpUiArguments] (setHostAndPortFromURL) Server URL is '"+url_string+"'");
		// A string that already starts with "http", including "https", is used unchanged.
		if (!url_string.startsWith("http"))
			url_string="http://"+url_string;
		// Unparsable input throws MalformedURLException here, before host or port is changed.
		URL url = new URL(url_string);
		String host=url.getHost();
		int port;
		if (url.getPort()==-1)
		{
			if (url.getProtocol().equalsIgnoreCase("https"))
				port=443;
			else
				port=80;
		}
		else
		{
			port=url.getPort();
		}
		// Host and port are written only after parsing has succeeded.
		setHost(host);
		setPort(port);
	}
	
	public void setHost(String host)
	{
		if (host!=null)
			properties.setProperty(KEY_HOST, host);
	}
	
	public String getHost()
	{
		return getRelevantProperty(false,KEY_HOST);
	}
	
	public void setIsMachine(boolean isMachine)
	{
		properties.setProperty(KEY_ISMACHINE, Boolean.toString(isMachine));
	}
	
	public boolean isMachine()
	{
		String val = getRelevantProperty(false,KEY_ISMACHINE);
		if (val==null || val.length()<=0)
			return false;
		return Boolean.parseBoolean(val);
	}

	public void setLanguage(String language)
	{
		if (language!=null)
			properties.setProperty(KEY_LANGUAGE, language);
	}
	
	public String getLanguage()
	{
		return getRelevantProperty(false,KEY_LANGUAGE);
	}

	public void setPreConnectedID(String ID)
	{
		if (ID!=null)
			properties.setProperty(KEY_PRE_CONNECTED_ID, ID);
	}
	
	public String getPreConnectedID()
	{
		return getRelevantProperty(false,KEY_PRE_CONNECTED_ID);
	}

	public void setProxyHost(String proxyhost)
	{
		if (proxyhost!=null)
			properties.setProperty(KEY_PROXYHOST, proxyhost);
	}
	
	public String getProxyHost()
	{
		return getRelevantProperty(false,KEY_PROXYHOST);
	}

	public void setProxyPort(String proxyport)
	{
		if (proxyport!=null)
			properties.setProperty(KEY_PROXYPORT, proxyport);
	}
	
	public String getProxyPort()
	{
		return getRelevantProperty(false,KEY_PROXYPORT);
	}

	public void setRequestedWindowsSessionID(String sessionID)
	{
		if (sessionID!=null)
			properties.setProperty(KEY_REQUESTED_WINDOWS_SESSION, sessionID);
	}
	
	public String getRequestedWindowsSessionID()
	{
		return getRelevantProperty(false,KEY_REQUESTED_WINDOWS_SESSION);
	}
}
