/*
 * Holds process-wide random and RSA state behind one lock. The random source is seeded once, on
 * first need, with 128 bytes from the entropy gatherer. Secure IDs, readable codes and symmetric
 * keys all draw from it. An RSA key pair is generated lazily, either on the calling thread or on a
 * background thread. Its public key is exposed as decimal strings, with a matching decryptor.
 */
package com.syrorio.shelp.util.security;

import java.math.BigInteger;

import com.syrorio.utils.rsa.RSADecryptor;
import com.syrorio.utils.rsa.RSAEncryptor;

import com.syrorio.utils.entropy.EntropyGatherer;
import com.syrorio.utils.entropy.TimedEntropyWrap;
import com.syrorio.utils.random.GenericRandom;
import com.syrorio.utils.random.SecureRandomWrap;
import com.syrorio.utils.rsa.RSAKeyGen;

public class SecurityUtil {

    /**
     * 676 bits; the default key length is 676 / 8 = 84 bytes after integer division.
     */
    public static int sym_keysize = 26 * 26;
    public static int rsa_keysize = 1536;

    /**
     * Shared by every caller, so each draw is made while holding LOCK.
     */
    static GenericRandom rnd = new SecureRandomWrap();
    static EntropyGatherer ent = new TimedEntropyWrap();

    static String[] myPublicKey;

    static RSADecryptor myDecryptor;

    static boolean inited = false;

    static Object LOCK = new Object();

    public static long nextSecureID(){
        init();
        long r;
        synchronized (LOCK) {
            r = rnd.nextLong();
        }
        return r;
    }

    /**
     * Only the first call seeds the random source. Later calls just take and release the lock.
     */
    public static void init() {
         synchronized (LOCK) {
             if (!inited) {
                  rnd.init(ent.getBytes(128));
                  inited = true;
             }
        }
    }

    /**
     * Generates the key pair once while holding LOCK. A concurrent caller blocks until generation
     * ends, so later callers see a filled key and decryptor.
     */
    public static void startup(){
        init();
        synchronized (LOCK) {
            if( myDecryptor == null ){
                RSAKeyGen rsa_keygen = new RSAKeyGen( rsa_keysize, rnd, ent, true );

                BigInteger[] pub_key = rsa_keygen.getPublicKey();
                myPublicKey = new String[2];
                myPublicKey[0] = pub_key[0].toString();
                myPublicKey[1] = pub_key[1].toString();

                myDecryptor = new RSADecryptor( rsa_keygen.getPrivateKeyCRT() );
            }
        }
    }

    /**
     * Starts key generation on a background thread and returns at once when no key exists yet. A
     * second call before that thread takes the lock can start another thread, but startup's null
     * check inside the lock still yields one key pair.
     */
    public static void getMyPublicKeySync(){
        init();
        synchronized (LOCK) {
            if( myDecryptor == null ){
                new GetKeyThread().start();
            }
        }
    }

    static class GetKeyThread extends Thread{

        public GetKeyThread(){
            super("GetKeyThread");
        }

        @Override
        public void run() {
            init();
            startup();
        }
    }

    /** This process's RSA public key, as the decimal strings of its two numbers; made on first use. */
    public static String[] getMyPublicKey() {
        startup();
        return myPublicKey;
    }

    public static RSADecryptor getMyRSADecryptor() {
        startup();
        return myDecryptor;
    }

    /** An encryptor for another party's public key, given as getMyPublicKey gives it. */
    public static RSAEncryptor getRSAEncryptor(String[] publicKey) {
        // Element 0 and element 1 must be decimal strings; a non-numeric string makes BigInteger
        // throw NumberFormatException.
        return new RSAEncryptor(new BigInteger[] { new BigInteger(publicKey[0]), new BigInteger(publicKey[1]) });
    }

    /** Letters and digits that cannot be mistaken for one another (no 0/O, 1/I/L). */
    private static final String NON_AMBIGUOUS = "23456789ABCDEFGHJKMNPQRSTUVWXYZ";

    /** A random code of the given length, easy to read out and type. */
    public static String generateNonAmbiguousCode(int length) {
        init();
        StringBuilder sb = new StringBuilder(length);
        synchronized (LOCK) {
            for (int i = 0; i < length; i++) {
                // floorMod keeps the index in 0..30 even for negative ints, picking from the 31
                // allowed characters.
                sb.append(NON_AMBIGUOUS.charAt(Math.floorMod(rnd.nextInt(), NON_AMBIGUOUS.length())));
            }
        }
        return sb.toString();
    }

    public static byte[] generateSymmetricKey() {
         return generateSymmetricKey(sym_keysize / 8, true);
    }

    /**
     * A length of 0 with setFirstByteTo1 true throws ArrayIndexOutOfBoundsException at the
     * first-byte write.
     */
    public static byte[] generateSymmetricKey(int length, boolean setFirstByteTo1) {

        init();
        byte[] keyb;

        synchronized (LOCK) {
            keyb = new byte[length];
            rnd.nextBytes(keyb);

            if( setFirstByteTo1 ){
                //first byte is given the fixed value 1
                keyb[0] = 1;
            }
        }

        return keyb;
    }

}
