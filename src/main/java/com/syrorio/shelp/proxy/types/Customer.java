/*
 * Holds what is known about one requester: the request type, OS identity, ID, waiting value, OS
 * user name, country, request domain and URL, ordered detail pairs, hostname, LAN and WAN
 * addresses. The state moves through two paired forms. toMessage and fromMessage write and read a
 * binary Message in one fixed field order. toXML writes tags that handleXMLElement reads back one
 * element at a time, with sizes before the indexed entries. Outside the server JVM the constructor
 * takes OS and user data from the local JVM, and detectNetworkSettings fills the network fields;
 * in-memory one-time filters decide through includesTechnicianInFilter which technicians may see
 * the request.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.ServerManagement;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.MergedTechGroup;
import com.syrorio.shelp.proxy.config.TechUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import dortanix.jwutils.JWGenericOS;
import dortanix.jwutils.JWWindowsOS;

import valriza.message.Message;
import utils.osstats.ip.IpStats;
import utils.osstats.types.BasicInfo;
import utils.ostools.OS;
import utils.swing.cui.types.ResultPair;

/**
 * Represents a requesting user, which can be a support customer, a support
 * group customer or a demo attendee.
 */

public class Customer extends AbstractMachine
{
	/**
	 * Codes stored in the type field; isSH, isSG and isDemo each compare the field against one of
	 * them.
	 */
	public static final byte TYPE_SH = 0, TYPE_SG = 1, TYPE_DEMO = 2;
	private byte type;

	private String customerID;
	private long waitingFor;
	private String remoteUsername, country;
	// domain and URL the request came in through
	private String requestDomain, requestURL;
	private String[] localIPs;
	private String localHostname;
	private String wanIP;
	/**
	 * Parallel arrays: the key at index i pairs with the value at index i. They start empty rather
	 * than null, so toXML, toString, toLogString and matchesFilter can loop over them. The two
	 * setters replace them separately, so callers must keep the value array at least as long as
	 * the key array.
	 */
	private String[] detailsKeys = new String[0], detailsValues = new String[0];
	/**
	 * Integer codes from the OS utility, copied as they are; createTestCustomer and debugSetOSInfo
	 * also set them directly.
	 */
	private int osBaseType, osVariant, osLinuxArch;
	private String osSummary;
	/**
	 * Transient and kept only on this object; neither the message form nor the XML form carries
	 * it.
	 */
	private transient BasicInfo hardwareDetails;
	
	// not serialized
	private transient String[] requestedTechFilters = null,requestedGroupFilters = null;
		
	/**
	 * Reads the OS type index, variant and Linux architecture from the OS utility, and the full
	 * description from the native generic OS instance.
	 */
	private void detectOS() {
		
	    OS.isWindows();
	    
	    osBaseType = OS.detect().getType().getIndex();
	    osVariant = OS.detect().getVariant();
	    osLinuxArch = OS.linux_arch;
	    osSummary = JWGenericOS.getInstance().getOSDescription().getFullName();
	}

	public Customer(byte type)
	{
		// if running on the server, dont take the OS info from this machine
		if (!ServerManagement.isServerJVM()){
			detectOS();
			
		}

		this.type = type;

		// Both values come from JVM system properties; for example user.country "DE" and
		// user.timezone "Europe/Berlin" give "DE (Europe/Berlin)".
		remoteUsername = System.getProperty("user.name");
		country = System.getProperty("user.country") + " (" + System.getProperty("user.timezone") + ")";
	}

	public Customer(Message m)
	{
		// TYPE_SH is only a starting value; fromMessage then overwrites type and every field the
		// constructor set from the local JVM.
		this(TYPE_SH);
		fromMessage(m);
	}

	@Override
	public Message toMessage()
	{
		Message m = new Message();

		// Superclass fields go first; fromMessage reads them back in the same order before the
		// fields below.
		super.toMessage(m);

		m.append(type);
		m.append(osBaseType);
		m.append(osVariant);
		m.append(osLinuxArch);
		m.append(osSummary);
		m.append(customerID);
		m.append(waitingFor);
		m.append(remoteUsername);
		m.append(country);
		m.append(requestDomain);
		m.append(requestURL);

		// A null key array is sent as count 0. Otherwise the count is followed by alternating key
		// and value strings, which fromMessage reads pair by pair.
		if (detailsKeys == null)
			m.append(0);
		else {
			m.append(detailsKeys.length);
			for (int i = 0; i < detailsKeys.length; i++) {
				String key = detailsKeys[i];
				String value = detailsValues[i];
				m.append(key);
				m.append(value);
			}
		}

		// Hostname, the IP count with the IPs, and the WAN IP follow the details; fromMessage
		// reads this block only when version is above zero.
		m.append(localHostname);

		// Null and empty IP arrays are both written as count 0, so the reader gets an empty array
		// in either case.
		if (localIPs == null || localIPs.length == 0)
			m.append(0);
		else {
			m.append(localIPs.length);
			for (String localIP : localIPs) {
				m.append(localIP);
			}

		}
		m.append(wanIP);

		return m;
	}

	@Override
	public void fromMessage(Message m)
	{
		super.fromMessage(m);

		type = m.getNextByte();
		osBaseType = m.getNextInt();
		osVariant = m.getNextInt();
		osLinuxArch = m.getNextInt();
		osSummary = m.getNextString();
		customerID = m.getNextString();
		waitingFor = m.getNextLong();
		remoteUsername = m.getNextString();
		country = m.getNextString();
		requestDomain = m.getNextString();
		requestURL = m.getNextString();

		// Fresh lists rebuild the pairs, so a count of 0 yields empty arrays, never null.
		int count = m.getNextInt();
		List<String> keys = new ArrayList<String>();
		List<String> values = new ArrayList<String>();

		for (int i = 0; i < count; i++) {
			keys.add(m.getNextString());
			values.add(m.getNextString());
		}
		detailsKeys = keys.toArray(new String[keys.size()]);
		detailsValues = values.toArray(new String[values.size()]);
		
		// If version is not above zero, the network block is not read, and hostname, local IPs and
		// WAN IP keep their current values.
		if (version > 0) {
			localHostname = m.getNextString();
			count = m.getNextInt();
			List<String> ips = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				ips.add(m.getNextString());
			}
			localIPs = ips.toArray(new String[ips.size()]);
			wanIP = m.getNextString();
		}

	}

	public Customer(byte type, String customerID)
	{
		this(type);
		setCustomerID(customerID);
	}

	/**
	 * The hardware details stay with this object; they are not part of the message form.
	 */
	public Customer(byte type, BasicInfo hardwareDetails)
	{
		this(type);
		this.hardwareDetails = hardwareDetails;
	}

	public Customer(byte type, String customerID, BasicInfo hardwareDetails)
	{
		this(type, hardwareDetails);
		setCustomerID(customerID);
	}

	public BasicInfo getHardwareDetails()
	{
		return hardwareDetails;
	}

	@Override
	public void toXML(StringBuffer buffer, int tabCount)
	{
		// Each field becomes a tag one level deeper than the Customer element. The superclass
		// fields are nested inside the same element, just before it closes.
		String tabs = TypeUtil.getTabString(tabCount);
		buffer.append(tabs).append("<Customer>\n");

		TypeUtil.append(buffer, "Type", type, tabCount + 1);
		TypeUtil.append(buffer, "OSBaseType", osBaseType, tabCount + 1);
		TypeUtil.append(buffer, "OSVariant", osVariant, tabCount + 1);
		TypeUtil.append(buffer, "OSLinuxArch", osLinuxArch, tabCount + 1);
		TypeUtil.append(buffer, "OSSummary", osSummary, tabCount + 1);
		TypeUtil.append(buffer, "CustomerID", customerID, tabCount + 1);
		TypeUtil.append(buffer, "WaitingFor", waitingFor, tabCount + 1);
		TypeUtil.append(buffer, "RemoteUsername", remoteUsername, tabCount + 1);
		TypeUtil.append(buffer, "Country", country, tabCount + 1);
		TypeUtil.append(buffer, "RequestDomain", requestDomain, tabCount + 1);
		TypeUtil.append(buffer, "RequestURL", requestURL, tabCount + 1);
		// DetailsSize is written before the indexed Key and Value tags so that handleXMLElement
		// allocates the arrays before filling them by the index attribute.
		TypeUtil.append(buffer, "DetailsSize", detailsKeys.length, tabCount + 1);

		for (int i = 0; i < detailsKeys.length; i++) {
			TypeUtil.append(buffer, "Key", detailsKeys[i], Integer.toString(i), tabCount + 1);
			TypeUtil.append(buffer, "Value", detailsValues[i], Integer.toString(i), tabCount + 1);
		}

		TypeUtil.append(buffer, "Hostname", localHostname, tabCount + 1);
		TypeUtil.append(buffer, "WanIP", wanIP, tabCount + 1);
		
		// A null IP array is written with size 0, so reading it back gives an empty array instead
		// of null.
		if (localIPs == null)
			TypeUtil.append(buffer, "IPSize", 0L, tabCount + 1);
		else {
			TypeUtil.append(buffer, "IPSize", localIPs.length, tabCount + 1);
			for (int i = 0; i < localIPs.length; i++) {
				TypeUtil.append(buffer, "IPElement", localIPs[i], Integer.toString(i), tabCount + 1);
			}

		}

		super.toXML(buffer, tabCount + 1);

		buffer.append(tabs).append("</Customer>\n");
	}

	@Override
	public void handleXMLElement(String element, String value, String attribute)
	{
		// Known names are matched exactly, while IPElement, Key and Value are matched by prefix
		// with the index in the attribute. Any other element goes to the superclass.
		if (element.equals("Type"))
			type = Byte.parseByte(value);
		else if (element.equals("OSBaseType"))
			osBaseType = Integer.parseInt(value);
		else if (element.equals("OSVariant"))
			osVariant = Integer.parseInt(value);
		else if (element.equals("OSLinuxArch"))
			osLinuxArch = Integer.parseInt(value);
		else if (element.equals("OSSummary"))
			osSummary = value;
		else if (element.equals("CustomerID"))
			customerID = value;
		else if (element.equals("WaitingFor"))
			waitingFor = Long.parseLong(value);
		else if (element.equals("RemoteUsername"))
			remoteUsername = value;
		else if (element.equals("Country"))
			country = value;
		else if (element.equals("RequestDomain"))
			requestDomain = value;
		else if (element.equals("RequestURL"))
			requestURL = value;
		else if (element.equals("Hostname"))
			localHostname = value;
		else if (element.equals("WanIP"))
			wanIP = value;
		else if (element.equals("IPSize")) {
			// A negative size is clamped to 0, which gives an empty array.
			int size = Integer.parseInt(value);
			localIPs = new String[Math.max(0, size)];
		}
		else if (element.startsWith("IPElement")){
			// Integer.parseInt throws NumberFormatException on a non-numeric attribute. An index
			// outside the allocated array is dropped, as is any element read before its size.
			int index = Integer.parseInt(attribute);
			if (localIPs != null && index >= 0 && index < localIPs.length)
				localIPs[index] = value;
			
		}
		else if (element.equals("DetailsSize")){
			// Both arrays are allocated fresh with the same length, which discards any pairs read
			// earlier.
			int size = Math.max(0, Integer.parseInt(value));
			detailsKeys = new String[size];
			detailsValues = new String[size];
		}
		else if (element.startsWith("Key")){
			int index = Integer.parseInt(attribute);
			if (detailsKeys != null && index >= 0 && index < detailsKeys.length)
				detailsKeys[index] = value;
		}
		else if (element.startsWith("Value")){
			int index = Integer.parseInt(attribute);
			if (detailsValues != null && index >= 0 && index < detailsValues.length)
				detailsValues[index] = value;
		}
		else
			super.handleXMLElement(element, value, attribute);
	}

	/**
	 * Set one-time filters on which technicians and technician groups can see
	 * this request. Each argument is a comma separated list.
	 * 
	 * @param techFilter
	 * @param techGroupFilters
	 */
	public void setOneTimeTechFilters(String techFilter,String techGroupFilters) {
		// Each list is split on commas, for example "alice, bob" into "alice" and " bob". Spaces
		// are trimmed only when matching, and a null argument leaves the earlier filter in place.
		if (techFilter!=null)
			requestedTechFilters = techFilter.split("\\,");
		
		if (techGroupFilters!=null)
			requestedGroupFilters = techGroupFilters.split("\\,");
	}

	/**
	 * @return true if we have filters, meaning only a subset of techs may
	 *         view this support request
	 */
	public boolean hasOneTimeTechFilters() {
		// Either list holding at least one entry counts as a filter.
		return (requestedTechFilters != null && requestedTechFilters.length>0) || (requestedGroupFilters != null && requestedGroupFilters.length>0);
	}

	
	@Override
	public String getRootTag()
	{
		return "Customer";
	}

	public boolean isSH()
	{
		return type == TYPE_SH;
	}

	public boolean isSG()
	{
		return type == TYPE_SG;
	}

	public boolean isDemo()
	{
		return type == TYPE_DEMO;
	}

	public void setCustomerID(String customerID)
	{
		this.customerID = customerID;
	}

	public long getWaitingFor()
	{
		return waitingFor;
	}

	public void setWaitingFor(long waitingFor)
	{
		this.waitingFor = waitingFor;
	}

	public String getRemoteUsername()
	{
		return remoteUsername;
	}

	public void setRemoteUsername(String remoteUsername)
	{
		this.remoteUsername = remoteUsername;
	}

	public void setWanIP(String wanIP)
	{
		this.wanIP = wanIP;
	}

	public String getWanIP()
	{
		return wanIP;
	}

	public String getHostname()
	{
		return localHostname;
	}

	public String[] getLocalIPs()
	{
		return localIPs;
	}

	public String getCountry()
	{
		return country;
	}
	public void setCountry(String country)
	{
		this.country = country;
	}
	public String getRequestDomain()
	{
		return requestDomain;
	}

	public void setRequestDomain(String requestDomain)
	{
		this.requestDomain = requestDomain;
	}

	public String getRequestURL()
	{
		return requestURL;
	}

	public void setRequestURL(String requestURL)
	{
		this.requestURL = requestURL;
	}

	public String[] getDetailsKeys()
	{
		return detailsKeys;
	}

	public void setDetailsKeys(String[] detailsKeys)
	{
		this.detailsKeys = detailsKeys;
	}

	public String[] getDetailsValues()
	{
		return detailsValues;
	}

	public void setDetailsValues(String[] detailsValues)
	{
		this.detailsValues = detailsValues;
	}

	/** The details as key and value pairs, in their order. */
	public ResultPair[] getDetails()
	{
		int count = detailsKeys == null ? 0 : detailsKeys.length;
		ResultPair[] details = new ResultPair[count];
		for (int i = 0; i < count; i++)
			details[i] = new ResultPair(detailsKeys[i], detailsValues[i]);
		return details;
	}

	/**
	 * "ID" returns the customer ID, and with ignoreCase any casing of "id" does too. Each detail
	 * key is tested exactly and then, if asked, case-insensitively, so the first matching entry
	 * wins. With keys {"name","Name"}, getValue("Name", true) returns the value at index 0.
	 */
	public String getValue(String key, boolean ignoreCase)
	{		
		if (key.equals("ID") || (ignoreCase && key.toLowerCase().equals("id")) ) {
			return customerID;
		}
			
			if ( detailsKeys == null) 
				return null;
			
			for (int i = 0; i < detailsKeys.length; i++) {
				if (detailsKeys[i].equals(key))
					return detailsValues[i];
				
				if ( ignoreCase)
					if (detailsKeys[i].toLowerCase().equals(key.toLowerCase()))
						return detailsValues[i];
					
			}

		return null;
	}

	/**
	 * Each detail goes on its own indented line. The OS, user, country, optional domain and URL,
	 * hostname and addresses follow, each preceded by a tab and labelled through Language.get.
	 */
	public String toLogString(int indent)
	{
		StringBuilder buffer = new StringBuilder();

		for (int i = 0; i < indent; i++)
			buffer.append("\t");

		for (int i = 0; i < detailsKeys.length; i++) {

			for (int j = 0; j < indent; j++)
				buffer.append("\t");

			buffer.append(detailsKeys[i]).append(": ").append(detailsValues[i]);

			buffer.append("\n");
		}

		buffer.append("\t").append(Language.get("OPERATING_SYSTEM")).append(": ").append(getOsSummary());

		buffer.append("\t").append(Language.get("USERNAME")).append(": ").append(remoteUsername);

		buffer.append("\t").append(Language.get("COUNTRY")).append(": ").append(country);

		if (requestDomain != null)
			buffer.append("\t").append(Language.get("CONNECT_DOMAIN")).append(": ").append(requestDomain);

		if (requestURL != null)
			buffer.append("\t").append(Language.get("CONNECT_URL")).append(": ").append(requestURL);

		buffer.append("\t").append(Language.get("HOSTNAME")).append(": ").append(localHostname);
		buffer.append("\t").append(Language.get("WAN IP")).append(": ").append(wanIP);
		buffer.append("\t").append(Language.get("LAN IP")).append(": ").append(getLocalIPsAsString());

		return buffer.toString();
	}

	public String getLocalIPsAsString()
	{
		if (localIPs == null)
			return "";

		StringBuilder result = new StringBuilder();

		for (int i = 0; i < localIPs.length; i++) {
			if (i > 0)
				result.append(" / ");

			result.append(localIPs[i]);
		}

		return result.toString();
	}

	@Override
	public String toString()
	{
		return toString(true);
	}
	
	/**
	 * The result starts with each detail as " (key:value)", then " [ID:x:ID]" when includeId is
	 * true, then the superclass text under OS. Country and OS user follow, and domain and URL
	 * appear only when not null.
	 */
	public String toString(boolean includeId)
	{
		StringBuilder buffer = new StringBuilder();

		for (int i = 0; i < detailsKeys.length; i++) {
			buffer.append(" (").append(detailsKeys[i]).append(":").append(detailsValues[i]).append(")");
		}

		if ( includeId)
			buffer.append(" [ID:").append(getCustomerID()).append(":ID]");
		
		buffer.append(" (OS:").append(super.toString()).append(")");
		buffer.append(" (Country:").append(country).append(")");
		buffer.append(" (OS User:").append(remoteUsername).append(")");
		if (requestDomain != null)
			buffer.append(" (Domain:").append(requestDomain).append(")");
		if (requestURL != null)
			buffer.append(" (URL:").append(requestURL).append(")");

		return buffer.toString();
	}

	/**
	 * Tries in turn the "Name" detail in any casing, a detail with an empty key, the value of the
	 * first detail key, the OS user name, and finally the customer ID.
	 */
	public String getUsefulHumanReadableName()
	{
		//check for 'name' ofcourse
		String nameIfExists = getValue("Name", true);
		if ( nameIfExists != null)
			return nameIfExists;
		
		//check for '' with no name system
		nameIfExists = getValue("", true);
		if ( nameIfExists != null)
			return nameIfExists;
		
		
		//check for first - usually used a 1st name
		if ( detailsKeys!=null && detailsKeys.length>0) {
			nameIfExists = getValue(detailsKeys[0], true);
			if ( nameIfExists != null)
				return nameIfExists;
		}
		
		//fallback is remote username
		if ( remoteUsername!=null)
			return remoteUsername;
		
		//ok, we are really desperate here
		return customerID;
	}
	
	public String getCustomerID()
	{
		return customerID;
	}

	public boolean hasDetails()
	{
		return detailsKeys != null && detailsKeys.length > 0;
	}

	/**
	 * Two customers are equal when their customer IDs are equal, whatever their other fields hold.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Customer))
			return false;

		Customer type = (Customer) o;

		return getCustomerID().equals(type.getCustomerID());
	}

	/**
	 * Only the waiting value is copied from the other customer; every other field of this one
	 * stays as it is.
	 */
	public void copyDataFrom(Customer other)
	{
		setWaitingFor(other.getWaitingFor());
	}

	public static Customer fromXML(String xml)
	{
		// Outside the server JVM the constructor fills OS data from the local machine; the OS tags
		// in the XML then overwrite those values.
		Customer customer = new Customer(TYPE_SH);
		TypeUtil.fromXML(xml, customer);
		return customer;
	}

	// names, no effort required!
	static final String[] firstNames = { "George", "Antony", "Bob", "Phil", "Megatron", "Scott", "Mark", "Tony", "Anderson", "O'Connor" };
	private static final String[] lastNames = { "Prime", "Smithfield", "Miguel", "Clooney", "Optimus", "Putin", "Blair", "Bush", "Franco" };
	private static final String[] companyNames = { "Acme Widgets Ltd", "Globex", "Microsoft Monicles", "Byzantine Bakeries and Baggery" };

	static int prev = 0;
	/**
	 * Builds a random sample customer. nextInt(30000) gives 0 to 29999, and Math.max raises 0 to
	 * 1, so the waiting value lies between 1 and 29999. The OS base type (0 to 2) picks the
	 * summary label, and the variant lies between 1 and 7.
	 */
	public static Customer createTestCustomer()
	{
		Customer customer = new Customer(TYPE_SH);
		Random r = new Random();
		
		customer.setCustomerID("" + r.nextLong());
		String name = firstNames[r.nextInt(firstNames.length)] + " " + lastNames[r.nextInt(lastNames.length)];
		String company = companyNames[r.nextInt(companyNames.length)];

		customer.setWaitingFor(r.nextInt(30000));

		customer.setWaitingFor(Math.max(1, customer.getWaitingFor()));

	   customer.osBaseType = r.nextInt(3);
	    customer.osVariant = r.nextInt(7) + 1;

	    switch ( customer.osBaseType) {
	    case 0 :
	    	customer.osSummary = "Windows v" + r.nextInt(1000);
	    	break;
	    case 1 :
	    	customer.osSummary = "MacOS v" + r.nextInt(1000);
	    	break;
	    case 2 :
	    	customer.osSummary = "Linux v" + r.nextInt(1000);
	    	break;
	    default:
	    	break;
	    }
	    
		// Setting three keys and three values keeps the parallel arrays the same length.
		customer.setDetailsKeys( new String[] {"Name" , "Company", "Life"});
		customer.setDetailsValues( new String[] { name, company, "Yes"});

		return customer;
	}

	@Override
	public String getOsSummary()
	{
		return osSummary;
	}

	@Override
	public int getOsBaseType()
	{
		return osBaseType;
	}

	@Override
	public int getOsVariant()
	{
		return osVariant;
	}

	@Override
	public int getOsLinuxArch()
	{
		return osLinuxArch;
	}

	/**
	 * A hostname failure is logged, and localHostname keeps its earlier value. On Windows the
	 * native adapter list supplies the IPs. If that throws or returns null, the generic IpStats
	 * pairs are used instead, keeping the trimmed text before each first '/'.
	 */
	public void detectNetworkSettings()
	{
		try {

			localHostname = JWGenericOS.getInstance().getHostname();
		} catch (Throwable t) {
			System.out.println("[Customer] Unable to use native API query for hostname");
			t.printStackTrace();
		}
		localIPs =null;
		if  ( OS.isWindows() ) {
			try {
				// take windows ip stuff from our native methods
				JWWindowsOS jwWindowsOS = JWWindowsOS.getWindowsInstance();
				JWWindowsOS.NetworkAdapterInfo[] networkInfo = jwWindowsOS.getNetworkInfo();
				if (networkInfo != null) {
					localIPs = new String[networkInfo.length];
					for (int i = 0; i < localIPs.length; i++)
						localIPs[i] = networkInfo[i].ipAddress;
				}

			} catch (Throwable t) {
				System.out.println("[Customer] Unable to use native API query for network stats");
				t.printStackTrace();
				localIPs = null;
			}
		}	

		if (localIPs == null ) {

			// fall back to the utils java based 'generic' method
			
			try {
				String[] pairs = IpStats.getIpMacPairs();
				localIPs = new String[pairs.length];
				for ( int i = 0;i < localIPs.length;i++) {
					localIPs[i] = pairs[i].substring(0, pairs[i].indexOf('/')).trim();
				}
			}
			catch ( Throwable tt) {
				tt.printStackTrace();
			}
		}

		
		if (localIPs == null)
			localIPs = new String[0];
		
		Arrays.sort(localIPs);

	}

	/**
	 * The superclass is checked first. Each field is lowercased, but the filter is not, so only a
	 * filter already in lower case can match text that had capitals. Detail keys are not searched,
	 * only their values.
	 */
	@Override
	public boolean matchesFilter(String filter)
	{
		if ( super.matchesFilter(filter))
			return true;
		
		if ( remoteUsername!=null && remoteUsername.toLowerCase().contains(filter))
			return true;
		
		if ( country!=null && country.toLowerCase().contains(filter))
			return true;
		
		if ( requestDomain!=null && requestDomain.toLowerCase().contains(filter))
			return true;
		
		if ( requestURL!=null && requestURL.toLowerCase().contains(filter))
			return true;
		
		if ( localIPs!=null) {
			for ( String s : localIPs) {
				if ( s!=null && s.toLowerCase().contains(filter))
					return true;			
			}
		}
				
		if ( localHostname!=null && localHostname.toLowerCase().contains(filter))
			return true;
		
		if ( wanIP!=null && wanIP.toLowerCase().contains(filter))
			return true;
		
		for ( String s : detailsValues) {
			if ( s!=null && s.toLowerCase().contains(filter))
				return true;			
		}
	
		return false;
	}

	// sets the OS info directly, for debugging
	public void debugSetOSInfo(int os, int variant, String summary)
	{
		this.osBaseType = os;
		this.osVariant = variant;
		this.osSummary = summary;
	}
	@Override
	public void toProperties(Properties properties){
		// Puts the name chosen by getUsefulHumanReadableName under the "customer" key.
		properties.put("customer", getUsefulHumanReadableName());
	}

	/**
	 * Determines if this tech user should see this customer given the tech users roles.
	 * We use the so called one-time filters set by the customer as a filter
	 * Note: a server admin always sees the customer
	 * 
	 * @param techUser
	 * @param loggedInContext
	 * @return true if the technician may see this customer
	 */
	public boolean includesTechnicianInFilter(TechUser techUser, MergedTechGroup loggedInContext) {
		// A server admin always sees the request, and so does everyone when no one-time filter is
		// set. Otherwise a match in either list is enough. For filters " Alice " and "ops", login
		// "alice" matches; so does a technician in group "OPS". With a null context the group list
		// is skipped.
		if (techUser.isServerAdmin())
			return true;
		
		if (!hasOneTimeTechFilters()) 
			return true;

		boolean haveTechFilter = (requestedTechFilters != null && requestedTechFilters.length>0);
		boolean haveTechGroupFilter = (requestedGroupFilters != null && requestedGroupFilters.length>0);
		
		// look at tech filter client possibly sent to us
		if (haveTechFilter) {
			for (String techFilter : this.requestedTechFilters) {
				if (techFilter != null && techUser.getLogin().toLowerCase().equals(techFilter.trim().toLowerCase()))
					return true;
			}
		}
		
		//look at tech group filters, this user must also be in the correct group
		if (haveTechGroupFilter) {
			for ( String techGroupFilter :  requestedGroupFilters) {
				if ( techGroupFilter!=null && loggedInContext!=null) {
					for (String groupName : loggedInContext.getGroupNames()) {
						if ( groupName!=null && techGroupFilter.trim().equalsIgnoreCase(groupName))
							return true;
					}
				}
			}
		}

		return false;
	}
	

}
