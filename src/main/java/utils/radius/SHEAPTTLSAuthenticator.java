package utils.radius;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * EAP-TTLS (RFC 5281) with PAP inside the tunnel: once the tunnel is up the user name and the
 * password go to the server as Diameter AVPs.
 */
public class SHEAPTTLSAuthenticator extends SHEAPTLSAuthenticator {

    public SHEAPTTLSAuthenticator() {
        setEAPType(EAP_TTLS);
    }

    @Override
    public String getAuthName() {
        return "eap-ttls";
    }

    @Override
    protected void tunnelOpened(ByteArrayOutputStream out) throws IOException {
        ByteArrayOutputStream avps = new ByteArrayOutputStream();
        avp(avps, 1, getUsername());
        byte[] password = getPassword();
        // The tunnelled password is padded with zeros to a multiple of 16 bytes.
        avp(avps, 2, java.util.Arrays.copyOf(password, (password.length + 15) / 16 * 16));
        sendTunnel(avps.toByteArray(), out);
    }

    /**
     * One AVP with the Mandatory flag: code, flags, 24-bit length, data, padding to 4 bytes.
     */
    private static void avp(ByteArrayOutputStream b, int code, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(code);
        d.writeInt(0x40000000 | (8 + data.length));
        d.write(data);
        while (b.size() % 4 != 0) d.writeByte(0);
    }
}
