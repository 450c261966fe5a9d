/*
 * Opens an administrative connection to a server and forwards each admin request to a protocol
 * handler chosen at connect time. The constructor first fetches the server's /version page over
 * HTTP to pick the legacy or the current protocol. It then exchanges a build-date magic value in
 * the clear on the NodeLink connection, runs the BCUtil handshake and sends a login message
 * carrying the admin password. On success it builds either AdminClientHandlerLegacy, which keeps
 * the raw link streams plus BCUtil, or AdminClientHandler over encrypting stream wrappers, and
 * every interface method delegates to that handler.
 */
package com.syrorio.shelp.proxy.adminclient;

import bcutil.BCUtil;
import bcutil.BCUtilInputStream;
import bcutil.BCUtilOutputStream;

import com.syrorio.BuildDateUtil;
import com.syrorio.VersionUtil;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.tech.admin.enterprise.PeerConfig;
import com.syrorio.shelp.util.BCUtilMessenger;
import com.syrorio.shelp.util.SHelpNodelinkConnector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import valriza.message.Message;
import utils.stream.StreamUtils;

/**
 * Wrapper for AdminClientHandler, with web server checking for changes to API,
 * which requires changes relative to Sharing Suite 5.0.20180516-160556.
 */
public class AdminClient implements NodeLinkStatusListener, PC, AdminClientHandlerInterface {
    public static int ADMIN_CLIENT_PROTOCOL_VERSION = 1;
    /**
     * Set once in the constructor, only after login succeeds.
     */
    private final AdminClientHandlerInterface handler;
    /**
     * True when isGDPROrLater reports false, which selects AdminClientHandlerLegacy.
     */
    private final boolean isLegacy;
    private NodeLink sock;
    /**
     * Kept after the handshake so that getPubkeyHashFromConnect can return the key hash it saved.
     */
    private BCUtil bcu;
    private int adminClientProtocolVersion;

    @Override
    public void linkDown(NodeLink link, Throwable reason) {
    }

    @Override
    public void linkOK(NodeLink link) {
    }

    @Override
    public void linkDead(NodeLink link, String reason) {
    }

    public AdminClient(String hostname, int port, String adminPass) throws Exception {
        // The same port serves both the HTTP version check and the NodeLink connection. Any
        // failure of the version check counts as the current protocol.
        isLegacy = !isGDPROrLater(hostname, port);
        sock = SHelpNodelinkConnector.getConnection(hostname, port, this);

        InputStream unencryptedInputStream = sock.getInputStream();
        OutputStream unencryptedOutputStream = sock.getOutputStream();

        // Validate AdminClient version
        StreamUtils.writeLong(unencryptedOutputStream, BuildDateUtil.getAdminClientMagicBuildDate());
        unencryptedOutputStream.flush();

        // Each side writes its magic value before any handshake, so a build mismatch is caught
        // early. A read failure or a differing value stops the link and surfaces as an
        // IOException.
        try {
            long remoteMagic = StreamUtils.readLong(unencryptedInputStream);

            if (BuildDateUtil.getAdminClientMagicBuildDate() != remoteMagic) {
                System.out.println(BuildDateUtil.getAdminClientMagicBuildDate() + " != " + remoteMagic);
                throw new Exception(); // Assume to be too-old server
            }
        } catch (Exception e) {
            sock.stop("Server does not support Peer Admin services, may be too old");
            throw new IOException("Server does not support Peer Admin services, may be too old");
        }

        bcu = new BCUtil();
        // The handshake does not require a valid key hash. The hash it saves is exposed through
        // getPubkeyHashFromConnect.
        bcu.setValidHashRequired(false);

        bcu.handshake(unencryptedInputStream, unencryptedOutputStream, true, null);
        System.out.println("[AdminClient] Handshake done");

        // The login message goes out through BCUtilMessenger on the raw stream for both protocols;
        // only the reply format differs.
        Message login = new Message(5002000);
        login.append(adminPass);
        BCUtilMessenger.writeMsg(bcu, unencryptedOutputStream, login);
        unencryptedOutputStream.flush();

        if (isLegacy) {
            // Legacy servers reply with a bare int, where 1 means success. A second int follows
            // and is read only to consume it from the stream.
            if (1 != StreamUtils.readInt(sock.getInputStream())) {
                sock.stop("AdminClient login failed");
                throw new Exception("AdminClient login failed");
            }
            StreamUtils.readInt(sock.getInputStream());

            handler = new AdminClientHandlerLegacy(sock, bcu);
        } else {
            // Current servers reply with a message whose type 1 means success and whose first int
            // is the protocol version, which is only logged.
            Message ret = BCUtilMessenger.readMsg(bcu, unencryptedInputStream);
            if (ret.getType() != 1) {
                sock.stop("AdminClient login failed");
                throw new Exception("AdminClient login failed");
            }

            // Read protocol version
            adminClientProtocolVersion = ret.getNextInt();

            System.out.println("[AdminClient] Protocol version " + adminClientProtocolVersion);

            // Turn unencrypted I/O streams into encrypted ones:
            BCUtilOutputStream out = new BCUtilOutputStream(new BufferedOutputStream(unencryptedOutputStream), bcu);
            BCUtilInputStream in = new BCUtilInputStream(new BufferedInputStream(unencryptedInputStream), bcu);

            // The raw stream references are cleared, so from here on only the BCUtil wrappers
            // handed to AdminClientHandler carry traffic.
            unencryptedInputStream = null;
            unencryptedOutputStream = null;

            handler = new AdminClientHandler(sock, in, out);
        }
    }

    /**
     * Check to see whether the given SShelp server is at version (or later than)
     * Sharing Suite 5.0.20180516-160556.
     *
     * @param hostname Hostname of server
     * @param port Port (on server) of web server
     * @return true if version is that version, or later, or if it cannot be determined
     */
    static public boolean isGDPROrLater(String hostname, int port) throws IOException {
        return isGDPROrLater(hostname + ":" + port);
    }

    /**
     * Check to see whether the given SShelp server is at version (or later than)
     * Sharing Suite 5.0.20180516-160556.
     *
     * @param hostnamePort Hostname and port of web server, formatted as "<hostname>:<port>"
     * @return true if version is that version, or later, or if it cannot be determined
     */
    static public boolean isGDPROrLater(String hostnamePort) throws IOException {
        try {
            // Any failure, such as no web server or an unreadable reply, is caught and answered
            // with true, so the current protocol is used. The declared IOException is never
            // thrown.
            URL url = new URL("http://" + hostnamePort + "/version");
            InputStream in = url.openStream();
            try {
                String ver = StreamUtils.readAllAsStringASCII(in);
                // The fetched text is compared with a fixed version string by
                // VersionUtil.isFullVersionLaterThan.
                return VersionUtil.isFullVersionLaterThan("SSuite-5-0-20180516-160556", ver);
            } finally {
                in.close();
            }
        } catch (Throwable t) {
            return true; // Assume to be latest version
        }
    }

    /**
     * Returns the server's public-key hash saved during the handshake.
     */
    public String getPubkeyHashFromConnect() {
        return bcu.getSavedPublicKeyAuthHash();
    }

    @Override
    public byte[] getServerKeysDat() throws IOException {
        return handler.getServerKeysDat();
    }

    @Override
    public String getBigPipeAuthToken(String clientHostname) throws IOException {
        return handler.getBigPipeAuthToken(clientHostname);
    }

    @Override
    public String getServerPeerName() throws IOException {
        return handler.getServerPeerName();
    }

    @Override
    public void setUpPeer(PeerConfig config) throws IOException {
        handler.setUpPeer(config);
    }

    @Override
    public void reloadPeers() throws IOException {
        handler.reloadPeers();
    }

    @Override
    public void shutdown() {
        handler.shutdown();
    }

    /**
     * Check to see if this AdminClient is talking to a server older than
     * Sharing Suite 5.0.20180516-160556, which needs the legacy protocol.
     *
     * @return true if we're talking to an old version that needs special
     * handling.
     */
    public boolean isLegacy() {
        return isLegacy;
    }
}
