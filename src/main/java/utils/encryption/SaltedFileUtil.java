package utils.encryption;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.encryption.aes.RijndaelDecryptionStream;
import utils.encryption.aes.RijndaelEncryptionStream;

/**
 * Keeps files encrypted under one secret, salted per file, so a file copied to another name no
 * longer decrypts.
 */
public class SaltedFileUtil {

    private final String secret;

    public SaltedFileUtil(String secret) {
        this.secret = secret;
    }

    /**
     * Writes data encrypted with the secret and the salt; null data leaves no file.
     */
    public void writeFile(String salt, File file, byte[] data) throws IOException {
        if (data == null) {
            file.delete();
            return;
        }
        OutputStream out = new RijndaelEncryptionStream(new FileOutputStream(file), secret + salt);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    public byte[] readFile(String salt, File file) throws IOException {
        InputStream in = new RijndaelDecryptionStream(new FileInputStream(file), secret + salt);
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) data.write(buf, 0, n);
            return data.toByteArray();
        } finally {
            in.close();
        }
    }
}
