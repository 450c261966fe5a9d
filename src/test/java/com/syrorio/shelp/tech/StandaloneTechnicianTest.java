package com.syrorio.shelp.tech;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.ServerInstall;
import com.syrorio.shelp.proxy.techclient.TechClient;

/**
 * The technician app started as the launcher starts it (its own main in a JVM of its own, the launch properties as
 * system properties, its translations in the app folder under jw_home) comes up as a console logged in to the server;
 * with no server at the address it asks for another one and connects once the server is there. Needs a display (Xvfb).
 */
public class StandaloneTechnicianTest {

	/** The java.desktop internals the app's look and feel uses */
	static final String[] MODULES = { "--add-exports=java.desktop/sun.awt=ALL-UNNAMED",
			"--add-exports=java.desktop/sun.swing=ALL-UNNAMED", "--add-exports=java.desktop/java.awt.peer=ALL-UNNAMED" };
	static final String CONSOLE = "[Test] console logged in as ", UNAVAILABLE = "[Test] server unavailable dialog";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ServerInstall install;
	Process tech;

	@After
	public void stopAll() throws Exception {
		if (tech != null) {
			tech.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
		if (install != null) {
			install.kill();
		}
	}

	/** The app in dir (its launcher folders under dir/jw) with the launch properties given, pointed at the server */
	Process start(File dir, String... launchProperties) throws Exception {
		File translations = new File(dir, "jw/app/translations");
		translations.mkdirs();
		Files.copy(new File(ServerInstall.INSTALL_FILES, "lib/translations/en.txt").toPath(), new File(translations, "en.txt").toPath());
		List<String> options = new ArrayList<String>(Arrays.asList(MODULES));
		options.addAll(Arrays.asList("-Djw_home=" + new File(dir, "jw"), "-Duser.home=" + dir, "-Dapp_name=Nimbodesk Technician",
				"-Dupdate_url=http://127.0.0.1:" + install.port + "/technician/"));
		for (String property : launchProperties) {
			options.add("-D" + property);
		}
		return ServerInstall.java(dir, options.toArray(new String[0]), StandaloneTechnicianTest.class.getName());
	}

	/** The first line of the app's output that starts with start, waited for (bounded); null if none came */
	static String awaitLine(File dir, String start, long millis) throws Exception {
		File out = new File(dir, StandaloneTechnicianTest.class.getName() + ".out");
		return ServerInstall.await(millis, () -> {
			for (String line : Files.readAllLines(out.toPath(), StandardCharsets.ISO_8859_1)) {
				if (line.startsWith(start)) {
					return line;
				}
			}
			return null;
		});
	}

	@Test(timeout = 240000)
	public void consoleComesUpLoggedInWithTheLaunchCredentials() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		// a password of its own, so the app logs in with the technician and password launch properties
		Files.write(new File(install.dir, "configuration/serverconfig.xml").toPath(), ("<SimpleSuite><Password>s3cret</Password><IpPort>127.0.0.1:"
				+ install.port + "</IpPort></SimpleSuite>").getBytes(StandardCharsets.UTF_8));
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());

		File dir = tmp.newFolder();
		tech = start(dir, "technician=" + OemBranding.OEM_ADMIN_USERNAME, "password=s3cret");
		// unlicensed, the console shows the getting-started pane of a new installation (licence mode 0)
		assertEquals(CONSOLE + OemBranding.OEM_ADMIN_USERNAME + ", licence mode 0", awaitLine(dir, CONSOLE, 120000));
	}

	@Test(timeout = 240000)
	public void unreachableServerGetsTheUnavailableDialogThenTheConsole() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		File dir = tmp.newFolder();
		tech = start(dir);
		assertNotNull("the app asks for the server's address", awaitLine(dir, UNAVAILABLE, 90000));

		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		// the user presses Connect on the dialog: the app tries again and logs in (the server's default password)
		new File(dir, "retry").createNewFile();
		assertEquals(CONSOLE + OemBranding.OEM_ADMIN_USERNAME + ", licence mode 0", awaitLine(dir, CONSOLE, 120000));
	}

	static boolean unavailableReported;

	/**
	 * The test's child JVM: the app's own main, watched by a thread that prints when the server unavailable dialog
	 * shows (and presses its Connect once a file "retry" is in the working folder) and when the console is up.
	 */
	public static void main(String[] args) throws Exception {
		Thread watcher = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(500);
					for (Window w : Window.getWindows()) {
						if (w instanceof TechServerUnavailableDialog && w.isShowing()) {
							if (!unavailableReported) {
								System.out.println(UNAVAILABLE);
							}
							unavailableReported = true;
							if (new File("retry").exists()) {
								SwingUtilities.invokeLater(button(w)::doClick);
							}
						}
					}
					TechUi ui = TechUi.INSTANCE;
					if (ui != null && ui.rpc.isShowing()) {
						TechClient client = ui.getTechClient();
						System.out.println(CONSOLE + client.getTechUser().username + ", licence mode " + client.getServerLicenseMode());
						return;
					}
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		});
		watcher.setDaemon(true);
		watcher.start();
		StandaloneTechnician.main(args);
	}

	static JButton button(Container c) {
		for (Component k : c.getComponents()) {
			JButton b = k instanceof JButton ? (JButton) k : k instanceof Container ? button((Container) k) : null;
			if (b != null) {
				return b;
			}
		}
		return null;
	}
}
