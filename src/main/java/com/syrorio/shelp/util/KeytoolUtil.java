/*
 * Checks, loads and creates Java keystores. loadKeystore reads a file as JKS and falls back to
 * PKCS12. testKeystore uses it to open a store, then walks every alias, logging certificate
 * details and trying to recover each key with the key password. It reports the outcome as one of
 * the LOAD_ constants in a KeyStoreResult. An instance resolves the JVM's own keytool executable,
 * and generateSelfSignedCertificate runs that executable to write a new RSA key pair into a fresh
 * keystore.
 */
package com.syrorio.shelp.util;

import com.syrorio.utils.KeyStoreUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Locale;

import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import utils.progtools.ProcessPrinter;

public class KeytoolUtil
{
    /**
     * Outcome codes stored in KeyStoreResult.success; LOAD_OK is also the int default, so a fresh
     * result reads as success until a failure code is set.
     */
    public static final int LOAD_OK = 0;
    public static final int LOAD_KEYSTORE_FAIL = 1;
	public static final int LOAD_PRIVATE_KEY_FAIL = 2;
    
	public static void main(String[] args) throws Exception{
		KeyStore load = loadKeystore(new File("Branding/netx/certs/apple.p12"), "KEYSTORE_PASSWORD".toCharArray());
		Enumeration<String> alias = load.aliases();
		while (alias.hasMoreElements()){
			System.out.println(alias.nextElement());
		}
		System.out.println(load.containsAlias("netx information systems incorporated\0"));
	}
    
	
	/**
	 * Mutable outcome of testKeystore; expiryDate stays 0 unless every alias passed the key check,
	 * and errorMessage holds the message of the exception that caused the failure.
	 */
	public static class KeyStoreResult
	{
		public int success;
		public String errorMessage;
		public long expiryDate = 0;
		public String keystorePath;
	}
	
	/**
	 * Field initialisers run before the constructor body, so jhome is already set when the keytool
	 * path is built from it.
	 */
	String jhome = System.getProperty("java.home");
	String keytoolPath;
	
	/**
	 * Builds <java.home>/bin/keytool; on non-Windows it first runs chmod 755 on it so it can be
	 * executed, on Windows it only adds the .exe suffix.
	 */
	public KeytoolUtil(){
		StringBuffer kt = new StringBuffer(jhome);
		kt.append(File.separatorChar);
		kt.append("bin");
		kt.append(File.separatorChar);
		kt.append("keytool");
		System.out.println("[KeyTool] path is " + kt.toString());
		
		if (OS.isWindows() == false){
			RunCommandGetOutput.runCommandGetOutput(new String[]{"chmod", "755",
				kt.toString()});
		}else{
			kt.append(".exe");
		}
		keytoolPath = kt.toString();
	}
	
	private static final int SELFSIGN_WAIT_SECS = 30;
	
	
	public void generateSelfSignedCertificateNoKeytool(
		String domain, // server.domain.com
		String organisation, // domain.com		
		String /*path to output */ keystorePath,
		String keystorePass
	) throws IOException{
	}
	
	/**
	 * Launches keytool asynchronously and polls for up to SELFSIGN_WAIT_SECS seconds; it returns
	 * without error even if keytool is still running or failed, so callers must check the keystore
	 * afterwards.
	 */
	public void generateSelfSignedCertificate(
		String domain, // server.domain.com
		String organisation, // domain.com		
		String /*path to output */ keystorePath,
		String keystorePass
		
	) throws IOException{
		System.out.println("[SslCertificates] Asked to generate self signed certificate for " + domain + " / " + organisation);
		// Any existing file at the target path is removed first so keytool creates a new store
		// rather than adding to an old one.
		if (new File(keystorePath).exists()){
			System.out.println("[SslCertificates] Deleting existing keystore");
			new File(keystorePath).delete();
		}
		
		String country = Locale.getDefault().getCountry();
		
		// Locale.getCountry() gives an empty string when the default locale has no country, so
		// "US" is used for the L, S and C fields of the distinguished name.
		if (country.length() == 0){
			country = "US";
		}
		System.out.println("[SslCertificates] Using country " + country);
		
		System.out.println("[SslCertificates] Launching keytool");
		Process p = Runtime.getRuntime().exec(new String[]{
			keytoolPath,
			"-genkey",
			"-keyalg", "RSA",
			"-alias", "selfsigned",
			"-keystore", keystorePath,
			"-storepass", keystorePass,
			"-validity", "3600",
			"-keysize", "2048",
			"-dname", "CN=" + domain + ", OU=Administration, O=" + organisation + ", L=" + country + ", S=" + country + ", C=" + country,
			"-keypass", keystorePass
		}, null /* inherit env */, new File("."));
	
		ProcessPrinter pp = new ProcessPrinter(p, System.out, System.out);
		System.out.println("[SslCertificates] Keytool launched, waiting for completion...");
		for (int i=0;i<SELFSIGN_WAIT_SECS;i++){
			try{
				Thread.sleep(1000L);
			}catch (Exception e){}
			
			
			try{
				// Process.exitValue() throws IllegalThreadStateException while the process is
				// still running, so reaching the next line means keytool has exited; the exit code
				// itself is ignored.
				p.exitValue();
				System.out.println("[SslCertificates] Keytool appears to have completed");
				return;
			}catch (Exception e){}
			if (i == (SELFSIGN_WAIT_SECS / 2) - 1){
				System.out.println("[SslCertificates] Keytool does not appear to have completed yet, returning anyway");
			}
		
		}
	}

	/**
	 * Any failure of the JKS attempt, including a missing file or wrong password, is swallowed and
	 * a PKCS12 load is tried; only a PKCS12 failure reaches the caller.
	 */
	public static KeyStore loadKeystore(
		File location, 
		char[] password
	) throws Exception{
		// Attempting new style JKS load
		try{
			FileInputStream fin = new FileInputStream(location);
			try{
				KeyStore ks = KeyStore.getInstance("JKS");
				ks.load(fin, password);
				return ks;
			}finally{
				try{
					if (fin != null){
						fin.close();
					}
				}catch (Throwable t){}
			}
		}catch (Exception ex){
		
		}
		
		// New style JKS load failed, attempting new style PKCS12 load
		FileInputStream fin = new FileInputStream(location);
		try{
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(fin, password);
			return ks;
		}finally{
			try{
				if (fin != null){
					fin.close();
				}
			}catch (Throwable t){}
		}
	}
	
	public static KeyStoreResult testKeystore(
		String location,
		String storepass,
		String keypass
	){
		return testKeystore(
			new File(location),
			storepass,
			keypass
		);
	}
	
	public static KeyStoreResult testKeystore(
		File location, 
		String storepass,
		String keypass
		
	){
		KeyStoreResult result =  new KeyStoreResult();
		try{
			// A null storepass throws here and lands in the outer catch as LOAD_KEYSTORE_FAIL.
			KeyStore ks = loadKeystore(location, storepass.toCharArray());
			System.out.println("[SslCertificates] Keystore valid, checking entries...");
			Enumeration aliases = ks.aliases();
			
			while (aliases.hasMoreElements()){
				String alias = (String)aliases.nextElement();
				System.out.println("[SslCertificates] Keystore entry " + alias + ":");
				try{
					Certificate cert = ks.getCertificate(alias);
					System.out.println("[SslCertificates] -- certificate format: " + cert.getType());
					if (cert instanceof X509Certificate){
						X509Certificate x509 = (X509Certificate)cert;
						System.out.println("[SslCertificates] -- certificate algorithm: " + x509.getSigAlgName());
						System.out.println("[SslCertificates] -- certificate issuer: " + x509.getIssuerDN());
						System.out.println("[SslCertificates] -- certificate subject: " + x509.getSubjectDN());
						System.out.println("[SslCertificates] -- certificate not before: " + x509.getNotBefore());
						System.out.println("[SslCertificates] -- certificate not after: " + x509.getNotAfter());
					}
				}catch (NullPointerException x){
					System.out.println("[SslCertificates] -- no certificate found for alias " + alias);
				}catch (Exception x){
					System.out.println("[SslCertificates] -- no certificate found for alias " + alias + " (" + x + ")");
				}
				try{
					Key key = ks.getKey(alias, keypass.toCharArray());
					System.out.println("[SslCertificates] -- key format: " + key.getFormat());
					System.out.println("[SslCertificates] -- key algorithm: " + key.getAlgorithm());
				}catch (NullPointerException x){
					System.out.println("[SslCertificates] -- no key found for alias " + alias);
				}catch (UnrecoverableKeyException x){
					System.out.println("[SslCertificates] -- WARNING! Unable to load key for " + alias + " due to invalid password (" + x + ")");
					result.success = LOAD_PRIVATE_KEY_FAIL;
					result.errorMessage = x.getMessage();
					return result;
				}catch (Exception x){
					System.out.println("[SslCertificates] -- WARNING! Unable to load key for " + alias + " (" + x + ")");
					result.success = LOAD_PRIVATE_KEY_FAIL;
					result.errorMessage = x.getMessage();
					return result;
				}
			}
			result.expiryDate = KeyStoreUtility.getExpiryDate(ks);
			result.success = LOAD_OK;
			return result;
		}catch (Exception x){
			System.out.println("[SslCertificates] Problem checking keystore (see below)");
			x.printStackTrace();
			result.success = LOAD_KEYSTORE_FAIL;
			result.errorMessage = x.getMessage();
		}
		return result;
	}
	
	
}
