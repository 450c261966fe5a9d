/*
 * Combines two X509TrustManager delegates, one built from a supplied keystore and one from the
 * JVM's default trust store; a chain passes if either accepts it. init must run before INSTANCE is
 * used, because it fills the static default delegate and creates the shared instance. Both
 * delegates are looked up with TrustManagerFactory.getDefaultAlgorithm(). That reads the
 * ssl.TrustManagerFactory.algorithm property, which SHTrustProvider.register replaces, so the
 * order of init and register decides which factory they come from.
 */
package utils.ssl.sslmanager.signingtools;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TrustManager that Trusts QuaneVik certificates as well as Certificates
 * in  the default JVM Keystore (usually cacerts)
 */
public class SHTrustManager implements X509TrustManager {

    public static SHTrustManager INSTANCE;

    private X509TrustManager extendedTrustManager;
    private static X509TrustManager defaultTrustManager;
    private final KeyStore shKeystore;

    /**
     * Sets the static default delegate before building INSTANCE; calling init again replaces both,
     * and every SHTrustManager object shares the new default.
     */
    public static void init(KeyStore shKeystore) {
        defaultTrustManager = getDefaultTrustManager();
        INSTANCE = new SHTrustManager(shKeystore);
    }

    /**
     * A null KeyStore makes the factory use the JVM's default trust store; any failure is printed
     * and returns null, which leaves the fallback path without a delegate.
     */
    private static X509TrustManager getDefaultTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);

            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    public SHTrustManager(KeyStore shKeystore) {
        this.shKeystore = shKeystore;

        // A failure while building the keystore delegate is only printed, so the object can exist
        // with a null extendedTrustManager; trust checks then hit a NullPointerException inside
        // their try and fall through to the default delegate.
        try {
            reloadSHTrustManager();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Rebuilds the keystore delegate from the keystore as it stands when this is called.
     */
    public void reloadSHTrustManager() throws KeyStoreException, NoSuchAlgorithmException {
        extendedTrustManager = getSHTrustManager(shKeystore);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        try {
            extendedTrustManager.checkClientTrusted(x509Certificates, authType);
        } catch (Throwable t) {
            defaultTrustManager.checkClientTrusted(x509Certificates, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        // Any Throwable from the keystore delegate, including a rejection, hands the chain to the
        // default delegate, and that delegate's CertificateException is the one that propagates;
        // checkClientTrusted above works the same way.
        try {
            extendedTrustManager.checkServerTrusted(x509Certificates, authType);
        } catch (Throwable t) {
            defaultTrustManager.checkServerTrusted(x509Certificates, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Default issuers come first, then the keystore ones; duplicates found in both are kept.
        ArrayList<X509Certificate> allCerts = new ArrayList<>();
        Collections.addAll(allCerts, defaultTrustManager.getAcceptedIssuers());
        Collections.addAll(allCerts, extendedTrustManager.getAcceptedIssuers());
        return allCerts.toArray(new X509Certificate[0]);
    }

    /**
     * Logs the store's alias count, then returns the first X509TrustManager the factory offers, or
     * null if there is none.
     */
    private X509TrustManager getSHTrustManager(KeyStore shKeyStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(shKeyStore);

        System.out.println("[SHTrustManager] Initialising SH keystore with " + shKeyStore.size() + " certificates");

        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        return null;
    }

}
