package utils.radius;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import net.jradius.client.auth.EAPMSCHAPv2Authenticator;
import net.jradius.exception.RadiusException;

/**
 * PEAP version 0 with EAP-MSCHAPv2 inside the tunnel, answered by the RADIUS library's
 * EAP-MSCHAPv2 authenticator in its PEAP mode.
 */
public class SHPEAPAuthenticator extends SHEAPTLSAuthenticator {

    private EAPMSCHAPv2Authenticator inner;

    public SHPEAPAuthenticator() {
        setEAPType(EAP_PEAP);
    }

    @Override
    public String getAuthName() {
        return "peap";
    }

    @Override
    protected void tunnelOpened(ByteArrayOutputStream out) {
        inner = new EAPMSCHAPv2Authenticator() {
            {
                peap = true;
            }
        };
        inner.setClient(getClient());
        inner.setUsername(username);
        inner.setPassword(password);
    }

    @Override
    protected void tunnelData(byte[] data, ByteArrayOutputStream out) throws IOException, RadiusException {
        try {
            byte[] response = inner.doEAP(data);
            if (response != null) sendTunnel(response, out);
        } catch (NoSuchAlgorithmException x) {
            throw new RadiusException(x.toString());
        }
    }
}
