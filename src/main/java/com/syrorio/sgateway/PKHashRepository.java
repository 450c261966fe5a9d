/*
 * Keeps a set of public-key hashes and a set of URL keys on disk as empty marker files in two
 * subfolders of a shared folder, where a file's presence means membership. URLs are first reduced
 * to a key built from protocol, hostname and port, and that key is the file name. No state is
 * cached in memory: every query lists the folder again, so changes made by other processes show up
 * at once.
 */
package com.syrorio.sgateway;

import bcutil.BCUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import dortanix.jwutils.JWGenericOS;
import dortanix.jwutils.JWSystem;

import utils.ostools.OS;
import utils.progtools.net.URLParser;

public class PKHashRepository implements BCUtil.PublicKeyHashProvider
{
	private File	repositoryFolder;
	private File	hashesFolder, urlsFolder;

	public PKHashRepository()
	{
		// A plain file sitting at this path is deleted and replaced by a folder, so the subfolders
		// below can always be created.
		this.repositoryFolder = new File(JWSystem.getAllAppVersionsSharedFolder(), "hash.repository");
		if(!this.repositoryFolder.exists()) this.repositoryFolder.mkdirs();
		else if(this.repositoryFolder.isFile())
		{
			this.repositoryFolder.delete();
			this.repositoryFolder.mkdirs();
		}
		
		this.hashesFolder = new File(this.repositoryFolder, "hashes");
		this.urlsFolder = new File(this.repositoryFolder, "urls");
		hashesFolder.mkdirs();
		urlsFolder.mkdirs();
		
		// On macOS the whole repository is made writable for all users; a failure is only printed
		// and construction goes on.
		if(OS.isMacOS())
		{
			System.out.println("[PKHashRepository] Setting permissions for hash repository");
			try
			{
				JWGenericOS.setWritableForAllUsers(this.repositoryFolder, true);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only protocol, hostname and port go into the key, so two URLs that differ in any other part
	 * map to the same file.
	 */
	private String getKeyForURL(String url)
	{
		URLParser parser = new URLParser(url);
		return parser.getProtocol(true) + "__" + parser.getHostname() + "__" + parser.getPort(true);
	}
	
	/**
	 * Scans the listing for an exact name match and returns false when the folder is missing or
	 * cannot be listed.
	 */
	private boolean containsFile(File parent, String filename)
	{
		if(!parent.exists()) return false;
		File[] files = parent.listFiles();
		if(files == null) return false;
		
		for(File f: files)
		{
			if(f.getName().equals(filename)) return true;
		}
		
		return false;
	}
	
	/**
	 * An existing file is left untouched, so adding a duplicate does nothing. The method returns
	 * true even when creation failed.
	 */
	private boolean createFile(File parent, String filename)
	{		
		if(!containsFile(parent, filename))
		{
			File newFile = new File(parent, filename);
			try
			{
				newFile.createNewFile();
				
				if(OS.isMacOS())
				{
					System.out.println("[SimpleGatewayService] Setting permissions for hash/url file");
					try
					{
						JWGenericOS.setWritableForAllUsers(newFile, true);
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return true;
	}
	
	public boolean containsURL(String url)
	{
		if(url == null) return false;
		String key = getKeyForURL(url);
		return containsFile(this.urlsFolder, key);
	}

	public void addURL(String url, String reason)
	{
		if(url == null) return;
		System.out.println("[PKHashRepo] Pinning URL " + url + " (" + reason + ")");
		String key = getKeyForURL(url);
		createFile(this.urlsFolder, key);
	}

	/**
	 * Removing a URL that was never added does nothing.
	 */
	public void removeURL(String url)
	{
		if(url == null) return;
		String key = getKeyForURL(url);
		File file = new File(this.urlsFolder,key);
		if(file.exists()) file.delete();
	}

	/**
	 * The hash string is used as the file name exactly as given.
	 */
	public void addHash(String hash, String reason)
	{
		if(hash == null) return;
		System.out.println("[PKHashRepo] Adding PKHash " + hash + " (" + reason + ")");
		createFile(this.hashesFolder, hash);
	}

	/**
	 * Returns a copy of the names taken at call time, in the order listFiles gives them.
	 */
	public Iterator<String> urlKeyIterator()
	{
		ArrayList<String> allStrings = new ArrayList<>();
		
		File[] files = this.urlsFolder.listFiles();
		if(files != null)
		{
			for(File f: files) allStrings.add(f.getName());
		}
		
		return allStrings.iterator();
	}

	public Iterator<String> iterator()
	{
		ArrayList<String> allStrings = new ArrayList<>();

		File[] files = this.hashesFolder.listFiles();
		if(files != null)
		{
			for(File f: files) allStrings.add(f.getName());
		}
		
		return allStrings.iterator();
	}

	/**
	 * Counts every entry in the hashes folder.
	 */
	public int getNumberOfHashes()
	{
		if(!this.hashesFolder.exists()) return 0;
		File[] files = this.hashesFolder.listFiles();
		if(files == null) return 0;
		return files.length;
	}

	/**
	 * Each URL file is compared with the key of every URL to keep. An empty array therefore
	 * deletes all URL files.
	 */
	public void trimURLsNotIncludedIn(String[] urlsToKeep)
	{
		File[] files = this.urlsFolder.listFiles();
		if(files == null) return;
		
		for(File f : files)
		{
			boolean found = false;
			for(String url : urlsToKeep)
			{
				String key = getKeyForURL(url);
				if(f.getName().equals(key))
				{
					found = true;
					break;
				}
			}
			if(!found) f.delete();
		}
	}

	/*-----------------------------------------------------------*/
	// For testing
	public static void main(String[] args)
	{
		// Adds four URLs and trims to two, so the second listing shows only the keys for url2 and
		// url4.
		PKHashRepository test = new PKHashRepository();
		test.addURL("udp://url1.com", "testing");
		test.addURL("udp://url2.com", "testing");
		test.addURL("udp://url3.com", "testing");
		test.addURL("udp://url4.com", "testing");

		Iterator it = test.urlKeyIterator();
		while(it.hasNext()) System.out.println(it.next());

		test.trimURLsNotIncludedIn(new String[]
		{ "udp://url2.com", "udp://url4.com" });

		System.out.println();
		it = test.urlKeyIterator();
		while(it.hasNext()) System.out.println(it.next());
	}

}
