/*
 * Console administration tool for a server installation. It finds the server's XML configuration
 * file and can edit it to reset the admin password, remove the MFA elements or switch to automatic
 * port binding. It can also report whether the configured ports are free or publicly reachable,
 * and run connectivity checks against a server once or in an endless loop. main either passes
 * command-line arguments straight to doServerChecks or shows a numbered menu; options 1–4 rely on
 * the static serverConfigFile found at startup. Each check runs in its own ServerCheck thread, and
 * checkServerConnection keeps at most ten of those threads queued.
 */
package com.syrorio.admin;

import static com.syrorio.shelp.licence.OemBranding.OEM_ADMIN_USERNAME;
import static com.syrorio.shelp.licence.OemBranding.OEM_APPLICATION_NAME;

import com.syrorio.TestResourceBundle;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.attempt.NodelinkAttempt;
import com.syrorio.nodelink.http.HttpEndpoint;
import com.syrorio.nodelink.tcp.TcpEndpoint;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientListener;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.authentication.TwoTierCodeEntryGlassDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import dortanix.failover.FailoverMonitor;
import dortanix.jwutils.network.JWSockets;
import dortanix.jwutils.network.JWSocketsListener;
import dortanix.updater.JWLaunchProperties;

import org.w3c.dom.Element;

import utils.files.FileUtil;
import utils.osstats.LinuxStats;
import utils.osstats.MacOSStats;
import utils.osstats.Stats;
import utils.osstats.WindowsStats;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import utils.progtools.FetchURL;
import utils.progtools.SocketCloseTimeoutMap;
import utils.progtools.StackDumper;
import utils.progtools.clock.TimingClock;
import utils.progtools.net.URLParser;
import utils.stream.SSLHelper;
import utils.stream.StreamUtils;
import utils.xml.XML14Util;

public class Admin {
	
	public static void main(String[] args) throws Exception {
		// The true flag and OS detection are used later by the menu; option 4 needs OS to pick the
		// Windows, macOS or Linux listener statistics.
		OS.detect(true);
		
		System.out.println("");
		System.out.println("Welcome to the " + OEM_APPLICATION_NAME + " Administration Script");
		System.out.println("");
		

		boolean noServerDir = false;
		
		// getServerConfigFile signals "not found" either with FileNotFoundException or with a
		// NullPointerException when neither the folder walk nor the classpath finds anything, so
		// both are treated the same here.
		try {
			serverConfigFile = getServerConfigFile();
		}
		catch (NullPointerException ex) {
			noServerDir = true;
		}
		catch (FileNotFoundException ex) {
			noServerDir = true;
		}
		
		if(noServerDir) {
			System.out.println("WARNING: Unable to locate server configuration file. Unless you are performing server connectivity checks please run this ");
			System.out.println("         script from the 'admin' folder of your " + OEM_APPLICATION_NAME + " installation.");
			System.out.println("");
		}
		
		if(args.length > 0) {
			System.out.println("Admin script command line usage:");
			System.out.println("<Admin> <once|ongoing> <server URL> [auth=y|n] [conn=y|n] [user=...] [pass=...] [wait=seconds]"); 
			
			boolean once = false; //once, or if false = ongoing
			
			if(args[0].equalsIgnoreCase("once")) {
				once = true;
			}
			else if(args[0].equalsIgnoreCase("ongoing")) {
				once = false;
			}
			else {
				// An unrecognised first argument exits with status 0 without running any check.
				System.exit(0);
			}
			
			URLParser urlp = new URLParser(args[1]);
			
			String host = urlp.getHostname();
			// The boolean arguments are passed to URLParser as shown; how it fills in a missing
			// port or protocol is decided there.
			int port = urlp.getPort(true);
			boolean https = urlp.getProtocol(true).equalsIgnoreCase("https");
			boolean nl = false;
			boolean verify = true;
			String user = "";
			String pass = "";
			// The default wait is 60000 ms between ongoing checks; wait=30 gives 30 × 1000 = 30000
			// ms, and a non-numeric value throws out of main.
			long waitms = 60000;
			
			System.out.println("Host: " + host);
			System.out.println("Port: " + port);
			System.out.println("HTTPS: " + https);
			
			// Options are read from the third argument onward, and their prefixes match
			// case-insensitively. The values for user and pass are cut from the original argument,
			// so their case is kept. A repeated option overwrites the earlier one.
			for(int i = 2; i < args.length; i++) {
				String arg = args[i];
				
				// conn= can only turn connection checks on, because "conn=n" leaves the default
				// false. auth= assigns in both directions.
				if(arg.toLowerCase().startsWith("conn="))
					if(arg.toLowerCase().substring("conn=".length()).startsWith("y"))
						nl = true;
				if(arg.toLowerCase().startsWith("auth="))
					verify = arg.toLowerCase().substring("auth=".length()).startsWith("y");
				if(arg.toLowerCase().startsWith("user=")) 
					user = arg.substring("user=".length());
				if(arg.toLowerCase().startsWith("pass=")) 
					pass = arg.substring("pass=".length());
				if(arg.toLowerCase().startsWith("wait=")) 
					waitms = Long.parseLong(arg.substring("wait=".length())) * 1000L; 
			}
			
			System.out.println("Verify: " + verify);
			System.out.println("Connections: " + nl);
			System.out.println("Login: " + (user.length() > 0) + " / " + (pass.length() > 0));
			System.out.println("Wait (seconds): " + waitms/1000L);
			
			// Only auth=n reaches this call; it runs before any connection is opened so every
			// later HTTPS request is affected.
			if(!verify)
				SSLHelper.setupSslAndHttpsToAcceptAllCerts(true);
			

			JWLaunchProperties.setUpTestProperties();
			
			// Login checks are requested whenever a user was given. The -1 wait in once mode is
			// never read, because doServerChecks sleeps only in its ongoing branch.
			if(once) {
				Admin.doServerChecks(false, verify, host, port, nl, user.length() > 0, user, pass, https, -1L);
			}
			else {
				Admin.doServerChecks(true, verify, host, port, nl, user.length() > 0, user, pass, https, waitms);
			}
			
			// In ongoing mode doServerChecks loops forever, so this exit is reached only after a
			// single check or not at all.
			System.exit(0);
		}
		
		
		// Options 1–4 are listed only when the configuration file was found, but the switch below
		// still accepts them and they then fail inside readConfiguration.
		System.out.println("Please select the action you wish to perform:");
		
		if(!noServerDir) {
			System.out.println();
			System.out.println("1) Reset " + OEM_ADMIN_USERNAME + " password");
			System.out.println("2) Disable " + OEM_ADMIN_USERNAME + " multi-factor authentication");
			System.out.println();
			System.out.println("3) Configure " + OEM_APPLICATION_NAME + " to bind to first available port");
			System.out.println("4) Check server configuration");
		}
		
		System.out.println();
		System.out.println("5) Perform a server connection check");
		System.out.println("6) Perform continuous server connection checks and save to file");		
		System.out.println();
		System.out.println("0) Exit");
		
		System.out.println("\n");
		
		Scanner s = new Scanner(System.in);
		
		String choice = "";
		
		// Blank or non-numeric input throws NumberFormatException, which is caught so the prompt
		// simply repeats; unknown numbers fall through the empty default.
		while(!choice.equals("0")) {
			System.out.print("Please enter your choice: ");
			
			// Scanner.nextLine throws NoSuchElementException when standard input ends, which is
			// not caught and ends main.
			choice = s.nextLine().trim();
			
			// The try also covers the option methods, so a NumberFormatException inside them, such
			// as a non-numeric port in option 5 or 6, returns to this prompt instead of ending the
			// program.
			try {
				int choiceInt = Integer.parseInt(choice);
				
				switch(choiceInt) {
					case 1: Admin.option1_resetPassword(); break;
					case 2: Admin.option2_disableMFA(); break;
					case 3: Admin.option3_allowAutoPort(); break;
					case 4: Admin.option4_checkServerConfig(); break;
					// Options 1–4 end the process themselves through blockAndExit after a
					// successful edit; options 5 and 6 exit here once their checks return.
					case 5: Admin.option5_checkServerConnection(); System.exit(0); break;
					case 6: Admin.option6_checkServerConnectionOngoing(); System.exit(0); break;
					default: 
				}
			}
			catch(NumberFormatException e) {
				// Ignore
			}
		}
	}
	
	
	
	
		
	/******************************************************************************
	 * Socket Control
	 ******************************************************************************/
	private static class SocketsTerminator implements JWSocketsListener {
	
		/**
		 * Each listener owns its own map, and every socket connected while interception is active
		 * is registered with it.
		 */
		SocketCloseTimeoutMap timeoutMap = new SocketCloseTimeoutMap();
		
		@Override
		public void socketConnected(Socket sock) {
			// Asks the map to close the socket when it sees no update within 60000 ms, so a check
			// thread blocked on a dead connection is released.
			timeoutMap.closeSocketIfNoUpdate(sock, 60000);
		}
	
		@Override
		public void socketClosed(Socket sock) {
		}
	}
	
	
	/**
	 * When true, the join timeout in checkServerConnection and the option 6 wait between checks
	 * both drop to 2000 ms.
	 */
	static boolean ARTIFICIAL_FAST_CHECKS = false;
	

	
	/******************************************************************************
	 * Configuration fetching
	 ******************************************************************************/
	static File serverConfigFile;
	/**
	 * Walks up from start towards the filesystem root and returns the first "configuration"
	 * subfolder found. Example: from /opt/app/admin it tries /opt/app/admin/configuration, then
	 * /opt/app/configuration. It returns null once getParentFile yields null at the root, or if
	 * start does not exist.
	 */
	private static File lookUpConfigurationFolder(File start) {
		if(start == null || !start.exists()) return null;
		
		File test = new File(start, "configuration");
		
		if(test.exists())
			return test;
		
		return lookUpConfigurationFolder(start.getParentFile());
	}
	
	public static File getServerConfigFile() throws FileNotFoundException {
		// The search starts from the absolute working directory, so the result depends on where
		// the script is launched.
		File configuration = lookUpConfigurationFolder(new File(".").getAbsoluteFile());
		
		// Fallback: for each existing classpath entry, look two levels up. For example,
		// /opt/app/lib/server.jar leads to /opt/app/configuration/serverconfig.xml. That path is
		// returned only if the XML file itself exists.
		if(configuration == null || !configuration.exists()) {
			String classPath = System.getProperty("java.class.path");
			
			// The path separator (':' or ';') is escaped with a backslash so that split treats it
			// as a literal character rather than regex syntax.
			String[] paths = classPath.split("\\" + File.pathSeparatorChar);
			
			for(String path : paths) {
				File jar = new File(path);
				
				if(jar.exists()) {
					File possibleConfig = new File(jar.getParentFile().getParentFile(), "configuration");
					
					File configxml = new File(possibleConfig, "serverconfig.xml");
					
					if(configxml.exists()) { return configxml; }
				}
			}
		}
		
		// When the walk found nothing and no classpath entry matched, configuration is still null
		// here and the exists() call throws NullPointerException; main handles that case.
		if(!configuration.exists()) {
			throw new FileNotFoundException();
		}
		
		// Unlike the classpath branch, this path is returned without checking that
		// serverconfig.xml exists inside the folder.
		return new File(configuration, "serverconfig.xml");
	}
	/**
	 * Reads the whole file as UTF-8 and parses it as XML. Any failure, including a null
	 * serverConfigFile, prints the reason and ends the process in blockAndExit, so the null return
	 * exists only to satisfy the compiler.
	 */
	public static Element readConfiguration() throws Exception {
		try {
			return XML14Util.parseXML(FileUtil.readFileAsStringUTF8(serverConfigFile));
		}
		catch(Throwable t) {
			System.out.println("ERROR : Unable to read configuration file '" + serverConfigFile + "'.");
			System.out.println("REASON: " + t.getMessage());
			blockAndExit();
			return null;
		}
	}
	/**
	 * Waits for a single byte from standard input, which on a line-buffered console means Enter,
	 * then exits with status 1. This happens after successful edits too.
	 */
	private static void blockAndExit() throws IOException {
		System.out.println("\n\nPress any key to exit.");
		
		// Keeps a console window open so the user can read the output before the process ends.
		System.in.read();
		
		System.exit(1);
	}
	
	
	/**
	 * Serialises the entire owning document, not just root, to an indented string, then overwrites
	 * serverConfigFile with its UTF-8 bytes. Transformer errors propagate to the caller. A failed
	 * write is only printed, so callers still print their success message.
	 */
	public static void saveConfiguration(Element root) throws TransformerException {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(root.getOwnerDocument());
		StreamResult result = new StreamResult(new StringWriter());
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(source, result);
		String xmlString = result.getWriter().toString();
		
		try {
			FileUtil.writeFile(serverConfigFile, xmlString.getBytes("UTF8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes every direct child with the given name by repeating the lookup until it returns
	 * null; a missing child is a no-op.
	 */
	private static void deleteChild(Element parent, String childName) {
		Element child = XML14Util.getChildByName(parent, childName);
		
		while(child != null) {
			parent.removeChild(child);
			
			child = XML14Util.getChildByName(parent, childName);
		}
	}

	
	

	/******************************************************************************
	 * Options
	 ******************************************************************************/
	public static void option1_resetPassword() throws Exception {
		// Removing all three password element forms first means the saved file ends with exactly
		// one password element: a plain Password holding the literal text.
		Element root = readConfiguration();
		
		if(root != null) {
			deleteChild(root, "Password");
			deleteChild(root, "SecurePassword");
			deleteChild(root, "SecurePasswordv2");
			// New nodes must be created by the same document that owns root, otherwise DOM
			// appendChild rejects them with a wrong-document error.
			Element password = root.getOwnerDocument().createElement("Password");
			password.appendChild(root.getOwnerDocument().createTextNode("password"));
			root.appendChild(password);
			saveConfiguration(root);
			
			System.out.println("\nSuccess! " + OEM_ADMIN_USERNAME + " password reset complete.");
			blockAndExit();
		}
	}
	
	/**
	 * Only deletes elements and adds nothing, so running it when MFA is already off just rewrites
	 * the file unchanged apart from formatting.
	 */
	public static void option2_disableMFA() throws Exception {
		Element root = readConfiguration();
		
		if(root != null) {
			deleteChild(root, "AdminAppAuthentication");
			deleteChild(root, "AdminTwoTier");
			saveConfiguration(root);
			
			System.out.println("\nSuccess! " + OEM_ADMIN_USERNAME + " MFA is now disabled.");
			blockAndExit();
		}
	}
	
	public static void option3_allowAutoPort() throws Exception {
		Element root = readConfiguration();
		
		if(root != null) {
			// Clearing IP, IpPort and every existing Port leaves the single Port "Auto" as the
			// only binding; option 4 reads that value back as autoPort.
			deleteChild(root, "IP");
			deleteChild(root, "IpPort");
			deleteChild(root, "Port");
			Element port = root.getOwnerDocument().createElement("Port");
			port.appendChild(root.getOwnerDocument().createTextNode("Auto"));
			root.appendChild(port);
			saveConfiguration(root);
			

			System.out.println("\nSuccess! " + OEM_APPLICATION_NAME + " will now claim any available port when next launched.");
			blockAndExit();
		}
	}
	
	/**
	 * Always uses HTTPS on the given address. It sets a 5-second connect timeout but no read
	 * timeout, and disables caches. The whole body is read as UTF-8. Connection and read errors
	 * propagate to the caller.
	 */
	private static String downloadFrom(String ip, String port) throws Exception {
		URL url = new URL("https://" + ip + ":" + port + "/version");
		
		URLConnection openConnection = url.openConnection();
		openConnection.setUseCaches(false);
		openConnection.setConnectTimeout(5000);
		openConnection.connect();
		
		String result = StreamUtils.readAllAsStringUTF8(openConnection.getInputStream());
		
		// HTTPS connections are subclasses of HttpURLConnection, so this disconnect applies to
		// them as well.
		if(openConnection instanceof HttpURLConnection)
			((HttpURLConnection)openConnection).disconnect();
		
		return result;
	}
	
	/**
	 * Returns the first version text that starts with the expected prefix, or null when no address
	 * answers with it. Plain Port entries are tried on loopback first, then each IP:port entry.
	 * Every error is swallowed and a reply with any other prefix moves on to the next candidate.
	 */
	private static String isQuaneVikRunning(ArrayList<String> ports, ArrayList<String> ipPorts) {
		System.out.print("Checking if DeskRelay is running... ");
		
		for(String port : ports) {
			// "Auto" has no fixed port to probe.
			if(port.equalsIgnoreCase("Auto")) continue;
			
			try {
				String version = downloadFrom("127.0.0.1", port);
				
				if(version.startsWith("SSuite-"))
					return version;
			}
			catch(Throwable e) {
				// Not reachable on this port
			}
		}
		
		for(String ipPort : ipPorts) {
			try {
				String[] parts = ipPort.split("\\:");
				
				String version = downloadFrom(parts[0], parts[1]);
				
				if(version.startsWith("SSuite-"))
					return version;
			}
			catch(Throwable e) {
				// Not reachable on this address
			}
		}
		
		return null;
	}
	

	/**
	 * Interactive single check. Each prompt reads one line from standard input, and the answers
	 * are passed to doServerChecks in once mode.
	 */
	public static void option5_checkServerConnection() throws Exception {
		String host = "localhost";
		
		System.out.println("Enter the hostname or hit enter to check the local server: ");
		
		String input = StreamUtils.readLineAsStringUTF8(System.in).trim();
		
		if(input.length() > 0)
			host = input;

		System.out.println("Please enter the server port to connect on: ");
		// A blank or non-numeric port throws NumberFormatException; main's loop catches it and
		// asks for a menu choice again.
		int port = Integer.parseInt(StreamUtils.readLineAsStringUTF8(System.in).trim());

		System.out.println("Perform full connection checks? (y/n): ");
		boolean nl = false;
		// A NullPointerException while reading the answer leaves the default false, so a short
		// scripted input still proceeds.
		try {
			nl = StreamUtils.readLineAsStringUTF8(System.in).trim().startsWith("y");
		}
		catch(NullPointerException e) { /*End of input*/ }

		System.out.println("Perform login checks? (y/n): ");
		boolean logins = false;
		try {
			logins = StreamUtils.readLineAsStringUTF8(System.in).trim().startsWith("y");
		}
		catch(NullPointerException e) { /*End of input*/ }

		String user = "";
		String pass = "";
		
		if(logins) {
			System.out.println("Enter the login user (note this user must not have multi factor auth): ");
			// A blank answer keeps the OEM admin user name as the login.
			user = OEM_ADMIN_USERNAME;
			input = StreamUtils.readLineAsStringUTF8(System.in).trim();
			if(input.length() > 0) 
				user = input;
			
			System.out.println("Enter the login password: ");
			pass = "";
			// System.console() is null when no console is attached, for example with piped input.
			// The NullPointerException then falls back to reading the password as a visible plain
			// line.
			try {
				pass = new String(System.console().readPassword());
			}
			catch(NullPointerException x) {
				pass = StreamUtils.readLineAsStringUTF8(System.in).trim();
			}
		}

		System.out.println("Use HTTPS? (y/n): ");
		boolean https = false;
		try {
			https = StreamUtils.readLineAsStringUTF8(System.in).trim().startsWith("y");
		}
		catch(NullPointerException e) { /*End of input*/ }
		
		// The sense is inverted: answering y turns verification off.
		System.out.println("Allow invalid HTTPS? (y/n): ");
		boolean verify = true;
		try {
			if(StreamUtils.readLineAsStringUTF8(System.in).trim().startsWith("y"))
				verify = false;
		}
		catch(NullPointerException e) { /*End of input*/ }
			
		
		System.out.println("Checking " + host + " on port " + port);
		
		JWLaunchProperties.setUpTestProperties();
		
		// Once mode; the -1 wait is never used.
		Admin.doServerChecks(false, verify, host, port, nl, logins, user, pass, https, -1L);
	}
	
	
	/**
	 * Same prompts as option 5, but the checks repeat until the process is killed, waiting 60000
	 * ms between rounds, or 2000 ms when ARTIFICIAL_FAST_CHECKS is set.
	 */
	public static void option6_checkServerConnectionOngoing() throws Exception {
		String host = "localhost";
		
		System.out.println("Enter the hostname or hit enter to check the local server: ");
		
		String input = StreamUtils.readLineAsStringUTF8(System.in).trim();
		
		if(input.length() > 0)
			host = input;

		System.out.println("Please enter the server port to connect on: ");
		int port = Integer.parseInt(StreamUtils.readLineAsStringUTF8(System.in).trim());

		System.out.println("Perform full connection checks? (y/n): ");
		boolean nl = false;
		try {
			nl = StreamUtils.readLineAsStringUTF8(System.in).trim().startsWith("y");
		}
		catch(NullPointerException e) { /*End of input*/ }

		System.out.println("Perform login checks? (y/n): ");
		boolean logins = false;
		try {
			logins = StreamUtils.readLineAsStringUTF8(System.in).trim().startsWith("y");
		}
		catch(NullPointerException e) { /*End of input*/ }

		String user = "";
		String pass = "";
		
		if(logins) {
			System.out.println("Enter the login user (note this user must not have multi factor auth): ");
			user = OEM_ADMIN_USERNAME;
			input = StreamUtils.readLineAsStringUTF8(System.in).trim();
			if(input.length() > 0) 
				user = input;
			
			System.out.println("Enter the login password: ");
			pass = "";
			try {
				pass = new String(System.console().readPassword());
			}
			catch(NullPointerException x) {
				pass = StreamUtils.readLineAsStringUTF8(System.in).trim();
			}
		}

		System.out.println("Use HTTPS? (y/n): ");
		boolean https = false;
		try {
			https = StreamUtils.readLineAsStringUTF8(System.in).trim().startsWith("y");
		}
		catch(NullPointerException e) { /*End of input*/ }
		
		System.out.println("Allow invalid HTTPS? (y/n): ");
		boolean verify = true;
		try {
			if(StreamUtils.readLineAsStringUTF8(System.in).trim().startsWith("y"))
				verify = false;
		}
		catch(NullPointerException e) { /*End of input*/ }
			
		
		System.out.println("Checking " + host + " on port " + port);
		
		Admin.doServerChecks(true, verify, host, port, nl, logins, user, pass, https, ARTIFICIAL_FAST_CHECKS ? 2000L : 60000L);
	}
	
	/**
	 * Runs one check, or loops forever when ongoing is true. Whether a login is attempted depends
	 * only on user being non-empty inside ServerCheck; the logins flag is only written to the log.
	 */
	private static void doServerChecks(boolean ongoing, boolean verifySSL, final String host, final int port, boolean nl, boolean logins, final String user, final String pass, final boolean https, long waitms) throws Exception {
		if(ongoing) { 
			try {//Needed to force lockups to terminate
				// Socket interception is installed only for ongoing runs, so a hung socket in one
				// round is closed after 60 s of silence. If installation fails, the code just
				// warns and continues.
				final JWSockets sockets = JWSockets.interceptSockets();
				
				sockets.addListener(new SocketsTerminator());
	
				System.out.println("Intercepting sockets now");
			}
			catch(Exception x) {
				System.out.println("***WARNING*** UNABLE TO INTERCEPT SOCKETS TO FORCE CLOSURE");
				
				x.printStackTrace();
			} 
		} 

		FailoverMonitor.DEBUG_DISABLE = true;
		
		// Repeats the certificate setup for callers such as option 6 that did not do it
		// themselves.
		if(!verifySSL) SSLHelper.setupSslAndHttpsToAcceptAllCerts(true);
		
		JWLaunchProperties.setUpTestProperties();
		
		if(!ongoing) {
			checkServerConnection(host, port, user, pass, nl, https, null);
		}
		else {
			// The log folder defaults to the working directory. With a config at
			// /opt/app/configuration/serverconfig.xml it becomes /opt/app. A null config file
			// makes the assignment throw, and the default is kept.
			File maindir = new File(".");
			
			try {
				maindir = serverConfigFile.getParentFile().getParentFile();
			}
			catch(Exception ignore) { }
			
			// Both log names carry the current millisecond time, so every run creates new files.
			// The two names may differ by a few milliseconds.
			File output = new File(maindir, "ServerConnectivity-" + System.currentTimeMillis()  + ".log");
			
			// pout receives only the header and per-check summaries; everything else goes to the
			// admin log opened below.
			PrintStream pout = new PrintStream(new BufferedOutputStream(new FileOutputStream(output)));
			
			System.out.println("Writing checks to " + output.getAbsoluteFile().getCanonicalPath());
			pout.println("Main dir:      " + maindir.getCanonicalFile().getAbsolutePath());
			pout.println("Server config: " + serverConfigFile);
			pout.println("Host:          " + host);
			pout.println("Port:          " + port);
			pout.println("Https:         " + https + " (" + (verifySSL ? "verified" : "unverified") + ")");
			pout.println("Check NL:      " + nl);
			pout.println("Check login:   " + logins);
			pout.println("Wait millis:   " + waitms);
			
			final File adminlog = new File(maindir, "ServerAdmin-" + System.currentTimeMillis()  + ".log");
			
			PrintStream aout = new PrintStream(new BufferedOutputStream(new FileOutputStream(adminlog)));
			
			System.out.println("Redirecting all further output to " + adminlog.getAbsoluteFile().getCanonicalPath());
			
			// From here on, all println output and stack traces, including those from check
			// threads, go to the buffered admin log; the console shows nothing more.
			System.setOut(aout);
			
			System.setErr(aout);
			
			System.out.println("Server config is " + serverConfigFile);
			System.out.println("Maindir is " + maindir);
			try {
				System.out.println("Current dir is " + new File(".").getAbsoluteFile().getCanonicalPath());
			}
			catch(Exception x) { x.printStackTrace(); }
			
			// Each round runs one check, waiting up to the join timeout, handles a failure,
			// flushes both logs and sleeps. The interval between rounds is therefore the check
			// time plus waitms.
			while(true) {
				//Does checks, checks success and writes news to terminal and files
				if(!checkServerConnection(host, port, user, pass, nl, https, pout)) {
					
					//Write a special debug file if required
					File debug = new File(maindir.getCanonicalFile(), "debug.txt");					
					// On failure, an existing debug.txt only has its modification time updated;
					// otherwise it is created containing "STACKDUMP=yes".
					if(debug.exists()) {
						System.out.println("Modifying debug.txt at " + debug.getAbsolutePath());
						
						//Update timestamp
						debug.setLastModified(System.currentTimeMillis());
					}
					else {
						System.out.println("Writing debug.txt to " + debug.getAbsolutePath());
						try {
							FileUtil.writeFileAsString(debug, "STACKDUMP=yes\n");
						}
						catch(Exception x) {
							x.printStackTrace();
						}
					}
					
					//Launch failure script as well
					File onfail = new File(maindir.getCanonicalFile(), "connectfail.sh");
					
					// The script runs only if connectfail.sh sits in the main folder. Its output
					// is not written to either log by this code, and failures are printed to the
					// admin log.
					if(onfail.exists()) {
						try {
							System.out.println("Running connect fail script " + onfail.getAbsolutePath());

							RunCommandGetOutput.runCommandGetOutput(new String[] { "bash", onfail.getAbsoluteFile().getCanonicalPath() });
						}
						catch(Exception x) {
							x.printStackTrace();
						}
					}
				}
				
				// Both streams are buffered, so without these flushes the latest results would
				// stay in memory during the sleep.
				pout.flush();
				aout.flush();
				
				Thread.sleep(waitms);
			}
		}
	}
	
	
	/**
	 * Guards the checks list, which both the caller's thread and running ServerCheck threads
	 * (through getMessage) read.
	 */
	static Object checks_LOCK = new Object();
	static ArrayList<ServerCheck> checks = new ArrayList<ServerCheck>();
	
	/**
	 * Starts one ServerCheck thread and waits for it, returning false when the check fails, times
	 * out or is refused because too many checks are queued. pout may be null; then results go only
	 * to standard output.
	 */
	public static boolean checkServerConnection(final String host, final int port, final String user, final String pass, final boolean nl, final boolean https, final PrintStream pout) {
		ServerCheck check = null;
		
		//manage queue of ServerChecks
		synchronized(checks_LOCK) {
			// The i-- after remove makes the loop re-examine the element that slid into the freed
			// index.
			for(int i = 0; i < checks.size(); i ++) {
				final ServerCheck broken = checks.get(i);
				
				// Finished threads leave the list. Live ones are interrupted but stay listed until
				// they end, so a thread that ignores interrupts keeps counting towards the limit.
				if(!broken.isAlive()) {
					checks.remove(i--);
				}
				else {
					//We're trying to help reduce the issue of having lots of hung threads...
					
					try {
						broken.interrupt();
					}
					catch(Throwable x) { x.printStackTrace();}
				}
			}
			
			// With 10 live checks still listed, no new check starts and false is returned. The
			// ongoing loop treats that as a failure.
			if(checks.size() >= 10) {
				System.out.println("***WARNING*** Too many queued checks (" + checks.size() +"), not attempting this check");
			}
			else {
				check = new ServerCheck(host, port, user, pass, nl, https, pout);
				checks.add(check);
			}
			
			System.out.println(checks.size() + " checks queued");
		}
			
		
		if(check != null) {
			check.start();
			
			long T = System.currentTimeMillis();
			
			try {
				// After the timeout the thread keeps running in the background; it is only
				// interrupted at the start of a later call.
				check.join(ARTIFICIAL_FAST_CHECKS ? 2000L : 60000L);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			T = System.currentTimeMillis() - T;
			
			// A check is reported as timed out only when it is not successful and at least 60000
			// ms have passed. In that case all thread stacks are dumped for diagnosis.
			if(!check.success && T >= 60000L) {
				final String message = check.getMessage();
				if(pout != null) pout.println(message + " (Check timed out)");
				System.out.println(message + " (Check timed out)");
				
				StackDumper.dumpCondensedCompleteThreadStacks();
			}
			
			// success stays false while the thread is still running, so a check that is not
			// finished counts as failed.
			return check.success;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Timing fields use -1 for failed or not yet finished, 0 for skipped, and otherwise hold the
	 * elapsed milliseconds.
	 */
	private static class ServerCheck extends Thread {
		String host;
		int port;
		String user;
		String pass;
		boolean nl;
		boolean https;
		PrintStream pout;
		String date;
		boolean success = false;
		
		public ServerCheck(String host, int port, String user, String pass, boolean nl, boolean https, PrintStream pout) {
			super("ServerCheck");
			this.host = host;
			this.port = port;
			this.user = user;
			this.pass = pass;
			this.nl = nl;
			this.https = https;
			this.pout = pout;
			// The timestamp is taken when the check is created, not when it finishes.
			this.date = new Date() + "";
		}
		
		long allversions = -1;
		long random = -1;
		long welcome = -1;
		long tcp = -1;
		long fdhttp = -1;
		long tclient = -1;
		
		public void run() {
			String protocol = "http";
			
			if(https) protocol = "https";
			
			// Skipped steps are set to 0 before any network work, so getMessage called by the
			// timeout path on a thread still running does not report them as FAIL.
			if(!nl) {
				tcp = 0;
				fdhttp = 0;
			}
			
			if(user.length() == 0) {
				tclient = 0;
			}
			
			try {
				// The three HTTP fetches run in order and independently; a failure leaves its
				// field at -1 and the later fetches still run.
				URL url = new URL(protocol + "://" + host + ":" + port + "/allversions");
						
				allversions = FetchURL.fetchAndTimeMs(url);
			}
			catch(Exception x) {
				x.printStackTrace();
				if(pout != null) pout.println("AllVersions check failed: " + x);
			}
			
			try {
				URL url = new URL(protocol + "://" + host + ":" + port + "/pseudorandomdata");
						
				random = FetchURL.fetchAndTimeMs(url);
			}
			catch(Exception x) {
				x.printStackTrace();
				if(pout != null) pout.println("PRand check failed: " + x);
			}
			
			try {
				URL url = new URL(protocol + "://" + host + ":" + port + "/welcome");
				
				welcome = FetchURL.fetchAndTimeMs(url);
			}
			catch(Exception x) {
				x.printStackTrace();
				if(pout != null) pout.println("Welcome check failed: " + x);
			}
			
			if(!nl) {
				tcp = 0;
			}
			else {
				try {
					long T = TimingClock.currentTimeMillis();
					
					// Each attempt uses a fresh pair of nodes, with the local one marked single
					// use and pointed at the server's TCP endpoint.
					Node them = new Node();
					
					Node tmpme = new Node();
					
					tmpme.setSingleUse(true);
					
					tmpme.setRemoteNodeAddress(them, new TcpEndpoint(host, port));
					
		        	NodelinkAttempt nla = new NodelinkAttempt("Direct TCP connection (" + host + ":" + port + ")", tmpme, them, 2, null, 0L);					
		        	
		        	nla.attemptNow();
		        	
		        	// The link is stopped before success is checked, so the recorded time includes
		        	// the shutdown; an unsuccessful attempt leaves tcp at -1.
		        	nla.getNodeLink().stopImmediate("successful connection completed");
		        	
		        	if(nla.wasSuccessful()) {
		        		tcp = TimingClock.currentTimeMillis() - T;
		        	}
				}
				catch(Throwable x) {
					x.printStackTrace();
					if(pout != null) pout.println("NL/TCP check failed: " + x);
				}
			}
			
			if(!nl) {
				fdhttp = 0;
			}
			else {
				try {
					long T = TimingClock.currentTimeMillis();
					
					Node them = new Node();
					
					Node tmpme = new Node();
					
					tmpme.setSingleUse(true);
					
					// Same pattern as the TCP attempt but over HTTP(S) to the /data path, which
					// leaves fdhttp at -1 unless the attempt reports success.
					tmpme.setRemoteNodeAddress(them, new HttpEndpoint(new URL(protocol + "://" + host + ":" + port + "/data")));
					
		        	NodelinkAttempt nla = new NodelinkAttempt("FDHTTP (" + protocol + ") connection (" + host + ":" + port + ")", tmpme, them, 0, null, 0L);					
		        	
		        	nla.attemptNow();
		        	
		        	nla.getNodeLink().stopImmediate("successful connection completed");
		        	
		        	if(nla.wasSuccessful()) {
		        		fdhttp = TimingClock.currentTimeMillis() - T;
		        	}
				}
				catch(Throwable x) {
					x.printStackTrace();
					if(pout != null) pout.println("NL/FDHTTP check failed: " + x);
				}
			}
			
			if(user.length() == 0) {
				tclient = 0;
			}
			else {
				try {
					long T = TimingClock.currentTimeMillis();
					

		    		TechCredentials creds = new TechCredentials();
		    		
		    		creds.setUsername(user);
		    		
		    		creds.setPassword(pass);
					
					// This is a static flag, so it stays set for every later TechClient in the
					// process.
					TechClient.USE_FAKE_MAGIC = true;
					
					TechClient client = new TechClient("en", new TestResourceBundle(), host, port, creds, false, new CheckTechClientListener());
					
					// The measured time covers connect, login and fetching the full machine list;
					// the disconnect below happens after timing and is excluded.
					Machine[] machines = client.getEntireMachineList_Expensive();
					
					System.out.println("Fetched " + machines.length + " machines");

					tclient = TimingClock.currentTimeMillis() - T;
					
					client.disconnect("successful test completed");
				}
				catch(Throwable x) {
					x.printStackTrace();
					if(pout != null) pout.println("TechClient login and get machines check failed: " + x);
				}
			}
			

			// The same text goes to the check log and to standard output, which in ongoing mode is
			// the admin log.
			String message = getMessage();
			
			if(pout != null) 
				pout.println(message);
			
			System.out.println(message);
			
			// Only the "FAILED" header from getMessage matches, because per-step markers read
			// "FAIL". success is therefore false exactly when some field is -1.
			if(message.contains("FAILED")) {
				success = false;
			}
			else {
				success = true;
			}
		}
		
		/**
		 * Example: allversions=120, random=85, welcome=40, tcp=0, fdhttp=0, tclient=-1 gives
		 * "<date>: Server check FAILED [n=1] (allver=120) (prand=85) (welcome=40)
		 * (login+getRA=FAIL)". Fields at 0 are omitted as skipped, which also hides a measured 0
		 * ms.
		 */
		public String getMessage() {
			String result = "successful";
			
			if(allversions == -1 || random == -1 || welcome == -1 || tcp == -1 || fdhttp == -1 || tclient == -1) {
				result = "FAILED";
			}
			
			final StringBuffer build = new StringBuffer();
			
			build.append(date + ": ");
			
			build.append("Server check " + result);
			
			// n is the queue size at the moment the message is built, including this check.
			synchronized(checks_LOCK) {
				final int waiting = Admin.checks.size();
				
				build.append(" [n=" + waiting + "]"); 
			}
			
			if(allversions == -1)
				build.append(" (allver=FAIL)");
			else
				build.append(" (allver=" + allversions + ")");
			if(random == -1)
				build.append(" (prand=FAIL)");
			else
				build.append(" (prand=" + random + ")");
			if(welcome == -1)
				build.append(" (welcome=FAIL)");
			else 
				build.append(" (welcome=" + welcome + ")");
			if(tcp != 0) {
				if(tcp == -1)
					build.append(" (nl/tcp=FAIL)");
				else
					build.append(" (nl/tcp=" + tcp + ")");
			}
			if(fdhttp != 0) {
				if(fdhttp == -1)
					build.append(" (nl/fdhttp=FAIL)");
				else
					build.append(" (nl/fdhttp=" + fdhttp + ")");
			}
			if(tclient != 0) {
				if(tclient == -1)
					build.append(" (login+getRA=FAIL)");
				else 
					build.append(" (login+getRA=" + tclient + ")");
			}
			
			return build.toString();
		}
	}
	
	/**
	 * Reads the Port and IpPort entries and probes them. If the server answers, each port is
	 * checked for public reachability. Otherwise, each configured port is compared with local
	 * listening sockets. Listener statistics are gathered before the branch is chosen.
	 */
	public static void option4_checkServerConfig() throws Exception {
		Element root = readConfiguration();
		
		if(root != null) {
			ArrayList<String> ports = new ArrayList<String>();
			boolean autoPort = false;
			ArrayList<String> ipPorts = new ArrayList<String>();
			
			
			Stats.LocalPort[] allListeningApplications;
			
			if(OS.isWindows())
				allListeningApplications = WindowsStats.getListeningApplications();
			else if(OS.isMacOS())
				allListeningApplications = MacOSStats.getListeningApplications();
			else
				allListeningApplications = LinuxStats.getListeningApplications();
			

			boolean portsAreAProblem = false;
			

			// Blank and whitespace-only Port elements are ignored. "Auto" stays in the ports list
			// and also sets autoPort.
			for(Element child : XML14Util.getChildrenByName(root, "Port")) {
				String text = XML14Util.getTextContent(child);
				
				if(text != null) {
					text = text.trim();
					
					if(text.length() > 0) {
						ports.add(text);
						
						if(text.equalsIgnoreCase("Auto"))
							autoPort = true;
					}
				}
			}
			
			for(Element child : XML14Util.getChildrenByName(root, "IpPort")) {
				String text = XML14Util.getTextContent(child);
				
				if(text != null) {
					text = text.trim();
					
					if(text.length() > 0) {
						ipPorts.add(text);
					}
				}
			}
			
			System.out.println("\n");
			
			String version = isQuaneVikRunning(ports, ipPorts);
			
			// A non-null version means some configured address answered, so only public
			// reachability is tested.
			if(version != null) {
				//The server is running...it must be ok
				System.out.println("Server is running with version " + version + "." +
						"\n\nChecking public availability..." );
				
				boolean portFailed = false;
				
				for(String port : ports) {
					if(checkPublicAccessibility(port)) {
						System.out.println("\tPort " + port + ": Available");
					}
					else {
						System.out.println("\tPort " + port + ": ERROR. Not publicly accessible.");
						
						portFailed = true;
					}
				}
				
				for(String ipPort : ipPorts) {
					// The IP part is split off but only the port is sent to the public check; an
					// entry without a colon throws StringIndexOutOfBoundsException here.
					String ip = ipPort.substring(0, ipPort.indexOf(':'));
					String port = ipPort.substring(ipPort.indexOf(':') + 1);
					
					if(checkPublicAccessibility(port)) {
						System.out.println("\tPort " + port + ": Available");
					}
					else {
						System.out.println("\tPort " + port + ": ERROR. Not publicly accessible.");
						
						portFailed = true;
					}
				}
				
				if(portFailed) {
					System.out.println("\n");
					System.out.println("Public accessibility check FAILED. It appears that your server is not publicly accessible");
					System.out.println("on your server's public IP address. Check the following:");
					System.out.println("\t1) Any routers or NAT devices are configured to forward the above ports to your " + OEM_APPLICATION_NAME);
					System.out.println("\t   server's internal LAN address, for both TCP and UDP traffic.");
					System.out.println("\t2) Check that the firewall on this server is not blocking incoming connections on the above ports");
					System.out.println("\t   for both TCP and UDP traffic.");
				}
			}
			else {
				//The server is not running...check the port configuration
				System.out.print("Server is NOT running.\n\nChecking port configuration... ");
				
				// This branch also keeps "Auto" from reaching Integer.parseInt below. With both
				// "Auto" and numeric ports configured, the numeric ones are not checked.
				if(autoPort) {
					System.out.println(OEM_APPLICATION_NAME + " has been asked to listen to any available port on startup.");
				}
				else if(ports.size() > 0) {
					System.out.println(OEM_APPLICATION_NAME + " has been asked to listen on the following ports:");
					
					for(String requestedPortString : ports) {
						int requestedPort = Integer.parseInt(requestedPortString);
						
						boolean portInUse = false;
						
						// There is no break, so every listener on the port is reported, for
						// example separate IPv4 and IPv6 entries each print a line.
						for(Stats.LocalPort port : allListeningApplications) {
							if(requestedPort == port.port) {
								portInUse = true;
								System.out.println("\tPort " + requestedPortString + ": In Use! This port is already used by application with process ID " + port.pid);
								portsAreAProblem = true;
							}
						}

						if(!portInUse) {
							System.out.println("\tPort " + requestedPortString + ": Available");
						}
					}
				}
				
				if(ipPorts.size() > 0) {
					System.out.println("\n");
					System.out.println(OEM_APPLICATION_NAME + " has been asked to listen on the following IP:port combinations:");
					
					for(String requestedIpPortString : ipPorts) {
						int colon = requestedIpPortString.indexOf(':');
						
						String ip = requestedIpPortString.substring(0, colon);
						int port = Integer.parseInt(requestedIpPortString.substring(colon + 1));
						
						boolean available = true;
						
						for(Stats.LocalPort localPort : allListeningApplications) {
							// Only a listener bound to the wildcard address "*" counts as a
							// conflict for an IP:port entry; one bound to a specific IP is not
							// flagged. The loop stops at the first match.
							if(port == localPort.port && localPort.ip.equalsIgnoreCase("*")) {
								System.out.println("\t" + ip + ":" + port + "  : In Use! This IP and port is already used by application with process ID " + localPort.pid);
								portsAreAProblem = true;
								available = false;
								
								break;
							}
						}
						
						if(available) {
							System.out.println("\t" + ip + ":" + port + "  Available");
						}
					}
				}
				
				if(portsAreAProblem) {
					System.out.println("\n");
					System.out.println("Configuration check FAILED. To correct this take one of these two steps:");
					System.out.println("\t1) If you wish " + OEM_APPLICATION_NAME +" to use the ports that are in use, ");
					System.out.println("\t   reconfigure the applications that are currently using the ports.");
					System.out.println("\t2) Rerun this administration script, and use option (3) to");
					System.out.println("\t   reconfigure " + OEM_APPLICATION_NAME +" to use any available port.");
				}
			}
			
			// Both branches end the process, so returning to the menu after option 4 is not
			// possible.
			blockAndExit();
		}
	}
	
	/**
	 * Asks an external service to reach the port and returns true only if the lower-cased reply
	 * contains "accessed ok". No timeouts are set. Any error, including being offline, returns
	 * false and is reported as not publicly accessible.
	 */
	private static boolean checkPublicAccessibility(String port) {
		try {
			URL acurl = new URL("https://www.deskrelay.example/ispublicaccessible?port=" + port);
			
			URLConnection acurlc = acurl.openConnection();
			acurlc.setUseCaches(false);
			InputStream acin = acurlc.getInputStream();
			String result = StreamUtils.readAllAsStringUTF8(acin).toLowerCase().trim();
			acin.close();
			return result.contains("accessed ok");
		}
		catch(Throwable t) {
			return false;
		}
	}
	
	
	/**
	 * Every callback is a no-op, because the check only needs a login and the machine list.
	 */
	static class CheckTechClientListener implements TechClientListener {
		/**
		 * Returning 0 and null from the authentication requests supplies no code, so a login that
		 * asks for one cannot finish; this is why the prompt requires a user without multi-factor
		 * auth.
		 */
		public long requestAppAuthenticationSetup(String totpKey, String totpUsername, String hostname, int length) { return 0; }
		public void closeAppAuthenticationSetup() {}
		
		public void configChanged() {}

		public void waitingForRemoteUserToAccept() {}

		public void sgUpdatingDuringConnect() {}

		public void customerListChanged() {}
		public void customerLiveListChanged() {}
		
		public void demoListChanged() {}
		
		public void setWarningMessage(String text) {}

		public void updateSessionCounts(boolean isJoinedSessionCounts, boolean isEvaluation, boolean isPlan2, int totalSessions, int maxSHSessions, int maxSGSessions, int alertedMachines, int alertLimit, int regMachines, int machineLimit) {}

		public TwoTierResponse requestTwoTierCode(boolean showIncorrectWarning, String techEmailAddress, boolean allowRemember) throws TwoTierCodeEntryGlassDialog.SwitchUserException { return null; }
		
		public TwoTierResponse processAuthenticationChallenge(boolean showIncorrectWarning, String replyMessage) throws TwoTierCodeEntryGlassDialog.SwitchUserException { return null; }

		public void machineAdded(Machine machine) {}

		public void machineRemoved(Machine machine) {}

		public void machinesAdded(Machine[] machine) {}

		public void machinesRemoved(Machine[] machine) {}

		public void machineOnline(Machine machine) {}

		public void machineOffline(Machine machine) {}

		public void machineDataChanged(Machine machine) {}
		
		public void machineFilterableInfoChanged(Machine machine) {}

		public void sessionAdded(AccessSession session) {}

		public void sessionRemoved(AccessSession session) {}
		

		@Override
		public void licenseChanged() {}
		
		@Override
		public void peersChanged() {}
		
		@Override
		public void alertAdded(ResourceContainer alert) {}
		
		@Override
		public void alertRemoved(ResourceContainer alert) {}
		
		@Override
		public void alertChanged(ResourceContainer alert) {}
		
		@Override
		public void newNotificationReceived(Notification newNotification) {}
	}
}
