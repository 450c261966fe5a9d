/*
 * Opens fixed vendor or partner web pages in the system browser through one private helper. Buy,
 * account and trial pages depend on OEM branding: the vendor page when OEM_IS_SH is set, the
 * partner page when the application name is exactly XVUE, and nothing otherwise. One method
 * returns a page address as a string instead of opening it.
 */
package com.syrorio.shelp.tech.gstarted;

import com.syrorio.shelp.licence.OemBranding;

import java.net.URL;

import utils.swing.browser.Browser;

public class SHWebsiteURLUtil {
	/**
	 * Any exception, from a malformed address or from the browser call, is caught and dropped, so
	 * callers never learn whether a page opened.
	 */
	private static void openURL(String url) {
		try {
			Browser.openURL(new URL(url));
		} catch (Exception x) {}
	}
					 
	public static void launchTroubleShootingHTTP10Page() {
		openURL("https://vendor.example/kb---remote-access-services-report-http-10-related-warnings");
	}
	
	public static void launchSSLHelpPage() {
		openURL("https://vendor.example/configuring-ssl");		
	}
	public static void launchTroubleShootingServerID() {
		openURL("https://vendor.example/kb---remote-access-services-report-a-warning-about-expecting-a-different-server");					 		
	}

	public static void launchTroubleShootingServerIDGeneral() {
		openURL("https://vendor.example/kb---server-id-and-authenticity");					 
	}

	public static void launchBuyPage() {
		launchBuyPage(null);
	}
	
	/**
	 * A non-null parameter is appended as a query string, so "ref=x" gives the pricing address
	 * followed by "?ref=x"; null leaves the address bare. Under partner branding the parameter is
	 * ignored.
	 */
	public static void launchBuyPage(String parameter) {
		if (OemBranding.OEM_IS_SH)
			openURL("https://vendor.example/pricing" + ((parameter != null) ? "?" + parameter : ""));
		else if (OemBranding.OEM_APPLICATION_NAME.equals("XVUE")) {
			openURL("http://www.partner.example/product/xvue/#get_quote");
		}
	}
	
	public static void launchAccountPage() {
		if (OemBranding.OEM_IS_SH)
			openURL("https://www.vendor.example/account");
		else if (OemBranding.OEM_APPLICATION_NAME.equals("XVUE")) {
			openURL("http://www.partner.example/product/xvue/#get_quote");
		}		
	}
	
	public static void launchTrialPage() {
		if (OemBranding.OEM_IS_SH)
			openURL("https://www.vendor.example/trial");
		else if (OemBranding.OEM_APPLICATION_NAME.equals("XVUE")) {
			openURL("http://www.partner.example/product/xvue/#get_quote");
		}		
	}
	
	public static void launchRemoteWorkGuide() {
		openURL("https://www.vendor.example/remote-work-guide");
	}	
	
	public static void launchRemoteWorkInfoPage() {
		openURL("https://www.vendor.example/remotework");
	}
	
	public static String getBusinessEnterpriseGuideURL() {
	return "https://vendor.example/business-license";
		}
	
	public static void launchGuidesPage() {
		openURL("https://www.vendor.example/guides");
	}	
	
}
