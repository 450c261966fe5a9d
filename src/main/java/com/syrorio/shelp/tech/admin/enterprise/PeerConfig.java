/*
 * Holds the settings of one peer connection and stores them either as a TypedMap file under
 * configuration/peers or as a compressed Message. The auth token identifies each config: equals
 * and hashCode use it, and its first 20 characters name the stored file. Besides the saved
 * settings, each object carries transient counters and timestamps. updateToLatest merges three
 * sources: the live instances from PeerPipe, the list being shown and the stored files. Static
 * helpers load every stored config, create tokens and new configs, and keep the local peer server
 * name in a metadata file.
 */
package com.syrorio.shelp.tech.admin.enterprise;

import bcutil.BCUtil;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.proxy.PeerPipe;
import com.syrorio.shelp.proxy.config.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import valriza.message.Message;
import utils.message.TypedMap;

/*
 * This is a wrapper class encapsulating the specification of a peer connection which can either be on or offline
 */
public class PeerConfig {

    /**
     * The path is relative to the working directory; save and getPeerMetadataFile create the
     * folder when it is needed.
     */
    public static final File CONFIGS_FOLDER = new File("configuration/peers");

    String identity; // The friendly name of the peer, meant only for humans
    String hostname; // The hostname for the connection
    String authToken; // The authentication token for the peer connection; also identifies the stored config file
    String pubKeyHash; // Hash of the public key of the peer this connection is trusted with

    boolean syncHistory = false; // If true, sync history up to the peer
    boolean syncSessionTokens = false; // If true, sync session tokens up to the peer

    int licensesToIssue; // When established, issue this many licenses to that server

    int transient_myIssuedLicenses; // When established, this is how many licenses we've issued to that server
    /**
     * toMap writes neither timestamp, so both start at 0 on objects built by fromMap or by the
     * factory methods.
     */
    long transient_lastValidConnected; // When established, this is the last time we were connected and operating
                                       // ok
    long transient_lastConnectFailure; // When established, this is the last time we failed to connect

    @Override
    public String toString() {
        return "PeerConfig (id:" + identity + " hostname:" + hostname + " history:" + syncHistory + " sessions:"
                + syncSessionTokens + ")";
    }

    /**
     * Two configs with the same auth token are equal and hash alike whatever their hostname or
     * identity, so collection lookups match on the token alone.
     */
    @Override
    public int hashCode() {
        return authToken.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PeerConfig) {
            PeerConfig pc = (PeerConfig) o;
            return this.authToken.equals(pc.authToken);
        } else
            return false;
    }

    public int getLicensesToIssue() {
        return this.licensesToIssue;
    }

    public void setLicensesToIssue(int sessions) {
        this.licensesToIssue = sessions;
    }

    public void setTransient_lastValidConnected(long t) {
        this.transient_lastValidConnected = t;
    }

    public long getTransient_lastValidConnected() {
        return this.transient_lastValidConnected;
    }

    public void setTransient_lastConnectFailure(long t) {
        this.transient_lastConnectFailure = t;
    }

    public long getTransient_lastConnectFailure() {
        return this.transient_lastConnectFailure;
    }

    public void setTransientMyIssuedLicenses(int n) {
        this.transient_myIssuedLicenses = n;
    }

    public int getTransientMyIssuedLicenses() {
        return this.transient_myIssuedLicenses;
    }

    public String getPubKeyHash() {
        return this.pubKeyHash;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    public String getIdentity() {
        return this.identity;
    }

    public void updateIdentity(String name) {
        this.identity = name;
    }

    public String getHostname() {
        return this.hostname;
    }

    /**
     * Private, so instances come only from fromMap and the static factory methods.
     */
    private PeerConfig() {
    }

    /**
     * Writes the stored settings plus mylicenses but neither timestamp; every key here must match
     * the key that fromMap reads.
     */
    private TypedMap toMap(boolean includeTransient) throws IOException {
        TypedMap map = new TypedMap();
        map.setString("id", this.identity);
        map.setString("host", this.hostname);
        map.setString("auth", this.authToken);
        map.setString("pkhash", this.pubKeyHash);

        map.setBoolean("sync_history", this.syncHistory);
        map.setBoolean("sync_sessionTokens", this.syncSessionTokens);

        map.setInt("issued", this.licensesToIssue);

        map.setInt("mylicenses", this.transient_myIssuedLicenses);

        if (CentralDebugging.PX_PEER_PROCESSING)
            System.out.println("[PeerConfig] Saving " + this);

        return map;
    }

    /**
     * Builds the same map that toFile writes, then converts it to a compressed Message.
     */
    public Message toMessage() throws IOException {
        return toMap(true).toCompressedMessage();
    }

    public void toFile(File f) throws IOException {
        toMap(false).toFile(f);
    }

    /**
     * Missing sync flags default to false and missing counts default to 0, so a map without those
     * keys still loads.
     */
    private static PeerConfig fromMap(TypedMap map) throws IOException {
        PeerConfig config = new PeerConfig();
        config.identity = map.getString("id");
        config.hostname = map.getString("host");
        config.authToken = map.getString("auth");
        config.pubKeyHash = map.getString("pkhash");
        config.syncHistory = map.getBoolean("sync_history", false);
        config.syncSessionTokens = map.getBoolean("sync_sessionTokens", false);

        if (map.contains("issued"))
            config.licensesToIssue = map.getInt("issued");
        else
            config.licensesToIssue = 0;

        if (map.contains("mylicenses"))
            config.transient_myIssuedLicenses = map.getInt("mylicenses");
        else
            config.transient_myIssuedLicenses = 0;

        if (CentralDebugging.PX_PEER_PROCESSING)
            System.out.println("[PeerConfig] Loaded " + config);

        return config;
    }

    /**
     * Reverses toMessage and prints the decoded map to standard output.
     */
    public static PeerConfig fromMessage(Message m) throws IOException {
        TypedMap map = TypedMap.fromCompressedMessage(m);
        System.out.println("PeerConfig.fromMessage() - " + map);
        return fromMap(map);
    }

    /**
     * The token must have at least 20 characters or substring throws; two tokens that share their
     * first 20 characters resolve to the same file.
     */
    public static PeerConfig fromFile(String authToken) throws IOException {
        // Just get the first 20 chars of the auth token to use as the "filename"
        String fileName = authToken.substring(0, 20);
        return fromFile(new File(CONFIGS_FOLDER, fileName));
    }

    public static PeerConfig fromFile(File file) throws IOException {
        TypedMap map = TypedMap.fromFile(file);
        System.out.println("PeerConfig.fromFile() - " + map);
        return fromMap(map);
    }

    public boolean isSyncHistory() {
        return this.syncHistory;
    }

    public boolean isSyncSessionTokens() {
        return this.syncSessionTokens;
    }

    /**
     * Uses the same naming as fromFile(String), so save, deleteConfig and hasStoredConfig all
     * target one file per token prefix.
     */
    private String getFileName() {
        return this.authToken.substring(0, 20);
    }

    /**
     * The boolean that File.delete returns is ignored, so a missing file gives no signal.
     */
    public void deleteConfig() {
        File target = new File(CONFIGS_FOLDER, getFileName());
        System.out.println("[Peer] Asked to delete config " + target);
        target.delete();
    }

    public boolean hasStoredConfig() {
        return new File(CONFIGS_FOLDER, getFileName()).exists();
    }

    /**
     * Calls mkdirs first, so the first save creates the folder.
     */
    public void save() throws IOException {
        CONFIGS_FOLDER.mkdirs();
        File target = new File(CONFIGS_FOLDER, getFileName());

        if (CentralDebugging.PX_PEER_PROCESSING)
            System.out.println("[Peer] Saving peer config to " + target.getCanonicalPath());

        toFile(target);
    }

    /**
     * Files whose names start with an underscore are skipped, which keeps __peer_metadata__ out of
     * the list. A file that fails to parse is printed and skipped, and a missing folder gives an
     * empty list.
     */
    public static ArrayList<PeerConfig> loadAll() {
        ArrayList<PeerConfig> all = new ArrayList<PeerConfig>();
        File[] files = CONFIGS_FOLDER.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.getName().startsWith("_")) {
                    try {
                        all.add(PeerConfig.fromFile(f));
                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                }
            }
        }
        return all;
    }

    /**
     * Numbers the configs built by createTestConfig and goes up by one on each call.
     */
    private static int count = 0;

    /**
     * Concatenates the decimal digits of four secure random longs, each passed through Math.abs
     * first.
     */
    public static String createAuthToken() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 4; i++) {
            sb.append(Long.toString(Math.abs(BCUtil.getSecureRandom().nextLong())));
        }

        return sb.toString();
    }

    /**
     * The sync flags and counts keep their defaults of false and 0, and nothing is written to disk
     * until save is called.
     */
    public static PeerConfig createNewConfig(String identity, String hostname, String pubKeyHash, String authToken) {
        PeerConfig config = new PeerConfig();
        config.identity = identity;
        config.hostname = hostname;
        config.pubKeyHash = pubKeyHash;
        config.authToken = authToken;

        return config;
    }

    /**
     * The first call gives "Primary 0", "example0.peer.example" and "ABCDHASH0", and the next call
     * uses 1.
     */
    public static PeerConfig createTestConfig() {
        PeerConfig config = new PeerConfig();
        config.identity = "Primary " + count;
        config.hostname = "example" + count + ".peer.example";
        config.pubKeyHash = "ABCDHASH" + count;
        config.authToken = createAuthToken();
        count++;

        return config;
    }

    /**
     * The leading underscore keeps this file out of loadAll.
     */
    private static File getPeerMetadataFile() {
        CONFIGS_FOLDER.mkdirs();
        return new File(CONFIGS_FOLDER, "__peer_metadata__");
    }

    /**
     * Replaces the metadata file with a map that holds only the name; write errors are printed,
     * not thrown.
     */
    public static void setPeerServerName(String name) {
        File file = getPeerMetadataFile();

        TypedMap map = new TypedMap();
        map.setString("name", name);

        try {
            map.toFile(file);
        } catch (IOException x) {
            x.printStackTrace();
        }
    }

    /**
     * Falls back to the ServerConfig hostname when the file is missing, cannot be read, or holds a
     * null or empty name.
     */
    public static String getPeerServerName() {
        File file = getPeerMetadataFile();
        if (file.exists()) {
            try {
                TypedMap map = TypedMap.fromFile(file);
                String name = map.getString("name");
                if (name != null && name.length() > 0)
                    return name;
            } catch (IOException x) {
                x.printStackTrace();
            }
        }

        return ServerConfig.get().hostname;
    }

    /**
     * Returns the live PeerPipe instance with the same auth token, which carries the transient
     * counters; if none matches, it returns the argument itself.
     */
    public static PeerConfig getConnected(PeerConfig config) {
        ArrayList<PeerConfig> connected = PeerPipe.getConnectedPeerList();
        for (PeerConfig pc : connected) {
            if (config.getAuthToken().equals(pc.getAuthToken()))
                return pc;
        }
        return config;
    }

    /**
     * Replaces the PeerConfig objects in the provided list with the latest objects. Existing objects
     * have their transient state put back on them (number of licenses sent, etc)
     * @param list the configs to update in place
     */
    public static void updateToLatest(ArrayList<PeerConfig> list) {
        // First, attempt to transfer any new state data onto the objects in the list
        HashMap<String, PeerConfig> map = new HashMap<String, PeerConfig>();
        // Keyed by auth token; if two entries share a token, the later one replaces the earlier
        // one.
        for (PeerConfig config : PeerPipe.getConnectedPeerList()) {
            map.put(config.getAuthToken(), config);
        }

        for (int i = 0; i < list.size(); i++) {
            PeerConfig config = list.get(i);
            PeerConfig connected = map.get(config.getAuthToken());
            if (connected != null) {
                // The list entry holds the user's settings, so those are copied onto the live
                // instance, which keeps its own counters and timestamps, and the live instance
                // then takes that slot. For example, if slot i holds A with 5 to issue and
                // PeerPipe holds A' with 2 issued, slot i becomes A' with 5 to issue and 2 issued.
                connected.copyStateFrom(config);
                list.set(i, connected);
            }
        }

        // Then look up newly stored files so we can update the licenses that each should be issued
        // having changed
        HashMap<String, PeerConfig> map1 = new HashMap<String, PeerConfig>();
        // The stored files are applied last, so their licensesToIssue and identity override both
        // the list and the live instance; sync flags are not read from the files.
        for (PeerConfig config : PeerConfig.loadAll())
            map1.put(config.getAuthToken(), config);

        for (PeerConfig config : list) {
            PeerConfig file = map1.get(config.getAuthToken());
            if (file != null) {
                config.setLicensesToIssue(file.getLicensesToIssue());
                config.updateIdentity(file.getIdentity());
            }
        }
    }

    /**
     * Copies only the settings the user can edit; counters, timestamps, hostname, token and key
     * hash stay as they were.
     */
    private void copyStateFrom(PeerConfig config) {
        this.setLicensesToIssue(config.getLicensesToIssue());
        this.updateIdentity(config.getIdentity());
        this.setSyncHistory(config.isSyncHistory());
        this.setSyncSessionTokens(config.isSyncSessionTokens());
    }

    public void setSyncHistory(boolean syncHistory) {
        this.syncHistory = syncHistory;
    }

    public void setSyncSessionTokens(boolean syncSessionTokens) {
        this.syncSessionTokens = syncSessionTokens;
    }
}
