/*
 * Obtains a Let's Encrypt certificate for a domain and installs it as the proxy's keystore. The
 * certificate goes into a temporary PKCS12 file next to the current keystore, and its expiry date
 * is read from that file. The temporary file then replaces the keystore, and the proxy server is
 * told to reload it. The class is also its own challenge listener: only HTTP-01 is answered, by
 * writing the challenge content to a file named after the token, and every other challenge type
 * returns null.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.nodelink.utils.SslToTcp;
import com.syrorio.shelp.util.KeytoolUtil;
import com.syrorio.utils.KeyStoreUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import utils.files.FileUtil;
import utils.ssl.letsencrypt.ChallengeListener;
import utils.ssl.letsencrypt.LetsEncryptRequestor;

public class LetsEncryptUtil implements ChallengeListener {
	
	public static String DEFAULT_PASSWORD = "changeit";

	public KeytoolUtil.KeyStoreResult requestCertificate(String domain, char[] password, String email, String agreementURL) {
		KeytoolUtil.KeyStoreResult result = new KeytoolUtil.KeyStoreResult();
		// Starts as 100 and stays there if anything throws; only the fully successful path sets it
		// to 0.
		result.success = 100;
		
		File keystore = SslToTcp.KEYSTORE.getKeystoreFile();
		// With no configured keystore, the parent of "keystore.test" is null, so the derived
		// ".user" and ".tmp" files resolve against the working directory.
		if (keystore == null)
			keystore = new File("keystore.test");
		File userKeyStore = new File(keystore.getParentFile(), keystore.getName() + ".user");
		File tempKeystore = new File(keystore.getParentFile(), keystore.getName() + ".tmp");
		// Clears a temporary keystore left over from an earlier run before the new request writes
		// to it.
		if (tempKeystore.exists())
			tempKeystore.delete();
		
		
		try {
			String alias = "quanevik";
			// Passes this object as the listener, so challenge callbacks arrive at the methods
			// below while this call runs.
			LetsEncryptRequestor.requestCertificate(
					email, 
					domain, 
					tempKeystore, 
					userKeyStore, 
					alias, 
					password, 
					this,
					agreementURL);
			
			KeyStore keystoreInstance = KeyStore.getInstance("PKCS12");
			
			FileInputStream fin = new FileInputStream(tempKeystore);
			try {
				keystoreInstance.load(fin, password);
			} finally {
				fin.close();
			}
			// A failure to read the expiry date does not stop the install; -1 marks the date as
			// unknown in the result.
			try {
				result.expiryDate =  KeyStoreUtility.getExpiryDate(keystoreInstance);
			} catch (Throwable t) {
				t.printStackTrace();
				result.expiryDate = -1L;
			}
			
			// The old keystore is deleted first because File.renameTo can fail when the target
			// already exists on some platforms.
			keystore.delete();
			tempKeystore.renameTo(keystore);
			// The same password is given for both the store and the key.
			ProxyServer.INSTANCE.reloadKeyStore(password, password, "LetsEncrypt");
			result.success = 0;
			return result;
		} catch (Exception ex){
			ex.printStackTrace();
			result.errorMessage = ex.getMessage();
			return result;
		}
	}
	
	
	
	/**
	 * Returns null, as do the DVSNI, DNS and TLS-SNI-01 handlers; only HTTP-01 gets a response
	 * here.
	 */
	@Override
	public LetsEncryptRequestor.ChallengeRequest challengeSimpleHTTP(String domain, String token,
			String challengeURI, String content, boolean tls, SSLContext ctx) throws Exception {
		return null;
	}

	@Override
	public LetsEncryptRequestor.ChallengeRequest challengeDVSNI(String domain, String token,
			String challengeURI, String content) {
		return null;
	}

	@Override
	public LetsEncryptRequestor.ChallengeRequest challengeHTTP01(String domain, String token, 
			String challengeURI, String content) {
		System.out.println("[LetsEncryptUtil] HTTP01 Request Received!");
		System.out.println("[LetsEncryptUtil] \t" + domain);
		System.out.println("[LetsEncryptUtil] \t" + token);
		System.out.println("[LetsEncryptUtil] \t" + challengeURI);
		System.out.println("[LetsEncryptUtil] \t" + content);

		LetsEncryptRequestor.ChallengeRequest req = new LetsEncryptRequestor.ChallengeRequest();
		req.type = "http-01";
		req.challengeURI = challengeURI;
		req.content = content;
		req.token = token;
		
		// The path is relative to the working directory, and the folder is created on first use.
		File configuration = new File("configuration", "sslconfig");
		if (!configuration.exists())
			configuration.mkdirs();
		File targetFile = new File(configuration, token);
		if (targetFile.exists())
			targetFile.delete();
		// A write failure is only printed; the request is still returned.
		try {
			FileUtil.writeFileAsString(targetFile, content);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return req;
	}

	@Override
	public LetsEncryptRequestor.ChallengeRequest challengeDNS(String domain, String token,
			String challengeURI, String content) {
		return null;
	}

	@Override
	public LetsEncryptRequestor.ChallengeRequest challengeTlsSni01(String domain, String token,
			String challengeURI, String content) {
		return null;
	}
	
	@Override
	public void challengeFailed(String domain, String reason) {
		System.out.println("[LetsEncryptUtil] Challenged failed for "+domain+": "+reason);
	}

	@Override
	public void challengeCompleted(String domain) {
		System.out.println("[LetsEncryptUtil] Challenged complete for "+domain);

	}

}
