/*
 * Builds signed JSON messages from plain maps. signWith writes the header, protected and payload
 * maps with a small JSON writer and Base64-encodes the protected and payload JSON without padding.
 * It then signs those two parts with RSA SHA-256 and puts all four parts into one JSON object. The
 * private JSON helpers call each other through toJsonString, which picks a writer by value type,
 * so nested maps and string arrays are written inline.
 */
package utils.ssl.letsencrypt;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Map;

import utils.string.WebBase64;

public class LEUtils {
    /**
     * Removes every trailing '=' padding character from the Base64 text that WebBase64 produces,
     * so text ending in "==" loses both characters.
     */
    public static String base64UrlEncode(byte[] bytes) {
        return WebBase64.byteArrayToBase64(bytes).replaceAll("=*$", "");
    }

    /**
     * Sign using PKCS
     * @param sig_alg The signature algorithm. eg "RS256"
     * @param privateKey The private key to sign with
     * @param header_ Optional header to include the JWK for the public key
     * @param protected_ Header map of the items to protect
     * @param payload_ Map of the payload to sign
     * @return A JSON String of signed data
     * @throws SignatureException Something went wrong
     * @throws InvalidKeyException Something went wrong
     * @throws NoSuchAlgorithmException Something went wrong
     */
    public static String signWith(String sig_alg, PrivateKey privateKey, final Map<String,Object> header_, Map<String,Object> protected_, Map<String,Object> payload_) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
        // Only "RS256" is accepted, and it maps to the JCA name SHA256withRSA; any other value,
        // including null, throws IllegalArgumentException before the header map is touched.
        String sigAlg;
        if ("RS256".equals(sig_alg)) {
            sigAlg = "SHA256withRSA";
        } else {
            throw new IllegalArgumentException("Unknown: " + sig_alg);
        }

        // Writes alg into the caller's header map, so that map must be mutable and keeps the entry
        // after the call; alg goes only into the unprotected header, never into protected_.
        header_.put("alg", sig_alg);

        // The header stays raw JSON and is embedded as a nested object, while protected and
        // payload are Base64-encoded below; the three printouts send every map's JSON to standard
        // output on each call.
        String header = mapToJsonString(new StringBuilder(), header_).toString();
            System.out.println("\tHeader: " + header);
            System.out.println("\tProtected: " + mapToJsonString(new StringBuilder(), protected_));
            System.out.println("\tPayload: " + mapToJsonString(new StringBuilder(), payload_));

        String prot = base64UrlEncode(mapToJsonString(new StringBuilder(), protected_).toString().getBytes());
        String payload = base64UrlEncode(mapToJsonString(new StringBuilder(), payload_).toString().getBytes());
        // Sign Base64 of the protected and payload
        Signature sig = Signature.getInstance(sigAlg);
        sig.initSign(privateKey);
        // The signing input is the encoded protected part, a dot, then the encoded payload, the
        // JWS signing-input layout; a different order or separator gives a signature that no
        // longer matches the two fields in the result.
        sig.update(prot.getBytes());
        sig.update(".".getBytes());
        sig.update(payload.getBytes());

        String signature = LEUtils.base64UrlEncode(sig.sign());

        // Result shape: {"header": {"alg": "RS256"}, "protected": "...", "payload": "...",
        // "signature": "..."}, with header as an object and the other three as strings.
        String ret = "{"
                + "\"header\": " + header + ", "
                + "\"protected\": \"" + prot + "\", "
                + "\"payload\": \"" + payload + "\", "
                + "\"signature\": \"" + signature + "\""
                + "}";
            System.out.println(ret);
        return ret;
    }

    private static StringBuilder strToJsonString(StringBuilder out, String value) {
        return out.append('"').append(value).append('"');
    }

    /**
     * Entries come out in the map's own iteration order, separated by ", ", so the key order, and
     * with it the signed bytes, depends on the Map type the caller passes; for example a -> "x", b
     * -> true gives {"a": "x", "b": true}.
     */
    private static StringBuilder mapToJsonString(StringBuilder out, Map<String, Object> m) {
        out.append("{");
        boolean first = true;
        for (Map.Entry<String, Object> e : m.entrySet()) {
            if (first) {
                first = false;
            } else {
                out.append(", ");
            }
            out.append('"').append(e.getKey()).append("\": ");
            toJsonString(out, e.getValue());
        }
        return out.append("}");
    }

    private static StringBuilder arrToJsonString(StringBuilder out, String[] m) {
        out.append("[");
        boolean first = true;
        for (String e : m) {
            if (first) {
                first = false;
            } else {
                out.append(", ");
            }
            toJsonString(out, e);
        }
        return out.append("]");
    }

    /**
     * Supported values are null, String, String[], Map and Boolean; any other type, such as an
     * Integer, throws IllegalArgumentException naming the class, so numeric JSON values cannot be
     * produced.
     */
    private static StringBuilder toJsonString(StringBuilder out, Object value) {
        if (value == null) {
            return out.append("null");
        } else if (value instanceof String) {
            return strToJsonString(out, (String)value);
        } else if (value instanceof String[]) {
            return arrToJsonString(out, (String[])value);
        } else if (value instanceof Map) {
            return mapToJsonString(out, (Map) value);
        } else if (value instanceof Boolean) {
            return out.append(((Boolean) value).toString());
        } else {
            throw new IllegalArgumentException("Typ: " + value.getClass().getCanonicalName());
        }
    }
}
