/*
 * Starts a windowless session process. It sets up debugging, the clock thread, the public key,
 * auxiliary downloads and translations, then loads the proxy connect settings, registers an IPC
 * handler and connects a SimpleDesktop to the proxy. The static sd field is shared between main
 * and the IPC-close listener. It stays null until just before connecting, so the listener checks
 * it before force-closing, then exits the process.
 */
package com.syrorio.shelp.tech;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.ProxyConnectSettings;
import com.syrorio.shelp.util.OneClock;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.jw.AuxConfig;

import dortanix.jwutils.JWSystem;

import utils.progtools.SafeSystem;
import utils.stream.FixedByteBuffer;

public class HeadlessHelpUI {

	private static SimpleDesktop sd;

	public static void main(String[] args) throws Exception {
		// Set before any other startup work, so AWT reads headless mode when it first initialises.
		System.setProperty("java.awt.headless", "true");

		long start = System.currentTimeMillis();

		FixedByteBuffer.injectIntoStdout();

		try {
			CentralDebugging.getInstance().setOptionalDebugDir(JWSystem.getAllAppVersionsSharedFolder());
		} catch (Throwable t) {
			t.printStackTrace();
		}

		try {
			// Any failure loading the debug settings is swallowed and startup continues.
			CentralDebugging.getInstance().loadDebugSettings("HeadlessSession", true);
		} catch (Throwable e) {
		}

		OneClock.startClockThread();

		System.out.println("[HeadlessHelpUI] Getting pkey");

		// The log lines on either side show in the output whether this call returned.
		SecurityUtil.getMyPublicKeySync();

		System.out.println("[HeadlessHelpUI] Got pkey");

		AuxConfig.initAuxDownload();

		Language.loadTranslations();

		System.out.println("[HeadlessHelpUI] Retrieving connect settings");

		final ProxyConnectSettings proxyConnectSettings = ProxyConnectSettings.getProxyConnectSettingsForTechHelpUI();

		// The created handler is not kept here; the next statement reaches it through
		// TechHelpUIIPCHandler.INSTANCE, so this construction must come first.
		new TechHelpUIIPCHandler(proxyConnectSettings.useTabbedSessions);

		TechHelpUIIPCHandler.INSTANCE.addAdditionalSockIPCListener(() -> {
			if (sd != null) {
				sd.forceCloseRequested();
			}

			System.out.println("[HeadlessHelpUI] Quiting as IPC is closed.");
			SafeSystem.exit(0);
		});

		System.out.println("[HeadlessHelpUI] " + proxyConnectSettings);
		// Elapsed milliseconds since the start of main.
		System.out.println("[HeadlessHelpUI] Total init time = " + (System.currentTimeMillis() - start));

		System.out.println("[HeadlessHelpUI] SimpleDesktop started - connecting to proxy now...");

		// Assigned before connectToProxy, so an IPC close during the connection can still
		// force-close it.
		sd = new SimpleDesktop(false, true);
		sd.connectToProxy(proxyConnectSettings);
	}
}
