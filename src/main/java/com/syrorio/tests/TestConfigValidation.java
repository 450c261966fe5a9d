/*
 * Manual check of the BCUtilJW signing helpers. It loads an RSA key pair from a key file, signs an
 * empty byte array, round-trips the public key and the signature through hex, and verifies the
 * signature with a PSS stream signer. A second check feeds different bytes against the same
 * signature, and its printed result should be false. Results are only printed; nothing is
 * asserted.
 */
package com.syrorio.tests;

import java.io.File;
import java.util.Random;

import valriza.bcutil.BCUtilJW;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.PSSSigner;

public class TestConfigValidation {

	public static void main(String[] args) throws Exception {
		File keyfile = new File("/Users/devuser/Documents/IdeaProjects/git/app_new/App/installer/buildsignature.keys");
		byte[] keystoreRandom = new byte[1000];
		// A fixed seed makes these 1000 bytes the same on every run, so loadServerRsaKeys gets
		// identical bytes each time.
		Random r = new Random(3212347823824892224l);
		r.nextBytes(keystoreRandom);
		BCUtilJW bcu = new BCUtilJW();
		AsymmetricCipherKeyPair rsaKeys = bcu.loadServerRsaKeys(keyfile, keystoreRandom);
		System.out.println(rsaKeys);
		
		byte[] data = new byte[0];
		
		System.out.println("Producing public key hex");
		String pubkeyHex = BCUtilJW.getPublicKeyToHex(rsaKeys);
		System.out.println("Pubkey encoded hex: " + pubkeyHex);

		System.out.println("Signing data with private key");
		byte[] signature = BCUtilJW.createSignature(data, BCUtilJW.getPrivateKey(rsaKeys));
		String signatureHex = BCUtilJW.getSignatureToHex(signature);
		System.out.println("Signature: " + signatureHex);
		
		System.out.println("Validating signature against data using hex encoded pubkey");
		// Decoding from the hex strings, rather than reusing rsaKeys and signature, checks that
		// the hex encodings round-trip.
		RSAKeyParameters pubkey = BCUtilJW.getPublicKeyFromHex(pubkeyHex);
		PSSSigner signer = BCUtilJW.initStreamSigner(pubkey);
		signer.update(data, 0, data.length);
		byte[] signature1 = BCUtilJW.getSignatureFromHex(signatureHex);
		boolean signatureValid = BCUtilJW.finishStreamSigner(signer, signature1);
		System.out.println("Signature valid: " + signatureValid);

		System.out.println("Testing invalid signature");
		byte[] baddata = new byte[] {0x01, 0x02, 0x03, 0x04, 0x05};
		RSAKeyParameters pubkey1 = BCUtilJW.getPublicKeyFromHex(pubkeyHex);
		PSSSigner signer1 = BCUtilJW.initStreamSigner(pubkey1);
		signer1.update(baddata, 0, baddata.length);
		byte[] signature2 = BCUtilJW.getSignatureFromHex(signatureHex);
		boolean signatureValid1 = BCUtilJW.finishStreamSigner(signer1, signature2);
		System.out.println("Signature valid: " + signatureValid1);

	}
	
	
}
