/*
 * Opens help, purchase and trial web pages in the system browser, choosing the target by branding
 * where a method checks it. Each launch method builds a java.net.URL and passes it to
 * Browser.openURL inside a try block that discards any exception. A malformed address or a browser
 * failure therefore gives the caller no error and no page. Branded methods open the main site when
 * OemBranding.OEM_IS_SH is set, and a partner page when the application name equals one fixed
 * partner name. For any other branding they open nothing. The three getters only return address
 * strings for callers to use themselves.
 */
package com.syrorio.shelp.tech.gstarted;

import com.syrorio.shelp.licence.OemBranding;

import java.net.URL;

import utils.swing.browser.Browser;

public class SHWebsiteURLUtil {
	
	/**
	 * There is no branding check here, so the same page opens whatever the brand.
	 */
	public static void launchTroubleShootingHTTP10Page() {
		try {
			URL url = new URL("https://vendor-site.example/kb---remote-access-services-report-http-10-related-warnings");
			Browser.openURL(url);
		} catch (Exception x) {
			// do nothing
		}
	}

	public static void launchSSLHelpPage() {
		try {
			URL url = new URL("https://vendor-site.example/configuring-ssl-in-product");
			Browser.openURL(url);
		} catch (Exception x) {
			// do nothing
		}
	}

	public static void launchTroubleShootingServerID() {
		try {
			URL url = new URL("https://vendor-site.example/kb---remote-access-services-report-a-warning-about-expecting-a-different-product-server");
			Browser.openURL(url);
		} catch (Exception x) {
			// do nothing
		}
	}
	
	public static void launchTroubleShootingServerIDGeneral() {
		try {
			URL url = new URL("https://vendor-site.example/kb---server-id-and-authenticity");
			Browser.openURL(url);
		} catch (Exception x) {
			// do nothing
		}
	}

	/**
	 * Under the partner branding, the buy, trial, update and upgrade methods all open the same
	 * partner quote page.
	 */
	public static void launchBuyPage() {
		try {
			if (OemBranding.OEM_IS_SH) {
				URL url = new URL("https://vendor-site.example/pricing");
				Browser.openURL(url);
			} else if (OemBranding.OEM_APPLICATION_NAME.equals("XVUE")) {
				URL url = new URL("http://www.oem-partner.example/product/oem-product/#get_quote");
				Browser.openURL(url);
			}
		} catch (Exception x) {
			// do nothing
		}
	}
	
	/**
	 * The buy page with parameter, when not null, appended unencoded as the query ("a=b" gives
	 * ".../pricing?a=b"). The partner brand gets its own page without it.
	 */
	public static void launchBuyPage(String parameter) {
		try {
			if (OemBranding.OEM_IS_SH) {
				// When parameter is null, the bare pricing address is used with no trailing
				// question mark.
				Browser.openURL(new URL("https://vendor-site.example/pricing" + (parameter != null ? "?" + parameter : "")));
			} else {
				// Other brands ignore parameter and fall back to the no-argument version. That
				// version opens nothing for an unrecognised brand.
				launchBuyPage();
			}
		} catch (Exception x) {
			// do nothing
		}
	}

	public static void launchRemoteWorkGuide() {
		try {
			Browser.openURL(new URL("https://vendor-site.example/remote-work-guide"));
		} catch (Exception x) {
			// do nothing
		}
	}

	public static void launchRemoteWorkInfoPage() {
		try {
			Browser.openURL(new URL("https://vendor-site.example/remotework"));
		} catch (Exception x) {
			// do nothing
		}
	}

	public static void launchConnInfoPage() {
		try {
			if (OemBranding.OEM_IS_SH) {
				URL url = new URL("https://vendor-site.example/kb---troubleshooting-poor-performance-or-connection-drops-in-unstable-sessions");
				Browser.openURL(url);
			} else if (OemBranding.OEM_APPLICATION_NAME.equals("XVUE")) {
				URL url = new URL("http://www.oem-partner.example/product/oem-product/");
				Browser.openURL(url);
			}
		} catch (Exception x) {
			// do nothing
		}
	}

	public static void launchUpdatePage() {
		try {
			if (OemBranding.OEM_IS_SH) {
				URL url = new URL("https://www.vendor-site.example/license-details");
				Browser.openURL(url);
			} else if (OemBranding.OEM_APPLICATION_NAME.equals("XVUE")) {
				URL url = new URL("http://www.oem-partner.example/product/oem-product/#get_quote");
				Browser.openURL(url);
			}
		} catch (Exception x) {
			// do nothing
		}
	}
	
	/**
	 *  Launches the trial page
	 */
	public static void launchTrialPage() {
		try {
			if (OemBranding.OEM_IS_SH) {
				URL url = new URL("https://www.vendor-site.example/product-trial");
				Browser.openURL(url);
			} else if (OemBranding.OEM_APPLICATION_NAME.equals("XVUE")) {
				URL url = new URL("http://www.oem-partner.example/product/oem-product/#get_quote");
				Browser.openURL(url);
			}
		} catch (Exception x) {
			// do nothing
		}
	}
	
	/**
	 * src is appended to the query as given, with no encoding, so a null src becomes the literal
	 * text null. It differs from launchUpdateForLicense only in the action value.
	 */
	public static void launchUpgradeForLicense(String src) {
		try {
			if (OemBranding.OEM_IS_SH) {
				URL url = new URL("https://vendor-site.example/purchase?option=support_upgrades&action=upgrade&licenseHex="+src);
				Browser.openURL(url);
			} else if (OemBranding.OEM_APPLICATION_NAME.equals("XVUE")) {
				URL url = new URL("http://www.oem-partner.example/product/oem-product/#get_quote");
				Browser.openURL(url);
			}
		} catch (Exception x) {
			// do nothing
		}
	}

	public static void launchUpdateForLicense(String src) {
		try {
			if (OemBranding.OEM_IS_SH) {
				URL url = new URL("https://vendor-site.example/purchase?option=support_upgrades&action=update&licenseHex="+src);
				Browser.openURL(url);
			} else if (OemBranding.OEM_APPLICATION_NAME.equals("XVUE")) {
				URL url = new URL("http://www.oem-partner.example/product/oem-product/#get_quote");
				Browser.openURL(url);
			}
		} catch (Exception x) {
			// do nothing
		}
	}
	
	/**
	 * Unlike the launch methods, these getters return the address without opening it and have no
	 * branding check.
	 */
	public static String getBusinessEnterpriseGuideURL() {
		return "https://vendor-site.example/business-license";
	}
	
	public static String getManagementGuideURL() {
		return "https://vendor-site.example/management-guide";
	}
	
	public static String getProviderGuideURL() {
		return "https://vendor-site.example/provider-guide";
	}
}
