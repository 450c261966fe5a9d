/*
 * Chooses between http and https for the gateway's connections and caches the answer in the two
 * static fields. getRequiredHttpProtocol only maps mustUseHttps to a scheme string.
 */
package com.syrorio.sgateway;

import com.syrorio.CentralDebugging;
import com.syrorio.ServerManagement;
import com.syrorio.shelp.licence.OemBranding;
import com.jw.SHJWUtil;

import java.io.File;

import dortanix.jwutils.JWGenericOS;
import dortanix.jwutils.JWSystem;

import utils.files.FileUtil;

public class SGHttpsUtil
{
	/**
	 * Set once required holds a final answer, so later calls skip every check below.
	 */
	static boolean loaded = false;
	static boolean required;



	public static String getRequiredHttpProtocol()
	{
		if ( mustUseHttps() )
			return "https";

		return "http";
	}



	public static boolean mustUseHttps()
	{
		if ( loaded )
			return required;

		try
		{
			if ( ServerManagement.isServerJVM() )
			{
				required = CentralDebugging.PX_PEER_CONNECTION_HTTPS;
				loaded = true;

				return required;
			}

			// Bundles other than the OEM access app follow the update URL protocol and leave
			// loaded false, so this check repeats on every call.
			if ( ! JWSystem.getAppBundleName().toLowerCase().equals( OemBranding.OEM_ACCESS_APP_NAME ) )
				return SHJWUtil.getUpdateURLProtocol().equalsIgnoreCase( "https" );

			File shared = JWSystem.getAllAppVersionsSharedFolder();
			File mustUseHttps = new File( shared, "mustUseHttps" );

			// The first run stores the choice in a folder shared by all app versions, so later
			// runs keep it even if the update URL changes.
			if ( !mustUseHttps.exists() )
			{
				String url = JWSystem.getUpdateURL();

				if ( url.toLowerCase().trim().startsWith( "https" ) )
				{
					System.out.println( "[Https] Update URL is HTTPS, mandating HTTPS for all comms" );

					FileUtil.writeFileAsString( mustUseHttps, "true" );
				}
				else
				{
					System.out.println( "[Https] Update URL is not HTTPS, mandating HTTP for all comms" );

					FileUtil.writeFileAsString( mustUseHttps, "false" );
				}

				JWGenericOS.setReadableForAllUsersAndWait( mustUseHttps, false );
			}

			// Any content other than "true", ignoring case and surrounding whitespace, means plain
			// HTTP.
			required = FileUtil.readFileAsString( mustUseHttps ).trim().equalsIgnoreCase( "true" );

			System.out.println( "[Https] HTTPS is "+(required ? "required" : "not required") );

			loaded = true;

			return required;
		}
		catch ( Throwable t )
		{
			t.printStackTrace();

			// Any error reports HTTPS without caching, so the next call tries again.
			return true;
		}
	}
}
