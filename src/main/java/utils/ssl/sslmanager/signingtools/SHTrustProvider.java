/*
 * Provides a JCA security provider that installs SHTrustManager as the JVM-wide trust manager. It
 * maps a custom TrustManagerFactory algorithm name to the nested factory class. register puts the
 * provider first in the provider list and makes that name the default algorithm. The nested
 * factory ignores its init arguments and returns SHTrustManager.INSTANCE, so SHTrustManager.init
 * must have run before trust managers are requested through the default algorithm.
 */
package utils.ssl.sslmanager.signingtools;

import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

/**
 * To make our SHTrustManager the default one for all connections
 */
public class SHTrustProvider extends Provider {

    private static final String TRUST_PROVIDER_ALG = "SHTrustProviderAlgorithm";
    private static final String TRUST_PROVIDER_ID = "SHTrustProvider";

    /**
     * Looks the provider up by name, so the insertion at position 1, the highest preference, and
     * the property change happen only on the first call.
     */
    public static void register() {
        Provider registered = Security.getProvider(TRUST_PROVIDER_ID);
        if (null == registered) {
            Security.insertProviderAt(new SHTrustProvider(), 1);
            Security.setProperty("ssl.TrustManagerFactory.algorithm", TRUST_PROVIDER_ALG);
        }
    }

    @SuppressWarnings("serial")
    private SHTrustProvider() {
        super(TRUST_PROVIDER_ID, 1.0, "SHTrustProvider to trust SH-specific root certs as well as the ones in cacerts");

        AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                // Entries keyed TrustManagerFactory.<algorithm> are how the JCA turns
                // TrustManagerFactory.getInstance(algorithm) into this class name.
                put("TrustManagerFactory." + SHTrustManagerFactory.getAlgorithm(), SHTrustManagerFactory.class.getName());
                return null;
            }
        });
    }

    public final static class SHTrustManagerFactory extends TrustManagerFactorySpi {
        protected void engineInit(ManagerFactoryParameters mgrparams) {
        }
        protected void engineInit(KeyStore keystore) {
        }

        /**
         * Builds a new array on each call around the current INSTANCE, which is null until
         * SHTrustManager.init has run.
         */
        protected TrustManager[] engineGetTrustManagers() {
            return new TrustManager[]{ SHTrustManager.INSTANCE};
        }

        public static String getAlgorithm() {
            return TRUST_PROVIDER_ALG;
        }
    }

}
