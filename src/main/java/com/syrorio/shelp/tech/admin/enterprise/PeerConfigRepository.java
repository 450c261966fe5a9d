/*
 * Stores PeerConfig objects on disk under configuration/peers, one file per peer, named by the
 * first 20 characters of its auth token, plus one metadata file holding the peer server name.
 * loadedConfigs caches a wrapper per file, and each wrapper remembers the file timestamp from its
 * last read or write, so a file is reread only after it changes. getAllConfigs and
 * getPeerServerName rescan the folder through loadAll, which adds wrappers for new files and drops
 * those whose files are gone. The cache and metadata fields are guarded by LOCK in the methods
 * that take it.
 */
package com.syrorio.shelp.tech.admin.enterprise;

import com.syrorio.shelp.proxy.config.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import utils.message.TypedMap;

public class PeerConfigRepository
{
	/**
	 * Relative path, resolved against the process working directory.
	 */
	private static final File CONFIGS_FOLDER= new File("configuration/peers");
	public static PeerConfigRepository INSTANCE=new PeerConfigRepository();
	
	private final Object LOCK=new Object();
	private final ArrayList<PeerConfigWrapper> loadedConfigs=new ArrayList<>();
	private String peerServerName=null;
	/**
	 * Timestamp of the metadata file at its last read or write; 0 forces a read on the next scan.
	 */
	private long peerMetadataLastModified=0;

	/**
	 * A config without a cached wrapper gets a fresh one whose file name and trimmed token both
	 * come from getSaveFile; a later loadAll finds that file and caches it.
	 */
	public void setPeerConfig(PeerConfig newConfig) throws IOException
	{
		synchronized (loadedConfigs)
		{
			System.out.println("[PeerConfig] Setting config " + newConfig);
			PeerConfigWrapper wrapper=getWrapperForConfig(newConfig);
			if (wrapper==null)
			{
				wrapper = new PeerConfigWrapper();
				wrapper.saveFile = getSaveFile(newConfig);
				wrapper.trimmedAuthToken=wrapper.saveFile.getName();
			}
			wrapper.peerConfig = newConfig;
			wrapper.save();
		}
	}

	/**
	 * Writes only when a wrapper is cached for this config; otherwise nothing is saved.
	 */
	public void save(PeerConfig remoteConfig) throws IOException
	{
		synchronized (LOCK)
		{
			PeerConfigWrapper wrapper=getWrapperForConfig(remoteConfig);
			if (wrapper!=null)
				wrapper.save();
		}
	}

	/**
	 * An uncached config is still deleted by deriving its file name from the auth token; a message
	 * is logged when no such file exists.
	 */
	public void deleteConfig(PeerConfig config)
	{
		synchronized (LOCK)
		{
			System.out.println("[PeerConfig] Deleting config " + config);
			PeerConfigWrapper toRemove=getWrapperForConfig(config);
			if (toRemove!=null)
			{
				loadedConfigs.remove(toRemove);
				toRemove.saveFile.delete();
			}
			else
			{
				File file = getSaveFile(config);
				if (file.exists())
					file.delete();
				else
					System.out.println("[PeerConfig] Couldn't find config "+config.getAuthToken()+" to delete?");
			}
		}
	}

	/**
	 * Matches the same object first, then any cached config with an equal full auth token.
	 */
	private PeerConfigWrapper getWrapperForConfig(PeerConfig config)
	{
		for (PeerConfigWrapper wrapper : loadedConfigs)
		{
			if (wrapper.peerConfig==config)
				return wrapper;
			if (wrapper.peerConfig.getAuthToken().equals(config.getAuthToken()))
				return wrapper;
		}
		return null;
	}

	private File getSaveFile(PeerConfig config)
	{
		return getSaveFile(config.getAuthToken());
	}

	/**
	 * The token needs at least 20 characters, or substring throws. Example:
	 * "123456789012345678901234" maps to file "12345678901234567890"; tokens sharing those 20
	 * characters share a file. Also creates the folder if it is missing.
	 */
	private File getSaveFile(String longAuthToken)
	{
		String filename = longAuthToken.substring(0, 20);
		CONFIGS_FOLDER.mkdirs();
		return new File(CONFIGS_FOLDER, filename);
	}

	/**
	 * Checks only the file on disk, not the cache.
	 */
	public boolean hasStoredConfig(PeerConfig key)
	{
		return getSaveFile(key).exists();
	}

	/**
	 * The list is new, but it holds the cached PeerConfig objects themselves, so changes to them
	 * are visible through the repository.
	 */
	public ArrayList<PeerConfig> getAllConfigs()
	{
		ArrayList<PeerConfig> allConfigs;
		synchronized(LOCK)
		{
			loadAll();
			allConfigs = new ArrayList<>();
			for (PeerConfigWrapper wrapper : loadedConfigs)
			{
				allConfigs.add(wrapper.peerConfig);
			}
		}
		return allConfigs;
	}

	// ----------------------------
	// ------File management-------
	// ----------------------------

	private class PeerConfigWrapper
	{
		/**
		 * Equal to saveFile's name; equals relies on it, and so do the list remove and removeAll
		 * calls in loadAll.
		 */
		String trimmedAuthToken;
		PeerConfig peerConfig;
		File saveFile;
		/**
		 * 0 until the first read or write, so a new wrapper always differs from its file's
		 * timestamp.
		 */
		long lastModified;

		@Override
		public boolean equals(Object o)
		{
			if (o instanceof PeerConfigWrapper)
			{
				return ((PeerConfigWrapper)o).trimmedAuthToken.equals(trimmedAuthToken);
			}
			return false;
		}

		/**
		 * Recording the timestamp after writing makes the change check treat the freshly written
		 * file as current.
		 */
		public void save() throws IOException
		{
			peerConfig.toFile(saveFile);
			lastModified=saveFile.lastModified();
		}
	}

	private PeerConfigWrapper getWrapperForTrimmedAuthToken(String trimmedAuthToken)
	{
		synchronized (LOCK)
		{
			PeerConfigWrapper existingWrapper = null;
			for (PeerConfigWrapper wrapper : loadedConfigs)
			{
				if (wrapper.trimmedAuthToken.equals(trimmedAuthToken))
				{
					existingWrapper = wrapper;
					break;
				}
			}
			if (existingWrapper == null)
			{
				File file = new File(CONFIGS_FOLDER, trimmedAuthToken);
				// Unknown token with no file: returns null without caching anything.
				if (!file.exists())
					return null;

				existingWrapper = new PeerConfigWrapper();
				existingWrapper.saveFile = new File(CONFIGS_FOLDER, trimmedAuthToken);
				existingWrapper.trimmedAuthToken = trimmedAuthToken;
				loadedConfigs.add(existingWrapper);
			}
			// A new wrapper starts at 0, so its file is read on first access. After a read error
			// of a file that loaded before, the timestamp is still updated, so the file is not
			// retried until it changes again. A file that never loaded is not cached.
			if (existingWrapper.lastModified != existingWrapper.saveFile.lastModified())
			{
				existingWrapper.lastModified = existingWrapper.saveFile.lastModified();
				try
				{
					existingWrapper.peerConfig = PeerConfig.fromFile(existingWrapper.saveFile);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					if (existingWrapper.peerConfig == null)
					{
						loadedConfigs.remove(existingWrapper);
						return null;
					}
				}
			}
			return existingWrapper;
		}
	}

	/**
	 * Works on a copy of the cache: each file found removes its wrapper from the copy, so what is
	 * left at the end are wrappers whose files vanished, and those are dropped. When listFiles
	 * returns null, the cache is left untouched.
	 */
	private void loadAll()
	{
		synchronized(LOCK)
		{
			ArrayList<PeerConfigWrapper> previousConfigs = new ArrayList<>(loadedConfigs);
			File[] files = CONFIGS_FOLDER.listFiles();
			if (files != null)
			{
				for (File file : files)
				{
					// The metadata file has no dot in its name, so it must be caught here before
					// the no-dot rule treats it as a peer file.
					if (file.equals(getPeerMetadataFile()))
					{
						if (file.lastModified() != peerMetadataLastModified)
						{
							peerMetadataLastModified = file.lastModified();
							// Cleared first, so a missing or empty name or a read error leaves
							// null and getPeerServerName falls back to the server hostname.
							peerServerName = null;
							try
							{
								TypedMap map = TypedMap.fromFile(file);
								String name = map.getString("name");
								if (name != null && name.length() > 0)
								{
									peerServerName = name;
								}
							}
							catch (IOException x)
							{
								x.printStackTrace();
							}
						}
					}
					else if (!file.getName().contains("."))
					{
						try
						{
							PeerConfigWrapper wrapperForTrimmedAuthToken = getWrapperForTrimmedAuthToken(file.getName());
							previousConfigs.remove(wrapperForTrimmedAuthToken);
						}
						catch (Throwable t)
						{
							System.out.println("[PeerConfigRepository] Unable to load " + file);
						}
					}
				}

				loadedConfigs.removeAll(previousConfigs);
			}
		}
	}

	public PeerConfig getConfigForAuthToken(String authToken)
	{
		// Same 20-character precondition as getSaveFile; returns null when no file exists for the
		// token.
		String trimmedToken = authToken.substring(0, 20);
		PeerConfigWrapper wrapperForTrimmedAuthToken = getWrapperForTrimmedAuthToken(trimmedToken);
		if (wrapperForTrimmedAuthToken==null)
			return null;
		return wrapperForTrimmedAuthToken.peerConfig;
	}

	private static File getPeerMetadataFile()
	{
		CONFIGS_FOLDER.mkdirs();
		return new File(CONFIGS_FOLDER, "__peer_metadata__");
	}

	public void setPeerServerName(String name)
	{
		synchronized (LOCK)
		{
			File file = getPeerMetadataFile();

			TypedMap map = new TypedMap();
			map.setString("name", name);
			try
			{
				map.toFile(file);
			}
			catch (IOException x)
			{
				x.printStackTrace();
			}
			// Set in memory even when the write failed; storing the timestamp keeps loadAll from
			// reading back this write.
			peerServerName = name;
			peerMetadataLastModified = file.lastModified();
		}
	}

	public String getPeerServerName()
	{
		// Rescanning first lets a name changed on disk by another writer take effect.
		loadAll();
		if (peerServerName!=null)
			return peerServerName;
		return ServerConfig.get().hostname;
	}
}
