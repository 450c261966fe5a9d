/*
 * Runs as a thread that reads messages from the remote connection and applies the clipboard ones:
 * text is exchanged as UTF-8 strings compressed with CompressionUtil, and a packet stream opened
 * by CLIP_PACKETS_START is written as files under saveDir. For outgoing data, sendClipboard first
 * tries to read the local clipboard as files and, once the user confirms, queues put requests
 * through the controller. If reading files throws, it sends the clipboard text instead.
 * fetchClipboard either queues get requests for the remote clipboard files into the local temp
 * folder or asks for remote text. The fields lastFilesSent, filesWereSent and lastStringSent are
 * shared by ignoreCurrentClipboard and sendClipboard so the same file list is not offered twice.
 */
package com.syrorio.sdesktop.client.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.utils.CompressionUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import valriza.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;

public class ClipboardController extends Thread implements GC,MSG
{
	Controller controller;
	ClientUserInterface gui;
	MessageReader min;
	MessageWriter mout;
	/**
	 * When null, a CLIP_PACKETS_START message returns at once, and the packet messages that follow
	 * match no branch of handleMessage.
	 */
	volatile File saveDir;
	public void log(String msg,String details){}
	public ClipboardController(Controller controller,ClientUserInterface gui,
			MessageReader min,MessageWriter mout)
	{
		this.controller=controller;
		this.gui=gui;
		this.min=min;
		this.mout=mout;
	}
	/**
	 * Reads and dispatches one message per pass until a read fails. handleMessage may read further
	 * messages itself, so m is only the last message read here.
	 */
	public void run()
	{
		Message m=null;
		try{
			while (true)
			{
				m=min.read();
				handleMessage(m);
			}
		}
		catch (IOException e)
		{
			log("Connection terminated","The connection to the remote machine has been terminated.");
			if (CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL)
			{
				System.out.println("(Clipboard Controller) LAST MESSAGE:"+m);
				e.printStackTrace();
			}
			else System.out.println("[ClipboardController] "+e);
		}
		catch (Throwable e)
		{
			System.out.println("(Clipboard Controller) LAST MESSAGE:"+m);
			e.printStackTrace();
		}
	}
	/**
	 * The path is built by plain concatenation, so folder must end with a separator; the caller
	 * passes the absolute save path plus separatorChar.
	 */
	private void newClipboardFolder(String folder,String s) throws IOException
	{
		String orig=s;
		File f = new File(folder+s);
		// Checked before mkdirs so a name such as "..\x" that resolves outside the save folder
		// creates nothing.
		checkInsideFolder(folder,f);
		f.mkdirs();
	}	
	private static void checkInsideFolder(String folder,File f) throws IOException
	{
		String base = new File(folder).getCanonicalPath();
		String path = f.getCanonicalPath();
		// The trailing separator keeps a sibling such as /tmp/save2 from passing as inside
		// /tmp/save.
		String prefix = base.endsWith(File.separator) ? base : base+File.separator;
		if (!path.equals(base) && !path.startsWith(prefix))
			throw new IOException("Clipboard file outside of target folder: "+f);
	}
	private OutputStream getClipboardStream(String folder,String s) throws IOException
	{
		String orig=s;
		File f = new File(folder+s);
		// With no separator, sep is -1, so pre is empty and name is the whole string.
		int sep=orig.lastIndexOf(File.separatorChar);
		String pre=orig.substring(0,sep+1);
		String name=orig.substring(sep+1);
		int n=1;
		// Picks a free name instead of overwriting. For "d/b.txt", the first clash tries "d/Copy
		// of b.txt" (n is 1), the next tries "d/Copy (2) of b.txt", and so on.
		while (f.exists())
		{
			if (n==1) s=pre+"Copy of "+name;
			else s=pre+"Copy ("+n+") of "+name;
			f = new File(folder+s);
			n++;
		}
		// The folder check runs on the final, possibly renamed, file.
		checkInsideFolder(folder,f);
		return new BufferedOutputStream(new FileOutputStream(f));
	}
	public void sendFilesAndPaste(List files)
	{
		try
		{
			sendFilesAndPaste(files,true);
		}
		catch (Exception e)
		{
			e.printStackTrace();//TODO: handle
		}
	}
	
	/**
	 * Each file gets its own put request into the remote temp folder. Only the request for the
	 * last file carries rfiles, the array of every remote path, and it decides between paste and
	 * clip.
	 */
	private void sendFilesAndPaste(List files,boolean paste) throws Exception
	{
		String[] rfiles=new String[files.size()];
		for (int i=0;i<files.size();i++)
		{
			File file = (File)files.get(i);
			String localfile = file.getName();
			String localdir = file.getCanonicalPath();
			String remotedir = controller.getRemoteTempDir();
			rfiles[i]=remotedir+"/"+localfile;
			// Cuts the file name off the canonical path, leaving the folder with its trailing
			// separator, e.g. /home/u/doc.txt gives /home/u/.
			localdir=localdir.substring(0,localdir.length()-localfile.length());
			if (i==files.size()-1)
			{
				if (paste) controller.addPutThenPasteRequest(-1,localdir, remotedir,localfile,rfiles);
				else controller.addPutThenClipRequest(-1,localdir, remotedir,localfile,rfiles);
			}
			else
			{
				controller.addPutRequest(-1,localdir,remotedir,localfile);
			}
		}
	}
	
	List lastFilesSent=null;
	boolean filesWereSent=true;
	String lastStringSent=null;
	/**
	 * Marks the current clipboard as already handled, so a later sendClipboard does not offer the
	 * same files. When no file list can be read, the text is remembered instead.
	 */
	public void ignoreCurrentClipboard()
	{
		try
		{
			List files = ClipboardUtil.getClipboardAsFiles();
			lastFilesSent=files;
			filesWereSent=true;
		}
		catch (Exception x)
		{
			try
			{
				String data = ClipboardUtil.getClipboardAsText();
				lastStringSent=data;
			}
			catch (Exception e)
			{
			}
		}
	}
	public boolean sendClipboardAndPaste()
	{
		return sendClipboard(true);
	}
	public boolean sendClipboard()
	{
		return sendClipboard(false);
	}
	/**
	 * Returns false when the same file list is skipped or when the text fallback fails. It returns
	 * true otherwise, even if the user declines to send the files.
	 */
	private boolean sendClipboard(boolean paste)
	{
		try
		{
			//try to get the clipboard
			List files = ClipboardUtil.getClipboardAsFiles();
			
			// Lists are compared in order by canonical path. A repeat is skipped if it was already
			// sent or if this is a paste request; a declined list is offered again only on a plain
			// send.
			if (lastFilesSent!=null && files.size()==lastFilesSent.size())
			{
				boolean miss=false;
				for (int i=0;i<files.size();i++)
				{
					File f1=(File)files.get(i);
					File f2=(File)lastFilesSent.get(i);
					if (!f1.getCanonicalPath().equals(f2.getCanonicalPath()))
						miss=true;
				}
				if (!miss)
				{
					//same files as last time
					if (filesWereSent || paste)
					{
						//has already been asked
						return false;
					} 
				}
			}
			lastFilesSent=files;
			lastStringSent=null;
			
			// The answer is recorded in filesWereSent, which decides whether a later identical
			// list is offered again.
			if (SHGlassOptionPane.showConfirmDialog(
				gui.getParentFrame(),
				Language.get("SEND_CLIPFILES_TO_REMOTE_MACHINE"),
				Language.get("SEND_CLIPFILES_TO_REMOTE_MACHINE_TITLE"),
				ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"),
				Language.get("YES")))
			{
				filesWereSent=true;
				sendFilesAndPaste(files,paste);
			}
			else
			{
				filesWereSent=false;
			}
		}
		catch (Exception x)
		{
			// Reached when reading the clipboard as files throws. Paste requests use
			// CLIP_PUTSTRING_AND_PASTE instead of CLIP_PUTSTRING.
			try
			{
				//no files available, so send whatever is available as text (if anything)
				Message m = new Message(CLIP_PUTSTRING);
				if (paste)
				{
					m=new Message(CLIP_PUTSTRING_AND_PASTE);
				}
				String data = ClipboardUtil.getClipboardAsText();
				byte[] compressedData = CompressionUtil.compressString(data,"UTF-8");
				if (lastStringSent!=null && lastStringSent.equals(data))
				{
					data=null;
				}
				lastStringSent=null;
				m.append(compressedData);
				mout.write(m);
				gui.setTopLeftGreyOverlay(Language.get("CLIPBOARD_SENT"),2000);
			}
			catch (Exception e)
			{
				//no compatible clipboard data
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	/**
	 * When textOnly is set, the remote file list is never requested. An empty list sends
	 * CLIP_GETSTRING, and the reply arrives as CLIP_PUTSTRING in handleMessage.
	 */
	public void fetchClipboard(boolean textOnly)
	{
		try
		{
			System.out.println("[ClipboardController] Fetch remote clipboard requested: "+textOnly);
			String[] files = new String[0];
			if (!textOnly) files = controller.getRemoteClipboardFiles();
			if (files.length==0)
			{
				System.out.println("[ClipboardController] Sending GetString request");
				Message m = new Message(CLIP_GETSTRING);
				mout.write(m);
			}
			else
			{
				String tmpdir = System.getProperty("java.io.tmpdir");
				if (!tmpdir.endsWith(File.separator))
					tmpdir=tmpdir+File.separator;
				String[] localfiles=new String[files.length];
				for (int i=0;i<files.length;i++)
				{
					// Remote paths may use either separator, so the later one splits the path. For
					// example, "C:\tmp\a.txt" gives dir "C:\tmp\" and file "a.txt".
					int end = Math.max(files[i].lastIndexOf('/'),files[i].lastIndexOf('\\'));
					String dir=files[i].substring(0,end+1);
					String file=files[i].substring(end+1);
					// All fetched files go flat into the temp folder. The last request carries the
					// full localfiles array.
					localfiles[i]=tmpdir+file;
					if (i==files.length-1)
					{
						controller.addGetThenClipRequest(-1, tmpdir, dir, file, localfiles);
					}
					else controller.addGetRequest(-1,tmpdir, dir,file);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();//TODO: handle?
		}
	}
	/**
	 * Runs on the reader thread. For a packet stream it reads from min itself until
	 * CLIP_PACKETS_END.
	 */
	public void handleMessage(Message m) throws IOException
	{
		int type = m.getType();
		if (type==CLIP_PUTSTRING)
		{
			System.out.println("[ClipboardController] Handling putstring from remote machine.");
			if (CentralDebugging.MSG_VERBOSE) System.out.println("CLIP_PUTSTRING "+m);
			//put something into the local clipboard
			byte[] bytes = (byte[])m.get(0);
			if (bytes!=null) System.out.println("[ClipboardServer] Got "+bytes.length+" data from the clipboard");
			else System.out.println("[ClipboardServer] Got no (null) data from the clipboard");
			String data = CompressionUtil.decompressString(bytes,"UTF-8");
			if (data!=null)
			{
				System.out.println("[ClipboardServer] Decompressed to "+data.length()+" bytes of text data.");
			}
			else System.out.println("[ClipboardServer] Error decompressing text data from clipboard.");
			ClipboardUtil.setClipboardAsText(data);
			gui.setTopLeftGreyOverlay(Language.get("CLIPBOARD_RECEIVED"),2000);
		}
		else if (type==CLIP_GETSTRING)
		{
			System.out.println("[ClipboardController] Handling getstring from remote machine.");
			if (CentralDebugging.MSG_VERBOSE) System.out.println("CLIP_GETSTRING "+m);
			//send back the content of the clipboard
			try
			{
				// Answers a CLIP_GETSTRING with a CLIP_PUTSTRING holding the local text. If
				// reading or compressing fails, no reply is sent.
				String data = ClipboardUtil.getClipboardAsText();
				byte[] compressedData = CompressionUtil.compressString(data,"UTF-8");
				m = new Message(CLIP_PUTSTRING);
				m.append(compressedData);
				mout.write(m);
			}
			catch (Exception e)
			{
				//no compatible clipboard data
			}
		}
		else if (type==CLIP_PACKETS_START)
		{
			if (CentralDebugging.MSG_VERBOSE) System.out.println("CLIP_PACKETS_START "+m);
			//save remote files from a remote clipboard into the folder asked for in saveRemoteClipboard
			File savedir = saveDir;
			if (savedir==null) return;
			System.out.println("clipboard packets start - "+savedir);
			while (m.getType()!=CLIP_PACKETS_END)
			{
				if (m.getType()==CLIP_PACKET_FILENAME)
				{
					boolean dir=false;
					// Element 0 is the relative name and element 1 the length. Any third element
					// marks a directory.
					String fname = (String)m.get(0);
					long length = (Long)m.get(1);
					if (m.length()>2) dir=true;
					long written = 0;
					// Both separator kinds become the local one before the name is joined to the
					// save folder.
					fname=fname.replace('/',File.separatorChar);
					fname=fname.replace('\\',File.separatorChar);
					if (dir) System.out.println("Receiving clipboard file - "+fname+" (dir)");
					else System.out.println("Receiving clipboard file - "+fname+" ("+(length/1024)+"k)");
					if (dir)
					{
						newClipboardFolder(savedir.getAbsolutePath()+File.separatorChar,fname);
						m=min.read();
						continue;
					}
					else
					{
						OutputStream fout = getClipboardStream(savedir.getAbsolutePath()+File.separatorChar,fname);
						m=min.read();
						long t = System.currentTimeMillis()+300;
						long ct=0;
						// Data packets are appended until a message of another type arrives. That
						// message is examined by the outer loop through continue, without another
						// read.
						while (m.getType()==CLIP_PACKET_DATA)
						{
							byte[] dat = (byte[])m.get(0);
							fout.write(dat);
							written+=dat.length;
							m=min.read();
							ct=System.currentTimeMillis();
							if (ct>t)
							{
								t=ct+300;
							}
						}
						fout.close();
						continue;
					}
				}
				else if (m.getType()==CLIP_PACKET_STRING)
				{
					String s = (String)m.get(0);
					// A string packet is saved as a text file in the save folder, renamed to a
					// "Copy of" name if one already exists.
					OutputStream fout = getClipboardStream(savedir.getAbsolutePath()+File.separatorChar,"remote_clipboard_data.txt");
					fout.write(s.getBytes());
					fout.close();
				}
				m=min.read();
			}
			System.out.println("clipboard packets end");
		}
	}
}
