/*
 * Decides whether network traffic must use HTTPS and turns that decision into a protocol name for
 * callers.
 */
package com.syrorio.sgateway;

import com.syrorio.shelp.licence.OemBranding;
import com.jw.SHJWUtil;

import java.io.File;

import dortanix.jwutils.JWGenericOS;
import dortanix.jwutils.JWSystem;

import utils.files.FileUtil;

public class SGHttpsUtil {
	/**
	 * Only the file-based branch of mustUseHttps sets these cache fields.
	 */
	static boolean loaded = false;
	static boolean required;

	public static String getRequiredHttpProtocol()
	{
		if(mustUseHttps()) { return "https"; }
		return "http";
	}
	
	/**
	 * For the app whose bundle name matches the OEM access name, the choice is derived once from
	 * the update URL and stored in a shared mustUseHttps file, so later URL changes don't alter
	 * it; the result is then cached in memory. Other apps follow the update URL protocol on every
	 * call, without caching, and any error yields true.
	 */
	public static boolean mustUseHttps()
	{
		if(loaded) { return required; }
		
		try {
			if(!JWSystem.getAppBundleName().toLowerCase().equals(OemBranding.OEM_ACCESS_APP_NAME))
			{
				return SHJWUtil.getUpdateURLProtocol().equalsIgnoreCase("https");
			}
			else
			{
				File shared = JWSystem.getAllAppVersionsSharedFolder();
				File mustUseHttps = new File(shared, "mustUseHttps");
				if(!mustUseHttps.exists())
				{
					String url = JWSystem.getUpdateURL();
					if(url.toLowerCase().trim().startsWith("https"))
					{
						System.out.println("[Https] Update URL is HTTPS, mandating HTTPS for all comms");
						FileUtil.writeFileAsString(mustUseHttps, "true");
					}
					else
					{
						System.out.println("[Https] Update URL is not HTTPS, mandating HTTP for all comms");
						FileUtil.writeFileAsString(mustUseHttps, "false");
					}
					
					JWGenericOS.setReadableForAllUsersAndWait(mustUseHttps, false);
				}
				
				required = FileUtil.readFileAsString(mustUseHttps).trim().equalsIgnoreCase("true");
				System.out.println("[Https] HTTPS is " + (required ? "required" : "not required"));
				loaded = true;
				return required;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return true;
		}
	}
}
