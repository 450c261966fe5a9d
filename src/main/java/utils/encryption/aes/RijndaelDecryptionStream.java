package utils.encryption.aes;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads what RijndaelEncryptionStream wrote with the same passphrase.
 */
public class RijndaelDecryptionStream extends CipherInputStream {

    public RijndaelDecryptionStream(InputStream in, String key) throws IOException {
        super(in, cipher(in, key));
    }

    private static Cipher cipher(InputStream in, String key) throws IOException {
        byte[] iv = new byte[16];
        new DataInputStream(in).readFully(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyFor(key), new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException x) {
            throw new IOException(x);
        }
    }

    /**
     * The 256-bit AES key is the SHA-256 digest of the passphrase.
     */
    static SecretKeySpec keyFor(String key) throws GeneralSecurityException {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
    }
}
