/*
 * Implements a remote file system over a MachineStream. Control messages go through a transaction
 * client on stream channel 7770, while each upload or download gets its own channel from a
 * rotating pool, and a FileMirror moves the file data over that channel. A transfer first sends a
 * request naming the channel and the remote path, then attaches a FileMirror to the same channel
 * and blocks until it finishes. Progress callbacks go to the caller's FSProgress. If that throws
 * FSTransferCancelled, the mirror is cancelled and one cancellation message for the channel is
 * sent.
 */
package com.syrorio.shelp.proxy.techclient;

import com.syrorio.shelp.mdupload.fs.AbstractTechFS;
import com.syrorio.shelp.mdupload.fs.FSProgress;
import com.syrorio.shelp.mdupload.fs.FSTransferCancelled;
import com.syrorio.shelp.mdupload.fs.GFile;
import com.syrorio.shelp.mdupload.fs.LocalFS;
import com.syrorio.shelp.util.MachineStream;

import java.io.File;
import java.io.IOException;

import utils.files.FileMirror;
import utils.files.FileMirrorListener;
import utils.message.BasicMTTransactionClient;
import utils.message.Message;
import utils.progtools.Lock;

public class RAClient extends AbstractTechFS {

	/**
	 * Defaults to true; in this class it is only set and read through setSecure and isSecure.
	 */
	boolean secure = true;
	
	MachineStream ms;
	
	BasicMTTransactionClient client;
	
	@Override
	public String toString() {
		return "RAClient "+ms;
	}
	
	public RAClient(MachineStream ms) {
		this.ms = ms;
		// Channel 7770 carries both one-way sends and request/reply transactions, while file data
		// goes over separate channels picked by getNextFM.
		client = new BasicMTTransactionClient(ms.in.getInputStream((short)7770, "RAClientMachineStream"), ms.out.getOutputStream((short)7770));
	}
	
	public void setSecure(boolean b) {
		secure = b;
	}

	public boolean isSecure() {
		return secure;
	}
	
	public void shutdown(String reason) {
		ms.shutdown(reason);
	}
	
	@Override
	protected void sendMessage(Message m) throws Exception {
		client.doSend(m);
	}

	@Override
	protected Message transactMessage(Message m) throws Exception {
		return client.doTransaction(m);
	}
	
	// Channels for file mirror transfers, cycling through 10000-19999
	Lock fmLOCK = new Lock();
	short nextFM = 10000;
	/**
	 * Returns the current channel and advances the counter under fmLOCK, so concurrent callers get
	 * different numbers. After 19999 it wraps back, so a call that returns 19999 leaves nextFM at
	 * 10000; the whole range fits in a short, whose maximum is 32767.
	 */
	private short getNextFM() {
		short myChannel;
		synchronized (fmLOCK) {
			myChannel = nextFM++;
			if (nextFM>=20000)
				nextFM = 10000;
		}
		return myChannel;
	}
	
	
	@Override
	public GFile uploadIntoDir(File local, GFile remoteDir, final FSProgress progress) throws IOException {
		
		System.out.println("[RAClientFS] Upload "+local+" to "+remoteDir.path());
		
		try {
			
			// The remote result path is worked out up front from the local file's name relative to
			// its parent, placed under remoteDir, and it is what gets returned once the mirror
			// finishes.
			GFile remote = GFile.getFileRelativeTo(LocalFS.getFile(local.getParentFile()), LocalFS.getFile(local), remoteDir);
			
			short chan = getNextFM();
			
			Message m = new Message(1589723191);
			m.append(chan);
			m.append(remoteDir.toMessage(this));
			// The request goes out first so the far side learns which channel and target directory
			// to use before data arrives on that channel.
			sendMessage(m);
			System.out.println("[RAClientFS] Sent upload request");
			
			FileMirror mirror = FileMirror.putFileIntoDir(
					ms.in.getInputStream(chan, "RAClientFileUpload"), 
					ms.out.getOutputStream(chan), 
					local, 
					new FileMirrorListener() {
						@Override
						public void fileReceived(FileMirror mirror, File file, String relpath) {
						}
						// Kept per transfer so that later progress callbacks that also hit
						// cancellation send only one cancel message.
						boolean sentCancellation = false;
						@Override
						public void transferredBytes(FileMirror mirror, long count) throws IOException {
							// Uploads report progress as bytes transferred. A cancellation from
							// the caller cancels the local mirror and sends message 1589723200
							// with the channel, and errors from that send are ignored.
							try {
								if (progress!=null)
									progress.transferredBytes(count);	
							} catch (FSTransferCancelled x) {
								System.out.println("[RAClient] Cancelling transfer "+mirror);
								mirror.cancelTransfer();
								if (sentCancellation==false) {
									sentCancellation = true;
									Message m = new Message(1589723200);
									m.append(chan);
									try { RAClient.this.sendMessage(m);} catch (Exception x2) {}
								}
							}
						}
						@Override
						public void processedBytes(FileMirror mirror, long count) {
						}
					});
			
			// Blocks until the mirror ends, then checkForFailures raises any transfer error, which
			// the catch wraps in an IOException naming the file.
			mirror.waitForFinish();
			
			mirror.checkForFailures();
			
			return remote;
			
		} catch (Exception x) {
			IOException io = new IOException("Unable to upload file "+local.getName());
			io.initCause(x);
			throw io;
		}
		
	}

	@Override
	public File downloadIntoDir(File localDir, GFile remoteFileOrDir, final FSProgress progress) throws IOException {
		
		System.out.println("[RAClientFS] Download "+remoteFileOrDir.path()+" to "+localDir);
		
		try {
			
			// The returned path is the remote item's name under localDir.
			File localFile = new File(localDir, remoteFileOrDir.name);
			
			short chan = getNextFM();
			
			Message m = new Message(1589723192);
			m.append(chan);
			m.append(remoteFileOrDir.toMessage(this));
			sendMessage(m);
			System.out.println("[RAClientFS] Sent download request");
			
			FileMirror mirror = FileMirror.getFileIntoDir(
					ms.in.getInputStream(chan, "RAClientFileDownload"), 
					ms.out.getOutputStream(chan), 
					localDir, 
					false,
					new FileMirrorListener() {
						@Override
						public void fileReceived(FileMirror mirror, File file, String relpath) {
						}
						@Override
						public void transferredBytes(FileMirror mirror, long count) {}

						boolean sentCancellation = false;
						@Override
						public void processedBytes(FileMirror mirror, long count) throws IOException {
							// Downloads hook processedBytes rather than transferredBytes;
							// otherwise the cancellation handling matches the upload.
							try {
								if (progress!=null)
									progress.transferredBytes(count);	
							} catch (FSTransferCancelled x) {
								System.out.println("[RAClient] Cancelling transfer "+mirror);
								mirror.cancelTransfer();
								if (sentCancellation==false) {
									sentCancellation = true;
									Message m = new Message(1589723200);
									m.append(chan);
									try { RAClient.this.sendMessage(m);} catch (Exception x2) {}
								}
							}
						}
					});
				
			mirror.waitForFinish();
			
			mirror.checkForFailures();
			
			return localFile;
			
		} catch (Exception x) {
			IOException io = new IOException("Unable to download file "+remoteFileOrDir.name);
			io.initCause(x);
			throw io;
		}
	}
}
