package valriza.bcutil;

import java.io.IOException;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.util.encoders.Hex;

import bcutil.BCUtil;

/**
 * BCUtil with the signing side of its signatures: the key pair's parts, hex forms and
 * signature creation that BCUtil.initStreamSigner/finishStreamSigner verify.
 */
public class BCUtilJW extends BCUtil {

	public static String getPublicKeyToHex(AsymmetricCipherKeyPair keys) throws IOException {
		RSAKeyParameters pub = (RSAKeyParameters) keys.getPublic();
		// Same layout that getPublicKeyFromHex reads: length-prefixed modulus, then exponent.
		java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream dout = new java.io.DataOutputStream(bout);
		byte[] m = pub.getModulus().toByteArray(), e = pub.getExponent().toByteArray();
		dout.writeInt(m.length);
		dout.write(m);
		dout.writeInt(e.length);
		dout.write(e);
		return Hex.toHexString(bout.toByteArray());
	}

	public static RSAKeyParameters getPrivateKey(AsymmetricCipherKeyPair keys) {
		return (RSAKeyParameters) keys.getPrivate();
	}

	public static byte[] createSignature(byte[] data, RSAKeyParameters privateKey) throws IOException {
		PSSSigner signer = new PSSSigner(new org.bouncycastle.crypto.engines.RSAEngine(),
				new org.bouncycastle.crypto.digests.SHA256Digest(), 32);
		signer.init(true, privateKey);
		signer.update(data, 0, data.length);
		try {
			return signer.generateSignature();
		} catch (CryptoException x) {
			throw new IOException(x);
		}
	}

	public static String getSignatureToHex(byte[] signature) {
		return Hex.toHexString(signature);
	}
}
