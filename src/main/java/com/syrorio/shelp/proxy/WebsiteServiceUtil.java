/*
 * Talks to the vendor website over HTTP for update checks, the certificate authority agreement, a
 * port reachability test and the public IP address. Each method builds its URL from the shared
 * SERVER base, reads the whole body as ISO-8859-1 and closes the stream. The update check also
 * reports this installation's version, machine count and license state, Blowfish-encrypted and
 * hex-encoded, as a form post. When newTrial is set, it overrides the license state with 0.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.sdesktop.util.Version;
import utils.stream.StreamUtils;
import com.syrorio.utils.blowfish.Blowfish;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Random;

import utils.string.HexData;

public class WebsiteServiceUtil {
	
	/**
	 * When true, the update check reports license state 0 without consulting LicenseConfig.
	 */
	public static boolean newTrial = false;
	
	private static String SERVER = "http://www.vendor.example";
	private static final Random r = new Random();

	public static String getLatestVersionFromWebsite() throws IOException {
		// report licensing status to server
		String licenseSuffix = "";
		
		if (newTrial) {
			licenseSuffix = "0";
		} else {
		
			// The checks run in priority order: licensed, then licensed trial, then unlicensed
			// trial. If none holds or LicenseConfig throws, the suffix stays empty, giving for
			// example "4.2-10-".
			try {
				boolean unlicensedTrial = LicenseConfig.get().isUnlicensedTrial();
				boolean licensedTrial = LicenseConfig.get().isLicensedTrial();
				boolean licensed = LicenseConfig.get().isLicensed();
				
				if (licensed) {
					licenseSuffix = "1";
				} else if (licensedTrial) {
					licenseSuffix = "2";
				} else if (unlicensedTrial) {
					licenseSuffix = "3";
				}
			} catch (Throwable t) {
			}
		}
		
		System.out.println("[WebsiteServiceUtil] Checking for updates...");
		
		// Format: <version>-<machine count>-<license status>
		// License status - 
		// 	1 = licensed
		//	2 = licensed trial
		//	3 = unlicensed trial
		// 	0 = new trial
		String version = "";
		
		// Against a localhost server the payload is random, for example "4.1-537-3"; the license
		// digit ranges from 0 to 4.
		if (SERVER.equals("http://localhost")) {
			// random test values when talking to a local server
			switch (r.nextInt(3)) {
				case 0:
					version = "3.12";
					break;
				case 1:
					version = "4.1";
					break;
				case 2:
					version = "4.2";
					break;
				default: 
					break;
			}
			
			// add delimiter
			version+= "-";
			// random machine count
			version+= r.nextInt(1000);
			// add delimiter
			version+= "-";
			// random license state
			version+= r.nextInt(5);
		} else {
			// real version, machine count and license status
			version = Version.get() + "-" + ProxyServer.INSTANCE.getMachineCount() + "-" + licenseSuffix;
		}

		
		// encrypt string with Blowfish
		final Blowfish bf = new Blowfish();
		bf.init("BLOWFISH_KEY_PLACEHOLDER");
		
		final byte[] encryptedBytes = bf.encryptSecure(version.getBytes("ISO-8859-1"), 0, version.length(), false);
		
		// encode in hex
		final String hex = HexData.byteArrayToHexString(encryptedBytes);
		// Sends the hex as a single URL-encoded form field named v.
		final String data = URLEncoder.encode("v", "UTF-8") + "=" + URLEncoder.encode(hex, "UTF-8");		
				
		final URL versionURL = new URL(SERVER + "/latest_version");
		final URLConnection versionConnection = versionURL.openConnection();
		versionConnection.setDoInput(true);
		// Together with writing to getOutputStream, setDoOutput makes the request a POST carrying
		// the form body; caching is off so that each check reaches the server.
		versionConnection.setDoOutput(true);
		versionConnection.setUseCaches(false);

		final OutputStreamWriter wr = new OutputStreamWriter(versionConnection.getOutputStream());
		wr.write(data);
		wr.flush();
		
		// Get response data
		final InputStream in = versionConnection.getInputStream();
		// The response body, lowercased and trimmed, is returned to the caller without further
		// parsing.
		final String result = StreamUtils.readAllAsStringISO88951(in).toLowerCase().trim();
		in.close();
		return result;		
	}

	/**
	 * The address of the certificate authority's current subscriber agreement, as the vendor's
	 * site publishes it; null when it names none.
	 */
	public static String getLatestLEAgreementFromWebsite() throws IOException {
		final InputStream in = new URL(SERVER + "/le_agreement").openStream();
		// The finally block closes the stream even when reading fails.
		try {
			final String result = StreamUtils.readAllAsStringISO88951(in).trim();
			return result.length() == 0 ? null : result;
		} finally {
			in.close();
		}
	}

	public static boolean isPublicallyAccessible(final int port) throws IOException {
		final URL acurl = new URL(SERVER + "/ispublicaccessible?port=" + port);
		final URLConnection acurlc = acurl.openConnection();
		acurlc.setUseCaches(false);
		final InputStream acin = acurlc.getInputStream();
		final String result = StreamUtils.readAllAsStringISO88951(acin).toLowerCase().trim();
		acin.close();
		
		// Reachability is judged by substring: any response containing "accessed ok", in any case,
		// means true.
		if (result.indexOf("accessed ok") != -1) {
			return true;
		}
		return false;
	}

	public static String getPublicIP() throws IOException {
		final URL url = new URL(SERVER + "/whatismyip");
		final URLConnection urlc = url.openConnection();
		urlc.setUseCaches(false);
		final InputStream in = urlc.getInputStream();
		final String s = StreamUtils.readAllAsStringISO88951(in);
		in.close();

		// Trims surrounding whitespace such as a trailing newline; a null read is passed through
		// unchanged.
		if (s != null) {
			return s.trim();
		}
		return s;
	}

}
