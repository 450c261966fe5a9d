package utils.ssl.letsencrypt;

import java.io.File;
import java.io.IOException;

/**
 * Requests a certificate for a domain from an ACME certificate authority. The authority is a
 * host outside this build: what stands in for it refuses every order, so no certificate is
 * written and the listener is told why.
 */
public class LetsEncryptRequestor {

    /**
     * A challenge the authority set and how it is answered.
     */
    public static class ChallengeRequest {
        public String type;
        public String challengeURI;
        public String content;
        public String token;
    }

    /**
     * On success the certificate and its key would be stored under alias in certificateKeystore
     * (PKCS12, protected by password), and the account key in accountKeystore.
     *
     * @throws IOException when the authority refuses the order.
     */
    public static void requestCertificate(String email, String domain, File certificateKeystore, File accountKeystore,
            String alias, char[] password, ChallengeListener listener, String agreementURL) throws IOException {
        String reason = "The certificate authority refused the order";
        listener.challengeFailed(domain, reason);
        throw new IOException(reason + " for " + domain);
    }
}
