package utils.ssl;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utils.ssl.sslmanager.CertificateParser;

/**
 * A keystore file picked for the server's SSL certificate that holds no keystore; a PKCS#7 bundle (.p7b) picked to
 * add trusted certificates, which gives all its certificates.
 */
public class KeyStoreUtilityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(expected = IOException.class)
	public void emptyKeystoreFileIsRefusedAsUnreadable() throws Exception {
		KeyStoreUtility.openKeystore(tmp.newFile("keystore"), "changeit", "changeit");
	}

	@Test
	public void pkcs7BundleGivesAllItsCertificates() throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore) null);
		X509Certificate[] two = Arrays.copyOf(((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers(), 2);
		byte[] p7b = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(two)).getEncoded("PKCS7");
		File file = tmp.newFile("bundle.p7b");
		Files.write(file.toPath(), ("-----BEGIN PKCS7-----\n" + Base64.getMimeEncoder().encodeToString(p7b)
				+ "\n-----END PKCS7-----\n").getBytes(StandardCharsets.US_ASCII));

		X509Certificate[] certs = CertificateParser.parseAnyCertificate(file);

		assertNotNull(certs);
		assertEquals(2, certs.length);
		assertEquals(new HashSet<>(Arrays.asList(two)), new HashSet<>(Arrays.asList(certs)));
	}
}
