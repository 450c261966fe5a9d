package com.syrorio.sgateway;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FilePermission;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syrorio.shelp.proxy.ServerInstall;
import com.syrorio.shelp.tech.PostInstallTechnician;

import dortanix.jwutils.JWSystem;
import dortanix.updater.JWApp;

/**
 * The remote access service's tools started the launcher's way, with no update URL: the manage app that the
 * configure app forks to save the service's config gets the properties it is given and writes that config; the
 * uninstaller's elevated run, forked with ELEVATED_ALREADY_SO_REMOVE_BITS, takes its second branch, once; a
 * post-install app started from the command line writes the launcher of the bundle it runs in.
 */
public class RemoteAccessToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	final String jwHome = System.getProperty("jw_home");
	File apps;

	@Before
	public void tempLauncherFolders() throws Exception {
		System.setProperty("jw_home", tmp.newFolder("jw").getPath());
		apps = new File(JWSystem.getAppFolder(), "apps.properties");
	}

	@After
	public void restoreLauncherFolders() {
		apps.delete();
		JWApp.getAllJWApps(JWSystem.getAppFolder(), true);
		if (jwHome == null) {
			System.clearProperty("jw_home");
		} else {
			System.setProperty("jw_home", jwHome);
		}
	}

	@Test(timeout = 120000)
	public void forkedManageAppSavesTheConfigItIsGiven() throws Exception {
		SimpleGatewayConfig config = new SimpleGatewayConfig();
		config.setName("Office/Reception PC");
		File file = new File(tmp.getRoot(), "serviceconfig.xml");

		SGServiceInstallationManager.saveConfig(config, file, null);

		assertTrue("config written by the manage app", file.exists());
		assertEquals("Office/Reception PC", new SimpleGatewayConfig(file).getName());
	}

	@Test(timeout = 180000)
	public void uninstallersElevatedRunTakesItsSecondBranchOnce() throws Exception {
		// the elevated run is started behind a guard that keeps this machine's service folders from it
		Files.write(apps.toPath(), ("DortaNixPostUninstallApp=" + Guarded.class.getName() + "\n").getBytes(StandardCharsets.ISO_8859_1));
		JWApp.getAllJWApps(JWSystem.getAppFolder(), true);

		try {
			UninstallRemoteAccessService.elevateProcessToRemoveBitsAndWait();
			fail("the service's removal reached this machine's service folders");
		} catch (Exception x) {
			assertEquals("Elevated uninstallation process failed", x.getMessage());
		}

		String log = new String(Files.readAllBytes(new File(JWSystem.getAllAppLoggingFolder(), "DortaNixPostUninstallApp.log").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(log, log.contains("[MiniController] Elevated and asked to remove just the non-standard parts"));
		assertTrue(log, log.contains("[UninstallRemoteAccessService] Uninstalling the SG service"));
		assertTrue("stopped at the service folders: " + log, log.contains("Kept from /etc/"));
		assertEquals("started once", 1, log.split("\\[MiniController\\]", -1).length - 1);
	}

	@Test(timeout = 120000)
	public void postInstallAppsWriteTheirBundlesLauncher() throws Exception {
		File dir = tmp.newFolder();
		File jw = new File(dir, "jw");
		postInstall(dir, PostInstallRemoteAccessService.class.getName(), "-Djw_home=" + jw);
		// a bundle name that names no app is not the bundle the app runs in
		postInstall(dir, PostInstallTechnician.class.getName(), "-Djw_home=" + jw, "-Dbundle_name=Technician");

		String sg = new String(Files.readAllBytes(new File(jw, "shortcuts/Remote Access.sh").toPath()), StandardCharsets.UTF_8);
		assertTrue(sg, sg.contains("'-Dapp_name=Remote Access' '" + SimpleGatewayServiceConfigure.class.getName() + "'"));
		String tech = new String(Files.readAllBytes(new File(jw, "shortcuts/Nimbodesk Technician.sh").toPath()), StandardCharsets.UTF_8);
		assertTrue(tech, tech.contains("'-Dapp_name=Nimbodesk Technician' 'com.syrorio.shelp.tech.StandaloneTechnician'"));
	}

	static void postInstall(File dir, String mainClass, String... options) throws Exception {
		Process p = ServerInstall.java(dir, options, mainClass);
		assertTrue(mainClass + " ended", p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(new String(Files.readAllBytes(new File(dir, mainClass + ".out").toPath()), StandardCharsets.UTF_8), 0, p.exitValue());
	}

	/**
	 * The uninstaller, run with a security manager that lets it write, delete and run only under jw_home and the temp
	 * folder. A run given no elevation property ends at once: it would start the uninstaller again.
	 */
	public static class Guarded {
		public static void main(String[] args) {
			if (JWSystem.getAppLaunchProperty(UninstallRemoteAccessService.ELEVATED_ALREADY_SO_REMOVE_BITS).length() == 0
					&& JWSystem.getAppLaunchProperty(UninstallRemoteAccessService.ELEVATED_ALREADY_SO_DO_FULL_UNINSTALL).length() == 0) {
				System.out.println("[Guarded] Not elevated: not started again");
				System.exit(1);
			}
			final String[] allowed = { new File(System.getProperty("jw_home")).getAbsolutePath(),
					new File(System.getProperty("java.io.tmpdir")).getAbsolutePath() };
			System.setSecurityManager(new SecurityManager() {
				@Override
				public void checkPermission(Permission p) {
					if (!(p instanceof FilePermission) || p.getActions().equals("read") || p.getActions().equals("readlink")) {
						return;
					}
					for (String folder : allowed) {
						if (p.getName().startsWith(folder + File.separator)) {
							return;
						}
					}
					throw new SecurityException("Kept from " + p.getName() + " (" + p.getActions() + ")");
				}
			});
			UninstallRemoteAccessService.main(args);
		}
	}
}
