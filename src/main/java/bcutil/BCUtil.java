package bcutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.Semaphore;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.util.encoders.Hex;

/**
 * Key exchange and symmetric encryption for every connection between the program's ends.
 * <p>
 * Handshake (two round trips, the client always speaks first): the client sends a nonce, the
 * server answers with its RSA public key and a nonce; the client checks the key's hash, sends a
 * random secret encrypted to that key (OAEP), and the server proves it could decrypt it by
 * answering with a confirmation derived from the session key. Both ends then hold the same
 * AES-256 key.
 * <p>
 * Wrapped data: each chunk is self-contained (int length, 12-byte random nonce, AES-GCM
 * ciphertext and tag), so clones, lossy transports and either direction all use the same key.
 */
public class BCUtil implements Cloneable {

    /** Prints handshake timings. */
    public static boolean DEBUG_TIMING = false;
    /** Reuses one cipher object per thread instead of creating one per chunk. */
    public static boolean CACHE_ENCODING_BUFFERS = true;

    private static final int VERSION = 1;
    private static final int NONCE = 32;
    private static final int IV = 12;
    private static final int TAG_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();
    /** Bounds the number of threads encrypting at once to the number of CPUs. */
    private static volatile Semaphore cpuBound = new Semaphore(Runtime.getRuntime().availableProcessors());
    private static final ThreadLocal<Cipher> CIPHERS = new ThreadLocal<Cipher>();

    /** The expected server public key hashes, as held by a client. */
    public interface PublicKeyHashProvider extends Iterable<String> {
    }

    /** The server's public key was not one of the expected ones, or it could not prove it. */
    public static class ServerAuthenticityException extends IOException {
        public ServerAuthenticityException(String msg) {
            super(msg);
        }
    }

    private volatile byte[] key;
    private AsymmetricCipherKeyPair serverKeys;
    private byte[] recoveryKey;
    private PublicKeyHashProvider hashProvider;
    private boolean validHashRequired = true;
    private String savedPublicKeyAuthHash;
    private boolean failedDuringPubkeyCheck = false;

    public BCUtil() {
    }

    // ---------------------------------------------------------------- settings

    public void setServerRsaKeyPair(AsymmetricCipherKeyPair keys, byte[] recoveryKey) {
        this.serverKeys = keys;
        this.recoveryKey = recoveryKey;
    }

    public void setClientRsaKeyPairHashNoRecovery(PublicKeyHashProvider provider) {
        this.hashProvider = provider;
    }

    public void setValidHashRequired(boolean b) {
        this.validHashRequired = b;
    }

    /** The hash of the public key the server presented during the last handshake. */
    public String getSavedPublicKeyAuthHash() {
        return savedPublicKeyAuthHash;
    }

    public boolean didClientFailDuringPubkeyCheck() {
        return failedDuringPubkeyCheck;
    }

    public boolean canSendSecureData() {
        return key != null;
    }

    /** A recovery key for one client device, or null when the server has no global recovery key. */
    public String buildClientRecoveryKeyFrom(String machineID) {
        if (recoveryKey == null) return null;
        return Hex.toHexString(sha("SHA-256", recoveryKey, machineID.getBytes(StandardCharsets.UTF_8)));
    }

    /** Both ends derive the same key from the same salt, secret and iteration count. */
    public void initFromSecret(String salt, String secret, int iterations) throws IOException {
        key = deriveKey(secret, salt, iterations);
    }

    /** Hashes of the encryption and decryption keys, for logging. */
    public byte[][] getIdentifyingHash() {
        if (key == null) return new byte[][] { new byte[0], new byte[0] };
        byte[] h = new byte[4];
        System.arraycopy(sha("SHA-256", key), 0, h, 0, 4);
        return new byte[][] { h, h.clone() };
    }

    @Override
    public BCUtil clone() {
        try {
            return (BCUtil) super.clone();
        } catch (CloneNotSupportedException x) {
            throw new InternalError(x);
        }
    }

    // ---------------------------------------------------------------- state

    public byte[] writeToBytes() {
        if (key == null) return new byte[0];
        return key.clone();
    }

    public void readFromBytes(byte[] dat) {
        key = dat == null || dat.length == 0 ? null : dat.clone();
    }

    public void saveBCUtil(File f, byte[] pass) throws IOException {
        Files.write(f.toPath(), encrypt(sha("SHA-256", pass), writeToBytes()));
    }

    public void loadBCUtil(File f, byte[] pass) throws IOException {
        readFromBytes(decrypt(sha("SHA-256", pass), Files.readAllBytes(f.toPath())));
    }

    // ---------------------------------------------------------------- handshake

    /**
     * Runs the key exchange over in/out. With a messenger, each client turn ends with
     * clientSendAndReceive and each server turn starts with serverReceive and ends with
     * serverRespond; without one, turns end with a flush.
     */
    public void handshake(InputStream in, OutputStream out, boolean isClient, BCUtilHandshakeMessenger messenger)
            throws IOException {
        long T = System.currentTimeMillis();
        DataOutputStream dout = new DataOutputStream(out);
        if (isClient) {
            failedDuringPubkeyCheck = false;
            byte[] cnonce = randomBytes(NONCE);
            dout.writeInt(VERSION);
            dout.write(cnonce);
            clientTurn(dout, messenger);

            DataInputStream din = new DataInputStream(in);
            if (din.readInt() != VERSION) throw new IOException("Server has no keys or speaks another version");
            RSAKeyParameters pub = new RSAKeyParameters(false, new BigInteger(1, readBlock(din)), new BigInteger(1, readBlock(din)));
            byte[] snonce = readN(din, NONCE);
            savedPublicKeyAuthHash = getHashOfRsaPublicKey(pub);
            checkHash(savedPublicKeyAuthHash);

            byte[] secret = randomBytes(32);
            OAEPEncoding oaep = new OAEPEncoding(new RSAEngine(), new SHA256Digest());
            oaep.init(true, pub);
            try {
                writeBlock(dout, oaep.processBlock(secret, 0, secret.length));
            } catch (InvalidCipherTextException x) {
                throw new IOException(x);
            }
            clientTurn(dout, messenger);

            byte[] k = sha("SHA-256", secret, cnonce, snonce);
            byte[] confirm = readN(new DataInputStream(in), 32);
            if (!MessageDigest.isEqual(confirm, sha("SHA-256", k, snonce, cnonce))) {
                throw new ServerAuthenticityException("Server could not prove it holds the private key");
            }
            key = k;
        } else {
            if (serverKeys == null) throw new IOException("No server RSA keys set");
            RSAKeyParameters pub = (RSAKeyParameters) serverKeys.getPublic();
            if (messenger != null) messenger.serverReceive();
            DataInputStream din = new DataInputStream(in);
            int ver = din.readInt();
            byte[] cnonce = readN(din, NONCE);
            byte[] snonce = randomBytes(NONCE);
            dout.writeInt(ver == VERSION ? VERSION : 0);
            writeBlock(dout, pub.getModulus().toByteArray());
            writeBlock(dout, pub.getExponent().toByteArray());
            dout.write(snonce);
            serverTurn(dout, messenger);
            if (ver != VERSION) throw new IOException("Client speaks handshake version " + ver);

            if (messenger != null) messenger.serverReceive();
            byte[] enc = readBlock(new DataInputStream(in));
            OAEPEncoding oaep = new OAEPEncoding(new RSAEngine(), new SHA256Digest());
            oaep.init(false, serverKeys.getPrivate());
            byte[] secret;
            try {
                secret = oaep.processBlock(enc, 0, enc.length);
            } catch (InvalidCipherTextException x) {
                throw new IOException("Client sent an invalid key", x);
            }
            byte[] k = sha("SHA-256", secret, cnonce, snonce);
            dout.write(sha("SHA-256", k, snonce, cnonce));
            serverTurn(dout, messenger);
            key = k;
        }
        if (DEBUG_TIMING) System.out.println("[BCUtil] Handshake (" + (isClient ? "client" : "server") + ") took " + (System.currentTimeMillis() - T) + "ms");
    }

    private void checkHash(String hash) throws ServerAuthenticityException {
        if (hashProvider == null) return;
        for (String h : hashProvider) {
            if (h != null && h.equalsIgnoreCase(hash)) return;
        }
        if (validHashRequired) {
            failedDuringPubkeyCheck = true;
            throw new ServerAuthenticityException("Server public key hash " + hash + " is not a known one");
        }
        System.out.println("[BCUtil] Server public key hash " + hash + " is not a known one, accepting it anyway");
    }

    private static void clientTurn(DataOutputStream out, BCUtilHandshakeMessenger messenger) throws IOException {
        out.flush();
        if (messenger != null) messenger.clientSendAndReceive();
    }

    private static void serverTurn(DataOutputStream out, BCUtilHandshakeMessenger messenger) throws IOException {
        out.flush();
        if (messenger != null) messenger.serverRespond();
    }

    // ---------------------------------------------------------------- wrapping

    public byte[] wrap(byte[] data) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream(data.length + 40);
        wrap(data, data.length, bout);
        return bout.toByteArray();
    }

    /** Writes data[0..len) as one encrypted chunk. */
    public void wrap(byte[] data, int len, OutputStream out) throws IOException {
        byte[] iv = randomBytes(IV);
        byte[] enc = crypt(Cipher.ENCRYPT_MODE, key, iv, data, 0, len);
        DataOutputStream dout = new DataOutputStream(out);
        dout.writeInt(IV + enc.length);
        dout.write(iv);
        dout.write(enc);
    }

    public byte[] unwrap(byte[] data) throws IOException {
        return unwrap(new DataInputStream(new ByteArrayInputStream(data)));
    }

    /** Reads and decrypts one chunk written by wrap. */
    public byte[] unwrap(DataInputStream in) throws IOException {
        byte[] chunk = readBlock(in);
        if (chunk.length < IV) throw new IOException("Chunk too short");
        return crypt(Cipher.DECRYPT_MODE, key, chunk, chunk, IV, chunk.length - IV);
    }

    /**
     * Reads one chunk into buffer (or interim when it does not fit) and writes its plain bytes to
     * plain. Returns the number of bytes read from in, or -1 at the end of the stream.
     */
    public int unwrapHighPerformance(DataInputStream in, ByteArrayOutputStream interim, byte[] buffer, ByteArrayOutputStream plain)
            throws IOException {
        int b = in.read();
        if (b < 0) return -1;
        int n = (b << 24) | (in.readUnsignedByte() << 16) | (in.readUnsignedShort());
        if (n < IV) throw new IOException("Bad chunk length " + n);
        byte[] src = buffer;
        if (n > buffer.length) {
            interim.reset();
            int left = n;
            while (left > 0) {
                int r = in.read(buffer, 0, Math.min(left, buffer.length));
                if (r < 0) throw new EOFException();
                interim.write(buffer, 0, r);
                left -= r;
            }
            src = interim.toByteArray();
        } else {
            in.readFully(buffer, 0, n);
        }
        plain.write(crypt(Cipher.DECRYPT_MODE, key, src, src, IV, n - IV));
        return n + 4;
    }

    public static void removeCpuBounding() {
        cpuBound = null;
    }

    private static byte[] crypt(int mode, byte[] key, byte[] iv, byte[] data, int off, int len) throws IOException {
        if (key == null) throw new IOException("No key negotiated");
        Semaphore s = cpuBound;
        if (s != null) s.acquireUninterruptibly();
        try {
            Cipher c = CACHE_ENCODING_BUFFERS ? CIPHERS.get() : null;
            if (c == null) {
                c = Cipher.getInstance("AES/GCM/NoPadding");
                if (CACHE_ENCODING_BUFFERS) CIPHERS.set(c);
            }
            c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv, 0, IV));
            return c.doFinal(data, off, len);
        } catch (GeneralSecurityException x) {
            throw new IOException("Unable to " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " data", x);
        } finally {
            if (s != null) s.release();
        }
    }

    private static byte[] encrypt(byte[] key, byte[] data) throws IOException {
        byte[] iv = randomBytes(IV);
        byte[] enc = crypt(Cipher.ENCRYPT_MODE, key, iv, data, 0, data.length);
        byte[] ret = new byte[IV + enc.length];
        System.arraycopy(iv, 0, ret, 0, IV);
        System.arraycopy(enc, 0, ret, IV, enc.length);
        return ret;
    }

    private static byte[] decrypt(byte[] key, byte[] data) throws IOException {
        if (data.length < IV) throw new IOException("Encrypted data too short");
        return crypt(Cipher.DECRYPT_MODE, key, data, data, IV, data.length - IV);
    }

    // ---------------------------------------------------------------- secrets

    public static byte[] encryptWithSecret(byte[] data, String secret, String salt, int iterations) throws IOException {
        return encrypt(deriveKey(secret, salt, iterations), data);
    }

    public static byte[] decryptWithSecret(byte[] data, String secret, String salt, int iterations) throws IOException {
        return decrypt(deriveKey(secret, salt, iterations), data);
    }

    public static String generateBase64Salt(int bytes) {
        return Base64.getEncoder().encodeToString(randomBytes(bytes));
    }

    static byte[] deriveKey(String secret, String salt, int iterations) throws IOException {
        try {
            PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), Math.max(1, iterations), 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException x) {
            throw new IOException(x);
        }
    }

    // ---------------------------------------------------------------- randomness and hashes

    public static SecureRandom getSecureRandom() {
        return RANDOM;
    }

    /** A random non-negative long. */
    public static long getNextAbsID() {
        return RANDOM.nextLong() & Long.MAX_VALUE;
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static byte[] sha(String alg, byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance(alg);
            for (byte[] p : parts) md.update(p);
            return md.digest();
        } catch (GeneralSecurityException x) {
            throw new IllegalStateException(x);
        }
    }

    public static byte[] getSha256of(byte[] dat) {
        return sha("SHA-256", dat);
    }

    public static byte[] getSha256of(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            return getSha256of(in);
        }
    }

    /** The SHA-256 of everything left in the stream (which is not closed). */
    public static byte[] getSha256of(InputStream in) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            return md.digest();
        } catch (GeneralSecurityException x) {
            throw new IOException(x);
        }
    }

    /** The first 8 bytes of the SHA-256 of dat, as a long. */
    public static long getPartialSha256of(byte[] dat) {
        byte[] h = getSha256of(dat);
        long v = 0;
        for (int i = 0; i < 8; i++) v = (v << 8) | (h[i] & 0xff);
        return v;
    }

    public static byte[] getSha256Sha3HashOf(byte[] dat) {
        return sha("SHA3-256", sha("SHA-256", dat));
    }

    public static boolean hashesEqual(byte[] a, byte[] b) {
        return a != null && b != null && MessageDigest.isEqual(a, b);
    }

    // ---------------------------------------------------------------- RSA keys and signatures

    public static AsymmetricCipherKeyPair generateRsaKeyPair() {
        RSAKeyPairGenerator gen = new RSAKeyPairGenerator();
        gen.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), RANDOM, 2048, 100));
        return gen.generateKeyPair();
    }

    /** The SHA-1 of the public key, as 40 hex characters. */
    public static String getHashOfRsaPublicKey(AsymmetricCipherKeyPair keys) {
        return keys == null ? null : getHashOfRsaPublicKey((RSAKeyParameters) keys.getPublic());
    }

    static String getHashOfRsaPublicKey(RSAKeyParameters pub) {
        return Hex.toHexString(sha("SHA-1", pub.getModulus().toByteArray(), pub.getExponent().toByteArray()));
    }

    public void saveServerRsaKeys(AsymmetricCipherKeyPair keys, File f, byte[] keystoreRandom) throws IOException {
        RSAPrivateCrtKeyParameters k = (RSAPrivateCrtKeyParameters) keys.getPrivate();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        for (BigInteger b : new BigInteger[] { k.getModulus(), k.getPublicExponent(), k.getExponent(), k.getP(), k.getQ(),
                k.getDP(), k.getDQ(), k.getQInv() }) {
            writeBlock(dout, b.toByteArray());
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(encrypt(sha("SHA-256", keystoreRandom), bout.toByteArray()));
        }
    }

    public AsymmetricCipherKeyPair loadServerRsaKeys(File f, byte[] keystoreRandom) throws IOException {
        byte[] dat = decrypt(sha("SHA-256", keystoreRandom), Files.readAllBytes(f.toPath()));
        DataInputStream din = new DataInputStream(new ByteArrayInputStream(dat));
        BigInteger[] b = new BigInteger[8];
        for (int i = 0; i < b.length; i++) b[i] = new BigInteger(readBlock(din));
        return new AsymmetricCipherKeyPair(new RSAKeyParameters(false, b[0], b[1]),
                new RSAPrivateCrtKeyParameters(b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7]));
    }

    public static RSAKeyParameters getPublicKeyFromHex(String hex) throws IOException {
        DataInputStream din = new DataInputStream(new ByteArrayInputStream(Hex.decode(hex.trim())));
        return new RSAKeyParameters(false, new BigInteger(readBlock(din)), new BigInteger(readBlock(din)));
    }

    public static byte[] getSignatureFromHex(String hex) {
        return Hex.decode(hex.trim());
    }

    /** A verifier to feed with update() and then check with finishStreamSigner. */
    public static PSSSigner initStreamSigner(RSAKeyParameters pubkey) {
        PSSSigner signer = new PSSSigner(new RSAEngine(), new SHA256Digest(), 32);
        signer.init(false, pubkey);
        return signer;
    }

    public static boolean finishStreamSigner(PSSSigner signer, byte[] signature) {
        return signer.verifySignature(signature);
    }

    // ---------------------------------------------------------------- blocks

    private static void writeBlock(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    private static byte[] readBlock(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > 64 * 1024 * 1024) throw new IOException("Bad block length " + n);
        return readN(in, n);
    }

    private static byte[] readN(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }
}
