/*
 * Wraps an ExtendableKeystore opened from a keystore file under configuration/sslconfig. The
 * constructor loads it, initialises SHTrustManager with its KeyStore and registers
 * SHTrustProvider. The other methods pass certificate listing, adding and removal through to the
 * keystore. If construction throws, the error is only printed and the keystore field stays null.
 */
package com.syrorio.shelp.proxy;

import java.io.File;
import java.security.cert.X509Certificate;

import utils.ssl.sslmanager.CertificateParser;
import utils.ssl.sslmanager.signingtools.ExtendableKeystore;
import utils.ssl.sslmanager.signingtools.SHTrustManager;
import utils.ssl.sslmanager.signingtools.SHTrustProvider;

public class SSLManager
{
    /**
     * Stays null when the constructor failed; getAllCertificates then returns null, and the add
     * and remove methods throw.
     */
    private ExtendableKeystore extendableKeystore;

    public SSLManager()
    {
        try
        {
            File sslConfigDir = new File("configuration", "sslconfig");
            File keystoreFile = new File(sslConfigDir, "quanevik-keystore");
            System.out.println("[SSLManager] Initialising keystore " + keystoreFile);
            extendableKeystore = new ExtendableKeystore(keystoreFile, "KEYSTORE_PASSWORD_PLACEHOLDER");
            System.out.println("[SSLManager] Initialising trust manager");
            // The trust manager needs the loaded KeyStore, so this runs after the keystore opens
            // and is skipped if opening it throws.
            SHTrustManager.init(extendableKeystore.getKeyStore());
            SHTrustProvider.register();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    public X509Certificate[] getAllCertificates()
    {
        try
        {
            return extendableKeystore.getAllCertificates();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return null;
        }
    }

    public void addCertificate(X509Certificate certificate) throws Exception
    {
        extendableKeystore.addCertificate(certificate);
    }

    public void removeCertificate(X509Certificate certificate) throws Exception
    {
        extendableKeystore.deleteCertificate(certificate);
    }

    public void removeCertificateByAlias(String alias) throws Exception
    {
        extendableKeystore.deleteCertificate(alias);
    }

    public void removeCertificateBySerial(String serial) throws Exception
    {
        extendableKeystore.deleteCertificateBySerial(serial);
    }

    /**
     * Parses the bytes, stores the resulting certificate and returns it to the caller; a parse
     * error is thrown before the keystore changes.
     */
    public X509Certificate addCertificate(byte[] certificateData) throws Exception
    {
        X509Certificate cert = CertificateParser.parseCertificate(certificateData);
        addCertificate(cert);
        return cert;
    }
}
