/*
 * Creates, stores and reloads a gateway identity made of a random 64-bit id and two random 64-bit
 * auth values. The identity lives in serviceid.dat, in the shared app folder or in the working
 * directory when no folder is found, as an encrypted record: an int version followed by the three
 * longs. loadOrCreate reads that record; when the file is absent, unreadable or a new one is
 * forced, it generates fresh values and writes them atomically. resetToNewID overwrites the file
 * the same way, while resetToFakeID changes only the in-memory values. getID and the static
 * helpers turn a numeric id into its "SG_" string form and back.
 */
package com.syrorio.sgateway;

import bcutil.BCUtil;

import com.syrorio.nodelink.utils.DataUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import dortanix.jwutils.JWGenericOS;
import dortanix.jwutils.JWSystem;

import utils.encryption.aes.RijndaelDecryptionStream;
import utils.encryption.aes.RijndaelEncryptionStream;
import utils.files.AtomicFileOutputStream;
import utils.ostools.OS;

/**
 * Generates and loads simplegateway IDs.
 */
public class SimpleGatewayID {
	/**
	 * Format version written as the record's leading int; both readers skip it without checking
	 * its value.
	 */
	private static int VER = 0;
	
	Long id;
	Long auth1;
	Long auth2;
	boolean isNew;
	/**
	 * Cached "SG_" form of id; every path that assigns a new id leaves this null so getID rebuilds
	 * it from the new value.
	 */
	String stringID;

	
	public String getID() {
		if (stringID == null)
			stringID = "SG_" + id;
		return stringID;
	}

	public static String getID(long machineID) {
		return "SG_" + machineID;
	}

	/**
	 * Inverse of getID: drops the three-character prefix, so "SG_42" gives 42; a string shorter
	 * than three characters or a non-numeric remainder throws.
	 */
	public static long getLong(String id) {
		return Long.parseLong(id.substring(3));
	}
	
	public boolean isNew() {
		return isNew;
	}
	
	public final static File getFileLocation() {
		System.out.println("[SimpleGatewayID] Retrieving ID file location");
		File parent = JWSystem.getAllAppVersionsSharedFolder();
		if (parent == null)
			return new File("serviceid.dat");
		return new File(parent,"serviceid.dat");
	}

	public final static File getLockFileLocation() {
		System.out.println("[SimpleGatewayID] Retrieving ID lock file location");
		File parent = JWSystem.getAllAppVersionsSharedFolder();
		if (parent == null)
			return new File("serviceid.lock");
		return new File(parent,"serviceid.lock");
	}
	
	
	/**
	 * Resets this object to a random and fake ID - it does NOT save it to the
	 * other file.
	 */
	public void resetToFakeID() {
		this.id = new Long(BCUtil.getSecureRandom().nextLong());
		this.auth1 = new Long(BCUtil.getSecureRandom().nextLong());
		this.auth2 = new Long(BCUtil.getSecureRandom().nextLong());
		this.stringID = null;
	}
	

	/**
	 * Resets this object to a new ID in the file system.
	 * 
	 * @throws IOException
	 */
	public void resetToNewID() throws IOException {
		this.id = new Long(BCUtil.getSecureRandom().nextLong());
		this.auth1 = new Long(BCUtil.getSecureRandom().nextLong());
		this.auth2 = new Long(BCUtil.getSecureRandom().nextLong());
		this.stringID = null;
		final File f = getFileLocation();
		// Must match the key used by loadOnlyID and loadOrCreate, or the file written here cannot
		// be read back.
		String KEY = "PLACEHOLDER_SERVICE_ID_KEY";
		AtomicFileOutputStream fout = new AtomicFileOutputStream(f);
		RijndaelEncryptionStream bfout = new RijndaelEncryptionStream(new BufferedOutputStream(fout), KEY);
		// Field order (version, id, auth1, auth2) is the layout that both readers decode in
		// sequence.
		DataUtils.writeInt(bfout,VER);
		DataUtils.writeLong(bfout,this.id);
		DataUtils.writeLong(bfout,this.auth1);
		DataUtils.writeLong(bfout,this.auth2);
		bfout.flush();
		bfout.close();
		System.out.println("[SimpleGatewayID] Newly RESET ID is "+getID());
	}

	/**
	 * Loads only the unique ID from an existing sgid file.
	 */
	public static long loadOnlyID(final File sgid) throws IOException {
		String KEY = "PLACEHOLDER_SERVICE_ID_KEY";
		if (sgid.exists()) {
			// Read it
			FileInputStream fin = null;
			// Ensure correct contents
			AtomicFileOutputStream.prepareForReading(sgid);
			try {
				fin = new FileInputStream(sgid);
				RijndaelDecryptionStream bfin = new RijndaelDecryptionStream(new BufferedInputStream(fin),
						KEY);
				// Only the version and the id are decoded; the two auth values that follow are
				// left unread.
				DataUtils.readInt(bfin); // version ignored - VER
				long id = DataUtils.readLong(bfin);
				return id;
			} finally {
				try {
					fin.close();
				} catch (Exception x) {
				}
			}
		} else {
			// A missing file is an error here, unlike loadOrCreate, which would create one
			// instead.
			throw new IOException("Unable to load SGID from "+sgid);
		}
	}
	
	/**
	 * Pass false to load the unique ID from an existing sgid file or true to create a new
	 * one and replace any pre-existing ones.
	 */
	public static SimpleGatewayID loadOrCreate(boolean forceNew) throws IOException {
		final File f = getFileLocation();
		String KEY = "PLACEHOLDER_SERVICE_ID_KEY";
		SimpleGatewayID id = new SimpleGatewayID();
		
		// A forced request skips reading even when the file exists and goes straight to
		// overwriting it.
		if (f.exists() && forceNew == false) {
			// Read it
			System.out.println("[SimpleGatewayID] Loading ID");
			id.isNew = false;
			FileInputStream fin = null;
			try {
				// Ensure correct contents
				AtomicFileOutputStream.prepareForReading(f);
				fin = new FileInputStream(f);
				RijndaelDecryptionStream bfin = new RijndaelDecryptionStream(new BufferedInputStream(fin),
						KEY);
				DataUtils.readInt(bfin); // version ignored
				id.id = DataUtils.readLong(bfin);
				id.auth1 = DataUtils.readLong(bfin);
				id.auth2 = DataUtils.readLong(bfin);
				fin.close();
			} catch (Throwable x) {
				try {
					fin.close();
				} catch (Throwable ignore) {
				}
				System.out.println("[SimpleGatewayID] Unexpected problem reading ID, will create new: "+x);
				x.printStackTrace();
				// Any read failure, including a truncated or undecryptable file, falls back to a
				// forced create; the recursion stops after one level because the forced call never
				// enters this branch.
				return loadOrCreate(true);
			}
		} else {
			// Create it
			System.out.println("[SimpleGatewayID] Creating new ID ("+forceNew+")");
			id.isNew = true;
			id.id = new Long(BCUtil.getSecureRandom().nextLong());
			id.auth1 = new Long(BCUtil.getSecureRandom().nextLong());
			id.auth2 = new Long(BCUtil.getSecureRandom().nextLong());
			AtomicFileOutputStream fout = new AtomicFileOutputStream(f);
			RijndaelEncryptionStream bfout = new RijndaelEncryptionStream(new BufferedOutputStream(
					fout), KEY);
			// Flush and close sit in the finally so the streams are released even when a write
			// throws; the exception still reaches the caller.
			try {
				DataUtils.writeInt(bfout,VER);
				DataUtils.writeLong(bfout,id.id);
				DataUtils.writeLong(bfout,id.auth1);
				DataUtils.writeLong(bfout,id.auth2);
			} finally {
				bfout.flush();
				bfout.close();				
			}
			// Set permissions ON a Mac to enable all users
			if (OS.isMacOS()) {
				System.out.println("[SimpleGatewayService] Setting permissions for service id");
				try {
					JWGenericOS.setWritableForAllUsers(f,true);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		System.out.println("[SimpleGatewayID] ID is "+id.getID());
		
		return id;
	}
}
