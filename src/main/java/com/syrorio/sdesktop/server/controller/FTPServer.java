package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerPart;
import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.sdesktop.util.FTPUtil;
import com.syrorio.sdesktop.util.FTPUtilServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

import utils.message.MessageReader;
import utils.message.MessageWriter;
import valriza.message.Message;

/**
 * The file transfer end of the session (see FTPController). Channel 1 answers requests (folders,
 * volumes, rename, delete, CRCs), channel 2 sends the files the technician gets, channel 3
 * receives the files the technician puts, and channels 4 and 5 carry the restart point queries
 * of FTPUtilServer in each direction.
 */
public class FTPServer extends Thread implements MSG, GC, ServerPart {

	private static final int VERSION = 200200;

	private final SDesktopServerInstance instance;
	private final MessageReader min, getIn, putIn;
	private final MessageWriter mout, getOut;
	private final FTPUtilServer utilserver;
	private final InputServer pasty;
	private final long maxFileTransferSize;
	private final boolean[] cancelGet = new boolean[] { false };
	private volatile boolean die = false;

	public FTPServer(SDesktopServerInstance instance, SDesktopServerController controller, InputStream in, OutputStream out,
			InputStream in2, OutputStream out2, InputStream in3, OutputStream out3, InputStream in4, OutputStream out4,
			InputStream in5, OutputStream out5, InputServer pasty, long maxFileTransferSize) {
		super("FTPServer");
		this.instance = instance;
		this.min = new MessageReader(in);
		this.mout = new MessageWriter(out);
		this.getIn = new MessageReader(in2);
		this.getOut = new MessageWriter(out2);
		this.putIn = new MessageReader(in3);
		new MessageWriter(out3);
		this.utilserver = new FTPUtilServer(new MessageReader(in4), new MessageWriter(out4), new MessageReader(in5), new MessageWriter(out5));
		this.pasty = pasty;
		this.maxFileTransferSize = maxFileTransferSize;
	}

	public void die() {
		die = true;
	}

	public void start() {
		super.start();
		daemon("FTPServer-Get", this::serveGets);
		daemon("FTPServer-Put", this::servePuts);
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private void serveGets() {
		try {
			while (!die) {
				Message m = getIn.read();
				cancelGet[0] = false;
				String clientDir = m.getAsString(0), dir = m.getAsString(1), file = m.getAsString(2);
				if (m.getType() == FTP_REQUESTFILE_FROMSTART)
					FTPUtil.putFileNoRestart(0, VERSION, utilserver, getOut, dir, clientDir, file, cancelGet, null, maxFileTransferSize);
				else
					FTPUtil.putFile(0, VERSION, utilserver, getOut, dir, clientDir, file, cancelGet, null, maxFileTransferSize);
			}
		} catch (IOException e) {
			System.out.println("[FTPServer] " + e);
		}
	}

	private void servePuts() {
		try {
			while (!die)
				FTPUtil.receiveFile(0, putIn, pasty);
		} catch (IOException e) {
			System.out.println("[FTPServer] " + e);
		}
	}

	public void run() {
		Message m = null;
		try {
			while (!die) {
				m = min.read();
				mout.write(answer(m));
			}
		} catch (IOException e) {
			System.out.println("[FTPServer] " + e);
		} catch (Throwable e) {
			System.out.println("(FTP Server) LAST MESSAGE:" + m);
			e.printStackTrace();
		}
		instance.died();
	}

	private Message answer(Message m) throws IOException {
		int type = m.getType();
		Message r = new Message(type);
		if (type == FTP_GETVERSION) {
			r = new Message(FTP_RETURNVERSION);
			r.append(2.0);
			r.append(2.0);
		} else if (type == FTP_VOLUMES) {
			for (File root : File.listRoots()) {
				r.append(root.getPath());
				r.append(root.getPath());
				r.append(false);
				r.append(false);
			}
			String home = System.getProperty("user.home");
			r.append(new File(home).getName());
			r.append(home);
			r.append(false);
			r.append(true);
		} else if (type == FTP_SEP) {
			r.append(File.separator);
		} else if (type == FTP_DIR) {
			File[] files = new File(m.getAsString(0)).listFiles();
			if (files != null) {
				for (File f : files) {
					Message e = new Message();
					e.append(f.getName());
					e.append(f.isDirectory() ? -1L : f.length());
					e.append(f.lastModified());
					e.append(f.isDirectory());
					e.append(f.isHidden());
					e.append(false);
					r.append(e);
				}
			}
		} else if (type == FTP_CANCELDOWNLOAD) {
			cancelGet[0] = true;
		} else if (type == FTP_GETCRC) {
			r.append(crc(new File(m.getAsString(0), m.getAsString(1)), m.getAsLong(2), m.getAsLong(3)));
		} else if (type == FTP_DELETEFILE) {
			FTPUtil.deleteFiles(new File(m.getAsString(0), m.getAsString(1)));
		} else if (type == FTP_TEMPHOMEFOLDER) {
			r.append(System.getProperty("java.io.tmpdir"));
			r.append(System.getProperty("user.home"));
		} else if (type == FTP_GET_REMOTE_CLIPB_FILES) {
			try {
				for (Object f : ClipboardUtil.getClipboardAsFiles())
					r.append(((File) f).getAbsolutePath());
			} catch (Exception x) {
				// no files on the clipboard
			}
		} else if (type == FTP_NEWFOLDER) {
			new File(m.getAsString(0), m.getAsString(1)).mkdirs();
		} else if (type == FTP_RENAMEFILE) {
			new File(m.getAsString(0), m.getAsString(1)).renameTo(new File(m.getAsString(0), m.getAsString(2)));
		} else if (type == FTP_GETSIZE) {
			r.append(new File(m.getAsString(0)).length());
		} else if (type == FTP_GET_REMOTE_ENV) {
			r.append(System.getenv(m.getAsString(0)));
		} else {
			r = new Message(ERROR_UNRECOGNISED);
		}
		return r;
	}

	private static int crc(File f, long start, long length) {
		CRC32 crc = new CRC32();
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			raf.seek(start);
			byte[] buf = new byte[65536];
			long left = length;
			int n;
			while (left > 0 && (n = raf.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
				crc.update(buf, 0, n);
				left -= n;
			}
		} catch (IOException x) {
			return -1;
		}
		return (int) crc.getValue();
	}
}
