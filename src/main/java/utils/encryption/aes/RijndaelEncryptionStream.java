package utils.encryption.aes;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts everything written to it with AES (Rijndael) in CBC mode, keyed by a passphrase. The
 * stream starts with a random 16-byte IV; RijndaelDecryptionStream reads this format. close()
 * writes the final padded block.
 */
public class RijndaelEncryptionStream extends CipherOutputStream {

    public RijndaelEncryptionStream(OutputStream out, String key) throws IOException {
        super(out, cipher(out, key));
    }

    private static Cipher cipher(OutputStream out, String key) throws IOException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        out.write(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, RijndaelDecryptionStream.keyFor(key), new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException x) {
            throw new IOException(x);
        }
    }
}
