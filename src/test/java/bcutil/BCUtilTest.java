package bcutil;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Random;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.junit.Test;

/**
 * The key exchange every connection goes through, and the encrypted streams on top of it.
 */
public class BCUtilTest {

	static final AsymmetricCipherKeyPair KEYS = BCUtil.generateRsaKeyPair();

	/** client end of a handshake against a server holding KEYS, with the client pinning the given key hash */
	static BCUtil[] handshake(String pinnedHash, PipedInputStream cin, PipedOutputStream cout) throws Exception {
		PipedInputStream sin = new PipedInputStream(1 << 20);
		PipedOutputStream sout = new PipedOutputStream(cin);
		cout.connect(sin);
		BCUtil server = new BCUtil();
		server.setServerRsaKeyPair(KEYS, null);
		Thread t = new Thread(() -> {
			try {
				server.handshake(sin, sout, false, null);
			} catch (Exception e) {
				// the client's refusal ends the server's handshake too
			}
		});
		t.setDaemon(true);
		t.start();
		BCUtil client = new BCUtil();
		client.setClientRsaKeyPairHashNoRecovery(new SingleStringKeyHashProvider(pinnedHash));
		client.handshake(cin, cout, true, null);
		t.join(10000);
		return new BCUtil[] { client, server };
	}

	@Test
	public void encryptedStreamCarriesDataAfterKeyExchange() throws Exception {
		PipedInputStream cin = new PipedInputStream(1 << 20);
		PipedOutputStream cout = new PipedOutputStream();
		BCUtil[] ends = handshake(BCUtil.getHashOfRsaPublicKey(KEYS), cin, cout);
		assertTrue(ends[0].canSendSecureData());

		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		byte[] data = new byte[300000];
		new Random(1).nextBytes(data);
		BCUtilOutputStream out = new BCUtilOutputStream(wire, ends[0]);
		out.write(data);
		out.close();
		assertFalse("the wire holds no plain text", Arrays.equals(data, Arrays.copyOf(wire.toByteArray(), data.length)));

		BCUtilInputStream in = new BCUtilInputStream(new java.io.ByteArrayInputStream(wire.toByteArray()), ends[1]);
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		byte[] b = new byte[7777];
		int n;
		while ((n = in.read(b)) > 0) {
			got.write(b, 0, n);
		}
		assertArrayEquals(data, got.toByteArray());
	}

	@Test
	public void clientRefusesAServerKeyItDidNotPin() throws Exception {
		PipedInputStream cin = new PipedInputStream(1 << 20);
		PipedOutputStream cout = new PipedOutputStream();
		try {
			handshake("00", cin, cout);
			fail("a server with another key was trusted");
		} catch (BCUtil.ServerAuthenticityException expected) {
		}
	}
}
