/*
 * Opens keystores and certificates and inspects them: loading a store as JKS or PKCS12, checking
 * each alias's chain against the JVM's cacerts plus one extra root certificate, and reading expiry
 * dates and DNS names. validateKeystore fills a KeystoreValidationResult that maps aliases to
 * CertificateChainSummary objects, each holding CertificateSummary entries. The three result
 * classes write themselves into nested Message objects and read back in the same field order. Many
 * failures are printed and turned into null, zero or a flag instead of being thrown.
 */
package utils.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;

import org.bouncycastle.x509.extension.X509ExtensionUtil;

import utils.message.Message;

public class KeyStoreUtility {

	/**
	 * Short date style in the default locale, used for the validity strings of each certificate
	 * summary.
	 */
	static final DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT);


	/**
	 * Opens a keystore, first trying it as a JKS store and falling back to PKCS12.
	 */
	public static KeyStore openKeystore(File file,String storePassword,String keyPassword) throws CertificateException, UnrecoverableKeyException, IOException {
		System.out.println("["+KeyStoreUtility.class.getSimpleName()+"] Attempting to load keystore as JKS");
		KeyStore keyStore = null;
		try {
			try {
				// If getInstance fails the method returns null; if load fails with
				// NoSuchAlgorithmException an unloaded store is returned.
				keyStore = KeyStore.getInstance("JKS");
				FileInputStream fin = new FileInputStream(file);
				try {
					keyStore.load(fin,storePassword.toCharArray());
				} finally {
					fin.close();
				}
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		} catch (IOException badFormatException) {

			// KeyStore.load reports a wrong password as an IOException caused by
			// UnrecoverableKeyException; it is rethrown directly, so a bad password never reaches
			// the PKCS12 attempt.
			if (badFormatException.getCause()!=null && badFormatException.getCause() instanceof UnrecoverableKeyException) {
				throw (UnrecoverableKeyException)badFormatException.getCause();
			}
			// The expected message for a non-JKS file is not printed; any other IOException is
			// printed but still falls through to PKCS12.
			if (! "Invalid keystore format".equals(badFormatException.getMessage()))
				badFormatException.printStackTrace();
			try {
				System.out.println("["+KeyStoreUtility.class.getSimpleName()+"] Opening as a JKS failed. Attempting PKCS12");
				try {
					keyStore = KeyStore.getInstance("PKCS12");
					keyStore.load(new FileInputStream(file), storePassword.toCharArray());
				} catch (KeyStoreException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}

			} catch (IOException t) {
				t.printStackTrace();
				if (t.getCause()!=null && t.getCause() instanceof UnrecoverableKeyException) {
					throw (UnrecoverableKeyException)t.getCause();
				}
				// When PKCS12 also fails for another reason, the original JKS exception is thrown
				// rather than the PKCS12 one.
				throw badFormatException;
			}
		}
		return keyStore;
	}
	
	/**
	 * Builds PKIX parameters from every entry of the JVM's cacerts file, then adds one root
	 * certificate read from a path relative to the working directory. If that file cannot be
	 * loaded the cacerts anchors are returned alone.
	 */
	public static PKIXParameters getCACertsTrustedAnchors() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, InvalidAlgorithmParameterException {
        KeyStore caCerts = KeyStore.getInstance("JKS");
        String javaHome = System.getProperty("java.home");
        caCerts.load(new FileInputStream(javaHome + "/lib/security/cacerts"), "changeit".toCharArray());
        
        
        PKIXParameters anchors=new PKIXParameters(caCerts);
        
        X509Certificate root = loadCertificate(new File("lib/le_certificates/IdenTrust/root.crt"));
        if (root==null)
        	return anchors;
        
        // PKIXParameters.getTrustAnchors returns an unmodifiable set, so the anchors are copied
        // before adding the extra one.
        Set trustedAnchors = new HashSet(anchors.getTrustAnchors());
        trustedAnchors.add(new TrustAnchor(root,null));
        
        anchors.setTrustAnchors(trustedAnchors);
        
        return anchors;
    }

	/**
	 * Any failure after the factory is created, including a missing file or a non-X.509 result, is
	 * printed and returned as null.
	 */
	public static X509Certificate loadCertificate(File file) throws CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        
        try {
        	InputStream in = new FileInputStream(file);
        	try {
        		return (X509Certificate)cf.generateCertificate(in);
        	} finally {
        		try {
        			in.close();
        		} catch (Throwable t) {}
        	}
        } catch (Throwable t) {
        	t.printStackTrace();
        	return null;
        }
	}
	/**
	 * Backed by a HashMap, so toString and toMessage list aliases in hash order, not keystore
	 * order.
	 */
	public static class KeystoreValidationResult {
		public HashMap<String,CertificateChainSummary> aliasToChain=new HashMap<String,CertificateChainSummary>();
		
		public String toString() {
			StringBuffer result=new StringBuffer();
			for (String alias : aliasToChain.keySet()) {
				CertificateChainSummary certificateChainSummary = aliasToChain.get(alias);
				result.append("Alias: "+alias+"\t(validCertChain="+certificateChainSummary.isChainValidate+") (isSelfSigned="+certificateChainSummary.isSelfSigned+") (containsUnknownCerts="+certificateChainSummary.contansUnknownCertificateTypes+")\n");
				ArrayList<CertificateSummary> certs = certificateChainSummary.certificates;
				for (int i=0;i<certs.size();i++) {
					// Chain entries are printed in keystore order, separated by a downward arrow.
					if (i>0)
						result.append("\t  ||\n\t  \\/\n");
					result.append("\tSubject: "+certs.get(i).subject).append("\n");
					result.append("\tIssuer:  "+certs.get(i).issuer).append("\n");
					result.append("\tValidity:"+certs.get(i).dateFrom+" -> "+certs.get(i).dateTo).append("\n");
				}
			}
			return result.toString();
		}


		public Message toMessage() {
			Set<String> keySet = aliasToChain.keySet();
			Message message = new Message();
			// Layout: alias count, then for each alias its name followed by the nested chain
			// message; loadFrom reads the same order.
			message.append(keySet.size());
			for (String alias : keySet) {
				message.append(alias);
				message.append(aliasToChain.get(alias).toMessage());
			}
			return message;
		}


		public void loadFrom(Message m) {
			// Existing entries are discarded, so loading replaces rather than merges.
			aliasToChain.clear();
			int size = m.getNextInt();
			for (int i=0;i<size;i++) {
				String alias = m.getNextString();
				CertificateChainSummary summary = new CertificateChainSummary();
				summary.loadFrom(m.getNextMessage());
				aliasToChain.put(alias,summary);
			}
		}
	}
	public static class CertificateChainSummary {
		public ArrayList<CertificateSummary> certificates=new ArrayList<CertificateSummary>();
		public boolean isSelfSigned=false;
		/**
		 * Starts true, but validateKeystore sets it false before validating and true only on
		 * success.
		 */
		public boolean isChainValidate=true;
		public boolean contansUnknownCertificateTypes=false;
		public String validateError;
		
		/**
		 * Field order here must match loadFrom; validateError may be null.
		 */
		public Message toMessage() {
			Message m = new Message();
			m.append(isSelfSigned);
			m.append(isChainValidate);
			m.append(contansUnknownCertificateTypes);
			m.append(validateError);
			m.append(certificates.size());
			for (CertificateSummary summary : certificates) {
				m.append(summary.toMessage());
			}
			return m;
		}


		/**
		 * certificates is not cleared first, so loaded entries are appended to any already
		 * present.
		 */
		public void loadFrom(Message m) {
			isSelfSigned=m.getNextBoolean();
			isChainValidate=m.getNextBoolean();
			contansUnknownCertificateTypes=m.getNextBoolean();
			validateError=m.getNextString();
			
			int size = m.getNextInt();
			for (int i=0;i<size;i++) {
				CertificateSummary summary = new CertificateSummary();
				summary.loadFrom(m.getNextMessage());
				certificates.add(summary);
			}
		}
	}
	/**
	 * Holds display strings only: common names and dates formatted with DATE_FORMAT.
	 */
	public static class CertificateSummary {
		public String issuer;
		public String subject;
		public String dateFrom;
		public String dateTo;
		
		public Message toMessage() {
			Message m = new Message();
			m.append(issuer);
			m.append(subject);
			m.append(dateFrom);
			m.append(dateTo);
			return m;
		}
		public void loadFrom(Message m) {
			issuer=m.getNextString();
			subject=m.getNextString();
			dateFrom=m.getNextString();
			dateTo=m.getNextString();
		}
	}

	/**
	 * A certificate counts as self-signed when its signature verifies with its own public key;
	 * exceptions other than the two caught propagate.
	 */
	public static boolean isSelfSigned(X509Certificate cert)
	throws CertificateException, NoSuchAlgorithmException,
	NoSuchProviderException {
		try {
			// Try to verify certificate signature with its own public key
			PublicKey key = cert.getPublicKey();
			cert.verify(key);
			return true;
		} catch (SignatureException sigEx) {
			// Invalid signature --> not self-signed
			return false;
		} catch (InvalidKeyException keyEx) {
			// Invalid key --> not self-signed
			return false;
		}
	}

	public static class UnableToLoadCACertsException extends Exception {
		
	}
	/**
	 * For each alias, summarizes its X.509 entries, builds a CertPath from the whole chain and
	 * validates it with PKIX against the cacerts anchors, revocation checks off. Only single-entry
	 * chains are tested for self-signing. A CertificateException skips just that alias, leaving no
	 * entry for it, while a failure to load cacerts aborts the whole call.
	 */
	public static KeystoreValidationResult validateKeystore(KeyStore keystore) throws KeyStoreException, UnableToLoadCACertsException {
		KeystoreValidationResult result = new KeystoreValidationResult();

		Enumeration<String> aliases = keystore.aliases();
		while (aliases.hasMoreElements()) {
			try {
				String alias = aliases.nextElement();

				CertificateChainSummary summary = new CertificateChainSummary();
				System.out.println("["+KeyStoreUtility.class.getSimpleName()+"] Alias: " + alias);

				Certificate[] certificateChain = keystore
				.getCertificateChain(alias);

				List<Certificate> mylist = new ArrayList<Certificate>();

				// A null chain, such as for an entry holding only a certificate, leaves the list
				// empty and the summary without certificates.
				if (certificateChain != null) {
					for (Certificate c : certificateChain) {
						mylist.add(c);
						if (c instanceof X509Certificate) {
							X509Certificate cert = (X509Certificate) c;
							if (certificateChain.length == 1) {
								try {
									if (isSelfSigned(cert)==true) {
										summary.isSelfSigned=true;
									}
								} catch (Throwable t) {
									t.printStackTrace();
								}
							}

							CertificateSummary certSummary = new CertificateSummary();
							certSummary.dateFrom=DATE_FORMAT.format(cert.getNotBefore());
							certSummary.dateTo=DATE_FORMAT.format(cert.getNotAfter());
							certSummary.issuer=getCN(cert.getIssuerX500Principal()
									.toString());
							certSummary.subject=getCN(cert.getSubjectX500Principal()
									.toString());
							summary.certificates.add(certSummary);
							
						} else {
							// Non-X.509 entries are still added to mylist above, so they stay in
							// the path being validated.
							summary.contansUnknownCertificateTypes=true;
						}
					}
				}
				CertificateFactory cf = CertificateFactory
				.getInstance("X.509");
				CertPath cp = cf.generateCertPath(mylist);

				PKIXParameters caCertsTrustedAnchors=null;
				try {
					// The anchors are reloaded from disk for every alias.
					caCertsTrustedAnchors = getCACertsTrustedAnchors();
				} catch (Throwable t) {
					t.printStackTrace();
					throw new UnableToLoadCACertsException();
				}
				caCertsTrustedAnchors.setRevocationEnabled(false);


				try {
					// Set false first so that any caught exception leaves it false.
					summary.isChainValidate=false;
					CertPathValidatorResult validationResult = CertPathValidator.getInstance(
							"PKIX").validate(cp, caCertsTrustedAnchors);
					PKIXCertPathValidatorResult v = (PKIXCertPathValidatorResult) validationResult;
					
					summary.isChainValidate=true;
				} catch (InvalidAlgorithmParameterException ex) {
					ex.printStackTrace();
				} catch (NoSuchAlgorithmException ex) {
					ex.printStackTrace();
				} catch (CertPathValidatorException ex) {
					// The message is combined with its cause's message when there is a cause, in
					// the form "message (cause message)".
					if (ex.getCause()!=null) {
						summary.validateError = ex.getMessage()+" ("+ex.getCause().getMessage()+")";
					} else
						summary.validateError = ex.getMessage();
					ex.printStackTrace();
				}
				
				result.aliasToChain.put(alias,summary);
				
			} catch (CertificateException e) {
				continue;
			}
		}
		return result;

	}
	


	/**
	 * Takes the text after the first "CN=" up to the next comma, or else the value of the first
	 * attribute. "CN=example.com, O=Org" gives start 3 and end 14, so "example.com"; "O=Org, C=US"
	 * gives start 2 and end 5, so "Org"; with no '=' the whole string is returned.
	 */
	private static String getCN(String dn) {

		int start = dn.indexOf("CN=");
		if (start != -1) {
			start += 3;
		} else {
			start = dn.indexOf("=") + 1;
		}
		int end = dn.indexOf(',', start);
		if (end > start) {
			return dn.substring(start, end);
		} else {
			return dn.substring(start);
		}
	}
	
	/**
	 * Tries the named algorithms in order, printing each one that is missing; only a failure of
	 * the platform default propagates.
	 */
	public static KeyManagerFactory getKeyManagerFactory() throws NoSuchAlgorithmException {
		try {
			return javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
		} catch (Throwable t) {
			System.out.println("[SSLCertificate] No Sun SSL Provider found.");
			try {
				return javax.net.ssl.KeyManagerFactory.getInstance("IbmX509");
			} catch (Throwable tt) {
				System.out.println("[SSLCertificate] No IBM SSL Provider found.");
				try {
					return javax.net.ssl.KeyManagerFactory.getInstance("X.509");
				} catch (Throwable ttt) {
					System.out.println("[SSLCertificate] No Generic X.509 Provider found.");
					return javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
				}
			}
		}
	}

	/**
	 * Returns the earliest notAfter time in milliseconds across X.509 entries, or 0 when there are
	 * none. Zero also marks "not set yet": expiries 300 then 200 give 300 first, then min(300,200)
	 * = 200.
	 */
	public static long getExpiryDate(KeyStore store) throws KeyStoreException {

		long earliestExpiry=0;
		Enumeration<String> aliases = store.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			Certificate certificate = store.getCertificate(alias);
			if (certificate.getType().equals("X.509")) {

				long expiry = ((X509Certificate)store.getCertificate(alias)).getNotAfter().getTime();
				
				if (earliestExpiry==0)
					earliestExpiry=expiry;
				earliestExpiry=Math.min(earliestExpiry,expiry);
			}
		}
		return earliestExpiry;
	}
	/**
	 * Returns 0 for a non-X.509 entry, and also for any failure such as a missing alias, after
	 * printing it.
	 */
	public static long getExpiryDate(KeyStore store,String alias) throws KeyStoreException {
		long earliestExpiry=0;
		try {
			Certificate certificate = store.getCertificate(alias);
			if (!certificate.getType().equals("X.509"))
				return 0;
			
			return ((X509Certificate)store.getCertificate(alias)).getNotAfter().getTime();
		} catch (Throwable t) {
			t.printStackTrace();
			return 0;
		}
	}
	/**
	 * Returns the first dNSName subject alternative name found, scanning aliases in keystore
	 * order; each name entry is a list of a tag and a value. Returns null when no entry has one.
	 */
	public static String getCertificateDNSName(KeyStore store) throws KeyStoreException, IOException, CertificateParsingException {
		Enumeration<String> aliases = store.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			Certificate certificate = store.getCertificate(alias);
			if (certificate.getType().equals("X.509")) {

				X509Certificate x509cert = (X509Certificate)store.getCertificate(alias);
				Collection subjectAlternativeNames = X509ExtensionUtil.getSubjectAlternativeNames(x509cert);
				
				for (Object altName : subjectAlternativeNames) {
					if (altName instanceof ArrayList) {
						ArrayList oo = (ArrayList)altName;
						if (oo.size()>1) {
							int tag = (Integer)oo.get(0);
							String value=(String)oo.get(1);
							// tag 2 is a dNSName entry
							if (tag==2) {
								return value;
							}
						}
					}
				}
			}
		}
		return null;
	}
}
