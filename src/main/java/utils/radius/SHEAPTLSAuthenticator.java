package utils.radius;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.jradius.client.RadiusClient;
import net.jradius.client.auth.EAPAuthenticator;
import net.jradius.exception.RadiusException;
import net.jradius.packet.RadiusPacket;

/**
 * EAP-TLS (RFC 5216) on the JVM's own TLS engine: TLS records travel in EAP-TLS messages,
 * fragmented both ways. Subclasses run a method inside the tunnel once the handshake is done.
 * As with the RADIUS library's trust-all setting, the server's certificate is not checked.
 */
public class SHEAPTLSAuthenticator extends EAPAuthenticator {

    private static final int FRAGMENT = 1024;
    private static final int LENGTH_INCLUDED = 0x80, MORE_FRAGMENTS = 0x40, START = 0x20;

    private SSLEngine engine;
    private ByteArrayOutputStream received;
    private byte[] outgoing;
    private int outgoingOffset;
    private boolean tunnelOpen;

    public SHEAPTLSAuthenticator() {
        setEAPType(EAP_TLS);
    }

    @Override
    public String getAuthName() {
        return "eap-tls";
    }

    @Override
    public void setupRequest(RadiusClient client, RadiusPacket p) throws RadiusException, NoSuchAlgorithmException {
        super.setupRequest(client, p);
        try {
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            context.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            engine = context.createSSLEngine();
            engine.setUseClientMode(true);
        } catch (GeneralSecurityException x) {
            throw new RadiusException(x.toString());
        }
        received = new ByteArrayOutputStream();
        outgoing = new byte[0];
        outgoingOffset = 0;
        tunnelOpen = false;
    }

    @Override
    public byte[] doEAPType(byte id, byte[] data) throws RadiusException {
        try {
            int flags = data.length > 0 ? data[0] & 0xFF : 0;
            if (outgoingOffset < outgoing.length) return nextFragment(); // the server took a fragment
            int start = (flags & LENGTH_INCLUDED) != 0 ? 5 : 1;
            if (data.length > start) received.write(data, start, data.length - start);
            if ((flags & MORE_FRAGMENTS) != 0) return new byte[] {0}; // send the next one
            if ((flags & START) != 0) engine.beginHandshake();
            ByteBuffer in = ByteBuffer.wrap(received.toByteArray());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            exchange(in, out);
            received.reset();
            received.write(in.array(), in.position(), in.remaining());
            if (!tunnelOpen && engine.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING) {
                tunnelOpen = true;
                tunnelOpened(out);
            }
            outgoing = out.toByteArray();
            outgoingOffset = 0;
            return nextFragment();
        } catch (IOException x) {
            throw new RadiusException(x.toString());
        }
    }

    /**
     * Runs the TLS engine on what the server sent until it needs more from the server, writing
     * the records it produces to out and passing decrypted tunnel data to tunnelData.
     */
    private void exchange(ByteBuffer in, ByteArrayOutputStream out) throws IOException, RadiusException {
        ByteBuffer app = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
        while (true) {
            HandshakeStatus status = engine.getHandshakeStatus();
            if (status == HandshakeStatus.NEED_TASK) {
                Runnable task;
                while ((task = engine.getDelegatedTask()) != null) task.run();
            } else if (status == HandshakeStatus.NEED_WRAP) {
                wrap(ByteBuffer.allocate(0), out);
            } else {
                if (!in.hasRemaining()) return;
                app.clear();
                SSLEngineResult result = engine.unwrap(in, app);
                if (result.getStatus() != SSLEngineResult.Status.OK) return;
                app.flip();
                if (app.hasRemaining()) {
                    byte[] data = new byte[app.remaining()];
                    app.get(data);
                    tunnelData(data, out);
                }
            }
        }
    }

    private void wrap(ByteBuffer data, ByteArrayOutputStream out) throws IOException {
        ByteBuffer net = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        do {
            net.clear();
            SSLEngineResult result = engine.wrap(data, net);
            out.write(net.array(), 0, net.position());
            if (result.getStatus() != SSLEngineResult.Status.OK) return;
        } while (data.hasRemaining());
    }

    /**
     * Sends data through the tunnel with the next response.
     */
    protected void sendTunnel(byte[] data, ByteArrayOutputStream out) throws IOException {
        wrap(ByteBuffer.wrap(data), out);
    }

    /**
     * Called once when the handshake is done. Plain EAP-TLS sends nothing in the tunnel.
     */
    protected void tunnelOpened(ByteArrayOutputStream out) throws IOException, RadiusException {
    }

    /**
     * Called with what the server sent inside the tunnel.
     */
    protected void tunnelData(byte[] data, ByteArrayOutputStream out) throws IOException, RadiusException {
    }

    /**
     * The next piece of the outgoing TLS data; the first of several carries the total length.
     */
    private byte[] nextFragment() throws IOException {
        int n = Math.min(FRAGMENT, outgoing.length - outgoingOffset);
        boolean more = outgoingOffset + n < outgoing.length;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        if (more && outgoingOffset == 0) {
            d.writeByte(LENGTH_INCLUDED | MORE_FRAGMENTS);
            d.writeInt(outgoing.length);
        } else {
            d.writeByte(more ? MORE_FRAGMENTS : 0);
        }
        d.write(outgoing, outgoingOffset, n);
        outgoingOffset += n;
        return b.toByteArray();
    }
}
