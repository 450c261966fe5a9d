/*
 * Turns certificate files into X509Certificate objects. Text input loses its dash-delimited first
 * and last lines, and the remaining Base64 is decoded. The bytes then go either to the JCA X.509
 * CertificateFactory as one certificate, or to Bouncy Castle's ASN.1 classes, which pull the
 * certificates out of a PKCS#7 SignedData structure. parseAnyCertificate joins both paths by
 * trying the single-certificate form first.
 */
package utils.ssl.sslmanager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.util.encoders.Base64;

import utils.files.FileUtil;

/**
 * Parse X509 certificates from file
 */

public class CertificateParser {

    /**
     * Example: "-----BEGIN X-----\nABC\n-----END X-----" becomes "ABC". Text that starts with
     * dashes but holds no newline makes substring(-1) throw StringIndexOutOfBoundsException, and
     * text without dashes is only trimmed.
     */
    private static String stripHeaderAndFooter(String text) {
        text = text.trim();
        if (text.startsWith("---")) {
            text = text.substring(text.indexOf('\n'));
        }
        // indexOf finds the first remaining dashes, so anything after the first footer, such as a
        // second block, is cut off as well.
        if (text.endsWith("---")) {
            text = text.substring(0, text.indexOf("---"));
        }
        text = text.trim();
        return text;
    }

    public static X509Certificate parseCertificate(File certificate) throws IOException, CertificateException {

        String text = FileUtil.readFileAsStringUTF8(certificate);
        text = stripHeaderAndFooter(text);
        byte[] fileBytes = Base64.decode(text.getBytes());
        return parseCertificate(fileBytes);
    }

    public static X509Certificate[] parseP7B(File pkcs7File) throws Exception {
        return parseP7B(FileUtil.readFileAsStringUTF8(pkcs7File));
    }

    /**
     * Returns only the certificates set of the PKCS#7 SignedData, in the order they are stored.
     * Each entry must be an ASN1Sequence, or the cast throws.
     */
    public static X509Certificate[] parseP7B(String pkcs7Text) throws Exception {
        ArrayList<X509Certificate> allCerts = new ArrayList<>();

        pkcs7Text = stripHeaderAndFooter(pkcs7Text);
        byte[] fileBytes = Base64.decode(pkcs7Text.getBytes());

        // Reads one top-level ASN.1 object, expects a ContentInfo that wraps SignedData, and walks
        // only that structure's certificates set; the other SignedData fields are ignored.
        ASN1InputStream asn1InputStream = new ASN1InputStream(fileBytes);
        ContentInfo contentInfo = ContentInfo.getInstance(asn1InputStream.readObject());

        SignedData signedData = SignedData.getInstance(contentInfo.getContent());

        Enumeration certificates = signedData.getCertificates().getObjects();

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        while (certificates.hasMoreElements()) {
            ASN1Sequence certObj = (ASN1Sequence) certificates.nextElement();
            // Each entry is re-encoded to DER bytes so that the standard X.509 factory can parse
            // it without Bouncy Castle types.
            InputStream in = new ByteArrayInputStream(certObj.getEncoded());
            Certificate certificate = cf.generateCertificate(in);
            X509Certificate cert = (X509Certificate) certificate;
            allCerts.add(cert);
        }
        return allCerts.toArray(new X509Certificate[0]);
    }

    public static X509Certificate parseCertificate(byte[] certificateData) throws CertificateException {

        // ASN1InputStream is itself an InputStream, so the factory reads the bytes straight
        // through it; the input must already be binary, not Base64 text.
        ASN1InputStream asn1InputStream = new ASN1InputStream(certificateData);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate c = (X509Certificate) cf.generateCertificate(asn1InputStream);
        return c;
    }

    /**
     * Returns a one-element array for a single certificate, the PKCS#7 certificates otherwise, or
     * null when both parsers fail; failures are printed rather than thrown, so callers must check
     * for null.
     */
    public static X509Certificate[] parseAnyCertificate(File file) {
        try {
            X509Certificate result = parseCertificate(file);
            return new X509Certificate[]{ result };
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                return parseP7B(file);
            } catch (Throwable t2) {
                t2.printStackTrace();
                return null;
            }
        }
    }

}
