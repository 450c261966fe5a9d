package com.syrorio.shelp.proxy.config;

import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxGroup;
import com.syrorio.shelp.common.toolbox.ToolBoxGroupRef;
import com.syrorio.shelp.common.toolbox.ToolBoxRegistryAPI;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.DefaultConfiguration;
import com.syrorio.shelp.proxy.ProxyServer;
import com.syrorio.shelp.proxy.alerts.AlertRegistry;
import com.syrorio.shelp.proxy.authentication.TOTPConfig;
import com.syrorio.shelp.proxy.common.TechPrefsFileUtil;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.filters.CustomerFilter;
import com.syrorio.shelp.proxy.types.filters.Filter;
import com.syrorio.shelp.proxy.types.filters.MachineFilter;
import com.syrorio.shelp.util.PatternWrapper;
import com.syrorio.shelp.proxy.config.authentication.LDAPAuthenticationProvider;
import com.syrorio.utils.authentication.LDAPProperties;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.files.AtomicFileOutputStream;
import utils.files.FileUtil;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.CUIFieldRepository;
import utils.xml.XML14Util;
import valriza.message.Message;

/**
 * The server's settings, read from and written to configuration/serverconfig.xml (root element
 * SimpleSuite). Simple settings are the public fields below; each is stored as an element named
 * after the field with its first letter in upper case. Technicians, groups and the lists are
 * stored as nested elements. The technician console gets the same XML through saveToMessage and
 * sends its edits back the same way.
 */
public class ServerConfig {

	public static final String LEGACY_FILENAME = "serverconfig.xml";

	private static final File DEFAULT_FILE = new File("configuration/serverconfig.xml");

	/** Beside the config file, the disclaimer as the server serves it to customers (and peers copy it). */
	private static final String DISCLAIMER_FILENAME = "simplehelpdisclaimer.txt";

	private static ServerConfig current;

	public static ServerConfig get() {
		return current;
	}

	public static void set(ServerConfig config) {
		current = config;
	}

	public static class ServerStartFailureException extends Exception {
		public ServerStartFailureException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public static class HTTPHeader {
		public String name;
		public String value;

		public HTTPHeader(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	public static class RadiusConfig implements com.syrorio.shelp.tech.admin.multiserver.MultiServerPanel.ServerConfiguration {
		public String radiusHostname = "";
		public int radiusPort = 1812;
		public String radiusSecret = "";
		public String radiusAuthProtocol = "PAP";

		/** The row label in the server list: host:port. */
		public String getSummary() {
			return radiusHostname + ":" + radiusPort;
		}
	}

	public static class DNSConfig {
		public boolean enabled;
		public String code;
	}

	public static class BlockedRemoteMachine {
		public String machineID;
		public String name;

		public BlockedRemoteMachine(String machineID, String name) {
			this.machineID = machineID;
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	// ---- simple settings, stored by field name ----
	public LazyPassword serverPassword = new LazyPassword("password");
	public String hostname;
	public String serverLanguage = "en";
	public String condenserForURL = "";
	public String failoverCheckURL;
	public String disclaimer = DefaultConfiguration.DEFAULT_DISCLAIMER;
	public String privacyPolicyURL = "";
	public String queuePassword = "";
	public boolean enabledQueuePassword;
	public boolean enabledRemoteAccess = true;
	public boolean enabledRemoteSupport = true;
	public boolean enabledPresentation = true;
	public boolean enabledMobileAccess = true;
	public boolean enabledServiceRecovery = true;
	public boolean elevateSupportSessions;
	public boolean forwardToHTTPS;
	public boolean redirectDefaultToWelcomePage;
	public boolean remoteCustomersTechPresence;
	public boolean remoteMachinesTechPresence;
	public boolean stopButDontRemoveServices;
	public boolean feature_multiLicense;
	public boolean feature_showPerformanceMetricsTechConsole;
	public String endOfSessionOption = "None";
	public String endOfSessionURL = "";
	public boolean endOfSessionURLSupport;
	public boolean endOfSessionURLAccess;
	public boolean sessionSummaryAllowSkip = true;
	public boolean sessionSummaryTechComment;
	public boolean sessionSummaryCustEmail;
	public String sessionSummaryEmailCustDetail = "";
	public boolean statusPage;
	public boolean statusPageIncludeMachines;
	public boolean statusPageIncludeSessions;
	public boolean statusPageIncludePerformance;
	public boolean autoForgetEnabled;
	public long autoForgetTimeoutMS = 30L * 24 * 3600 * 1000;
	public boolean diskCleanupEnabled;
	public int diskCleanupTimeoutMonths = 12;
	public boolean recordingEncodingEnabled = true;
	public boolean recordingsAutoConvert;
	public boolean mobileSendPushNotifications = true;
	public boolean mobilePushNotificationsIncludeDetails;
	public boolean remoteWorkOSAuthentication;
	public boolean remoteWorkDefaultOSAuthentication;
	public int remoteWorkGroupID = -1;
	public long defaultMachineTimeoutMS = 90000;
	public long appearWaitMS = 60000;
	public long connectWaitMS = 60000;
	public int defaultMaxAudioBitrate = -1;
	public int secureMessengerRouteMapSize = 100000;
	public long maxLogsFileSize = 1024L * 1024 * 1024;
	public boolean archiveLogs = true;
	public boolean compressLogs = true;
	public String keystoreType = "JKS";
	public LazyPassword keystoreStorePassword = new LazyPassword("changeit");
	public LazyPassword keystoreKeyPassword = new LazyPassword("changeit");
	public boolean emailSettingsEnabled;
	public String smtpHost = "";
	public int smtpPort = 25;
	public String smtpUser = "";
	public LazyPassword smtpPassword = new LazyPassword("");
	public String smtpFromName = "";
	public String smtpFromEmail = "";
	public boolean smtpAuthentication;
	public boolean smtpTLS;
	public boolean smtpSSL;
	public boolean ldapEnable;
	public String ldapHostname = "";
	public int ldapPort = 389;
	public String ldapAuthentication = "simple";
	public boolean ldapEnableSSL;
	public String ldapUsername = "";
	public LazyPassword ldapPassword = new LazyPassword("");
	public boolean ldapIsAD;
	public boolean ldapFollowLinks;
	public String ldapGroupClass = "group";
	public String ldapLoginAttribute = "sAMAccountName";
	public String ldapMemberAttribute = "member";
	public boolean radiusEnable;
	public int radiusAttempts = 3;
	public long radiusTimeout = 5000;
	public int radiusStrategy = 0;
	public int radiusStaggeredTimeout = 0;
	public boolean dnsEnabled;
	public String dnsCode;

	// ---- structured settings ----
	/** Null when the ports are to be picked automatically. */
	public int[] portList;
	/** "ip:port" entries, or null. */
	public String[] ipPortPairsList;
	/** The IPs named in ipPortPairsList. */
	public String[] ipList;
	public PatternWrapper[] techRestrictions = {new PatternWrapper("*", false)};
	public PatternWrapper[] statusPageRestrictions = {};
	public PatternWrapper[] apiRestrictions = {};
	public Pattern[] blockedURLPatterns;
	public List<HTTPHeader> httpHeaders = new ArrayList<HTTPHeader>();
	public RadiusConfig[] radiusConfigs = {};
	public List<BlockedRemoteMachine> blockedRemoteAccessMachines = new ArrayList<BlockedRemoteMachine>();
	public Properties emailProperties = new Properties();
	public String[] remoteWorkOSFilter = {};
	public TechUser[] technicians = {};
	public TechUser[] anonymousTechnicians = {};
	public TechGroup[] groups = {};
	public TechGroup serverAdminGroup = new TechGroup(TechUser.QUANEVIK_ADMIN_GROUP_ID, "Server Administrators");
	public TechUser serverAdmin = new TechUser(TechUser.QUANEVIK_ADMIN_ID, OemBranding.OEM_ADMIN_USERNAME, OemBranding.OEM_ADMIN_USERNAME, null, "", false, true, true);

	private transient String detailsXML = null;
	private transient long lastLoadTime = System.currentTimeMillis();

	public ServerConfig() {
		serverAdmin.setGroups(new TechGroup[] {serverAdminGroup});
	}

	// ---- loading ----

	public void loadConfig(File file) throws Exception {
		AtomicFileOutputStream.prepareForReading(file);
		loadConfig(FileUtil.readFileAsStringUTF8(file));
		writeDisclaimer(file);
	}

	public void loadConfig(String xml) throws Exception {
		parse(XML14Util.parseXML(xml.trim()));
		lastLoadTime = System.currentTimeMillis();
	}

	private void parse(Element root) throws Exception {
		readFields(root, this);
		ArrayList<Integer> ports = new ArrayList<Integer>();
		for (Element e : XML14Util.getChildren(root, "Port")) {
			String text = e.getTextContent().trim();
			if (text.length() > 0 && !text.equalsIgnoreCase("Auto")) {
				ports.add(Integer.parseInt(text));
			}
		}
		portList = null;
		if (!ports.isEmpty()) {
			portList = new int[ports.size()];
			for (int i = 0; i < portList.length; i++) {
				portList[i] = ports.get(i);
			}
		}
		ipPortPairsList = texts(root, "IpPort");
		if (ipPortPairsList.length == 0) {
			ipPortPairsList = null;
		}
		recreateIpAndPortLists();
		Element password = XML14Util.getChild(root, "Password");
		if (password != null) {
			serverPassword = (LazyPassword) lazy(LazyPassword.class, password);
		}
		techRestrictions = patterns(texts(root, "TechRestriction"));
		if (techRestrictions.length == 0) {
			techRestrictions = new PatternWrapper[] {new PatternWrapper("*", false)};
		}
		statusPageRestrictions = patterns(texts(root, "StatusPageRestriction"));
		apiRestrictions = patterns(texts(root, "APIRestriction"));
		String[] blocked = texts(root, "BlockedURL");
		blockedURLPatterns = new Pattern[blocked.length];
		for (int i = 0; i < blocked.length; i++) {
			blockedURLPatterns[i] = Pattern.compile(blocked[i]);
		}
		remoteWorkOSFilter = texts(root, "RemoteWorkOSFilter");
		httpHeaders = new ArrayList<HTTPHeader>();
		for (Element e : XML14Util.getChildren(root, "HTTPHeader")) {
			httpHeaders.add(new HTTPHeader(XML14Util.getChildText(e, "Name", ""), XML14Util.getChildText(e, "Value", null)));
		}
		ArrayList<RadiusConfig> radius = new ArrayList<RadiusConfig>();
		for (Element e : XML14Util.getChildren(root, "RadiusServer")) {
			RadiusConfig rc = new RadiusConfig();
			readFields(e, rc);
			radius.add(rc);
		}
		radiusConfigs = radius.toArray(new RadiusConfig[0]);
		blockedRemoteAccessMachines = new ArrayList<BlockedRemoteMachine>();
		for (Element e : XML14Util.getChildren(root, "BlockedMachine")) {
			blockedRemoteAccessMachines.add(new BlockedRemoteMachine(e.getAttribute("id"), e.getTextContent()));
		}
		emailProperties = new Properties();
		for (Element e : XML14Util.getChildren(root, "EmailProperty")) {
			emailProperties.setProperty(e.getAttribute("name"), e.getTextContent());
		}
		Element details = XML14Util.getChild(root, "CustomerDetails");
		detailsXML = details == null ? null : innerXML(details);

		ArrayList<TechGroup> groupList = new ArrayList<TechGroup>();
		for (Element e : XML14Util.getChildren(root, "TechGroup")) {
			groupList.add(readGroup(e));
		}
		groups = groupList.toArray(new TechGroup[0]);
		Element adminGroup = XML14Util.getChild(root, "AdminGroup");
		if (adminGroup != null) {
			serverAdminGroup = readGroup(XML14Util.getChild(adminGroup, "TechGroup"));
		}
		// The administrator's two-factor sign-in, under the names the admin console (com.syrorio.admin.Admin) removes
		serverAdminGroup.setMultiTierApp(Boolean.parseBoolean(XML14Util.getChildText(root, "AdminAppAuthentication", "false").trim()));
		serverAdminGroup.setMultiTierEmail(Boolean.parseBoolean(XML14Util.getChildText(root, "AdminTwoTier", "false").trim()));
		serverAdmin.setGroups(new TechGroup[] {serverAdminGroup});
		Element adminKey = XML14Util.getChild(root, "AdminTOTPKey");
		if (adminKey != null) {
			serverAdmin.setTOTPKey((LazyEncryptedPassword) lazy(LazyEncryptedPassword.class, adminKey));
		}
		String adminEmail = XML14Util.getChildText(root, "AdminEmail", null);
		if (adminEmail != null) {
			serverAdmin.setEmail(adminEmail);
		}
		technicians = readTechnicians(root, "Technician", getAllTechGroups());
		anonymousTechnicians = readTechnicians(root, "AnonymousTechnician", getAllTechGroups());
	}

	private static String[] texts(Element parent, String name) {
		ArrayList<String> list = new ArrayList<String>();
		for (Element e : XML14Util.getChildren(parent, name)) {
			String text = e.getTextContent().trim();
			if (text.length() > 0) {
				list.add(text);
			}
		}
		return list.toArray(new String[0]);
	}

	private static PatternWrapper[] patterns(String[] simpleRegexes) {
		PatternWrapper[] result = new PatternWrapper[simpleRegexes.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = new PatternWrapper(simpleRegexes[i], true);
		}
		return result;
	}

	private static String innerXML(Element e) throws Exception {
		StringBuilder sb = new StringBuilder();
		NodeList nodes = e.getChildNodes();
		javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				java.io.StringWriter w = new java.io.StringWriter();
				t.transform(new javax.xml.transform.dom.DOMSource(nodes.item(i)), new javax.xml.transform.stream.StreamResult(w));
				sb.append(w).append('\n');
			}
		}
		return sb.toString();
	}

	private static TechGroup readGroup(Element e) {
		TechGroup group = new TechGroup(Integer.parseInt(e.getAttribute("id")), e.getAttribute("name"));
		readFields(e, group);
		Element permissions = XML14Util.getChild(e, "TechGroupPermissions");
		if (permissions != null) {
			com.syrorio.shelp.proxy.TechGroupPermissions.parseXML(group.getPermissions(), permissions);
		}
		group.setCustomerFilters(readFilters(e, "CustomerFilter", CustomerFilter.class).toArray(new CustomerFilter[0]));
		group.setMachineFilters(readFilters(e, "MachineFilter", MachineFilter.class).toArray(new MachineFilter[0]));
		ArrayList<ArrayList<String>> allowed = new ArrayList<ArrayList<String>>();
		for (Element path : XML14Util.getChildren(e, "AllowedMachineGroup")) {
			allowed.add(new ArrayList<String>(Arrays.asList(texts(path, "Name"))));
		}
		group.setRemoteAccessGroupRestrictions(allowed);
		Element ldap = XML14Util.getChild(e, "LDAPProperties");
		if (ldap != null) {
			LDAPProperties props = new LDAPProperties();
			props.baseDN = XML14Util.getChildText(ldap, "BaseDN", null);
			props.filter = XML14Util.getChildText(ldap, "Filter", null);
			String[] names = texts(ldap, "Group");
			props.groups = names.length == 0 ? null : names;
			group.setLdapProperties(props);
		}
		return group;
	}

	private static <T extends Filter> ArrayList<T> readFilters(Element parent, String name, Class<T> type) {
		ArrayList<T> list = new ArrayList<T>();
		for (Element e : XML14Util.getChildren(parent, name)) {
			try {
				T filter = type.getDeclaredConstructor().newInstance();
				filter.loadFromXML(e);
				list.add(filter);
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
		return list;
	}

	private static TechUser[] readTechnicians(Element root, String name, TechGroup[] groups) {
		ArrayList<TechUser> list = new ArrayList<TechUser>();
		for (Element e : XML14Util.getChildren(root, name)) {
			TechUser user = new TechUser(Integer.parseInt(e.getAttribute("id")));
			readFields(e, user);
			user.setGroups(groupsByID(texts(e, "InGroup"), groups));
			user.setGroupsToAdmin(groupsByID(texts(e, "AdminOfGroup"), groups));
			user.setCustomerFilters(readFilters(e, "CustomerFilter", CustomerFilter.class).toArray(new CustomerFilter[0]));
			Element machineFilter = XML14Util.getChild(e, "MachineFilters");
			if (machineFilter != null) {
				user.getMachineFilters().setType(Integer.parseInt(machineFilter.getAttribute("type")));
				user.getMachineFilters().setAdvancedFilters(readFilters(machineFilter, "MachineFilter", MachineFilter.class).toArray(new Filter[0]));
			}
			list.add(user);
		}
		return list.toArray(new TechUser[0]);
	}

	private static TechGroup[] groupsByID(String[] ids, TechGroup[] groups) {
		ArrayList<TechGroup> result = new ArrayList<TechGroup>();
		for (String id : ids) {
			for (TechGroup g : groups) {
				if (g.getGroupID() == Integer.parseInt(id)) {
					result.add(g);
				}
			}
		}
		return result.toArray(new TechGroup[0]);
	}

	// ---- simple fields by reflection ----

	/** Whether a field is stored by name; the server password is stored as Password. */
	private static boolean isStoredByName(Field f) {
		return !Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers()) && isSimple(f.getType())
				&& !(f.getDeclaringClass() == ServerConfig.class && f.getName().equals("serverPassword"));
	}

	private static boolean isSimple(Class<?> type) {
		return type == boolean.class || type == int.class || type == long.class || type == String.class
				|| type == LazyPassword.class || type == LazyEncryptedPassword.class || type == LazyHashPassword.class;
	}

	private static String tag(Field f) {
		return Character.toUpperCase(f.getName().charAt(0)) + f.getName().substring(1);
	}

	/** A stored password: encrypted when the element says so, plain text otherwise. */
	private static Object lazy(Class<?> type, Element e) {
		String text = e.getTextContent();
		boolean encrypted = "yes".equals(e.getAttribute("encrypted"));
		if (type == LazyHashPassword.class) {
			return new LazyHashPassword(text);
		} else if (type == LazyEncryptedPassword.class) {
			return encrypted ? new LazyEncryptedPassword(text, false) : new LazyEncryptedPassword(text);
		}
		return encrypted ? new LazyPassword(text, false) : new LazyPassword(text);
	}

	private static void readFields(Element parent, Object target) {
		for (Field f : target.getClass().getDeclaredFields()) {
			if (!isStoredByName(f)) {
				continue;
			}
			Element e = XML14Util.getChild(parent, tag(f));
			if (e == null) {
				continue;
			}
			try {
				f.setAccessible(true);
				String text = e.getTextContent();
				Class<?> type = f.getType();
				if (type == boolean.class) {
					f.setBoolean(target, text.trim().equalsIgnoreCase("true") || text.trim().equalsIgnoreCase("on"));
				} else if (type == int.class) {
					f.setInt(target, Integer.parseInt(text.trim()));
				} else if (type == long.class) {
					f.setLong(target, Long.parseLong(text.trim()));
				} else if (type == String.class) {
					f.set(target, text);
				} else {
					f.set(target, lazy(type, e));
				}
			} catch (Exception x) {
				System.out.println("[ServerConfig] Ignoring bad value for " + tag(f) + " (" + x + ")");
			}
		}
	}

	private static void writeFields(StringBuffer sb, Object source, int tabs) {
		for (Field f : source.getClass().getDeclaredFields()) {
			if (!isStoredByName(f)) {
				continue;
			}
			try {
				f.setAccessible(true);
				Object value = f.get(source);
				if (value instanceof LazyPassword) {
					value = ((LazyPassword) value).getEncryptedPassword();
				} else if (value instanceof LazyEncryptedPassword) {
					value = ((LazyEncryptedPassword) value).getEncryptedPassword();
				} else if (value instanceof LazyHashPassword) {
					value = ((LazyHashPassword) value).getHashedPassword();
				}
				if (value == null) {
					continue;
				}
				String attribute = LazyPassword.class == f.getType() || LazyEncryptedPassword.class == f.getType() ? " encrypted=\"yes\"" : "";
				sb.append(XML14Util.getIndent(tabs)).append('<').append(tag(f)).append(attribute).append('>')
						.append(XML14Util.escape(value.toString())).append("</").append(tag(f)).append(">\n");
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
	}

	// ---- saving ----

	private void appendTechnicians(StringBuffer sb, String name, TechUser[] users) {
		for (TechUser user : users) {
			sb.append("\t<").append(name).append(" id=\"").append(user.getUserID()).append("\">\n");
			writeFields(sb, user, 2);
			for (TechGroup g : user.getGroups()) {
				appendXmlTag(sb, "InGroup", g.getGroupID(), 2);
			}
			for (TechGroup g : user.getGroupsToAdmin()) {
				appendXmlTag(sb, "AdminOfGroup", g.getGroupID(), 2);
			}
			for (CustomerFilter f : user.getCustomerFilters()) {
				f.saveToXML(sb, 2);
			}
			sb.append("\t\t<MachineFilters type=\"").append(user.getMachineFilters().getType()).append("\">\n");
			Filter[] advanced = user.getMachineFilters().getAdvancedFilters();
			for (int i = 0; advanced != null && i < advanced.length; i++) {
				advanced[i].saveToXML(sb, 3);
			}
			sb.append("\t\t</MachineFilters>\n");
			sb.append("\t</").append(name).append(">\n");
		}
	}

	private static void appendGroup(StringBuffer sb, TechGroup group, int tabs) {
		String indent = XML14Util.getIndent(tabs);
		sb.append(indent).append("<TechGroup id=\"").append(group.getGroupID()).append("\" name=\"")
				.append(XML14Util.escape(group.getName())).append("\">\n");
		writeFields(sb, group, tabs + 1);
		sb.append(group.getPermissions().toXML(tabs + 1));
		for (int i = 0; group.getCustomerFilters() != null && i < group.getCustomerFilters().length; i++) {
			group.getCustomerFilters()[i].saveToXML(sb, tabs + 1);
		}
		for (int i = 0; group.getMachineFilters() != null && i < group.getMachineFilters().length; i++) {
			group.getMachineFilters()[i].saveToXML(sb, tabs + 1);
		}
		for (ArrayList<String> path : group.getRemoteAccessGroupRestrictions()) {
			sb.append(indent).append("\t<AllowedMachineGroup>\n");
			for (String name : path) {
				appendXmlTag(sb, "Name", name, tabs + 2);
			}
			sb.append(indent).append("\t</AllowedMachineGroup>\n");
		}
		LDAPProperties ldap = group.getLDAPProperties();
		if (ldap != null) {
			sb.append(indent).append("\t<LDAPProperties>\n");
			appendXmlTag(sb, "BaseDN", ldap.baseDN, tabs + 2);
			appendXmlTag(sb, "Filter", ldap.filter, tabs + 2);
			for (int i = 0; ldap.groups != null && i < ldap.groups.length; i++) {
				appendXmlTag(sb, "Group", ldap.groups[i], tabs + 2);
			}
			sb.append(indent).append("\t</LDAPProperties>\n");
		}
		sb.append(indent).append("</TechGroup>\n");
	}

	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<SimpleSuite>\n");
		writeFields(sb, this, 1);
		sb.append("\t<Password encrypted=\"yes\">").append(XML14Util.escape(serverPassword.getEncryptedPassword())).append("</Password>\n");
		if (portList == null && ipPortPairsList == null) {
			appendXmlTag(sb, "Port", "Auto", 1);
		}
		for (int i = 0; portList != null && i < portList.length; i++) {
			appendXmlTag(sb, "Port", portList[i], 1);
		}
		for (int i = 0; ipPortPairsList != null && i < ipPortPairsList.length; i++) {
			appendXmlTag(sb, "IpPort", ipPortPairsList[i], 1);
		}
		for (PatternWrapper p : techRestrictions) {
			appendXmlTag(sb, "TechRestriction", p.getRegularExpression(), 1);
		}
		for (PatternWrapper p : statusPageRestrictions) {
			appendXmlTag(sb, "StatusPageRestriction", p.getRegularExpression(), 1);
		}
		for (PatternWrapper p : apiRestrictions) {
			appendXmlTag(sb, "APIRestriction", p.getRegularExpression(), 1);
		}
		for (int i = 0; blockedURLPatterns != null && i < blockedURLPatterns.length; i++) {
			appendXmlTag(sb, "BlockedURL", blockedURLPatterns[i].pattern(), 1);
		}
		for (String filter : remoteWorkOSFilter) {
			appendXmlTag(sb, "RemoteWorkOSFilter", filter, 1);
		}
		for (HTTPHeader header : httpHeaders) {
			sb.append("\t<HTTPHeader>\n");
			appendXmlTag(sb, "Name", header.name, 2);
			appendXmlTag(sb, "Value", header.value, 2);
			sb.append("\t</HTTPHeader>\n");
		}
		for (RadiusConfig rc : radiusConfigs) {
			sb.append("\t<RadiusServer>\n");
			writeFields(sb, rc, 2);
			sb.append("\t</RadiusServer>\n");
		}
		for (BlockedRemoteMachine m : blockedRemoteAccessMachines) {
			sb.append("\t<BlockedMachine id=\"").append(XML14Util.escape(m.machineID)).append("\">")
					.append(XML14Util.escape(m.name)).append("</BlockedMachine>\n");
		}
		for (String key : emailProperties.stringPropertyNames()) {
			sb.append("\t<EmailProperty name=\"").append(XML14Util.escape(key)).append("\">")
					.append(XML14Util.escape(emailProperties.getProperty(key))).append("</EmailProperty>\n");
		}
		sb.append("\t<CustomerDetails>\n").append(getDetailsAsXML()).append("\t</CustomerDetails>\n");
		sb.append("\t<AdminGroup>\n");
		appendGroup(sb, serverAdminGroup, 2);
		sb.append("\t</AdminGroup>\n");
		appendXmlTag(sb, "AdminAppAuthentication", "" + serverAdminGroup.isMultiTierApp(), 1);
		appendXmlTag(sb, "AdminTwoTier", "" + serverAdminGroup.isMultiTierEmail(), 1);
		if (serverAdmin.getTOTPKey() != null && serverAdmin.getTOTPKey().getEncryptedPassword() != null) {
			sb.append("\t<AdminTOTPKey encrypted=\"yes\">").append(XML14Util.escape(serverAdmin.getTOTPKey().getEncryptedPassword())).append("</AdminTOTPKey>\n");
		}
		appendXmlTag(sb, "AdminEmail", serverAdmin.getEmail(), 1);
		for (TechGroup group : groups) {
			appendGroup(sb, group, 1);
		}
		appendTechnicians(sb, "Technician", technicians);
		appendTechnicians(sb, "AnonymousTechnician", anonymousTechnicians);
		sb.append("</SimpleSuite>\n");
		return sb.toString();
	}

	public void saveToConfig(File file) throws IOException {
		file.getParentFile().mkdirs();
		AtomicFileOutputStream out = new AtomicFileOutputStream(file);
		try {
			out.write(toXML().getBytes(StandardCharsets.UTF_8));
		} finally {
			FileUtil.robustClose(out);
		}
		writeDisclaimer(file);
	}

	private void writeDisclaimer(File configFile) throws IOException {
		FileUtil.writeFileAsStringUTF8(new File(configFile.getAbsoluteFile().getParentFile(), DISCLAIMER_FILENAME), disclaimer == null ? "" : disclaimer);
	}

	public void saveToDefaultFile() throws IOException {
		saveToConfig(DEFAULT_FILE);
	}

	public String printConfig() {
		return toXML();
	}

	/** The configuration as sent to and from the technician console: its whole XML. */
	public void saveToMessage(ProxyServer server, Message m, boolean serverSide) {
		m.append(toXML());
	}

	/**
	 * Reads what saveToMessage wrote. On the technician's side (serverSide false) this becomes the
	 * configuration that get() returns there.
	 */
	public void fromMessage(Message m, boolean serverSide) throws Exception {
		loadConfig(m.getAsString(0));
		if (!serverSide) {
			set(this);
		}
	}

	// ---- queries ----

	public long getLastLoadTime() {
		return lastLoadTime;
	}

	/** With ip:port pairs, ipList and portList become the pairs' IPs and (distinct) ports. */
	public void recreateIpAndPortLists() {
		if (ipPortPairsList == null) {
			ipList = null;
			return;
		}
		ipList = new String[ipPortPairsList.length];
		ArrayList<Integer> ports = new ArrayList<Integer>();
		for (int i = 0; i < ipList.length; i++) {
			ipList[i] = getHostFromIpAndPort(ipPortPairsList[i]);
			if (!ports.contains(getPortFromIpAndPort(ipPortPairsList[i]))) {
				ports.add(getPortFromIpAndPort(ipPortPairsList[i]));
			}
		}
		portList = new int[ports.size()];
		for (int i = 0; i < portList.length; i++) {
			portList[i] = ports.get(i);
		}
	}

	public static String getHostFromIpAndPort(String ipAndPort) {
		return ipAndPort.substring(0, ipAndPort.lastIndexOf(':')).trim();
	}

	public static int getPortFromIpAndPort(String ipAndPort) {
		return Integer.parseInt(ipAndPort.substring(ipAndPort.lastIndexOf(':') + 1).trim());
	}

	public boolean isListeningOnPort(int port) {
		for (int i = 0; portList != null && i < portList.length; i++) {
			if (portList[i] == port) {
				return true;
			}
		}
		for (int i = 0; ipPortPairsList != null && i < ipPortPairsList.length; i++) {
			if (getPortFromIpAndPort(ipPortPairsList[i]) == port) {
				return true;
			}
		}
		return false;
	}

	/** True when the technician's address matches one of the technician restrictions. */
	public boolean isTechAllowed(String ip) {
		for (PatternWrapper p : techRestrictions) {
			if (p.getPattern().matcher(ip).matches()) {
				return true;
			}
		}
		return false;
	}

	public boolean isDefaultPassword() {
		return isDefaultPassword(serverPassword);
	}

	public static boolean isDefaultPassword(LazyPassword password) {
		return password == null || password.matches("password");
	}

	public static String getDecryptedPasswordOrNull(LazyPassword password) {
		return password == null ? null : password.getDecryptedPassword();
	}

	public String getHostname(MergedTechGroup loggedInGroup) {
		if (loggedInGroup != null && loggedInGroup.getHostname() != null && loggedInGroup.getHostname().length() > 0) {
			return loggedInGroup.getHostname();
		}
		return hostname;
	}

	public String getServerLanguage() {
		return serverLanguage;
	}

	public void setServerLanguage(String language) {
		serverLanguage = language;
	}

	public TOTPConfig getTOTPConfig() {
		return new TOTPConfig(TOTPConfig.DEFAULT_CODE_DIGITS, TOTPConfig.DEFAULT_WINDOW_SIZE);
	}

	public DNSConfig getDNSConfig() {
		DNSConfig dns = new DNSConfig();
		dns.enabled = dnsEnabled;
		dns.code = dnsCode;
		return dns;
	}

	/**
	 * The server-wide LDAP or Active Directory settings as a sign-in provider, or null while LDAP
	 * sign-in is off.
	 */
	public LDAPAuthenticationProvider getDefaultLDAPorADAuthenticationProvider() {
		if (!ldapEnable) {
			return null;
		}
		LDAPAuthenticationProvider p = new LDAPAuthenticationProvider("default", ldapIsAD ? "Active Directory" : "LDAP", true, ldapIsAD);
		p.hostname = ldapHostname;
		p.port = ldapPort;
		p.authentication = ldapAuthentication;
		p.ssl = ldapEnableSSL;
		p.username = ldapUsername;
		p.password = ldapPassword.getDecryptedPassword();
		p.followLinks = ldapFollowLinks;
		p.groupClass = ldapGroupClass;
		p.loginAttribute = ldapLoginAttribute;
		p.memberAttribute = ldapMemberAttribute;
		return p;
	}

	public String getLDAPGroupClass() {
		return ldapGroupClass;
	}

	public String getLDAPLogin() {
		return ldapLoginAttribute;
	}

	public String getLDAPMemberAttribute() {
		return ldapMemberAttribute;
	}

	public void setLDAPGroupClass(String value) {
		ldapGroupClass = value;
	}

	public void setLDAPLoginAttribute(String value) {
		ldapLoginAttribute = value;
	}

	public void setLDAPMemberAttribute(String value) {
		ldapMemberAttribute = value;
	}

	// ---- customer details form ----

	public CUIField[] getDetails() {
		if (detailsXML == null) {
			StringBuilder sb = new StringBuilder();
			for (String label : DefaultConfiguration.DEFAULT_DETAILS.split("\n")) {
				sb.append("<CUIField type=\"textfield\" label=\"").append(XML14Util.escape(label)).append("\"/>\n");
			}
			return CUIFieldRepository.fieldsFromXML(sb.toString());
		}
		return CUIFieldRepository.fieldsFromXML(detailsXML);
	}

	public void setDetails(CUIField[] fields) {
		StringBuilder sb = new StringBuilder();
		for (CUIField field : fields) {
			sb.append(field.toXML(2));
		}
		detailsXML = sb.toString();
	}

	public String getDetailsAsXML() {
		if (detailsXML == null) {
			setDetails(getDetails());
		}
		return detailsXML;
	}

	// ---- technicians and groups ----

	public TechGroup[] getAllTechGroups() {
		TechGroup[] all = Arrays.copyOf(groups, groups.length + 1);
		all[groups.length] = serverAdminGroup;
		return all;
	}

	public TechGroup getGroupByID(int id) {
		for (TechGroup g : getAllTechGroups()) {
			if (g.getGroupID() == id) {
				return g;
			}
		}
		return null;
	}

	public TechGroup getGroupByName(String name) {
		for (TechGroup g : getAllTechGroups()) {
			if (g.getName().equals(name)) {
				return g;
			}
		}
		return null;
	}

	public ArrayList<TechUser> getAllTechnicians(boolean includeAdmin) {
		ArrayList<TechUser> all = new ArrayList<TechUser>(Arrays.asList(technicians));
		all.addAll(Arrays.asList(anonymousTechnicians));
		if (includeAdmin) {
			all.add(serverAdmin);
		}
		return all;
	}

	public TechUser[] getAllTechUsersIncludingQuaneVikAdmin() {
		return getAllTechnicians(true).toArray(new TechUser[0]);
	}

	public void setTechnicians(ArrayList<TechUser> users) {
		technicians = users.toArray(new TechUser[0]);
	}

	public void setAnonymousTechnicians(ArrayList<TechUser> users) {
		anonymousTechnicians = users.toArray(new TechUser[0]);
	}

	public TechUser getTechnicianByID(int id) {
		for (TechUser u : getAllTechnicians(true)) {
			if (u.getUserID() == id) {
				return u;
			}
		}
		return null;
	}

	public TechUser getTechUserByUsername(String login) {
		if (login == null) {
			return null;
		}
		for (TechUser u : technicians) {
			if (login.equalsIgnoreCase(u.getLogin())) {
				return u;
			}
		}
		return null;
	}

	public TechUser getTechUserByUsername(LazyEncryptedPassword login) {
		return getTechUserByUsername(login.getDecryptedPassword());
	}

	public TechUser[] getUsersInGroup(int groupID) {
		ArrayList<TechUser> list = new ArrayList<TechUser>();
		for (TechUser u : getAllTechnicians(true)) {
			if (u.isInGroup(groupID)) {
				list.add(u);
			}
		}
		return list.toArray(new TechUser[0]);
	}

	/** An unused technician ID. */
	public int getTechnicianID() {
		int max = 0;
		for (TechUser u : getAllTechnicians(false)) {
			max = Math.max(max, u.getUserID());
		}
		return max + 1;
	}

	/** An unused group ID. */
	public int getTechnicianGroupID() {
		int max = 0;
		for (TechGroup g : groups) {
			max = Math.max(max, g.getGroupID());
		}
		return max + 1;
	}

	/**
	 * Keeps an anonymous technician signing in through a group: the one already held with the same
	 * login and group is returned, otherwise it is added with a new ID.
	 */
	public synchronized TechUser registerAnonymousTechnician(TechUser user) {
		for (TechUser u : anonymousTechnicians) {
			if (u.getLogin().equalsIgnoreCase(user.getLogin()) && Arrays.equals(u.getGroups(), user.getGroups())) {
				return u;
			}
		}
		user.setUserID(getTechnicianID());
		anonymousTechnicians = Arrays.copyOf(anonymousTechnicians, anonymousTechnicians.length + 1);
		anonymousTechnicians[anonymousTechnicians.length - 1] = user;
		try {
			saveToDefaultFile();
		} catch (IOException x) {
			x.printStackTrace();
		}
		return user;
	}

	private static boolean inAny(TechUser user, TechGroup[] groups) {
		for (TechGroup g : groups) {
			if (user.isInGroup(g)) {
				return true;
			}
		}
		return false;
	}

	/** The technicians a group administrator may edit, as technician XML. */
	public String getXMLForTechniciansIn(TechGroup[] adminGroups) {
		ServerConfig trimmed = getTrimmedConfig(adminGroups);
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<SimpleSuite>\n");
		trimmed.appendTechnicians(sb, "Technician", trimmed.technicians);
		trimmed.appendTechnicians(sb, "AnonymousTechnician", trimmed.anonymousTechnicians);
		sb.append("</SimpleSuite>\n");
		return sb.toString();
	}

	/** A copy of this configuration holding only the technicians in the given groups. */
	public static ServerConfig getTrimmedConfig(TechGroup[] adminGroups) {
		ServerConfig trimmed = new ServerConfig();
		try {
			trimmed.loadConfig(get().toXML());
		} catch (Exception x) {
			throw new RuntimeException(x);
		}
		ArrayList<TechUser> techs = new ArrayList<TechUser>();
		for (TechUser u : trimmed.technicians) {
			if (inAny(u, adminGroups)) {
				techs.add(u);
			}
		}
		trimmed.setTechnicians(techs);
		ArrayList<TechUser> anon = new ArrayList<TechUser>();
		for (TechUser u : trimmed.anonymousTechnicians) {
			if (inAny(u, adminGroups)) {
				anon.add(u);
			}
		}
		trimmed.setAnonymousTechnicians(anon);
		return trimmed;
	}

	/** The named technicians in configuration XML, their groups looked up in the given list. */
	public static TechUser[] loadTechnicianXMLOnly(String xml, TechGroup[] groups) throws Exception {
		return readTechnicians(XML14Util.parseXML(xml.trim()), "Technician", groups);
	}

	/**
	 * Replaces the technicians of the given groups by the edited ones a group administrator sent,
	 * keeping everyone else.
	 */
	public synchronized void overwriteTechniciansInGroups(TechGroup[] adminGroups, TechUser[] edited, TechUser[] editedAnonymous) {
		ArrayList<TechUser> techs = new ArrayList<TechUser>();
		for (TechUser u : technicians) {
			if (!inAny(u, adminGroups)) {
				techs.add(u);
			}
		}
		techs.addAll(Arrays.asList(edited));
		setTechnicians(techs);
		ArrayList<TechUser> anon = new ArrayList<TechUser>();
		for (TechUser u : anonymousTechnicians) {
			if (!inAny(u, adminGroups)) {
				anon.add(u);
			}
		}
		anon.addAll(Arrays.asList(editedAnonymous));
		setAnonymousTechnicians(anon);
	}

	/** The shared toolbox group a reference names, from its owner's toolbox; null when gone. */
	public ToolBoxGroup getToolBoxGroupFor(ToolBoxGroupRef ref, ToolBoxRegistryAPI registry) {
		TechUser owner = getTechnicianByID(ref.techUserID);
		if (owner == null) {
			return null;
		}
		ToolBox toolBox = registry.getToolBoxFor(owner);
		ToolBoxGroup group = toolBox == null ? null : toolBox.getGroupByID(ref.groupID);
		if (group != null) {
			group.setImported(true);
		}
		return group;
	}

	/** The technicians' shared console settings, as stored by the server. */
	public byte[] getCommonTechnicianProps() throws IOException {
		File file = TechPrefsFileUtil.getPrefsFile("common", "server");
		return file.exists() ? FileUtil.readFile(file) : new byte[0];
	}

	// ---- blocked machines ----

	public synchronized void addBlockedMachine(Machine machine) throws IOException {
		if (!isMachineBlocked(machine.getMachineID())) {
			blockedRemoteAccessMachines.add(new BlockedRemoteMachine(machine.getMachineID(), String.valueOf(machine.getName())));
			saveToDefaultFile();
		}
	}

	public synchronized boolean isMachineBlocked(String machineID) {
		for (BlockedRemoteMachine m : blockedRemoteAccessMachines) {
			if (m.machineID.equals(machineID)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Settings from older configuration files that now belong to the alert registry. This format
	 * keeps none, so there is nothing to move.
	 */
	public void migrateSettings(AlertRegistry alertRegistry) throws IOException {
	}

	// ---- XML helpers shared with the authentication providers ----

	public static void appendXmlTag(StringBuffer sb, String name, String value, int tabs) {
		if (value != null) {
			XML14Util.appendTextNode(sb, tabs, name, value);
		}
	}

	public static void appendXmlTag(StringBuffer sb, String name, int value, int tabs) {
		XML14Util.appendTextNode(sb, tabs, name, Integer.toString(value));
	}

	public static String getElementContentsAsString(Element parent, String name, String defaultValue) {
		return XML14Util.getChildText(parent, name, defaultValue);
	}

	// ---- stored password encryption ----

	private static final SecureRandom RANDOM = new SecureRandom();

	private static SecretKeySpec passwordKey() throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest("SimpleSuite ServerConfig".getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}

	/** AES with a random IV, the IV first, as Base64. */
	public static String encryptPassv2(String password) {
		if (password == null) {
			return null;
		}
		try {
			byte[] iv = new byte[16];
			RANDOM.nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, passwordKey(), new IvParameterSpec(iv));
			byte[] enc = c.doFinal(password.getBytes(StandardCharsets.UTF_8));
			byte[] all = Arrays.copyOf(iv, iv.length + enc.length);
			System.arraycopy(enc, 0, all, iv.length, enc.length);
			return Base64.getEncoder().encodeToString(all);
		} catch (Exception x) {
			throw new RuntimeException(x);
		}
	}

	/** @throws IOException when the stored text can't be decrypted */
	public static String decryptPassv2(String encrypted) throws IOException {
		if (encrypted == null) {
			return null;
		}
		try {
			byte[] all = Base64.getDecoder().decode(encrypted.trim());
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, passwordKey(), new IvParameterSpec(all, 0, 16));
			return new String(c.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
		} catch (Exception x) {
			throw new IOException("Unable to decrypt a stored password", x);
		}
	}

	/** The older format stored passwords as Base64 text. */
	public static String decryptPass_legacy(String encrypted) throws IOException {
		try {
			return encrypted == null ? null : new String(Base64.getDecoder().decode(encrypted.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException x) {
			throw new IOException("Stored password is not Base64", x);
		}
	}
}
