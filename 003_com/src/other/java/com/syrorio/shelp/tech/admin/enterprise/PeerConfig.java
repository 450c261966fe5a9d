/*
 * Holds the settings for one peer server connection: display identity, hostname, auth token,
 * public-key hash, two sync flags and the number of licenses to issue, plus runtime-only counters
 * and timestamps. The auth token alone decides equality and hashing, so two objects with the same
 * token count as the same peer. toMap and fromMap turn the persisted fields into a TypedMap, which
 * is wrapped as a compressed Message for transfer or written to a file. The static helpers
 * reconcile a list of connected configs with each other and with the copies stored by
 * PeerConfigRepository.
 */
package com.syrorio.shelp.tech.admin.enterprise;

import bcutil.BCUtil;

import com.syrorio.CentralDebugging;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import utils.message.Message;
import utils.message.TypedMap;

public class PeerConfig
{
	private String identity;
	
	/**
	 * authToken must be non-null before equals or hashCode is called, since both dereference it
	 * directly.
	 */
	private String hostname, authToken, pubKeyHash;
	/**
	 * Package-private so PeerConfigUI can read and write the flags without setters.
	 */
	boolean syncHistory=false, syncSessionTokens=false;

	// -- these are used to determine:  a) how many licenses I'm handing out to my CXes, and, b) if I'm receiving any free licenses from this connection
	
	private int licensesToIssue; // set by the UI
	private int transient_myIssuedLicenses;
	/**
	 * The two timestamps are never written by toMap, so every loaded config starts with them at
	 * zero.
	 */
	private long transient_lastConnectFailure,
			transient_lastValidConnected=0;
	
	public String toString()
	{
		// Long hashes are cut to their first 20 characters; a null or shorter hash is printed
		// whole.
		if (pubKeyHash == null || pubKeyHash.length()<20)
			return "PeerConfig (id:" + identity + " hostname:" + hostname + " history:" + syncHistory + " sessions:" + syncSessionTokens + " pubkeyhash:" + pubKeyHash + ")";

		else return "PeerConfig (id:" + identity + " hostname:" + hostname + " history:" + syncHistory + " sessions:" + syncSessionTokens + " pubkeyhash:" + pubKeyHash.substring(0,20) + "...)";
	}

	@Override
	public int hashCode()
	{
		return authToken.hashCode();
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof PeerConfig)
		{
			PeerConfig pc = (PeerConfig) o;
			return authToken.equals(pc.authToken);
		}
		return false;
	}

	public int getLicensesToIssue()
	{
		return licensesToIssue;
	}
	public void setLicensesToIssue(int sessions)
	{
		this.licensesToIssue = sessions;
	}
	public void setTransient_lastValidConnected(long t)
	{
		this.transient_lastValidConnected=t;
	}
	public long getTransient_lastValidConnected()
	{
		return transient_lastValidConnected;
	}
	public void setTransient_lastConnectFailure(long t)
	{
		this.transient_lastConnectFailure=t;
	}
	public long getTransient_lastConnectFailure()
	{
		return transient_lastConnectFailure;
	}
	public void setTransientMyIssuedLicenses(int n)
	{
		this.transient_myIssuedLicenses=n;
	}
	public int getTransientMyIssuedLicenses()
	{
		return transient_myIssuedLicenses;
	}
	
	public String getPubKeyHash()
	{
		return pubKeyHash;
	}

	public String getAuthToken()
	{
		return authToken;
	}

	public String getIdentity()
	{
		return identity;
	}

	public void updateIdentity(String name)
	{
		this.identity = name;
	}

	public String getHostname()
	{
		return hostname;
	}

	/**
	 * Writes every persisted field under the short keys fromMap reads back; "mylicenses" carries
	 * transient_myIssuedLicenses, while the two timestamps are left out.
	 */
	private TypedMap toMap(boolean includeTransient) throws IOException
	{
		TypedMap map=new TypedMap();
		map.setString("id", identity);
		map.setString("host", hostname);
		map.setString("auth", authToken);
		map.setString("pkhash", pubKeyHash);
		map.setBoolean("sync_history", syncHistory);
		map.setBoolean("sync_sessionTokens", syncSessionTokens);
		map.setInt("issued",licensesToIssue);
		map.setInt("mylicenses",transient_myIssuedLicenses);
		if (CentralDebugging.PX_PEER_PROCESSING)
			System.out.println("[PeerConfig] Saving " + this);

		return map;
	}

	public Message toMessage() throws IOException
	{
		return toMap(true).toCompressedMessage();
	}

	/**
	 * Missing booleans become false and missing counts become 0, so maps written without "issued"
	 * or "mylicenses" still load.
	 */
	private static PeerConfig fromMap(TypedMap map) throws IOException
	{
		PeerConfig config=new PeerConfig();
		config.identity=map.getString("id");
		config.hostname=map.getString("host");
		config.authToken=map.getString("auth");
		config.pubKeyHash=map.getString("pkhash");
		config.syncHistory=map.getBoolean("sync_history", false);
		config.syncSessionTokens=map.getBoolean("sync_sessionTokens", false);
		if (map.contains("issued"))
			config.licensesToIssue=map.getInt("issued");
		else config.licensesToIssue=0;
		if (map.contains("mylicenses"))
			config.transient_myIssuedLicenses=map.getInt("mylicenses");
		else config.transient_myIssuedLicenses=0;
		if (CentralDebugging.PX_PEER_PROCESSING)
			System.out.println("[PeerConfig] Loaded " + config);

		return config;
	}

	public static PeerConfig fromMessage(Message m) throws IOException
	{
		TypedMap map=TypedMap.fromCompressedMessage(m);
		PeerConfig config = fromMap(map);
		if (CentralDebugging.PX_PEER_PROCESSING)
			System.out.println("[PeerConfig] Loaded from message - " + config);
		return config;
	}

	public static PeerConfig fromFile(File file) throws IOException
	{
		TypedMap map=TypedMap.fromFile(file);
		PeerConfig config = fromMap(map);
		if (CentralDebugging.PX_PEER_PROCESSING)
			System.out.println("[PeerConfig] Loaded from file - " + config);
		return config;
	}

	public boolean isSyncHistory()
	{
		return syncHistory;
	}

	public boolean isSyncSessionTokens()
	{
		return syncSessionTokens;
	}

	public void saveToLocalFile(File target) throws IOException
	{
		if (CentralDebugging.PX_PEER_PROCESSING)
			System.out.println("[Peer] Saving peer config to " + target.getCanonicalPath());
		toMap(false).toFile(target);
	}

	/**
	 * Only createTestConfig uses this counter, to give each test config a distinct identity,
	 * hostname and hash.
	 */
	private static int count = 0;

	/**
	 * Appends the decimal form of Math.abs of four secure random longs, so the length varies with
	 * the values drawn; PeerConfigRepository names the save file after the first 20 characters.
	 */
	public static String createAuthToken()
	{
		StringBuilder sb=new StringBuilder();
		for (int i=0;i<4;i++)
		{
			sb.append(Long.toString(Math.abs(BCUtil.getSecureRandom().nextLong())));
		}
		return sb.toString();
	}

	public static PeerConfig createNewConfig(String identity, String hostname, String pubKeyHash, String authToken)
	{
		PeerConfig config = new PeerConfig();
		config.identity = identity;
		config.hostname = hostname;
		config.pubKeyHash = pubKeyHash;
		config.authToken = authToken;
		return config;
	}

	// -- for testing --
	public static PeerConfig createTestConfig()
	{
		PeerConfig config=new PeerConfig();
		config.identity="Primary "+count;
		config.hostname="example"+count+".peer.example";
		config.pubKeyHash = "ABCDHASH" + count;
		config.authToken = createAuthToken();
		count++;
		return config;
	}

	/**
	 * Linear scan by auth token; returns the matching list entry, or the argument itself when
	 * nothing matches.
	 */
	public static PeerConfig getConnected(PeerConfig config, ArrayList<PeerConfig> connectedPeerList)
	{
		for (PeerConfig connected : connectedPeerList)
		{
			if (config.getAuthToken().equals(connected.getAuthToken()))
				return connected;
		}
		return config;
	}

	/**
	 * Every entry is put into the map, so the lookup below never returns null; with duplicate
	 * tokens the last entry wins. Trace [A(token t, 1 license), B(t, 2)]: the map holds t→B, index
	 * 0 copies A's state into B and stores B, and index 1 copies B into itself, leaving both slots
	 * as B with 1 license.
	 */
	public static void updateToLatest(ArrayList<PeerConfig> connectedPeerList)
	{
		HashMap<String,PeerConfig> map=new HashMap<String,PeerConfig>();

		for (PeerConfig config : connectedPeerList)
		{
			map.put(config.getAuthToken(),config);
		}
		for (int i = 0; i < connectedPeerList.size(); i++)
		{
			PeerConfig config = connectedPeerList.get(i);
			PeerConfig connected=map.get(config.getAuthToken());
			if (connected != null)
			{
				connected.copyStateFrom(config);
				connectedPeerList.set(i, connected);
			}
		}

		// Second pass: for tokens also stored by the repository, the stored license count and
		// identity override the values above; the sync flags are left as they are.
		HashMap<String,PeerConfig> map1=new HashMap<String,PeerConfig>();
		for (PeerConfig config : PeerConfigRepository.INSTANCE.getAllConfigs())
		{
			map1.put(config.getAuthToken(),config);
		}
		for (PeerConfig config : connectedPeerList)
		{
			PeerConfig file=map1.get(config.getAuthToken());
			if (file!=null)
			{
				config.setLicensesToIssue(file.getLicensesToIssue());
				config.updateIdentity(file.getIdentity());
			}
		}
	}

	/**
	 * Copies only the user-editable settings; hostname, auth token, key hash and transient values
	 * stay unchanged.
	 */
	public void copyStateFrom(PeerConfig config)
	{
		setLicensesToIssue(config.getLicensesToIssue());
		updateIdentity(config.getIdentity());
		setSyncHistory(config.isSyncHistory());
		setSyncSessionTokens(config.isSyncSessionTokens());
	}

	private void setSyncHistory(boolean syncHistory)
	{
		this.syncHistory=syncHistory;
	}

	private void setSyncSessionTokens(boolean syncSessionTokens)
	{
		this.syncSessionTokens=syncSessionTokens;
	}
	
	public boolean isConnectedtoLocalhost()
	{
		if (hostname==null)
			return false;
		if (hostname.equalsIgnoreCase("localhost") || hostname.equalsIgnoreCase("127.0.0.1"))
			return true;
		if (hostname.toLowerCase().startsWith("localhost:")|| hostname.startsWith("127.0.0.1:"))
			return true;
		return false;
	}
}
