/*
 * Opens keystore files and checks the certificate chain behind every alias. openKeystore loads a
 * file as JKS first and falls back to PKCS12. validateKeystore walks each alias and fills a
 * KeystoreValidationResult with one CertificateChainSummary per alias. Each summary records
 * per-certificate dates and common names, whether the chain is self-signed, and whether it passes
 * PKIX validation against the runtime's cacerts store plus an optional extra root. The nested
 * summary classes can also be rebuilt from a Message through loadFrom, which reads fields in a
 * fixed order.
 */
package utils.ssl;

import java.io.File;
import java.io.FileInputStream;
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
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import valriza.message.Message;

public class KeyStoreUtility
{
    /**
     * Short date style in the default locale; it formats the notBefore and notAfter dates in every
     * CertificateSummary.
     */
    final static DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT);

    /**
     * storePassword must be non-null because it is converted with toCharArray. keyPassword is not
     * read. The method returns null if the KeyStore type cannot be created, because
     * KeyStoreException and NoSuchAlgorithmException are only printed.
     */
    @SuppressWarnings("empty-statement")
    public static KeyStore openKeystore(File file, String storePassword, String keyPassword) throws CertificateException, UnrecoverableKeyException, IOException
    {
        System.out.println("[KeyStoreUtility] Attempting to load keystore as JKS");

        KeyStore keyStore = null;

        try
        {
            try
            {
                keyStore = KeyStore.getInstance("JKS");

                try (FileInputStream fin = new FileInputStream(file))
                {
                    keyStore.load(fin, storePassword.toCharArray());
                }
            }
            catch (KeyStoreException e)
            {
                e.printStackTrace();
            }
            catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }
        }
        catch (IOException badFormatException)
        {
            // A wrong password surfaces as an IOException caused by UnrecoverableKeyException, and
            // is rethrown at once so no PKCS12 attempt is made with a password already known to be
            // bad.
            if (badFormatException.getCause() != null && badFormatException.getCause() instanceof UnrecoverableKeyException)
            {
                throw (UnrecoverableKeyException) badFormatException.getCause();
            }

            // The JKS loader reports a non-JKS file with this message, which is the expected case
            // before falling back, so only other failures are printed. A missing file is also an
            // IOException and falls through to the PKCS12 attempt.
            if ("Invalid keystore format".equals(badFormatException.getMessage()) == false)
            {
                badFormatException.printStackTrace();
            }

            try
            {
                // try as PKCS12
                System.out.println("[KeyStoreUtility] Opening as a JKS failed. Attempting PKCS12");

                try
                {
                    keyStore = KeyStore.getInstance("PKCS12");

                    try (FileInputStream fin = new FileInputStream(file))
                    {
                        keyStore.load(fin, storePassword.toCharArray());
                    }
                }
                catch (KeyStoreException e)
                {
                    e.printStackTrace();
                }
                catch (NoSuchAlgorithmException e)
                {
                    e.printStackTrace();
                }
            }
            catch (IOException t)
            {
                t.printStackTrace();
                // If PKCS12 also fails, a password problem takes precedence; otherwise the
                // original JKS exception is rethrown rather than the PKCS12 one.
                if (t.getCause() != null && t.getCause() instanceof UnrecoverableKeyException)
                {
                    throw (UnrecoverableKeyException) t.getCause();
                }

                throw badFormatException;
            }
        }

        return keyStore;
    }

    /**
     * Result of validateKeystore, keyed by alias. Aliases whose chain could not be built as a
     * CertPath are absent.
     */
    public static class KeystoreValidationResult
    {
        public HashMap<String, CertificateChainSummary> aliasToChain = new HashMap<>();

        @Override
        public String toString()
        {
            StringBuilder result = new StringBuilder();

            // Alias order follows the HashMap, so it is not the keystore order.
            for (String alias : aliasToChain.keySet())
            {
                CertificateChainSummary certificateChainSummary = aliasToChain.get(alias);
                result.append("Alias: ").append(alias).append("\t(validCertChain=").append(certificateChainSummary.isChainValidate).append(") (isSelfSigned=").append(certificateChainSummary.isSelfSigned).append(") (containsUnknownCerts=").append(certificateChainSummary.contansUnknownCertificateTypes).append(")\n");

                ArrayList<CertificateSummary> certs = certificateChainSummary.certificates;

                // Certificates are printed in chain order, with a downward arrow between each
                // certificate and the next.
                for (int i = 0; i < certs.size(); i++)
                {
                    if (i > 0)
                    {
                        result.append("\t  ||\n\t  \\/\n");
                    }

                    result.append("\tSubject: ").append(certs.get(i).subject).append("\n");
                    result.append("\tIssuer:  ").append(certs.get(i).issuer).append("\n");
                    result.append("\tValidity:").append(certs.get(i).dateFrom).append(" -> ").append(certs.get(i).dateTo).append("\n");

                }

            }
            return result.toString();
        }

        /**
         * Reads an int count, then for each entry an alias string followed by a nested Message
         * that holds that alias's chain summary. Existing entries are cleared first.
         */
        public void loadFrom(Message m)
        {
            aliasToChain.clear();

            int size = m.getNextInt();
            for (int i = 0; i < size; i++)
            {
                String alias = m.getNextString();

                CertificateChainSummary summary = new CertificateChainSummary();
                summary.loadFrom(m.getNextMessage());

                aliasToChain.put(alias, summary);
            }

        }
    }

    public static class CertificateChainSummary
    {
        public ArrayList<CertificateSummary> certificates = new ArrayList<>();
        public boolean isSelfSigned = false;
        /**
         * Starts true, but validateKeystore sets it to false just before validating, so it ends
         * true only when validation succeeds.
         */
        public boolean isChainValidate = true;
        public boolean contansUnknownCertificateTypes = false;
        public String validateError;

        /**
         * Field order must match the writer: the three booleans, the error string, a certificate
         * count, then one nested Message per certificate. Certificates are appended to the current
         * list.
         */
        public void loadFrom(Message m)
        {
            isSelfSigned = m.getNextBoolean();
            isChainValidate = m.getNextBoolean();
            contansUnknownCertificateTypes = m.getNextBoolean();
            validateError = m.getNextString();

            int size = m.getNextInt();
            for (int i = 0; i < size; i++)
            {
                CertificateSummary summary = new CertificateSummary();
                summary.loadFrom(m.getNextMessage());
                certificates.add(summary);
            }
        }
    }

    public static class CertificateSummary
    {
        public String issuer;
        public String subject;
        public String dateFrom;
        public String dateTo;

        /**
         * Reads four strings in the order issuer, subject, dateFrom, dateTo.
         */
        public void loadFrom(Message m)
        {
            issuer = m.getNextString();
            subject = m.getNextString();
            dateFrom = m.getNextString();
            dateTo = m.getNextString();
        }
    }

    /**
     * Returns false only for SignatureException or InvalidKeyException. Other verification
     * failures propagate to the caller.
     */
    public static boolean isSelfSigned(X509Certificate cert) throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException
    {
        try
        {
            // Try to verify certificate signature with its own public key
            PublicKey key = cert.getPublicKey();
            cert.verify(key);
            return true;
        }
        catch (SignatureException sigEx)
        {
            // Invalid signature --> not self-signed
            return false;
        }
        catch (InvalidKeyException keyEx)
        {
            // Invalid key --> not self-signed
            return false;
        }
    }

    /**
     * The CA anchors are reloaded for each alias. Failing to load them aborts the whole call with
     * UnableToLoadCACertsException. A CertificateException while building an alias's path skips
     * that alias without adding it to the result.
     */
    public static KeystoreValidationResult validateKeystore(KeyStore keystore) throws KeyStoreException, UnableToLoadCACertsException
    {
        KeystoreValidationResult result = new KeystoreValidationResult();

        Enumeration<String> aliases = keystore.aliases();

        while (aliases.hasMoreElements())
        {
            try
            {
                String alias = aliases.nextElement();
                CertificateChainSummary summary = new CertificateChainSummary();

                System.out.println("[KeyStoreUtility] Alias: " + alias);

                // For entries with no chain, the list passed to generateCertPath stays empty.
                Certificate[] certificateChain = keystore.getCertificateChain(alias);

                List<Certificate> mylist = new ArrayList<>();

                if (certificateChain != null)
                {
                    for (Certificate c : certificateChain)
                    {
                        mylist.add(c);

                        // Non-X.509 certificates are still added to the path to be validated, but
                        // get no CertificateSummary; they only set the unknown-types flag.
                        if (c instanceof X509Certificate)
                        {
                            X509Certificate cert = (X509Certificate) c;

                            // For a chain of one certificate, a signature check against its own
                            // key decides isSelfSigned. Any error during the check is printed and
                            // leaves the flag false.
                            if (certificateChain.length == 1)
                            {
                                try
                                {
                                    // only if we have a chain with one certificate we might have a self-signed certificate
                                    if (isSelfSigned(cert))
                                    {
                                        summary.isSelfSigned = true;
                                    }
                                }
                                catch (Throwable t)
                                {
                                    t.printStackTrace();
                                }
                            }

                            CertificateSummary certSummary = new CertificateSummary();
                            certSummary.dateFrom = DATE_FORMAT.format(cert.getNotBefore());
                            certSummary.dateTo = DATE_FORMAT.format(cert.getNotAfter());
                            // Only the CN value is kept. For example, an issuer of "CN=Example CA,
                            // O=Org" becomes "Example CA".
                            certSummary.issuer = getCN(cert.getIssuerX500Principal().toString());
                            certSummary.subject = getCN(cert.getSubjectX500Principal().toString());

                            summary.certificates.add(certSummary);
                        }
                        else
                        {
                            summary.contansUnknownCertificateTypes = true;
                        }
                    }
                }

                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                CertPath cp = cf.generateCertPath(mylist);

                PKIXParameters caCertsTrustedAnchors;

                try
                {
                    caCertsTrustedAnchors = getCACertsTrustedAnchors();
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                    throw new UnableToLoadCACertsException();
                }

                // Revocation checking is turned off, so no CRL or OCSP lookups take part in the
                // result.
                caCertsTrustedAnchors.setRevocationEnabled(false);

                try
                {
                    // Cleared first so that any exception thrown by validate leaves the chain
                    // marked invalid. On success, validateError stays null.
                    summary.isChainValidate = false;

                    @SuppressWarnings("deprecated")
                    CertPathValidatorResult validationResult = CertPathValidator.getInstance("PKIX").validate(cp, caCertsTrustedAnchors);
                    PKIXCertPathValidatorResult v = (PKIXCertPathValidatorResult) validationResult;
                    summary.isChainValidate = true;
                }
                catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException ex)
                {
                    ex.printStackTrace();
                }
                catch (CertPathValidatorException ex)
                {
                    // The cause's message is appended in parentheses when there is one, because
                    // the outer message alone often omits the specific reason.
                    if (ex.getCause() != null)
                    {
                        summary.validateError = ex.getMessage() + " (" + ex.getCause().getMessage() + ")";
                    }
                    else
                    {
                        summary.validateError = ex.getMessage();
                    }
                    ex.printStackTrace();
                }

                result.aliasToChain.put(alias, summary);
            }
            catch (CertificateException e)
            {
            }
        }

        return result;
    }

    /**
     * Builds PKIX parameters whose trust anchors are the trusted-certificate entries of the JRE
     * cacerts file, found under the java.home system property.
     */
    public static PKIXParameters getCACertsTrustedAnchors() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, InvalidAlgorithmParameterException
    {
        KeyStore caCerts = KeyStore.getInstance("JKS");

        String javaHome = System.getProperty("java.home");

        try (FileInputStream fin = new FileInputStream(javaHome + "/lib/security/cacerts"))
        {
            caCerts.load(fin, "changeit".toCharArray());
        }

        // The PKIXParameters constructor throws InvalidAlgorithmParameterException if the store
        // holds no trusted certificate entries.
        PKIXParameters anchors = new PKIXParameters(caCerts);

        // The path is resolved against the process working directory. The extra root is only added
        // when the file exists and loadCertificate parses it; otherwise the cacerts anchors are
        // returned unchanged.
        File leRoot = new File("lib/le_certificates/IdenTrust/root.crt");
        if (leRoot.exists() == false)
        {
            return anchors;
        }

        X509Certificate root = loadCertificate(leRoot);
        if (root == null)
        {
            return anchors;
        }

        // The existing anchors are copied into a new set, the extra root is added, and the result
        // replaces the whole anchor set.
        HashSet<TrustAnchor> newAnchors = new HashSet<>(anchors.getTrustAnchors());

        newAnchors.add(new TrustAnchor(root, null));

        anchors.setTrustAnchors(newAnchors);

        return anchors;
    }

    /**
     * Returns null instead of throwing if the file cannot be read, cannot be parsed, or is not an
     * X.509 certificate. A CertificateException can only come from creating the factory.
     */
    public static X509Certificate loadCertificate(File file) throws CertificateException
    {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        try (InputStream in = new FileInputStream(file))
        {
            return (X509Certificate) cf.generateCertificate(in);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the value of the first CN attribute, up to the next comma. Without a CN, the first
     * attribute's value is used: "O=Org, C=US" gives start 2 and end 5, so the result is "Org".
     */
    private static String getCN(String dn)
    {
        int start = dn.indexOf("CN=");

        if (start != -1)
        {
            start += 3;
        }
        else
        {
            // If the string has no '=' at all, indexOf returns -1, start becomes 0, and the text
            // before the first comma is returned.
            start = dn.indexOf("=") + 1;
        }

        int end = dn.indexOf(',', start);

        if (end > start)
        {
            return dn.substring(start, end);
        }

        return dn.substring(start);
    }

    /**
     * Thrown by validateKeystore when the trust anchors cannot be built.
     */
    public static class UnableToLoadCACertsException extends Exception
    {
    }

}
