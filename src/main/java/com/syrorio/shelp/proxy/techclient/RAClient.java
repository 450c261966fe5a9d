/*
 * Gives file access to a remote machine over one MachineStream. Short control messages travel
 * through a multi-transaction client on stream channel 7770. Each file transfer gets its own
 * channel number on the same stream. An upload or download first sends a request naming that
 * channel and the remote path, then runs a FileMirror on the channel and blocks until it finishes.
 * The byte count is reported once, at the end, and any failure is rethrown as an IOException.
 */
package com.syrorio.shelp.proxy.techclient;

import com.syrorio.shelp.mdupload.fs.AbstractTechFS;
import com.syrorio.shelp.mdupload.fs.FSProgress;
import com.syrorio.shelp.mdupload.fs.GFile;
import com.syrorio.shelp.mdupload.fs.LocalFS;
import com.syrorio.shelp.util.MachineStream;

import java.io.File;
import java.io.IOException;

import utils.files.FileMirror;
import utils.message.transaction.multi.BasicMTTransactionClient;
import valriza.message.Message;
import utils.progtools.Lock;

public class RAClient extends AbstractTechFS {
	MachineStream ms;
	BasicMTTransactionClient client;

	/**
	 * Guards nextFM so that concurrent transfers calling getNextFM never receive the same channel
	 * from one increment.
	 */
	Lock fmLOCK = new Lock();
	short nextFM = 10000;
	/**
	 * Returns channels in the range 10000 to 19999, in a cycle: after 19999 is handed out, nextFM
	 * reaches 20000 and resets to 10000, so numbers repeat only after 10000 transfers.
	 */
	private short getNextFM() {
		synchronized(fmLOCK) {
			short myChannel = nextFM;
			nextFM++;
			if (nextFM>=20000) {
				nextFM=10000;
			}
			return myChannel;
		}
	}

	@Override
	public String toString() {
		return "RAClient "+ms;
	}

	public RAClient(MachineStream ms) {
		this.ms = ms;
		// Channel 7770 carries every request and reply; per-transfer channels come from getNextFM
		// and stay clear of it.
		client = new BasicMTTransactionClient(ms.in.getInputStream((short)7770, "RAClientMachineStream"), ms.out.getOutputStream((short)7770));
	}

	/**
	 * False once the technician has been told the connection to the machine is not secure.
	 */
	boolean secure = true;

	public void setSecure(boolean value) {
		secure = value;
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

	@Override
	public GFile uploadIntoDir(File local, GFile remoteDir, FSProgress progress) throws IOException {
		System.out.println("[RAClientFS] Upload "+local+" to "+remoteDir.path());
		try {
			// The remote path is worked out locally from the file's position in its parent
			// directory, so it is returned without asking the machine.
			GFile remote = GFile.getFileRelativeTo(LocalFS.getFile(local.getParentFile()), LocalFS.getFile(local), remoteDir);

			short chan = getNextFM();

			// upload request
			Message m = new Message(1589723191);
			// The channel is sent first so the machine knows where to open its side of the mirror
			// before any file data flows.
			m.append(chan);
			m.append(remoteDir.toMessage(this));
			sendMessage(m);

			System.out.println("[RAClientFS] Sent upload request");
			FileMirror mirror = FileMirror.putFileIntoDir(ms.in.getInputStream(chan, "RAClientFileUpload"), ms.out.getOutputStream(chan), local);

			// Blocks until the whole transfer is done, so progress gets a single total rather than
			// running updates.
			mirror.waitForFinish();
			if (progress!=null) progress.transferredBytes(mirror.getTotalBytesTransferred());

			return remote;
		} catch(Exception x) {
			// Whatever failed, the request, the mirror or the wait, the caller sees only this
			// IOException, with the real error as its cause.
			IOException io = new IOException("Unable to upload file "+local.getName());
			io.initCause(x);
			throw io;
		}
	}

	@Override
	public File downloadIntoDir(File localDir, GFile remoteFileOrDir, FSProgress progress) throws IOException {
		System.out.println("[RAClientFS] Download "+remoteFileOrDir.path()+" to "+localDir);
		try {
			// The expected local result is computed from the remote name, not read from what the
			// mirror actually wrote.
			File localFile = new File(localDir, remoteFileOrDir.name);

			short chan = getNextFM();

			// download request
			Message m = new Message(1589723192);
			m.append(chan);
			m.append(remoteFileOrDir.toMessage(this));
			sendMessage(m);

			System.out.println("[RAClientFS] Sent download request");
			FileMirror mirror = FileMirror.getFileIntoDir(ms.in.getInputStream(chan, "RAClientFileDownload"), ms.out.getOutputStream(chan), localDir, false);

			mirror.waitForFinish();
			if (progress!=null) progress.transferredBytes(mirror.getTotalBytesTransferred());

			return localFile;
		} catch(Exception x) {
			IOException io = new IOException("Unable to download file "+remoteFileOrDir.name);
			io.initCause(x);
			throw io;
		}
	}

}
