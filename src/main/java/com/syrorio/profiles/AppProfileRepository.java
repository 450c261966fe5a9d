/*
 * Keeps app profiles in a directory, one file per profile named by the prefix plus the long ID.
 * Each file holds the profile's message turned into bytes, compressed, encrypted and web-Base64
 * encoded. The constructor scans the directory through getProfile, which fills the cache and the
 * alias-to-ID map used for short-ID lookups. setProfile writes the file and updates both
 * structures, while getProfile checks the cache before reading disk. Short IDs come from a
 * CodeGenerator that calls back into codeAlreadyUsed against the alias map, and the listing
 * methods return only what is currently cached.
 */
package com.syrorio.profiles;

import bcutil.BCUtil;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.profiles.model.AppProfiles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import utils.files.FileUtil;
import valriza.message.Message;
import utils.message.MessageUtils;
import utils.message.TypedMap;
import utils.progtools.BestCaseCompressor;
import utils.progtools.Cache;
import utils.string.WebBase64;

/**
 * A repository for saved app profiles (app configuration sets)
 */
public class AppProfileRepository implements CodeGenerator.CodeChecker {
	private File repositoryDirectory;
	
	/**
	 * Guards every access to the cache below, since it is shared between readers and writers.
	 */
	private Object cache_LOCK = new Object();
	private Cache<String,AppProfile> cache = new Cache<String,AppProfile>("AppProfiles",1000);
	
	/**
	 * load only picks files whose names start with this prefix and strips it to get the ID, so
	 * "Profile-abc" gives ID "abc".
	 */
	private String PREFIX = "Profile-";
	
	// translates appProfile shortIDs to the actual profile ID stored in the file
	private transient HashMap<String, String> appProfileShortIDToIDMap = new HashMap<String, String>();
	
	/**
	 * Makes ten-digit numeric short IDs and passes this repository as the checker, so uniqueness
	 * is judged against the alias map.
	 */
	private CodeGenerator codeGenerator = new CodeGenerator(10, true, this);
	
	public AppProfileRepository(File repositoryDirectory) {
		this.repositoryDirectory = repositoryDirectory;
		// Runs in the constructor so the alias map is filled before any short ID is generated or
		// looked up.
		load();
	}
	
	/**
	 * Clears only the cache; the alias map stays, and getProfile reloads evicted entries from
	 * disk, but getProfiles sees nothing until then.
	 */
	public void clearCache() {
		synchronized(cache_LOCK) {
			cache.clear();
		}
	}
	
	private void load() {
		File[] files = repositoryDirectory.listFiles();
		// listFiles returns null when the path is not a readable directory, which leaves the
		// repository empty.
		if (files==null) return;
		for(File f : files) {
			if (f.getName().startsWith(PREFIX)) {
				String ID = f.getName().substring(PREFIX.length());
				AppProfile profile = getProfile(ID);
				// Files that fail to read or decode come back as null and are left out of the map.
				if (profile != null) appProfileShortIDToIDMap.put(profile.getAlias(), ID);
			}
		}
	}
	
// ##################################################################
// ################ Profile ID Generation Methods ###################
// ##################################################################

	private String getNextProfileID() {
		// Appends whole IDs until the length reaches at least 24, so the result can be longer than
		// 24.
		StringBuffer sb = new StringBuffer();
		while(sb.length()<24) sb.append(BCUtil.getNextAbsID());
		return sb.toString();
	}
	
	private String getNextShortProfileID() {
		return codeGenerator.getNewCode();
	}
	
	public void deleteProfile(AppProfile profileToDelete) {
		File f = new File(repositoryDirectory, PREFIX + profileToDelete.getID());
		if (f.exists()) f.delete();
		
		synchronized(cache_LOCK) {
			cache.removeFromCache(profileToDelete.getID());
		}
		// The file's delete result is not checked; cache and alias map are cleared either way.
		appProfileShortIDToIDMap.remove(profileToDelete.getAlias());
	}
	
	public AppProfile createNewProfile(String typeID, String name) {
		String shortID = getNextShortProfileID();
		String ID = getNextProfileID();
		AppProfile profile = new AppProfile(AppProfiles.getProfileTypeByID(typeID), ID, shortID);
		// Registered right away so a later short-ID check sees this code as taken.
		appProfileShortIDToIDMap.put(shortID, ID);
		profile.setName(name);
		setProfile(profile);
		return profile;
	}
	
	public void setProfile(AppProfile profile) {
		try {
			File f = new File(repositoryDirectory,PREFIX + profile.getID());
			String value = getProfileAsDynpropValue(profile.toMessage());
			FileUtil.writeFileAsStringUTF8(f, value);
			synchronized(cache_LOCK) {
				cache.addToCache(profile.getID(), profile);
				appProfileShortIDToIDMap.put(profile.getAlias(), profile.getID());
			}
		}
		catch(IOException x) {
			// On a write failure, cache and alias map are left as they were.
			x.printStackTrace();
		}
	}
	
	public AppProfile getProfileByShortID(String shortID) {
		return getProfile(appProfileShortIDToIDMap.get(shortID));
	}
	
	/**
	 * Returns null for any Throwable, such as a missing file or an undecodable payload.
	 */
	public AppProfile getProfile(String id) {
	  try {
		synchronized(cache_LOCK) {
			AppProfile ret = cache.getFromCache(id);
			if (ret!=null) return ret;
		}
		
		// The lock is released while reading the file, so two threads may load the same ID and
		// both cache it.
		File f = new File(repositoryDirectory, PREFIX + id);
		String raw = FileUtil.readFileAsStringUTF8(f); // this call will throw exceptions
		AppProfile ret = AppProfile.fromMessage(loadAppProfile(raw));
		synchronized(cache_LOCK) {
			cache.addToCache(id, ret);
		}
		return ret;
	  }
	  catch(Throwable x) {
		  return null;
	  }
	}
	
	public AppProfile[] getProfilesByType(String profileTypeID) {
		ArrayList<AppProfile> result = new ArrayList<AppProfile>();
		synchronized(cache_LOCK) {
			Set<String> keys = cache.getKeySet();
			for(String key : keys) {
				AppProfile profile = cache.getFromCache(key);
				if (profile.getType().getID().equals(profileTypeID)) result.add(profile);
			}
		}
		return result.toArray(new AppProfile[0]);
	}
	
	public AppProfile[] getProfiles() {
		ArrayList<AppProfile> result = new ArrayList<AppProfile>();
		synchronized(cache_LOCK) {
			Set<String> keys = cache.getKeySet();
			for(String key : keys) {
				AppProfile profile = cache.getFromCache(key);
				result.add(profile);
			}
		}
		return result.toArray(new AppProfile[0]);
	}
	
	public String getProfileAsDynpropValue(Message profile) {
		byte[] data = MessageUtils.messageToBytes(profile);
		try {
			data = BestCaseCompressor.compress(data);
			// Secret, salt and 800 must match those in loadAppProfile, or saved files can no
			// longer be decoded.
			data = BCUtil.encryptWithSecret(data, "PROFILE_SECRET_PLACEHOLDER",
					"PROFILE_SALT_PLACEHOLDER",800);
			return WebBase64.byteArrayToBase64(data); 
		}
		catch(IOException x) {
			return null;
		}
	}
	
	public static AppProfile decodeAppProfile(String dynpropValue) {
		return new AppProfile(TypedMap.fromMessage(loadAppProfile(dynpropValue)));
	}
	
	/**
	 * Reverses getProfileAsDynpropValue: Base64 decode, decrypt, decompress, then parse; null on
	 * IOException.
	 */
	private static Message loadAppProfile(String dynpropValue) {
		byte[] data = WebBase64.base64ToByteArray(dynpropValue);
		try {
			data = BCUtil.decryptWithSecret(data,"PROFILE_SECRET_PLACEHOLDER",
					"PROFILE_SALT_PLACEHOLDER",800);
			data = BestCaseCompressor.decompress(data);
			return MessageUtils.bytesToMessage(data);
		}
		catch(IOException x) {
			return null;
		}
	}
	
	/**
	 * Building the repository on "." also scans the current directory for profile files before
	 * printing the encoded length.
	 */
	public static void main(String[] s) throws Exception {
		Message m = new Message();
		m.append(1);
		m.append(7);
		m.append(9);
		m.append("Mr Chunky");
		m.append("Sample Data");
		System.out.println(new AppProfileRepository(new File(".")).getProfileAsDynpropValue(m).length());
	}

	@Override
	public boolean codeAlreadyUsed(String code) {
		return appProfileShortIDToIDMap.containsKey(code);
	}
}
