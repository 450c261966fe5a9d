/*
 * Loads, inspects and checks keystores and certificates with the standard Java security APIs.
 * openKeystore reads a file as JKS and falls back to PKCS12; validateKeystore walks each alias,
 * summarises its certificate chain and runs a PKIX validation against the JVM's cacerts plus one
 * bundled root, without revocation checks. The summary classes nest inside each other and convert
 * to and from Message in a fixed field order, so each toMessage and its loadFrom must change
 * together. Smaller helpers report the earliest expiry, the first DNS subject alternative name and
 * a usable KeyManagerFactory.
 */
package com.syrorio.utils;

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

import valriza.message.Message;

public class KeyStoreUtility {
	
	/**
	 * A wrong password surfaces as an IOException caused by UnrecoverableKeyException and is
	 * rethrown at once instead of being retried as PKCS12. KeyStoreException and
	 * NoSuchAlgorithmException are only printed, so the result can be null or a store whose load
	 * did not finish.
	 */
	public static KeyStore openKeystore( File file, String keystorePassword, String privateKeyPassword ) throws CertificateException, UnrecoverableKeyException, IOException{
		
		KeyStore keyStore = null;

		System.out.println("[KeyStoreUtility] Attempting to load keystore as JKS");
		
		try {
			try {
				keyStore = KeyStore.getInstance("JKS");
				FileInputStream fin = new FileInputStream(file);
				try {
					keyStore.load(fin, keystorePassword.toCharArray());
				} finally {
					fin.close();
				}
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		} catch (IOException badFormatException) {
			
			if( badFormatException.getCause()!=null && badFormatException.getCause() instanceof UnrecoverableKeyException ){
				//rethrow the cause
				throw (UnrecoverableKeyException)badFormatException.getCause();
			}
			
			if(!"Invalid keystore format".equals(badFormatException.getMessage())){
				badFormatException.printStackTrace(); //don't print anything if the message is invalid format for triviality
			}

			try {
				System.out.println("[KeyStoreUtility] Opening as a JKS failed. Attempting PKCS12");
				try {
					keyStore = KeyStore.getInstance("PKCS12");
					keyStore.load(new FileInputStream(file),keystorePassword.toCharArray());
				} catch (KeyStoreException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			} catch ( IOException t ){
				t.printStackTrace();
				if(t.getCause() != null && t.getCause() instanceof UnrecoverableKeyException ){
					//rethrow the cause
					throw (UnrecoverableKeyException)t.getCause();
				}
				// When PKCS12 also fails for another reason, the original JKS exception is
				// rethrown, not the PKCS12 one.
				throw badFormatException;
			}
		}
		
		return keyStore;
	}
	
	/**
	 * Anchors start as every trusted certificate in the running JVM's cacerts; the bundled root
	 * path is relative to the working directory, and when it cannot be read loadCertificate yields
	 * null and the cacerts anchors are returned alone.
	 */
	public static PKIXParameters getCACertsTrustedAnchors() throws KeyStoreException, NoSuchAlgorithmException,
	CertificateException, FileNotFoundException, IOException, InvalidAlgorithmParameterException {
		
		KeyStore caCerts = KeyStore.getInstance("JKS");
		String javaHome = System.getProperty("java.home");
		caCerts.load(new FileInputStream(javaHome + "/lib/security/cacerts"),"changeit".toCharArray());
		PKIXParameters anchors = new PKIXParameters(caCerts);
		
		// also add the bundled IdenTrust root certificate to the trusted anchors
		X509Certificate root = loadCertificate(new File("lib/le_certificates/IdenTrust/root.crt"));
		if (root == null) {
			return anchors;
		}

		// getTrustAnchors returns an unmodifiable set, so a copy is extended and set back.
		HashSet<TrustAnchor> newAnchors = new HashSet<TrustAnchor>(anchors.getTrustAnchors() );
		newAnchors.add( new TrustAnchor(root, null) );
		anchors.setTrustAnchors(newAnchors);

		return anchors;
	}
	
	/**
	 * Returns null on any failure, such as a missing file or bad encoding, after printing the
	 * stack trace; errors while closing are swallowed so they cannot replace the parsed result.
	 */
	public static X509Certificate loadCertificate(File file) throws CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		try {
			InputStream in = new FileInputStream(file);
			try {
				return (X509Certificate) cf.generateCertificate(in);
			} finally {
				try { in.close(); } catch (Throwable t){}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}
	
	static final DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT);
	
	public static class KeystoreValidationResult {
		public HashMap<String, CertificateChainSummary> aliasToChain = new HashMap<String, CertificateChainSummary>();
		
		/**
		 * For each alias one header line with the three flags, then subject, issuer and validity
		 * lines per certificate with a down arrow drawn between consecutive certificates; alias
		 * order follows HashMap iteration and is not stable.
		 */
		public String toString(){
			
			StringBuffer result = new StringBuffer();
			
			for( String alias : aliasToChain.keySet() ){
				
				CertificateChainSummary certificateChainSummary = aliasToChain.get(alias);
				
				result.append("Alias: "+alias+"\t(validCertChain="+certificateChainSummary.isChainValidate+") (isSelfSigned="+certificateChainSummary.isSelfSigned+") (containsUnknownCerts="+certificateChainSummary.contansUnknownCertificateTypes+")\n");
				ArrayList<CertificateSummary> certs = certificateChainSummary.certificates;
				
				for( int i=0; i<certs.size();i++){
					if(i>0){
						result.append("\t  ||\n\t  \\/\n");
					}
					
					result.append("\tSubject: "+certs.get(i).subject).append("\n");
					result.append("\tIssuer:  "+certs.get(i).issuer).append("\n");
					result.append("\tValidity:"+certs.get(i).dateFrom+" -> "+certs.get(i).dateTo).append("\n");
				}
			}
			
			return result.toString();
		}

		/**
		 * Layout: alias count, then for each alias its name followed by its chain as a nested
		 * message; loadFrom reads the same order.
		 */
		public Message toMessage() {
			Set<String> keySet = aliasToChain.keySet();
			
			Message m = new Message();
			m.append(keySet.size());
			
			for( String s : keySet ){
				m.append(s);
				m.append(aliasToChain.get(s).toMessage());
			}
			
			return m;
		}
		
		/**
		 * Clears existing entries first, so loading replaces rather than merges.
		 */
		public void loadFrom(Message m) {
			aliasToChain.clear();
			int size = m.getNextInt();
			
			for ( int i=0;i<size;i++){
				String alias = m.getNextString();
				CertificateChainSummary summary = new CertificateChainSummary();
				summary.loadFrom(m.getNextMessage());
				aliasToChain.put(alias, summary);
			}
		}
		
	}
	
	
	static public class CertificateChainSummary{
		public ArrayList<CertificateSummary> certificates = new ArrayList<CertificateSummary>();
		public boolean isSelfSigned=false;
		/**
		 * Starts true; validateKeystore sets it false before validating and true again only when
		 * validation returns normally.
		 */
		public boolean isChainValidate=true;
		public boolean contansUnknownCertificateTypes = false;
		public String validateError;
		
		/**
		 * Order must match loadFrom: three flags, validateError (null when no error was recorded),
		 * certificate count, then one nested message per certificate.
		 */
		public Message toMessage() {
			Message m = new Message();
			m.append(this.isSelfSigned);
			m.append(this.isChainValidate);
			m.append(this.contansUnknownCertificateTypes);
			m.append(this.validateError);
			m.append(certificates.size());
			
			for( CertificateSummary cert : certificates ){
				m.append(cert.toMessage());
			}
			
			return m;
		}
		
		/**
		 * Adds to certificates without clearing, so it expects a fresh instance, as
		 * KeystoreValidationResult.loadFrom supplies.
		 */
		public void loadFrom( Message m ){
			isSelfSigned = m.getNextBoolean();
			isChainValidate = m.getNextBoolean();
			contansUnknownCertificateTypes = m.getNextBoolean();
			validateError = m.getNextString();
			
			int size = m.getNextInt();
			for( int i=0; i<size;i++){
				CertificateSummary summary = new CertificateSummary();
				summary.loadFrom(m.getNextMessage());
				certificates.add(summary);
			}
		}
	}
	
	static public class CertificateSummary{
		public String issuer;
		public String subject;
		public String dateFrom;
		public String dateTo;
		
		/**
		 * Four strings in this order; loadFrom reads them back in the same order.
		 */
		public Message toMessage() {
			Message m = new Message();
			m.append(issuer);
			m.append(subject);
			m.append(dateFrom);
			m.append(dateTo);
			return m;
		}
		
		public void loadFrom( Message m ){
			issuer = m.getNextString();
			subject = m.getNextString();
			dateFrom = m.getNextString();
			dateTo = m.getNextString();
		}
	}
	
	/**
	 * Only a signature or key mismatch means not self-signed; other verify failures, such as an
	 * unsupported algorithm, propagate to the caller.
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
	
	/**
	 * Failing to load cacerts ends the whole run with UnableToLoadCACertsException, while a
	 * CertificateException only drops the current alias from the result.
	 */
	public static KeystoreValidationResult validateKeystore( KeyStore keystore ) throws KeyStoreException, UnableToLoadCACertsException {
	
		KeystoreValidationResult result = new KeystoreValidationResult();
		
		Enumeration<String> aliases = keystore.aliases();
		while( aliases.hasMoreElements() ){
			try {
				
				String alias = aliases.nextElement();
				CertificateChainSummary summary = new CertificateChainSummary();
				
				System.out.println("[KeyStoreUtility] Alias: "+alias);
				// null for entries without a chain, which leaves both the summary and the path
				// empty.
				Certificate[] certificateChain = keystore.getCertificateChain( alias );
				
				List<Certificate> mylist = new ArrayList<Certificate>();
				
				if( certificateChain != null ){
					for( Certificate c : certificateChain ){
						
						// Every certificate joins the path, including non-X.509 ones that get no
						// summary.
						mylist.add(c);
						
						if( c instanceof X509Certificate ){
							X509Certificate cert = (X509Certificate)c;
							
							// Self-signed is tested only for single-certificate chains.
							if( certificateChain.length == 1 ){
								try {
									if( isSelfSigned(cert) ){
										summary.isSelfSigned=true;
									}
								} catch (Throwable t){
									t.printStackTrace();
								}
							}
							
							CertificateSummary certSummary = new CertificateSummary();
							certSummary.dateFrom = DATE_FORMAT.format( cert.getNotBefore() );
							certSummary.dateTo = DATE_FORMAT.format( cert.getNotAfter() );
							certSummary.issuer = getCN( cert.getIssuerX500Principal().toString() );
							certSummary.subject = getCN( cert.getSubjectX500Principal().toString() );
							
							summary.certificates.add( certSummary );
							
						} else {
							summary.contansUnknownCertificateTypes = true;
						}
					}
				}
				
				
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				//Build CertPath from List<Certificate>
				CertPath cp = cf.generateCertPath(mylist);
				
				
				
				PKIXParameters caCertsTrustedAnchors;
				try {
					// cacerts is read again for each alias.
					caCertsTrustedAnchors = getCACertsTrustedAnchors();
				} catch (Throwable t) {
					t.printStackTrace();
					throw new UnableToLoadCACertsException();
				}
				// No CRL or OCSP lookups, so validation ignores revocation and needs no network.
				caCertsTrustedAnchors.setRevocationEnabled(false);

				
				try {
					// Pre-set false so any exception leaves the chain marked invalid; only
					// CertPathValidatorException records a reason in validateError.
					summary.isChainValidate = false;
					CertPathValidatorResult validationResult = CertPathValidator.getInstance("PKIX").validate(cp, caCertsTrustedAnchors);
					PKIXCertPathValidatorResult v = (PKIXCertPathValidatorResult) validationResult;
					summary.isChainValidate = true;
				} catch (java.security.InvalidAlgorithmParameterException ex) {
					ex.printStackTrace();
				} catch (NoSuchAlgorithmException ex) {
					ex.printStackTrace();
				} catch (CertPathValidatorException ex) {
					if(ex.getCause() != null){
						// Stored as "message (cause message)" so the underlying reason is kept
						// with the summary.
						summary.validateError = ex.getMessage()+" ("+ex.getCause().getMessage()+")";
					} else {
						summary.validateError = ex.getMessage();
					}

					ex.printStackTrace();
				}
				
				result.aliasToChain.put(alias, summary);
			} catch (CertificateException e) {
			}
		}
		
		return result;
	}
	
	public static class UnableToLoadCACertsException extends Exception {
		
	}

	/**
	 * "CN=host.example, O=Org, C=GB": start becomes 3 and the first comma after it ends the value,
	 * giving "host.example". "O=Org, C=GB" has no CN, so the first attribute value "Org" is used.
	 * With no comma after the value, the rest of the string is returned.
	 */
	private static String getCN(String dn) {

		int start = dn.indexOf("CN=");
		if( start != -1 ){
			start+=3;
		} else {
			start=dn.indexOf("=")+1;
		}
		int end = dn.indexOf(',', start);
		if( end > start  ){
			return dn.substring(start,end);
		}
		
		return dn.substring(start);
	}
	
	/**
	 * Tries SunX509, IbmX509 and X.509 in turn, logging each miss; only the final
	 * default-algorithm lookup can throw to the caller.
	 */
	public static KeyManagerFactory getKeyManagerFactory() throws NoSuchAlgorithmException {

		try {
			return KeyManagerFactory.getInstance("SunX509");
		} catch (Throwable t) {
			System.out.println("[SSLCertificate] No Sun SSL Provider found.");
		}
		
		try {
			return KeyManagerFactory.getInstance("IbmX509");
		} catch (Throwable t) {
			System.out.println("[SSLCertificate] No IBM SSL Provider found.");
		}
		
		try {
			return KeyManagerFactory.getInstance("X.509");
		} catch (Throwable t) {
			System.out.println("[SSLCertificate] No Generic X.509 Provider found.");
		}
		
		return KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			
	}

	/**
	 * Earliest notAfter in milliseconds over X.509 entries, with 0 meaning none seen yet; expiries
	 * 1500 and 900 give 900, and a store without X.509 entries gives 0.
	 */
	public static long getExpiryDate(KeyStore store) throws KeyStoreException { 
		long earliestExpiry = 0;
		Enumeration<String> aliases = store.aliases();
		while( aliases.hasMoreElements() ){
			String alias = aliases.nextElement();
			Certificate certificate = store.getCertificate(alias);
			if( certificate.getType().equals("X.509")){
				long expiry = ((X509Certificate) store.getCertificate(alias)).getNotAfter().getTime();
				if( earliestExpiry == 0L ){
					earliestExpiry = expiry;
				}
				earliestExpiry = Math.min(earliestExpiry, expiry);
			}
		}
		return earliestExpiry;
	}
	
	/**
	 * Returns the first dNSName found, scanning aliases in enumeration order; each subject
	 * alternative name arrives from Bouncy Castle as a list of tag then value. Returns null when
	 * no entry has one.
	 */
	public static String getCertificateDNSName(KeyStore store) throws KeyStoreException, IOException, CertificateParsingException {
		Enumeration<String> aliases = store.aliases();
		while( aliases.hasMoreElements() ){
			String alias = aliases.nextElement();
			Certificate certificate = store.getCertificate(alias);
			if( certificate.getType().equals("X.509")){
				X509Certificate x509cert = (X509Certificate) store.getCertificate(alias);
				Collection subjectAlternativeNames = X509ExtensionUtil.getSubjectAlternativeNames( x509cert );
				
				for( Object altName : subjectAlternativeNames ){
					if( altName instanceof ArrayList ){
						ArrayList oo = (ArrayList)altName;
						
						if( oo.size() > 1 ){
							int tag = (Integer)oo.get(0);
							String value = (String)oo.get(1);
							
							// tag 2 is a dNSName entry
							if( tag == 2 ){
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
