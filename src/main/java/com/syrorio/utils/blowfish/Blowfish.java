package com.syrorio.utils.blowfish;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

/**
 * The Blowfish cipher (block operations from Bouncy Castle's BlowfishEngine).
 * <p>
 * "Secure" data is a 4-byte big-endian plain length followed by the plain bytes, zero-padded to a
 * multiple of 8 and encrypted in CBC mode from a zero IV. With random set, 8 random bytes go
 * before the plain bytes, so the same data never encrypts the same way twice. "Old" data is
 * plain ECB with no length.
 */
public class Blowfish {

    private static final SecureRandom RANDOM = new SecureRandom();

    private BlowfishEngine enc;
    private BlowfishEngine dec;

    public void init(String key) {
        init(key.getBytes(StandardCharsets.UTF_8));
    }

    /** Keys of 4 to 56 bytes are used as they are; others are first hashed to 32 bytes. */
    public void init(byte[] key) {
        if (key.length < 4 || key.length > 56) {
            try {
                key = MessageDigest.getInstance("SHA-256").digest(key);
            } catch (NoSuchAlgorithmException x) {
                throw new IllegalStateException(x);
            }
        }
        enc = new BlowfishEngine();
        enc.init(true, new KeyParameter(key));
        dec = new BlowfishEngine();
        dec.init(false, new KeyParameter(key));
    }

    /** Checks the cipher against the published test vector (zero key and block). */
    public boolean test() {
        BlowfishEngine e = new BlowfishEngine();
        e.init(true, new KeyParameter(new byte[8]));
        byte[] out = new byte[8];
        e.processBlock(new byte[8], 0, out, 0);
        return Hex.toHexString(out).equals("4ef997456198dd78");
    }

    /** Encrypts one block, L being its first four bytes; the result holds L in its high half. */
    public long encrypt(int L, int R) {
        return block(enc, L, R);
    }

    public long decrypt(int L, int R) {
        return block(dec, L, R);
    }

    private static long block(BlowfishEngine e, int L, int R) {
        byte[] b = new byte[8];
        long v = ((long) L << 32) | (R & 0xFFFFFFFFL);
        for (int i = 0; i < 8; i++) b[i] = (byte) (v >>> (56 - 8 * i));
        e.processBlock(b, 0, b, 0);
        long r = 0;
        for (int i = 0; i < 8; i++) r = (r << 8) | (b[i] & 0xFF);
        return r;
    }

    public byte[] encryptSecure(byte[] data, boolean random) {
        return encryptSecure(data, 0, data.length, random);
    }

    public byte[] encryptSecure(byte[] data, int off, boolean random) {
        return encryptSecure(data, off, data.length - off, random);
    }

    public byte[] encryptSecure(byte[] data, int off, int len, boolean random) {
        int pre = random ? 8 : 0;
        byte[] plain = new byte[pre + len];
        if (random) {
            byte[] r = new byte[8];
            RANDOM.nextBytes(r);
            System.arraycopy(r, 0, plain, 0, 8);
        }
        System.arraycopy(data, off, plain, pre, len);
        byte[] cbc = cbc(plain, plain.length, true);
        byte[] ret = new byte[4 + cbc.length];
        putInt(ret, len);
        System.arraycopy(cbc, 0, ret, 4, cbc.length);
        return ret;
    }

    /** Reverses encryptSecure, reading from off; random must be as it was when encrypting. */
    public byte[] decryptSecure(byte[] data, int off, boolean random) throws IOException {
        if (data.length - off < 4) throw new IOException("Encrypted data too short");
        int len = ((data[off] & 0xFF) << 24) | ((data[off + 1] & 0xFF) << 16) | ((data[off + 2] & 0xFF) << 8) | (data[off + 3] & 0xFF);
        int pre = random ? 8 : 0;
        int enclen = data.length - off - 4;
        if (len < 0 || enclen % 8 != 0 || pre + len > enclen) throw new IOException("Invalid encrypted data");
        byte[] tmp = new byte[enclen];
        System.arraycopy(data, off + 4, tmp, 0, enclen);
        byte[] plain = cbc(tmp, enclen, false);
        byte[] ret = new byte[len];
        System.arraycopy(plain, pre, ret, 0, len);
        return ret;
    }

    /** ECB decryption of everything from off, as the old format was written. */
    public byte[] decryptOld(byte[] data, int off) throws IOException {
        int n = data.length - off;
        if (n % 8 != 0) throw new IOException("Invalid encrypted data");
        byte[] ret = new byte[n];
        for (int i = 0; i < n; i += 8) dec.processBlock(data, off + i, ret, i);
        return ret;
    }

    /**
     * Writes buf[0..len) zero-padded to a multiple of 8 and encrypted (or decrypted) in CBC mode
     * from a zero IV, as one piece of the secure format with the length written by the caller.
     */
    public void streamSecure(byte[] buf, int len, OutputStream out, boolean encrypt) throws IOException {
        out.write(cbc(buf, len, encrypt));
    }

    private byte[] cbc(byte[] in, int len, boolean encrypt) {
        int n = (len + 7) / 8 * 8;
        byte[] b = new byte[n];
        System.arraycopy(in, 0, b, 0, len);
        byte[] chain = new byte[8];
        byte[] prev = new byte[8];
        for (int i = 0; i < n; i += 8) {
            if (encrypt) {
                for (int j = 0; j < 8; j++) b[i + j] ^= chain[j];
                enc.processBlock(b, i, b, i);
                System.arraycopy(b, i, chain, 0, 8);
            } else {
                System.arraycopy(b, i, prev, 0, 8);
                dec.processBlock(b, i, b, i);
                for (int j = 0; j < 8; j++) b[i + j] ^= chain[j];
                System.arraycopy(prev, 0, chain, 0, 8);
            }
        }
        return b;
    }

    private static void putInt(byte[] b, int v) {
        b[0] = (byte) (v >>> 24);
        b[1] = (byte) (v >>> 16);
        b[2] = (byte) (v >>> 8);
        b[3] = (byte) v;
    }
}
