/*
 * Callback contract for answering challenges: each of the five challenge methods gets a domain, a
 * token and two more strings and returns a LetsEncryptRequestor.ChallengeRequest, while two void
 * methods report, per domain, a failure with error text or a completion.
 */
package utils.ssl.letsencrypt;

import javax.net.ssl.SSLContext;

public interface ChallengeListener {

    /**
     * Unlike the other challenge methods, this one also receives a self-signed flag and an
     * SSLContext, and it may throw any checked exception.
     */
    LetsEncryptRequestor.ChallengeRequest challengeSimpleHTTP(String domain, String token, String production, String sslCert, boolean sslSelfSigned, SSLContext sslContext) throws Exception;

    LetsEncryptRequestor.ChallengeRequest challengeDVSNI(String domain, String token, String production, String sslCert);

    LetsEncryptRequestor.ChallengeRequest challengeHTTP01(String domain, String token, String production, String sslCert);

    LetsEncryptRequestor.ChallengeRequest challengeDNS(String domain, String token, String production, String sslCert);

    LetsEncryptRequestor.ChallengeRequest challengeTlsSni01(String domain, String token, String production, String sslCert);

    void challengeFailed(String domain, String error);

    void challengeCompleted(String domain);

}
