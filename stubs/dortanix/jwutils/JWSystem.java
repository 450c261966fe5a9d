package dortanix.jwutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import dortanix.logging.ProcessResult;
import dortanix.proxy.JWProxyCredentials;
import dortanix.updater.JWApp;
import dortanix.updater.JWLaunchProperties;

/**
 * Stand-in for the system API of the DortaNix launcher framework that starts every program here.
 * Launch properties are the Java system properties of the same names (-Dupdate_url=... and so on,
 * see JWLaunchProperties). The launcher folders are under the folder named by the jw_home property
 * (default ~/.dortanix): the app folder "app" (or the app_folder property), "shared" (shared by
 * all versions) and "logs". A virtual app is started as a new JVM (this java with its module
 * options, this classpath) on the main class that apps.properties beside this class maps its name
 * to; its output goes to its log file and its name to the app_name property. The bundle an app
 * runs in is the one bundles.properties beside this class puts its main class in; it is passed on
 * as the bundle_name property.
 */
public class JWSystem {

	/** The launcher folders that every started app gets as this app has them, also when it inherits nothing else */
	private static final String[] FOLDER_KEYS = { "jw_home", "app_folder" };

	public static String getAppLaunchProperty(String name) {
		return JWLaunchProperties.getProperty(name);
	}

	public static String getUpdateURL() {
		return getAppLaunchProperty("update_url");
	}

	public static String getMyAppName() {
		String name = System.getProperty("app_name");
		if (name != null)
			return name;
		String main = getMyMainClass();
		for (JWApp app : JWApp.getAllJWApps(getAppFolder(), false))
			if (app.getMainClass().equals(main))
				return app.getUserVisibleName();
		return "";
	}

	private static String getMyMainClass() {
		return System.getProperty("sun.java.command", "").split(" ")[0];
	}

	/** @return the main class of the virtual app, or null if there is no such app */
	private static String getMainClassOf(String appName) {
		for (JWApp app : JWApp.getAllJWApps(getAppFolder(), false))
			if (app.getUserVisibleName().equals(appName))
				return app.getMainClass();
		return null;
	}

	/** @return the bundle that bundles.properties beside this class puts the main class in, or null */
	private static String getBundleOf(String mainClass) {
		Properties bundles = new Properties();
		try (InputStream in = JWSystem.class.getResourceAsStream("bundles.properties")) {
			if (in != null)
				bundles.load(in);
		} catch (IOException x) {
			x.printStackTrace();
		}
		return bundles.getProperty(mainClass);
	}

	/**
	 * The bundle this app runs in: the bundle_name it was given when that names a virtual app,
	 * else the bundle of its main class, else the bundle_name it was given or else its own name
	 */
	public static String getAppBundleName() {
		String bundle = getAppLaunchProperty("bundle_name");
		if (bundle.length() > 0 && getMainClassOf(bundle) != null)
			return bundle;
		String known = getBundleOf(getMyMainClass());
		if (known != null)
			return known;
		return bundle.length() > 0 ? bundle : getMyAppName();
	}

	private static File mkdirs(File f) {
		f.mkdirs();
		return f;
	}

	private static File getHome() {
		String home = System.getProperty("jw_home");
		return home != null ? new File(home) : new File(System.getProperty("user.home"), ".dortanix");
	}

	public static File getAppFolder() {
		String folder = System.getProperty("app_folder");
		return mkdirs(folder != null ? new File(folder) : new File(getHome(), "app"));
	}

	public static File getAllAppVersionsSharedFolder() {
		return getAllAppVersionsSharedFolder(getAppFolder().getAbsoluteFile().getParentFile());
	}

	/** The shared folder of the apps installed in the given master folder */
	public static File getAllAppVersionsSharedFolder(File master) {
		return mkdirs(new File(master, "shared"));
	}

	public static File getAllAppLoggingFolder() {
		return mkdirs(new File(getAppFolder().getAbsoluteFile().getParentFile(), "logs"));
	}

	private static File getLogFile(String appName) {
		return new File(getAllAppLoggingFolder(), (appName.length() > 0 ? appName : "app") + ".log");
	}

	public static File getMyLogFile() {
		return getLogFile(getMyAppName());
	}

	public static String getMyJreHome() {
		return System.getProperty("java.home");
	}

	public static File getNativeJavaLauncher() {
		return new File(getMyJreHome(), "bin" + File.separator + "java");
	}

	public static String[] getSupportedLanguages() {
		List<String> langs = new ArrayList<String>();
		for (String lang : getAppLaunchProperty("supported_langs").split(","))
			if (lang.trim().length() > 0)
				langs.add(lang.trim());
		return langs.toArray(new String[0]);
	}

	public static byte[] getAppBundleSplashPNG() {
		return Base64.getMimeDecoder().decode(getAppLaunchProperty("splash_image"));
	}

	/* ---------------- local overrides: launch properties saved for an app ---------------- */

	public static File getLocalOverridesFile(String appName) {
		return new File(getAllAppVersionsSharedFolder(), appName + ".overrides");
	}

	public static Properties getLocalOverrides(String appName) {
		Properties props = new Properties();
		File f = getLocalOverridesFile(appName);
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				props.load(in);
			} catch (IOException x) {
				x.printStackTrace();
			}
		}
		return props;
	}

	public static void setLocalOverrides(String appName, Properties props) throws IOException {
		try (OutputStream out = new FileOutputStream(getLocalOverridesFile(appName))) {
			props.store(out, "Local overrides of " + appName);
		}
	}

	private static void overrideLocally(Properties props) throws IOException {
		Properties local = getLocalOverrides(getMyAppName());
		local.putAll(props);
		setLocalOverrides(getMyAppName(), local);
		for (String key : props.stringPropertyNames())
			JWLaunchProperties.overrideProperty(key, props.getProperty(key));
	}

	/** Points this app's launcher (and this run) at another update URL */
	public static void overrideSourceLauncherUpdateURL(URL url) throws IOException {
		Properties props = new Properties();
		props.setProperty("update_url", url.toString());
		overrideLocally(props);
	}

	/* ---------------- proxies ---------------- */

	public static void addAppSpecificProxy(Proxy proxy) throws IOException {
		addAppSpecificProxy(proxy, "", "");
	}

	public static void addAppSpecificProxy(Proxy proxy, String username, String password) throws IOException {
		InetSocketAddress address = (InetSocketAddress) proxy.address();
		Properties props = new Properties();
		props.setProperty("proxy_host", address.getHostString());
		props.setProperty("proxy_port", "" + address.getPort());
		props.setProperty("proxy_user", username);
		props.setProperty("proxy_pass", password);
		overrideLocally(props);
	}

	/** The proxy set for this app (proxy_host / proxy_port), or null */
	public static Proxy getDortaNixProxy() {
		String host = getAppLaunchProperty("proxy_host");
		if (host.length() == 0)
			return null;
		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.parseInt(getAppLaunchProperty("proxy_port"))));
	}

	public static JWProxyCredentials.Credentials getDortaNixProxyCredentials() {
		String user = getAppLaunchProperty("proxy_user");
		return user.length() == 0 ? null : new JWProxyCredentials.Credentials(user, getAppLaunchProperty("proxy_pass"));
	}

	/** The proxy the system selects for the update URL, else this app's proxy, else null */
	public static Proxy getDefaultDetectedProxy() {
		String url = getUpdateURL();
		for (Proxy proxy : ProxySelector.getDefault().select(URI.create(url.length() > 0 ? url : "http://localhost/")))
			if (proxy.type() != Proxy.Type.DIRECT)
				return proxy;
		return getDortaNixProxy();
	}

	/* ---------------- starting virtual apps ---------------- */

	/** My launch properties with the given ones on top, for the given virtual app */
	public static Properties buildInheritedLaunchProperties(Properties props, String appName) {
		Properties merged = JWLaunchProperties.getAsProperties();
		if (props != null)
			merged.putAll(props);
		return merged;
	}

	private static List<String> command(String appName, Properties props) throws IOException {
		String main = getMainClassOf(appName);
		if (main == null)
			throw new IOException("No virtual app called " + appName);
		Properties all = new Properties();
		for (String key : FOLDER_KEYS)
			if (System.getProperty(key) != null)
				all.setProperty(key, System.getProperty(key));
		if (getUpdateURL().length() > 0)
			all.setProperty("update_url", getUpdateURL());
		String bundle = getBundleOf(main);
		all.setProperty("bundle_name", bundle != null ? bundle : getAppBundleName());
		if (props != null)
			all.putAll(props);
		List<String> cmd = new ArrayList<String>();
		cmd.add(getNativeJavaLauncher().getPath());
		for (String option : ManagementFactory.getRuntimeMXBean().getInputArguments())
			if (option.startsWith("--add-"))
				cmd.add(option);
		cmd.add("-cp");
		StringBuilder cp = new StringBuilder();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			cp.append(cp.length() > 0 ? File.pathSeparator : "").append(new File(entry).getAbsolutePath());
		cmd.add(cp.toString());
		for (String key : all.stringPropertyNames())
			cmd.add("-D" + key + "=" + all.getProperty(key));
		cmd.add("-Dapp_name=" + appName);
		cmd.add(main);
		return cmd;
	}

	public static void forkVirtualApp(String appName) throws IOException {
		forkVirtualApp(appName, null, null, false, true);
	}

	public static void forkVirtualApp(String appName, Properties props, String[] args) throws IOException {
		forkVirtualApp(appName, props, args, false, true);
	}

	/**
	 * Starts the virtual app in a new JVM. With inherit it gets my launch properties under the given
	 * ones, else only the given ones (and the launcher's). Elevation is not available here, so an
	 * elevated app runs as this user. Its start and a failed exit are written as process results.
	 */
	public static void forkVirtualApp(String appName, Properties props, String[] args, boolean elevate, boolean inherit) throws IOException {
		List<String> cmd = command(appName, inherit ? buildInheritedLaunchProperties(props, appName) : props);
		if (args != null)
			for (String arg : args)
				cmd.add(arg);
		if (elevate)
			System.out.println("[JWSystem] Elevation not available, starting " + appName + " as this user");
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.appendTo(getLogFile(appName)));
		Process p = pb.start();
		JWLogging.writeProcessResult(appName, ProcessResult.LAUNCHED_OK, "");
		p.onExit().thenAccept(ended -> {
			if (ended.exitValue() != 0)
				JWLogging.writeProcessResult(appName, ProcessResult.ERROR, "Exit code " + ended.exitValue());
		});
	}

	/**
	 * The launcher warms up a JVM ahead for the next start of the app; this stand-in starts each app
	 * when it is forked, so there is nothing to prepare
	 */
	public static void prepareForkVirtualApp(String appName, Properties props, String[] args) {
	}

	/** No fork is ever prepared ahead by this stand-in, so there is none to clear */
	public static void clearPreparedFork() {
	}

	/* ---------------- launcher files ---------------- */

	public static File getLauncherLocationForVirtualApp(File folder, String name) {
		return new File(folder, name + ".sh");
	}

	public static File getLauncherShortcutForVirtualApp(File folder, String name) {
		return getLauncherLocationForVirtualApp(folder, name);
	}

	/** Writes a shell launcher that starts the virtual app with the given launch properties */
	public static File saveLauncherShortcutForVirtualApp(File folder, String name, String appName, Properties props, boolean inherit) throws IOException {
		StringBuilder sb = new StringBuilder("#!/bin/sh\nexec");
		for (String part : command(appName, inherit ? buildInheritedLaunchProperties(props, appName) : props))
			sb.append(" '").append(part.replace("'", "'\\''")).append('\'');
		sb.append(" \"$@\"\n");
		folder.mkdirs();
		File launcher = getLauncherLocationForVirtualApp(folder, name);
		try (FileWriter out = new FileWriter(launcher)) {
			out.write(sb.toString());
		}
		launcher.setExecutable(true, false);
		return launcher;
	}
}
