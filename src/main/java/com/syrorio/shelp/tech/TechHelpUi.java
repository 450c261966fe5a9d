/*
 * Entry point of the technician session process. Startup runs in a fixed order: platform app name,
 * dock icon and app ID, then debug setup, the optional clock thread, the public key, translations
 * and branding. After that come connect settings, secondary translations and the IPC handler, and
 * finally the shared SimpleDesktop, which connects to the proxy. Platform-specific steps are
 * wrapped in catches so that a failure on another OS does not stop startup. Extra sessions
 * requested over IPC each get their own SimpleDesktop.
 */
package com.syrorio.shelp.tech;

import build.BuildConstants;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.ProxyConnectSettings;
import com.syrorio.shelp.util.DialogAuthenticator;
import com.syrorio.shelp.util.FixedByteBuffer;
import com.syrorio.shelp.util.OneClock;
import com.syrorio.shelp.util.UIUtils;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.jw.AuxConfig;
import com.jw.SHJWUtil;

import java.awt.Image;
import java.io.IOException;
import java.net.Authenticator;

import dortanix.jwutils.JWMacOS;
import dortanix.jwutils.JWSystem;
import dortanix.jwutils.JWWindowsOS;
import dortanix.updater.JWLaunchProperties;

import utils.ostools.OS;
import utils.ostools.osx.OSXAdapter;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.images.ImageLoader;
import utils.switches.Switches;

public class TechHelpUi
{
	/**
	 * Shared desktop created by preload; main uses it for the authenticator frame and the first
	 * connection.
	 */
	private static SimpleDesktop sd;
	
	private static Object LOCK = new Object();
	
	/**
	 * Runs when the class loads, so the auxiliary download config and look-and-feel are set before
	 * main or any other caller touches the UI.
	 */
	static
	{
		AuxConfig.initAuxDownload();
		QuaneVikFrame.setLnf();
	}
	
	/**
	 * Creates the shared desktop only once; LOCK stops concurrent callers from building two.
	 */
	public static void preload()
	{
		synchronized (LOCK)
		{
			if (sd==null)
				sd=new SimpleDesktop(false,false);
		}
	}
	
	public static void main(String[] args) throws Exception
	{
		long start = System.currentTimeMillis();
		
		try
		{
			// Any failure here is ignored so startup continues.
			JWMacOS.setMyOSXAppName(BuildConstants.BUNDLE_TECHNICIAN);
		} catch (Throwable t3)
		{
		}
		
	    try
		{
	    	Image image = ImageLoader.getAsImage("images/svg/logos/quanevik-blue.svg,256");

	    	OSXAdapter.setDockIcon(image);
		} catch (Throwable ex)
		{
			
		}
		

		FixedByteBuffer.injectIntoStdout();
		try
		{
			CentralDebugging.setOptionalDebugDir(JWSystem.getAllAppVersionsSharedFolder());
		} catch (Throwable t)
		{
			t.printStackTrace();
		}
		
		try
		{
			CentralDebugging.loadDebugSettings("TechSession",true);
		} catch (Throwable t2)
		{
			
		}
		
		try
		{
			// The app ID is set only on Vista or later and only when the launch property is
			// non-empty.
			if (OS.isWindowsVistaOrAbove())
			{
				String id=JWLaunchProperties.getProperty("windows_app_id");
				if (id!=null && id.length()>0)
				{
					System.out.println("[TechHelpUI] Setting app ID to "+id);
					JWWindowsOS windowsOS = new JWWindowsOS();
					windowsOS.setWindowsAppID(id);
				}
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		
		if (Switches.SH_1559_centralClock)
		{
			OneClock.startClockThread();
		}
		
		System.out.println("[TechHelpUI] Getting pkey");
		// Blocks until the public key is available.
		SecurityUtil.getMyPublicKeySync();
		System.out.println("[TechHelpUI] Got pkey");
		
		Language.loadTranslations();
		System.out.println("[TechHelpUI] Setting up JOptionPane translations");
		UIUtils.initJOptionPaneTranslations(); // needs to be after language data is loaded
		
		System.out.println("[TechHelpUI] Loading branding");
		ClientBranding.loadBrandingFromCacheDir(null);
		// And now, before we do the IPC, get the connect settings.
		
		System.out.println("[TechHelpUI] Retrieving connect settings");
		ProxyConnectSettings proxyConnectSettings = com.syrorio.shelp.common.ProxyConnectSettings.getProxyConnectSettingsForTechHelpUI();
		
		if (proxyConnectSettings.useCachedTranslations)
			Language.loadCachedSecondaryTranslations();
		else
			Language.downloadSecondaryTranslations(SHJWUtil.getUpdateURLProtocol()+"://"+proxyConnectSettings.host+":"+proxyConnectSettings.port);
		new TechHelpUIIPCHandler(proxyConnectSettings.useTabbedSessions);
		
		System.out.println("[TechHelpUI] "+proxyConnectSettings);
		
		System.out.println("[TechHelpUI] Total init time = "+(System.currentTimeMillis()-start));
		
		// Does nothing if sd already exists; it must run before the next line reads sd.getFrame().
		preload();
		
		Authenticator.setDefault(new DialogAuthenticator(sd.getFrame()));
		
		System.out.println("[TechHelpUI] SimpleDesktop started - connecting to proxy now...");
		sd.connectToProxy(proxyConnectSettings);
	}
	
	/**
	 * Builds a new desktop on each call instead of reusing the shared one, so sessions run side by
	 * side.
	 */
	public static void launchAdditionalSession(ProxyConnectSettings connectSettings) throws IOException
	{
		SimpleDesktop sd = new SimpleDesktop(false,false);
		sd.connectToProxy(connectSettings);
	}

}
