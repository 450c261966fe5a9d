/*
 * Starts the technician session application, once per JVM. The static block reads the dark-mode
 * and scaling settings, installs the look and feel and publishes the worker through TechInstance.
 * The constructor then sets up the process in order: logging tag, app name and icon, debug
 * settings, Windows app ID, clock thread and public key. Next it loads the connect settings and
 * translations, and starts branding (a server download in remote-work mode, the cache otherwise).
 * launchSessionUI finishes the start-up and connects. One spare SimpleDesktop is kept ready under
 * LOCK, so each new session can take it and queue the next spare in the background.
 */
package com.syrorio.shelp.tech;

import build.BuildConstants;

import com.syrorio.CentralDebugging;
import com.syrorio.profiles.keysets.RemoteWorkKeyset;
import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.sdesktop.SimpleDesktopThreadPool;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.ProxyConnectSettings;
import com.syrorio.shelp.common.properties.LocalProperties;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.util.OneClock;
import com.syrorio.shelp.util.UIUtils;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.syrorio.tests.Acculog;
import com.syrorio.tests.Testing;
import com.jw.AuxConfig;

import java.awt.Image;
import java.net.MalformedURLException;

import dortanix.jwutils.JWMacOS;
import dortanix.jwutils.JWSystem;
import dortanix.jwutils.JWWindowsOS;
import dortanix.updater.JWLaunchProperties;

import utils.ostools.DesktopUtil;
import utils.ostools.win32.OSWin;
import utils.stream.FixedByteBuffer;
import utils.swing.customlaf.ScalingUtil;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.images.ImageLoader;
import utils.switches.oem.OEMSwitches;

public class TechHelpUi {

	/**
	 * Spare instance, or null; written only under LOCK, by the pool task in
	 * createPreloadedInstance and by createSimpleDesktop, which clears it when handing it out.
	 */
	private static SimpleDesktop preloadedSimpleDesktop;
	private final static Object LOCK = new Object();

	/**
	 * Filled lazily by initConnectSettings; the constructor and launchSessionUI both call it, so
	 * the second call finds it set and does nothing.
	 */
	private ProxyConnectSettings proxyConnectSettings;

	static {
		AuxConfig.initAuxDownload();

		// Each setting has its own try, so a failure reading dark mode does not skip the scaling
		// override or the look-and-feel setup below.
		try {
			OEMSwitches.DARK_THEME = LocalProperties.isDarkMode();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		try {
			final int scalingPercentage = LocalProperties.getScalingPercentageOverride();
			// A value of 0 or less means no override and leaves scaling alone; for example, 150
			// forces 150 percent.
			if (scalingPercentage > 0) {
				ScalingUtil.forceScalingPercentage(scalingPercentage);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		QuaneVikFrame.setLnf();
		// Other code reaches the worker through TechInstance and TechHelpUIInterface rather than
		// through this class.
		TechInstance.HELPUI_INSTANCE = new TechHelpUiWorker();
	}

	public TechHelpUi() throws Exception {
		System.out.println("[TechHelpUi] Creating new instance now");

		// Cosmetic and environment steps swallow their failures so start-up continues without
		// them.
		try {
			Acculog.setJVM("TechSession");
		} catch (Throwable __) {
		}

		// Passed to launchSessionUI, which logs the total init time measured from here.
		long start = System.currentTimeMillis();

		try {
			JWMacOS.setMyOSXAppName(BuildConstants.BUNDLE_TECHNICIAN);
		} catch (Throwable t) {
		}

		try {
			Image image;
			// The icon follows the mode: purple in remote-work mode, blue otherwise.
			if (RemoteWorkKeyset.isRemoteWorkEnabled()) {
				image = ImageLoader.getAsImage(TechnicianIcons.SH_PURPLE_256);
			} else {
				image = ImageLoader.getAsImage(ClientBaseIcons.SH_BLUE_256);
			}
			DesktopUtil.setAppImage(image);
		} catch (Throwable t) {
		}

		FixedByteBuffer.injectIntoStdout();

		try {
			CentralDebugging.getInstance().setOptionalDebugDir(JWSystem.getAllAppVersionsSharedFolder());
		} catch (Throwable t) {
			t.printStackTrace();
		}

		try {
			CentralDebugging.getInstance().loadDebugSettings("TechSession", true);
		} catch (Throwable t) {
		}

		try {
			if (OSWin.isWindowsVistaOrAbove()) {
				String id = JWLaunchProperties.getProperty("windows_app_id");
				// An empty app ID skips the Windows call.
				if (id.length() > 0) {
					System.out.println("[TechHelpUI] Setting app ID to " + id);
					JWWindowsOS windowsOS = new JWWindowsOS();
					windowsOS.setWindowsAppID(id);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		OneClock.startClockThread();
		if (RemoteWorkKeyset.isRemoteWorkEnabled()) {
			TechURLHandler.registerURLScheme();
		}

		System.out.println("[TechHelpUI] Getting pkey");
		// Blocks until the public key is available, so the steps after it start only once it
		// returns.
		SecurityUtil.getMyPublicKeySync();
		System.out.println("[TechHelpUI] Got pkey");

		initConnectSettings();

		Language.loadTranslations();

		System.out.println("[TechHelpUI] Setting up JOptionPane translations");
		UIUtils.initJOptionPaneTranslations();

		// Set only in remote-work mode; the cached-branding path passes null instead.
		String codebase = null;
		if (RemoteWorkKeyset.isRemoteWorkEnabled()) {
			// Makes launchSessionUI download the secondary translations instead of loading cached
			// ones.
			proxyConnectSettings.useCachedTranslations = false;
			codebase = proxyConnectSettings.getCodeBaseURL();

			try {
				// Starts a download that launchSessionUI waits on in waitForBrandingToComplete
				// before any desktop is launched.
				ClientBranding.startBrandingDownload(codebase, 2);
			} catch (Throwable t) {
				System.out.println("[CommonHelp] Unable to load branding from server " + t.getMessage());
			}
		} else {
			System.out.println("[TechHelpUI] Loading cached branding");
			ClientBranding.loadBrandingFromCacheDir(null);
		}

		launchSessionUI(start);
	}


	private void initConnectSettings() throws MalformedURLException {
		if (proxyConnectSettings == null) {
			System.out.println("[TechHelpUI] Retrieving connect settings");
			proxyConnectSettings = ProxyConnectSettings.getProxyConnectSettingsForTechHelpUI();
		}
	}

	private void launchSessionUI(long start) throws Exception {
		// Set before the desktop is created and connects, so the tech client uses the fake magic
		// for the whole session.
		if (Testing.amTesting()) {
			System.out.println("[Testing] Using fake TechClient magic");
			TechClient.USE_FAKE_MAGIC = true;
		}

		// Usually already loaded by the constructor; the call guards against null settings if this
		// method runs on its own.
		initConnectSettings();

		if (RemoteWorkKeyset.isRemoteWorkEnabled()) {
			System.out.println("[TechHelpUI] Finalising branding");
			ClientBranding.waitForBrandingToComplete();
		}

		//Create SimpleDesktop Instance
		final SimpleDesktop sd = createSimpleDesktop();
		sd.launchPreloadedInstance(proxyConnectSettings.useTabbedSessions);

		if (proxyConnectSettings.useCachedTranslations) {
			Language.loadCachedSecondaryTranslations(proxyConnectSettings.getCodeBaseURL());
		} else {
			Language.downloadSecondaryTranslations(proxyConnectSettings.getCodeBaseURL());
		}


		// Built after the desktop is launched; no reference is kept.
		new TechHelpUIIPCHandler(proxyConnectSettings.useTabbedSessions);


		System.out.println("[TechHelpUI] " + proxyConnectSettings);

		System.out.println("[TechHelpUI] Total init time = " + (System.currentTimeMillis() - start));
		System.out.println("[TechHelpUI] SimpleDesktop started - connecting to proxy now...");
		// Connecting is the last step, after translations and the IPC handler are in place.
		sd.connectToShServer(proxyConnectSettings);
	}

	/**
	 * Warms a spare SimpleDesktop in the background so the next createSimpleDesktop can skip
	 * building one.
	 */
	public static void preload() {
		createPreloadedInstance();
	}

	/**
	 * Returns the spare if there is one, otherwise builds one on the caller's thread. Either way
	 * it clears the field and queues a fresh spare. Example: the first call with no spare builds a
	 * new instance, and the pool then prepares one for the next call.
	 */
	private static SimpleDesktop createSimpleDesktop() {
		synchronized (LOCK) {
			SimpleDesktop result;

			if (preloadedSimpleDesktop != null) {
				System.out.println("[TechHelpUI] Using preloaded SimpleDesktop instance");
				result = preloadedSimpleDesktop;
			} else {
				System.out.println("[TechHelpUI] Creating new SimpleDesktop instance");
				result = new SimpleDesktop(false);
			}

			// Cleared before queueing so the task's null check sees an empty slot and builds a new
			// spare.
			preloadedSimpleDesktop = null;
			createPreloadedInstance();
			return result;
		}
	}

	private static void createPreloadedInstance() {
		SimpleDesktopThreadPool.INSTANCE.runImmediately(() -> {
			synchronized (LOCK) {
				// The null check means that repeated preload calls leave at most one spare; a
				// second task finds it set and does nothing.
				if (preloadedSimpleDesktop == null) {
					System.out.println("[TechHelpUI] Creating preloaded instance of SimpleDesktop");
					preloadedSimpleDesktop = new SimpleDesktop(false);
				}
			}
		});
	}

	public static void main(String[] args) throws Exception {
		new TechHelpUi();
	}
}
