/*
 * Wraps one keystore file so that certificates can be listed, added and removed, and writes the
 * whole store back to the same file with the same password after every change. The constructor
 * either opens the existing file through openKeystore, which tries JKS and then PKCS12, or creates
 * and saves an empty JKS store when the file is missing or empty. Added certificates become
 * trusted-certificate entries under generated aliases. Deletion works by certificate, by alias or
 * by serial number.
 */
package utils.ssl.sslmanager.signingtools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Random;

public class ExtendableKeystore {

    private final KeyStore keyStore;
    private final File keystoreFile;
    private final String keystorePassword;
    /**
     * Seeded from the clock and used only to pick alias suffixes; uniqueness comes from the
     * containsAlias check, not from the random values.
     */
    private final Random r = new Random(System.currentTimeMillis());

    public ExtendableKeystore(File keystoreFile, String keystorePassword) throws CertificateException, IOException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        this.keystoreFile = keystoreFile;
        this.keystorePassword = keystorePassword;

        // A zero-length file cannot be loaded, so it is deleted and replaced by a freshly saved
        // empty store, always JKS; load(null, ...) is how KeyStore initialises an empty store.
        if (keystoreFile.exists() && keystoreFile.length() > 0) {
            this.keyStore = openKeystore(keystoreFile, keystorePassword);
        } else {
            if (keystoreFile.exists()) {
                keystoreFile.delete();
            }
            keyStore = KeyStore.getInstance("JKS");
            keyStore.load(null, keystorePassword.toCharArray());
            saveKeystore();
        }
    }

    /**
     * Aliases with a key entry contribute the first certificate of their chain, and aliases with
     * no certificate add a null element, because getCertificate returns null for them.
     */
    public X509Certificate[] getAllCertificates() throws KeyStoreException {
        ArrayList<Certificate> allCertificates = new ArrayList<>();

        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
            allCertificates.add(certificate);
        }
        return allCertificates.toArray(new X509Certificate[0]);
    }

    public void addCertificate(X509Certificate cert) throws Exception {

        // getCertificateAlias matches by certificate equality, so adding the same certificate
        // again returns without logging or saving.
        if (keyStore.getCertificateAlias(cert) != null) {
            // we already have this in our keyStore
            return;
        }
        System.out.println("[ExtendableKeystore] Adding certificate " + cert.getSubjectDN());

        String alias;
        // An alias is the fixed prefix plus a number from 0 to 999, for example ...-imported-42,
        // and the loop draws again until the alias is not already in the store.
        do {
            alias = "quanevik-imported-" + r.nextInt(1000);
        } while (keyStore.containsAlias(alias));

        keyStore.setCertificateEntry(alias, cert);
        saveKeystore();
    }

    /**
     * Logs even when the certificate is absent; only a found alias leads to deletion and a save
     * through the alias overload.
     */
    public void deleteCertificate(X509Certificate cert) throws Exception {
        System.out.println("[ExtendableKeystore] Removing certificate " + cert.getSubjectDN());
        String alias = keyStore.getCertificateAlias(cert);
        if (alias != null) {
            deleteCertificate(alias);
        }
    }

    /**
     * The file is truncated when the stream opens, so a failure inside store leaves it partly
     * written; the stream is closed either way.
     */
    private void saveKeystore() throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
        System.out.println("[ExtendableKeystore] Saving.");
        FileOutputStream fout = new FileOutputStream(keystoreFile);
        try {
            keyStore.store(fout, keystorePassword.toCharArray());
        } finally {
            fout.close();
        }
    }

    /**
     * Open an existing keystore. That keystore may be in the JKS format or the
     * newer PKCS12 format
     *
     * @return The keystore
     */
    public static KeyStore openKeystore(File file, String storePassword) throws CertificateException, UnrecoverableKeyException, IOException {

        System.out.println("[ExtendableKeystore] Attempting to load keystore as JKS");
        KeyStore keyStore = null;

        // The outer try catches only IOException from the JKS load; KeyStoreException and
        // NoSuchAlgorithmException are printed and swallowed, and if getInstance itself failed,
        // the method returns null.
        try {
            try {
                keyStore = KeyStore.getInstance("JKS");
                FileInputStream fin = new FileInputStream(file);
                try {
                    keyStore.load(fin, storePassword.toCharArray());
                } finally {
                    fin.close();
                }
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        } catch (IOException badFormatException) {
            // A wrapped UnrecoverableKeyException is rethrown at once, so a wrong password ends
            // the method without trying PKCS12.
            if (badFormatException.getCause() != null && (badFormatException.getCause() instanceof UnrecoverableKeyException)) {
                throw (UnrecoverableKeyException) badFormatException.getCause();
            }

            // Any other message is printed, but the PKCS12 attempt runs whatever the JKS failure
            // was.
            if (badFormatException.getMessage() != null && !badFormatException.getMessage().equals("Invalid keystore format")) {
                // It does not appear to be a password problem, but for robustness continue
                badFormatException.printStackTrace();
            }

            try {
                System.out.println("[ExtendableKeystore] Opening as a JKS failed. Attempting PKCS12");
                try {
                    // Try opening as a PKCS12
                    keyStore = KeyStore.getInstance("PKCS12");
                    keyStore.load(new FileInputStream(file), storePassword.toCharArray());
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            } catch (IOException t) {
                t.printStackTrace();
                if (t.getCause() != null && (t.getCause() instanceof UnrecoverableKeyException)) {
                    throw (UnrecoverableKeyException) t.getCause();
                }

                // When PKCS12 also fails with an IOException that is not a password error, the
                // caller sees the original JKS exception, not the PKCS12 one.
                throw badFormatException;
            }
        }
        return keyStore;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * Removes the entry under this alias, whether it holds a key or a certificate, then saves the
     * file.
     */
    public void deleteCertificate(String alias) throws Exception {
        keyStore.deleteEntry(alias);
        saveKeystore();
    }

    public void deleteCertificateBySerial(String serial) throws Exception {
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();

            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

            // Serials are compared as decimal strings, because BigInteger.toString() uses base 10:
            // serial 0xFF matches "255", not "ff". Only the first matching alias is deleted and
            // saved.
            if (cert.getSerialNumber().toString().equals(serial)) {
                keyStore.deleteEntry(alias);
                saveKeystore();
                return;
            }
        }
    }
}
