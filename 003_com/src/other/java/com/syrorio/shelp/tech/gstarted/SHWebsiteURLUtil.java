/*
 * Opens fixed help, purchase and account web pages in the system browser through Browser.openURL,
 * and returns a few guide addresses as plain strings. Each launch method puts URL creation and the
 * browser call inside a try that catches every exception and does nothing, so callers never learn
 * whether a page opened. The buy, connection-info, account and trial methods choose a page by
 * branding: one set when OEM_IS_SH is true, another when the application name equals one specific
 * value, and nothing at all otherwise. The getters only return constant text and open nothing.
 */
package com.syrorio.shelp.tech.gstarted;

import com.syrorio.shelp.licence.OemBranding;

import java.net.URL;

import utils.swing.browser.Browser;

public class SHWebsiteURLUtil {

	
	/**
	 * A malformed URL or a failed browser launch is caught here and silently ignored.
	 */
	public static void launchTroubleShootingHTTP10Page() {
		try {
			Browser.openURL(new URL("https://vendor.example/kb---remote-access-services-report-http-10-related-warnings"));
		} catch (Exception x)
		{
			
		}
		
	}
	
	public static void launchSSLHelpPage()
	{
		try {
			Browser.openURL(new URL("https://vendor.example/configuring-ssl"));
		} catch (Exception x)
		{
			
		}
	}
	
	public static void launchTroubleShootingServerID()
	{
		try {
			Browser.openURL(new URL("https://vendor.example/kb---remote-access-services-report-a-warning-about-expecting-a-different-server"));
		} catch (Exception x)
		{
			
		}
	}
	
	public static void launchTroubleShootingServerIDGeneral()
	{
		try {
			Browser.openURL(new URL("https://vendor.example/kb---server-id-and-authenticity"));
		} catch (Exception x)
		{
			
		}
	}
	
	public static void launchBuyPage()
	{
		try {
			// When OEM_IS_SH is false and the application name does not match, neither branch
			// runs, so no page opens and no error is shown.
			if (OemBranding.OEM_IS_SH)
				Browser.openURL(new URL("https://vendor.example/pricing"));
			else if (OemBranding.OEM_APPLICATION_NAME.equals("XVUE"))
			{
				Browser.openURL(new URL("http://www.partner.example/product/viewer/#get_quote"));
			}
		} catch (Exception x)
		{
			
		}
	}
	
	public static void launchConnInfoPage()
	{
		try {
			// The page choice follows the same branding rule as launchBuyPage.
			if (OemBranding.OEM_IS_SH)
				Browser.openURL(new URL("https://vendor.example/kb---troubleshooting-poor-performance-or-connection-drops-in-unstable-sessions"));
			else if (OemBranding.OEM_APPLICATION_NAME.equals("XVUE"))
			{
				Browser.openURL(new URL("http://www.partner.example/product/viewer/"));
			}
		} catch (Exception x)
		{
			
		}
	}
	
	
	public static void launchAccountPage()
	{
		try {
			// The second branch opens the same page as the buy and trial methods use for that
			// branding.
			if (OemBranding.OEM_IS_SH)
				Browser.openURL(new URL("https://www.vendor.example/account"));
			else if (OemBranding.OEM_APPLICATION_NAME.equals("XVUE"))
			{
				Browser.openURL(new URL("http://www.partner.example/product/viewer/#get_quote"));
			}
				
		} catch (Exception x)
		{
			
		}
	}
	
	public static void launchTrialPage()
	{
		try {
			if (OemBranding.OEM_IS_SH)
				Browser.openURL(new URL("https://www.vendor.example/trial"));
			else if (OemBranding.OEM_APPLICATION_NAME.equals("XVUE"))
			{
				Browser.openURL(new URL("http://www.partner.example/product/viewer/#get_quote"));
			}
		} catch (Exception x)
		{
			
		}
	}
	
	/**
	 * Only the address text is returned. The caller decides whether and how to open it.
	 */
	public static String getBusinessEnterpriseGuideURL()
	{
		return "https://vendor.example/business-license";
	}

	public static String getManagementGuideURL()
	{
		return "https://vendor.example/management-guide";
	}
	

	public static String getProviderGuideURL()
	{
		return "https://vendor.example/provider-guide";
	}
	
	
	
}
