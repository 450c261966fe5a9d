package com.syrorio.sgateway;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

import dortanix.jwutils.JWGenericOS;
import dortanix.jwutils.JWSystem;
import utils.files.FileUtil;
import utils.xml.XML14Util;

/**
 * The remote access service's settings, kept in serviceconfig.xml (root element ServiceConfig):
 * the machine's name with its group path, the machine password, the servers it registers with,
 * an optional HTTP proxy, and what technicians may do on the machine.
 */
public class SimpleGatewayConfig {

	private String name = "";
	private String password;
	private String[] urls = {};
	private final HashMap<String, String> recoveryKeys = new HashMap<String, String>();
	private String proxyHost;
	private int proxyPort = -1;
	private String proxyUser;
	private String proxyPass;
	private boolean allowMonitoring = true;
	private boolean allowScripting = true;
	private boolean requireSessionConfirmation;
	private long requirePermissionTimeoutMS = 30000;
	private boolean allowReconnectionsWithoutPermission;

	public SimpleGatewayConfig() {
	}

	public SimpleGatewayConfig(File file) throws Exception {
		this(FileUtil.readFile(file));
	}

	public SimpleGatewayConfig(byte[] xml) throws Exception {
		Element root = XML14Util.parseXML(new String(xml, StandardCharsets.UTF_8).trim());
		name = XML14Util.getChildText(root, "Name", "");
		password = XML14Util.getChildText(root, "Password", null);
		ArrayList<String> list = new ArrayList<String>();
		for (Element e : XML14Util.getChildren(root, "Server")) {
			String url = e.getTextContent().trim();
			list.add(url);
			if (e.getAttribute("recoveryKey").length() > 0) {
				recoveryKeys.put(url, e.getAttribute("recoveryKey"));
			}
		}
		urls = list.toArray(new String[0]);
		proxyHost = XML14Util.getChildText(root, "ProxyHost", null);
		proxyPort = Integer.parseInt(XML14Util.getChildText(root, "ProxyPort", "-1").trim());
		proxyUser = XML14Util.getChildText(root, "ProxyUser", null);
		proxyPass = XML14Util.getChildText(root, "ProxyPass", null);
		allowMonitoring = XML14Util.getElementAsBoolean(root, "AllowMonitoring", true);
		allowScripting = XML14Util.getElementAsBoolean(root, "AllowScripting", true);
		requireSessionConfirmation = XML14Util.getElementAsBoolean(root, "RequireSessionConfirmation", false);
		requirePermissionTimeoutMS = Long.parseLong(XML14Util.getChildText(root, "RequirePermissionTimeoutMS", "30000").trim());
		allowReconnectionsWithoutPermission = XML14Util.getElementAsBoolean(root, "AllowReconnectionsWithoutPermission", false);
	}

	/** serviceconfig.xml in the folder shared by all versions of the installed apps. */
	public static File getConfigLocation() {
		File parent = JWSystem.getAllAppVersionsSharedFolder();
		return parent == null ? new File("serviceconfig.xml") : new File(parent, "serviceconfig.xml");
	}

	/**
	 * The settings as XML. The machine password and the proxy password are left out unless
	 * includePasswords is set.
	 */
	public byte[] save(boolean includePasswords) {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<ServiceConfig>\n");
		XML14Util.appendTextNode(sb, 1, "Name", name);
		if (includePasswords && password != null) {
			XML14Util.appendTextNode(sb, 1, "Password", password);
		}
		for (String url : urls) {
			String key = recoveryKeys.get(url);
			sb.append("\t<Server").append(key == null ? "" : " recoveryKey=\"" + XML14Util.escape(key) + "\"").append('>')
					.append(XML14Util.escape(url)).append("</Server>\n");
		}
		if (proxyHost != null) {
			XML14Util.appendTextNode(sb, 1, "ProxyHost", proxyHost);
			XML14Util.appendTextNode(sb, 1, "ProxyPort", Integer.toString(proxyPort));
		}
		if (proxyUser != null) {
			XML14Util.appendTextNode(sb, 1, "ProxyUser", proxyUser);
		}
		if (includePasswords && proxyPass != null) {
			XML14Util.appendTextNode(sb, 1, "ProxyPass", proxyPass);
		}
		XML14Util.appendTextNode(sb, 1, "AllowMonitoring", Boolean.toString(allowMonitoring));
		XML14Util.appendTextNode(sb, 1, "AllowScripting", Boolean.toString(allowScripting));
		XML14Util.appendTextNode(sb, 1, "RequireSessionConfirmation", Boolean.toString(requireSessionConfirmation));
		XML14Util.appendTextNode(sb, 1, "RequirePermissionTimeoutMS", Long.toString(requirePermissionTimeoutMS));
		XML14Util.appendTextNode(sb, 1, "AllowReconnectionsWithoutPermission", Boolean.toString(allowReconnectionsWithoutPermission));
		sb.append("</ServiceConfig>\n");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	public void save(File file, boolean includePasswords) throws IOException {
		FileUtil.writeFile(file, save(includePasswords));
	}

	/** As save(File, boolean), then lets every user of the machine read the file when asked. */
	public void save(File file, boolean includePasswords, boolean readableForAllUsers) throws IOException {
		save(file, includePasswords);
		if (readableForAllUsers) {
			JWGenericOS.setReadableForAllUsers(file, true);
		}
	}

	/**
	 * Makes Java's own URL connections use the configured proxy, or none when the config names no
	 * proxy host.
	 */
	public static void setJavaUrlProxyFromConfig(final SimpleGatewayConfig config) {
		String[] protocols = {"http", "https"};
		for (String protocol : protocols) {
			if (config.proxyHost == null || config.proxyHost.length() == 0) {
				System.clearProperty(protocol + ".proxyHost");
				System.clearProperty(protocol + ".proxyPort");
			} else {
				System.setProperty(protocol + ".proxyHost", config.proxyHost);
				System.setProperty(protocol + ".proxyPort", Integer.toString(config.proxyPort > 0 ? config.proxyPort : 80));
			}
		}
		if (config.proxyUser != null && config.proxyUser.length() > 0) {
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					String pass = config.proxyPass == null ? "" : config.proxyPass;
					return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(config.proxyUser, pass.toCharArray()) : null;
				}
			});
		}
	}

	/** The name with its group path, e.g. "Office/Reception PC". */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String[] getRawURLs() {
		return urls;
	}

	/** The server URLs without any user name or password written into them. */
	public String[] getSafeURLs() {
		String[] safe = new String[urls.length];
		for (int i = 0; i < urls.length; i++) {
			safe[i] = urls[i].replaceFirst("//[^/@]*@", "//");
		}
		return safe;
	}

	public void setURLs(String[] urls) {
		this.urls = urls == null ? new String[0] : urls;
	}

	/**
	 * One server address the service connects to, as written in the configuration.
	 */
	public static class ServerURL {
		private final String url;

		public ServerURL(String url) {
			this.url = url;
		}

		/** The same server entry at another address. */
		public ServerURL cloneWithNewURL(String url) {
			return new ServerURL(url);
		}

		@Override
		public String toString() {
			return url;
		}
	}

	public ServerURL[] getServers() {
		ServerURL[] servers = new ServerURL[urls.length];
		for (int i = 0; i < urls.length; i++) {
			servers[i] = new ServerURL(urls[i]);
		}
		return servers;
	}

	public void setServers(List<ServerURL> servers) {
		String[] list = new String[servers.size()];
		for (int i = 0; i < list.length; i++) {
			list[i] = servers.get(i).toString();
		}
		setURLs(list);
	}

	public String getUrlRecoveryKey(String url) {
		return recoveryKeys.get(url);
	}

	public void setUrlRecoveryKey(String url, String recoveryKey) {
		if (recoveryKey == null) {
			recoveryKeys.remove(url);
		} else {
			recoveryKeys.put(url, recoveryKey);
		}
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public String getProxyPass() {
		return proxyPass;
	}

	public void setProxyPass(String proxyPass) {
		this.proxyPass = proxyPass;
	}

	public boolean getAllowMonitoring() {
		return allowMonitoring;
	}

	public void setAllowMonitoring(boolean allow) {
		allowMonitoring = allow;
	}

	public void setAllowMonitoring(Boolean allow) {
		setAllowMonitoring(allow.booleanValue());
	}

	public boolean getAllowScripting() {
		return allowScripting;
	}

	public void setAllowScripting(boolean allow) {
		allowScripting = allow;
	}

	public void setAllowScripting(Boolean allow) {
		setAllowScripting(allow.booleanValue());
	}

	public boolean getRequireSessionConfirmation() {
		return requireSessionConfirmation;
	}

	public long getRequirePermissionTimeoutMS() {
		return requirePermissionTimeoutMS;
	}

	public void setRequireSessionConfirmation(boolean require, long timeoutMS) {
		requireSessionConfirmation = require;
		requirePermissionTimeoutMS = timeoutMS;
	}

	public void setRequireSessionConfirmation(Boolean require, long timeoutMS) {
		setRequireSessionConfirmation(require.booleanValue(), timeoutMS);
	}

	/** A null timeout keeps the stored one. */
	public void setRequireSessionConfirmation(boolean require, Long timeoutMS) {
		setRequireSessionConfirmation(require, timeoutMS == null ? requirePermissionTimeoutMS : timeoutMS.longValue());
	}

	public boolean getAllowReconnectionsWithoutAccessRequest() {
		return allowReconnectionsWithoutPermission;
	}

	/** A null (undecided) value keeps the stored one. */
	public void setAllowReconnectionsWithoutPermission(Boolean allow) {
		if (allow != null) {
			allowReconnectionsWithoutPermission = allow.booleanValue();
		}
	}
}
