/*
 * Queues file downloads and uploads for a remote session and runs them on two worker threads,
 * while answering one-off requests such as listings, renames, deletes and CRCs on a separate
 * control channel. run starts the Getter and Putter workers and then asks the server for its
 * protocol version. The add*Request methods fill the gets and puts queues, which the workers drain
 * one job at a time. Control requests go through doTransaction, which keeps each write and its
 * reply together under tlock. Once the server reports that transfers are forbidden,
 * checkPermission makes each guarded call throw from then on.
 */
package com.syrorio.sdesktop.client.controller;

import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.server.controller.ImmediateFileTransferListener;
import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.sdesktop.util.FTPUtil;
import com.syrorio.sdesktop.util.FTPUtilServer;
import com.syrorio.sdesktop.util.FileEntry;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.ObjectBuffer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import utils.files.PathUtil;
import utils.files.RemoteFile;
import valriza.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;
import utils.swing.components.path.elements.FTPVolume;

public class FTPController extends Thread implements GC,MSG {

	private final ClientController con;
	private final ClientUserInterface gui;

	
	/**
	 * Control channel: each request written to mout is matched by one reply read from min, and
	 * both happen only inside doTransaction.
	 */
	private final MessageReader min;
	private final MessageWriter mout;
	
	/**
	 * Download channel, shared by Getter and doImmediateFileGet, which both lock get_out so that
	 * two requests and their file streams never interleave.
	 */
	private final MessageReader get_in;
	private final MessageWriter get_out;
	
	/**
	 * Upload channel, written by Putter and by the transfer code it calls.
	 */
	private final MessageReader put_in;
	private final MessageWriter put_out;
	
	private final MessageReader crc_serv_in;
	private final MessageWriter crc_serv_out;
	
	private final MessageReader crc_client_in;
	private final MessageWriter crc_client_out;
	
	private final FTPUtilServer utilserver; // This is the instance that takes crc message from the server.
	
	/**
	 * Guards the control channel so that callers on different threads, DownloadCanceler included,
	 * cannot mix up their requests and replies.
	 */
	private final Object tlock = new Object();

	/**
	 * Holds -1 until getFTPVersion has asked the server, then the value encoded by
	 * getEncodedVersion.
	 */
	private int FTP_VERSION = -1;
	
	private boolean terminated = false;
	
	/**
	 * Passed unchanged to FTPUtil.putFile for each upload.
	 */
	private final long maxFileTransferSize;
	
	/**
	 * Puts an IOException on both queues and interrupts both workers; errors from this, such as
	 * workers not yet created by run, are ignored. The loops also check terminated before taking
	 * their next job.
	 */
	public void terminate(){
		terminated = true;
		try{
			gets.setError(new IOException("closed"));
			getter.interrupt();
		}catch(Throwable t){}
		try{
			puts.setError(new IOException("closed"));
			putter.interrupt();
		}catch(Throwable t){}
	}
	
	/**
	 * Packs a version into one comparable int; for example 2 and 1 give 200000 + 100 = 200100, and
	 * 2 and 2 give 200200, the lowest version that supports deletes and CRC waits.
	 */
	private int getEncodedVersion(double maj, double min){
		return (int) ((maj * 100000) + (min * 100));
	}

	public FTPController(
			ClientController con,
			ClientUserInterface gui,
			MessageReader min,
			MessageWriter mout,
			MessageReader get_in,
			MessageWriter get_out,
			MessageReader put_in,
			MessageWriter put_out,
			MessageReader crc_c_in,
			MessageWriter crc_c_out,
			MessageReader crc_s_in,
			MessageWriter crc_s_out,
			long maxFileTransferSize){
		this.con = con;
		this.gui = gui;
		this.min = min;
		this.mout = mout;
		this.get_in = get_in;
		this.get_out = get_out;
		this.put_in = put_in;
		this.put_out = put_out;
		this.crc_serv_in = crc_s_in;
		this.crc_serv_out = crc_s_out;
		this.crc_client_in = crc_c_in;
		this.crc_client_out = crc_c_out;
		this.maxFileTransferSize = maxFileTransferSize;
		this.utilserver = new FTPUtilServer(//
				crc_serv_in, //
				crc_serv_out, //
				crc_client_in, //
				crc_client_out //
				);
	}
	
	/**
	 * Once set, this Error is thrown again by every later checkPermission call, after briefly
	 * showing a notice in the GUI.
	 */
	private Error permission = null; //will be not null if not allowed to transfer files
	private void checkPermission(){
		if(permission!=null){
			try{
				gui.setTopLeftGreyOverlay("FILE_TRANSFERS_NOT_ALLOWED", 10000L);
			}catch(Exception e){}
			throw permission;
		}
	}

	/**
	 * The workers must exist before any add or cancel call, because those methods read getter.get
	 * and putter.put.
	 */
	public void run(){
		this.getter = new Getter();
		getter.start();
		this.putter = new Putter();
		putter.start();
		getFTPVersion();
	}
	
	/**
	 * Asks the server only once and caches the result. A reply of any other type, or an
	 * IOException, falls back to version 2.1 (200100). A permission reply records the Error and
	 * throws it, and the catch for Exception does not stop that Error.
	 */
	private int getFTPVersion(){
		if(this.FTP_VERSION == -1){
			try{
				Message m = new Message(FTP_GETVERSION);
				m = doTransaction(m);
				if(m.getType()==ERROR_PERMISSION){
					permission = new Error("File transfers not allowed");
					checkPermission();//throw error
				}
				if(m.getType()==FTP_RETURNVERSION){
					double maj = ((Number)m.get(0)).doubleValue();
					double min = ((Number)m.get(1)).doubleValue();
					this.FTP_VERSION = getEncodedVersion(maj,min);
				}else{ //get default values: two".one" = 200100
					this.FTP_VERSION = getEncodedVersion(2, 1);
				}
			}catch(Exception e){ // Server must be version 2.1.0
				this.FTP_VERSION = 200100;
			}
			System.out.println("[FTPController] FTP Server version is "+FTP_VERSION);
		}
		return this.FTP_VERSION;
	}
	
	/**
	 * Checks permission before taking the lock, so a forbidden session never writes to the
	 * channel.
	 */
	private Message doTransaction(Message m) throws IOException {
		checkPermission();
		synchronized(tlock){
			mout.write(m);
			return min.read();
		}
	}

	public void log(String msg,String details){
	}
	
	
	/**
	 * The result of renameTo is ignored, so a failed rename is silent.
	 */
	public void renameLocalFile(String ldir,String oldname,String newname){
		new File(ldir+File.separatorChar+oldname).renameTo(new File(ldir+File.separatorChar+newname));
	}
	public void renameRemoteFile(String rdir,String oldname,String newname){
		Message m = new Message(FTP_RENAMEFILE);
		m.append(rdir);
		m.append(oldname);
		m.append(newname);
		try{
			m = doTransaction(m);
		}catch(IOException e){}
	}

	public void newLocalFolder(String ldir,String folder){
		// mkdirs also creates any missing parent folders.
		new File(ldir+File.separatorChar+folder).mkdirs();
	}
	public void newRemoteFolder(String rdir,String folder){
		Message m = new Message(FTP_NEWFOLDER);
		m.append(rdir);
		m.append(folder);
		try{
			m = doTransaction(m);
		}catch(IOException e){}
	}

	@SuppressWarnings("deprecation")
	public boolean deleteLocalFile(String dir,String file){
		checkPermission();
		File f = new File(dir+File.separatorChar+file);
		return FTPUtil.deleteFiles(f);
		
	}
	/**
	 * Servers below 200200 get no request at all. A true result only means a reply arrived; its
	 * content is not checked.
	 */
	public boolean deleteRemoteFile(String dir,String file){
		checkPermission();
		if(getFTPVersion() < 200200){
			return false; // server does not accept delete requests. return.
		}
		Message m = new Message(FTP_DELETEFILE);
		m.append(dir);
		m.append(file);
		try{
			m = doTransaction(m);
			return true;
		}catch(IOException e){}
		return false;
	}
	
	/**
	 * Returns the CRC that the server computed over the given range, or -1 if the exchange fails.
	 */
	public int getRemoteCRC(String dir,String file,long start,long length){
		checkPermission();
		Message m = new Message(FTP_GETCRC);
		m.append(dir);
		m.append(file);
		m.append(start);
		m.append(length);
		try{
			m =  doTransaction(m);
			return (Integer)m.get(0);
		}catch(IOException e){}
		return -1;
	}

	private String tempdir = null;
	private String homedir = null;
	/**
	 * A single request fills both cached values, so whichever getter runs first also fills the
	 * other one.
	 */
	private void getRemoteTempAndHomeDir()throws IOException {
		Message m = new Message(FTP_TEMPHOMEFOLDER);
		m = doTransaction(m);
		this.tempdir = m.getNextString();
		this.homedir = m.getNextString();
	}
	
	/**
	 * On failure returns "./" without caching it, so the next call asks again.
	 */
	public String getRemoteTempDir(){
		checkPermission();
		if(this.tempdir != null) return this.tempdir;
		try{
			getRemoteTempAndHomeDir();
			return this.tempdir;
		}catch(IOException e){}
		return "./";
	}

	public String getRemoteEnv(String name) {
		checkPermission();
		Message m = new Message(FTP_GET_REMOTE_ENV);
		m.append(name);
		try{
			m = doTransaction(m);
			return m.getNextString();
		}catch(IOException e){}
		return null;
	}
	
	public String getRemoteHomeDir(){
		checkPermission();
		if(this.homedir != null) return this.homedir;
		try{
			getRemoteTempAndHomeDir();
			return this.homedir;
		}catch(IOException e){}
		return "./";
	}
	
	
	/**
	 * Each field of the reply is one path string; returns an empty array if the exchange fails.
	 */
	public String[] getRemoteClipboardFiles(){
		checkPermission();
		Message m = new Message(FTP_GET_REMOTE_CLIPB_FILES);
		
		try{
			m = doTransaction(m);
			
			String[] files = new String[m.length()];
			
			for(int i=0;i<files.length;i++){
				files[i] = (String)m.get(i);
			}
			
			return files;
		}catch(IOException e){}
		
		return new String[0];
	}
	
	
	private FTPVolume[] volumes = null;
	/**
	 * The result is cached after the first successful reply; on failure a single "/" volume is
	 * returned and not cached.
	 */
	public FTPVolume[] getRemoteVolumes(){
		checkPermission();
		if(this.volumes != null) return this.volumes;
		Message m = new Message(FTP_VOLUMES);
		try {
			System.out.println("[FTPController] Querying for remote volumes...");
			m = doTransaction(m);
			// Each volume takes four fields: name, path and two booleans, so for example 8 fields
			// give 2 volumes.
			int count = m.length()/4;
			volumes = new FTPVolume[count];
			for(int i = 0; i < count; i++){
				volumes[i] = new FTPVolume(
						m.getNextString(), 
						m.getNextString(), 
						m.getNextBoolean(), 
						m.getNextBoolean());				
				// Names and paths are converted to the non-Windows form before they are stored.
				volumes[i].name = PathUtil.makePathNonWindows(volumes[i].name);
				volumes[i].path = PathUtil.makePathNonWindows(volumes[i].path);
			}	
			return this.volumes;
		} catch (IOException e) {
			e.printStackTrace();
			return new FTPVolume[]{ new FTPVolume("/") };
		}
	}
	
	
	private String sep = null;
	/**
	 * Cached after the first reply; if the exchange fails, returns "/" without caching it.
	 */
	public String getRemoteSeparator(){
		checkPermission();
		if(this.sep != null) return this.sep;
		Message m = new Message(FTP_SEP);
		try {
			m = doTransaction(m);
			this.sep = (String) m.get(0);
			return this.sep;
		} catch (IOException e) {
			return "/";
		}
	}
	
	/**
	 * This call does not check permission first; it returns -1 if the exchange fails.
	 */
	public long getFileSize(String path){
		Message m = new Message(FTP_GETSIZE);
		m.append(path);
		try {
			m = doTransaction(m);
			return (Long)m.get(0);
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Each reply field is either a plain name string or a nested Message with seven values.
	 * Returns an empty array if the exchange fails.
	 */
	public FileEntry[] getRemoteDir(RemoteFile dir){
		checkPermission();
		Message m = new Message(FTP_DIR);
		m.append(dir.getRemotePath());
		try{
			m = doTransaction(m);
			
			FileEntry[] files = new FileEntry[m.length()];
			
			for(int i=0;i<files.length;i++){
				// The prefix check ignores case, so "|d:|docs" and "|D:|docs" both become the
				// folder "docs", with -1 for both numeric values.
				if(m.get(i) instanceof String){
					String name = (String)m.get(i);
					// directories are sent as "|D:|name"
					if(name.toLowerCase().startsWith("|d:|")){
						String dirname = name.substring(4);
						files[i] = new FileEntry(dirname,-1,-1,true,false,false,dir);
					}else{
						files[i] = new FileEntry(name,-1,-1,false,false,false,dir);
					}
				}else{
					Message mm = (Message)m.get(i);
					files[i] = new FileEntry(((String)mm.get(0)),((Long)mm.get(1)).longValue(),((Long)mm.get(2)).longValue(),((Boolean)mm.get(3)).booleanValue(),mm.getAsBoolean(4),mm.getAsBoolean(5),dir);
					// Folders always get size -1, and a last-modified time of 0 is changed to -1.
					if(files[i].folder){
						files[i].size = -1;
						if(files[i].lastmod==0)
							files[i].lastmod = -1;
					}
				}
			}
			
			return files;
		}catch(IOException e){}
		return new FileEntry[0];
	}
	
	/**
	 * Pending jobs; Putter and Getter take from these, and cancel calls remove from them by job
	 * ID.
	 */
	private final ObjectBuffer puts = new ObjectBuffer();
	private final ObjectBuffer gets = new ObjectBuffer();
	
	
	/**
	 * Behaves the same as the public addFileGetRequest except that clipfiles is passed on; Getter
	 * puts those paths on the local clipboard after the download.
	 */
	public int addFileGetRequestThenClip(
			int ID,
			String localdir,
			String remotedir,
			String remotefile,
			String[] clipfiles)
	{
		return addFileGetRequest(ID, localdir, remotedir, remotefile, clipfiles);
	}
	
	public int addFileGetRequest(
			int ID,
			String localdir,
			String remotedir,
			String remotefile)
	{
		return addFileGetRequest(ID, localdir, remotedir, remotefile, null);
	}
	
	/**
	 * Returns the job ID, or -1 when an equal request is already queued or running.
	 */
	private int addFileGetRequest(
			int ID,
			String localdir,
			String remotedir,
			String remotefile,
			String[] clipfiles)
	{
		checkPermission();
		Get get = new Get(ID);
		get.localdir = localdir;
		get.remotedir = remotedir;
		get.remotefile = remotefile;
		get.clipfiles = clipfiles;
		// Duplicates are found by the request text (directories and file name), not by ID. While
		// Getter is idle its current job has ID -1 with null fields.
		if(gets.contains(get)||getter.get.equals(get)){
			Debugger.info("File Get Request "+localdir+" <- "+remotedir+" ["+remotefile+"] ignored");
			return -1;
		}else{
			Debugger.info("File Get Request "+localdir+" <- "+remotedir+" ["+remotefile+"] added");
			gets.add(get);
			return get.ID;
		}
	}
	
	
	/**
	 * The paste flag tells Putter to send FTP_PASTE with the clipboard list after the upload; the
	 * ThenClip form sends FTP_CLIPBOARD_FILES instead.
	 */
	public int addFilePutRequestThenPaste(
			int ID,
			String localdir,
			String remotedir,
			String localfile,
			String[] clipboardfiles)
	{
		return addFilePutRequest(ID, localdir, remotedir, localfile, true,clipboardfiles);
	}
	public int addFilePutRequestThenClip(
			int ID,
			String localdir,
			String remotedir,
			String localfile,
			String[] clipboardfiles)
	{
		return addFilePutRequest(ID, localdir, remotedir, localfile, false,clipboardfiles);
	}
	
	public int addFilePutRequest(
			int ID,
			String localdir,
			String remotedir,
			String localfile
			)
	{
		return addFilePutRequest(ID, localdir, remotedir, localfile, false,null);
	}
	private int addFilePutRequest(
			int ID,
			String localdir,
			String remotedir,
			String localfile,
			boolean paste,
			String[] clipboardfiles)
	{
		checkPermission();
		Put put = new Put(ID);
		put.localdir = localdir;
		put.remotedir = remotedir;
		put.localfile = localfile;
		put.thenpaste =  paste;
		put.clipboardfiles = clipboardfiles;
		// Checks for duplicates the same way as gets: the same local dir, file and remote dir
		// means the same request, whatever its ID.
		if(puts.contains(put)||putter.put.equals(put)){
			Debugger.info("File Put Request "+localdir+" ["+localfile+"] -> "+remotedir+" ignored");
			return -1;
		}else{
			Debugger.info("File Put Request "+localdir+" ["+localfile+"] -> "+remotedir+" added");
			puts.add(put);
			return put.ID;
		}
	}
	
	/**
	 * One queued download; ID is used for progress, completion and cancelling, while toString is
	 * used for equality.
	 */
	class Get {
		final int ID;
		String localdir;
		String remotedir;
		String remotefile;
		String[] clipfiles;
		public Get(int ID) {
			this.ID = ID;
		}
		
		public boolean equals(Object o){
			if(o instanceof Get) return equals((Get) o);
			return super.equals(o);
		}
		
		/**
		 * Two Gets are equal when their toString texts match, so ID and clipfiles are not
		 * compared.
		 */
		public boolean equals(Get g){
			return toString().equals(g.toString());
		}
		
		public String toString(){
			return "File Get Request "+localdir+" <- "+remotedir+" ["+remotefile+"]";
		}
	}
	class Put {
		final int ID;
		String localdir;
		String remotedir;
		String localfile;
		boolean thenpaste = false;
		String[] clipboardfiles;
		public Put(int ID) {
			this.ID = ID;
		}
		
		public boolean equals(Object o){
			if(o instanceof Put) return equals((Put)o);
			return super.equals(o);
		}
		/**
		 * As with Get, thenpaste and clipboardfiles take no part in equality.
		 */
		public boolean equals(Put p){
			return toString().equals(p.toString());
		}
		
		public String toString(){
			return "File Put Request "+localdir+" ["+localfile+"] -> "+remotedir;
		}
	}
	
	/**
	 * Key object for removing from a queue by ID; it matches any Put or Get with the same ID,
	 * whatever its other fields.
	 */
	private class PutIdObject {
		final int ID;
		public PutIdObject(int ID) {
			this.ID = ID;
		}
		public boolean equals(Object o){
			if (o instanceof Put){
				Put put=(Put)o;
				return ID == put.ID;
			}else{
				Get put=(Get)o;
				return ID == put.ID;
			}
		}
	}
	


	private Getter getter;
	private Putter putter;
	
	
	
	
	/**
	 * A one-element array so FTPUtil.putFile and cancelPut share one flag; Putter sets it back to
	 * false after each upload.
	 */
	private final boolean put_cancel[] = new boolean[]{false};
	
	/**
	 * Removes a queued upload by ID, and if it is the one in progress, raises the flag that
	 * putFile watches.
	 */
	public void cancelPut(int jobID){
		System.out.println("[FTPController] Request to cancel put "+jobID);
		checkPermission();
		System.out.println("[FTPController] Ready to cancel put "+jobID);
		puts.remove(new PutIdObject(jobID));
		System.out.println("[FTPController] "+putter.put.ID+" vs "+jobID);
		if(putter.put.ID == jobID){
			System.out.println("[FTPController] Cancelling current put "+jobID);
			put_cancel[0] = true;
		}
	}

	/**
	 * A queued download is just removed. A running one is cancelled with an FTP_CANCELDOWNLOAD
	 * control request, so the caller does not wait for its reply.
	 */
	public void cancelGet(int jobID){
		System.out.println("[FTPController] Request to cancel get "+jobID);
		checkPermission();
		System.out.println("[FTPController] Ready to cancel get "+jobID);
		gets.remove(new PutIdObject(jobID));
		System.out.println("[FTPController] "+getter.get.ID+" vs "+jobID);
		if(getter.get.ID == jobID){
			System.out.println("[FTPController] Cancelling current get "+jobID);
			new DownloadCanceler().start(); // the cancel request is sent from its own thread
		}
	}
	
	private class DownloadCanceler extends Thread{
		public void run(){
			try {
				Message m = new Message(FTP_CANCELDOWNLOAD);
				m = doTransaction(m);
			} catch (IOException e) {}
		}
	}
	

	/**
	 * Fetches a file outside the queue, from the start, with an empty local directory and the
	 * fixed job ID 999999. Holding get_out makes it wait for any download in progress.
	 */
	public void doImmediateFileGet(String remotedir,String remotefile, ImmediateFileTransferListener listener)throws IOException{
		Message m = new Message(FTP_REQUESTFILE_FROMSTART);
		m.append(""); // no local directory
		m.append(remotedir);
		m.append(remotefile);
		synchronized(get_out){
			get_out.write(m);
			FTPUtil.receiveFile(999999,get_in, gui, listener);
		}
	}
	
	/**
	 * Takes downloads one at a time: sends the request, receives the file on the same locked
	 * channel, then updates the clipboard and progress.
	 */
	class Getter extends Thread {
		Get get = new Get(-1);
		public void run(){
			Message m;
			try{
				while(!terminated){
					// Resetting to ID -1 before waiting keeps add and cancel calls from matching
					// the job that just finished.
					get = new Get(-1);
					get = (Get) gets.next();
					m = new Message(FTP_REQUESTFILE);
					m.append(get.localdir);
					m.append(get.remotedir);
					m.append(get.remotefile);
					synchronized(get_out){
						get_out.write(m);
						FTPUtil.receiveFile(get.ID,get_in,gui);
					}
					// Clipboard errors are swallowed so the loop goes on to the next job.
					try{
						if(get.clipfiles != null){
							ArrayList<File> files = new ArrayList<File>();
							for(int i=0;i<get.clipfiles.length;i++)
								files.add(new File(get.clipfiles[i]));
							ClipboardUtil.setClipboardAsFiles(files);
						}
					}catch(Exception e){
					}
					// The final progress update is sent only when no more downloads are queued;
					// the false flag marks the download direction.
					if(!gets.hasNext()){
						gui.updateFTPProgress(get.ID,false,null,null,0,0,0);// end here
					}
					gui.updateFTPJobFinished(get.ID);
				}
			}catch(Throwable t){
				t.printStackTrace();
			}
			
		}
	}

	/**
	 * Takes uploads one at a time and then sends any paste or clipboard list, followed by a finish
	 * notification that carries the job ID.
	 */
	class Putter extends Thread {
		Put put = new Put(-1);
		public void run(){
			try{
				Message m;
				while(!terminated){
					put = new Put(-1);
					put = (Put) puts.next();
					

					if(getFTPVersion() < 200200){// server does not accept CRC wait mechanisms if version < 2.2.0
						FTPUtil.putFile(put.ID,getFTPVersion(),null,put_out,put.localdir,put.remotedir,put.localfile,put_cancel, gui, maxFileTransferSize);
					}else{
						FTPUtil.putFile(put.ID,getFTPVersion(),utilserver,put_out,put.localdir,put.remotedir,put.localfile,put_cancel, gui, maxFileTransferSize);
					}
					// Clears any cancel request so that it cannot carry over to the next upload.
					put_cancel[0] = false;
					
					if(put.thenpaste){
						m = new Message(FTP_PASTE);
						for(int i=0;i<put.clipboardfiles.length;i++){
							m.append(put.clipboardfiles[i]);
						}
						put_out.write(m);
					}else if(put.clipboardfiles!=null){
						m = new Message(FTP_CLIPBOARD_FILES);
						for(int i=0;i<put.clipboardfiles.length;i++){
							m.append(put.clipboardfiles[i]);
						}
						put_out.write(m);
					}
					// InputController handles this message type by calling
					// controller.ftpJobFinished with the ID.
					m = new Message(FTP_NOTIFY_ME_WHEN_FINISHED);
					m.append(put.ID);
					put_out.write(m);
				}
			}catch(Throwable t){
				t.printStackTrace();
			}
		}
	}

	/**
	 * Called when an upload completes; the final progress update, with the true flag for uploads,
	 * is sent only when the puts queue is empty.
	 */
	public void ftpJobFinished(int id) {
		if(!puts.hasNext())
			gui.updateFTPProgress(id,true,null,null,0,0,0);// end here
		gui.updateFTPJobFinished(id);
	}
		
	
}
