/*
 * Keeps a persistent gateway identity made of three random longs: an id and two auth values. They
 * are stored encrypted with a fixed key in serviceid.dat, either in the shared application folder
 * or in the working directory. loadOrCreate reads that file, or generates new values and writes
 * them atomically when the file is missing, unreadable or replacement is forced. resetToNewID
 * replaces the values and rewrites the file, while resetToFakeID changes only memory. The record
 * is an int version followed by id, auth1 and auth2, and every reader and writer keeps that order.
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

public class SimpleGatewayID{
	
	/**
	 * Version number written first in the file; readers skip it without checking it.
	 */
	private static int VER = 0;
	
	Long id;
	Long auth1;
	Long auth2;
	boolean isNew;
	
	/**
	 * Cached "SG_" form of id; the reset methods set it to null so getID rebuilds it.
	 */
	String stringID;
	
	public String getID(){
		if (stringID == null)
			stringID = "SG_"+id;
		return stringID;
	}
	
	public static String getID(long machineID){
		return "SG_"+machineID;
	}
	
	/**
	 * Reverses getID by dropping the three-character "SG_" prefix, so "SG_-42" gives -42.
	 */
	public static long getLong(String id){
		return Long.parseLong(id.substring(3));
	}
	
	public boolean isNew(){
		return isNew;
	}
	
	public static final File getFileLocation(){
		System.out.println("[SimpleGatewayID] Retrieving ID file location");
    	File parent = JWSystem.getAllAppVersionsSharedFolder();
    	// With no shared folder the path is relative and resolves against the working directory.
    	if (parent == null)
    		return new File("serviceid.dat");
    	return new File(parent,"serviceid.dat");
	}
	
	public static final File getLockFileLocation(){
		System.out.println("[SimpleGatewayID] Retrieving ID lock file location");
    	File parent = JWSystem.getAllAppVersionsSharedFolder();
    	if (parent == null)
    		return new File("serviceid.lock");
    	return new File(parent,"serviceid.lock");
	}
	
	public void resetToFakeID(){
		
		// Only the in-memory values change, so a later loadOrCreate still returns the stored ID.
		id = new Long(BCUtil.getSecureRandom().nextLong());
		auth1 = new Long(BCUtil.getSecureRandom().nextLong());
		auth2 = new Long(BCUtil.getSecureRandom().nextLong());
		
		stringID = null;
	}
	
	public void resetToNewID()throws IOException{
		
		id = new Long(BCUtil.getSecureRandom().nextLong());
		auth1 = new Long(BCUtil.getSecureRandom().nextLong());
		auth2 = new Long(BCUtil.getSecureRandom().nextLong());
		
		stringID = null;
	  
		File f = getFileLocation();
		
		String KEY = "SGID_FILE_KEY_PLACEHOLDER";
		// The values are written as version, id, auth1, auth2, the order loadOrCreate and
		// loadOnlyID read them back.
		AtomicFileOutputStream fout = new AtomicFileOutputStream(f);
		RijndaelEncryptionStream bfout = new RijndaelEncryptionStream(new BufferedOutputStream(fout),KEY);
		
		//version
		DataUtils.writeInt(bfout, VER);
		DataUtils.writeLong(bfout, id);
		DataUtils.writeLong(bfout, auth1);
		DataUtils.writeLong(bfout, auth2);
		bfout.flush();
		bfout.close();

		System.out.println("[SimpleGatewayID] Newly RESET ID is "+getID());
	}
	
	/**
	 * Reads the version and the id only; a missing file throws IOException instead of creating
	 * one.
	 */
	public static long loadOnlyID(File sgid) throws IOException{
		
		String KEY = "SGID_FILE_KEY_PLACEHOLDER";

		
		if(sgid.exists()){
		
			System.out.println("[SimpleGatewayID] Loading ID");
			FileInputStream fin = null;
			AtomicFileOutputStream.prepareForReading(sgid);
			try{
				fin = new FileInputStream(sgid);
				RijndaelDecryptionStream bfin = new RijndaelDecryptionStream(new BufferedInputStream(fin),KEY);
				//version
				DataUtils.readInt(bfin);
				long id = DataUtils.readLong(bfin);
				return id;			
			}finally{
				try{
					fin.close();
				}catch(Exception e){
				}
			}
		}
		
		throw new IOException("Unable to load SGID from "+sgid);
	}
	
	public static SimpleGatewayID loadOrCreate(boolean forceNew) throws IOException{
		
		File f = getFileLocation();
		
		String KEY = "SGID_FILE_KEY_PLACEHOLDER";

		SimpleGatewayID id = new SimpleGatewayID();
		
		// forceNew skips reading and always generates and writes new values.
		if(f.exists() && !forceNew){
		
			System.out.println("[SimpleGatewayID] Loading ID");
			id.isNew = false;
			FileInputStream fin = null;
			try{
				AtomicFileOutputStream.prepareForReading(f);
				fin = new FileInputStream(f);
				RijndaelDecryptionStream bfin = new RijndaelDecryptionStream(new BufferedInputStream(fin),KEY);
				//version
				DataUtils.readInt(bfin);
				id.id = DataUtils.readLong(bfin);
				id.auth1 = DataUtils.readLong(bfin);
				id.auth2 = DataUtils.readLong(bfin);
				fin.close();
			}catch(Throwable x){
				try{
					fin.close();
				}catch(Throwable e){
				}
				System.out.println("[SimpleGatewayID] Unexpected problem reading ID, will create new: "+x);
				x.printStackTrace();
				return loadOrCreate(true);
			}
		}else{
			System.out.println("[SimpleGatewayID] Creating new ID ("+forceNew+")");
			id.isNew = true;
			id.id = new Long(BCUtil.getSecureRandom().nextLong());
			id.auth1 = new Long(BCUtil.getSecureRandom().nextLong());
			id.auth2 = new Long(BCUtil.getSecureRandom().nextLong());
			
			AtomicFileOutputStream fout = new AtomicFileOutputStream(f);
			
			RijndaelEncryptionStream bfout = new RijndaelEncryptionStream(new BufferedOutputStream(fout),KEY);
			try{
				DataUtils.writeInt(bfout, VER);
				DataUtils.writeLong(bfout, id.id);
				DataUtils.writeLong(bfout, id.auth1);
				DataUtils.writeLong(bfout, id.auth2);
			}finally{
				bfout.flush();
				bfout.close();
			}
			// On macOS the new file is made writable for all users so that other accounts can
			// rewrite it later.
			if (OS.isMacOS()){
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
