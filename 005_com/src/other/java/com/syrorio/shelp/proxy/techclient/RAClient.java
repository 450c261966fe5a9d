/*
 * Runs file-system operations against a remote machine over a MachineStream. Requests and
 * transactions go through a transaction client on channel 7770, while each upload gets its own
 * channel between 10000 and 19999 for the file data. Every send, transaction and upload progress
 * step calls markUsed, which keeps this client in a shared TimeoutMap while myTimeout is positive.
 * When an entry times out, objectTimedOut drops it and shuts the stream down, and all access to
 * that map holds raclients_LOCK.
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

import valriza.message.Message;

import utils.files.FileMirror;
import utils.files.FileMirrorListener;
import utils.message.transaction.multi.BasicMTTransactionClient;
import utils.progtools.Lock;
import utils.progtools.collections.TimeoutMap;
import utils.progtools.collections.TimeoutMapListener;

public class RAClient extends AbstractTechFS implements TimeoutMapListener<RAClient,RAClient>
{
	static final Object				raclients_LOCK	=new Object();
	static TimeoutMap<RAClient,RAClient>	raclients		=new TimeoutMap<>("RAClient");

	long						myTimeout		=0;
	/**
	 * With a positive myTimeout, this adds the client to the map only when get finds no entry;
	 * with zero or less it removes the client, so it cannot time out.
	 */
	private void markUsed()
	{
		if (myTimeout>0)
		{
			synchronized (raclients_LOCK)
			{
				if (raclients.get(this,myTimeout)==null)
				{
					raclients.put(this,this,myTimeout,this);
				}
			}
		}
		else
		{
			synchronized (raclients_LOCK)
			{
				raclients.remove(this);
			}
		}
	}
	
	@Override
	public void objectTimedOut(RAClient key, RAClient val)
	{
		synchronized (raclients_LOCK)
		{
			raclients.remove(key);
			key.shutdown("Timed out");
		}
	}
	
	boolean							secure			=true;
	boolean							amclosed		=false;
	MachineStream					ms;
	BasicMTTransactionClient			client;
	
	final Lock						fmLOCK=new Lock();
	/**
	 * Cycles from 10000 up to 19999: after handing out 19999 the counter reaches 20000 and wraps
	 * back to 10000.
	 */
	short							nextFM=10000;
	
	private short getNextFM()
	{
		short myChannel;
		synchronized (fmLOCK)
		{
			myChannel=nextFM;
			nextFM++;
			if (nextFM>=20000)			nextFM=10000;
		}
		return myChannel;
	}
	
	public String toString()
	{
		return "RAClient "+ms;
	}
	
	public RAClient(MachineStream ms)
	{
		this.ms=ms;
		// channel 7770 carries the remote access transactions
		client=new BasicMTTransactionClient(ms.in.getInputStream((short)7770,"RAClientMachineStream"),ms.out.getOutputStream((short)7770));
	}

	public void setSecure(boolean value)
	{
		secure=value;
	}

	public void shutdown(String reason)
	{
		ms.shutdown(reason);
		amclosed=true;
	}

	@Override
	protected void sendMessage(Message m) throws Exception
	{
		// Called both before and after the send, so the client is registered for timeout at the
		// start and at the end of a send that may take long.
		markUsed();
		client.doSend(m);
		markUsed();
	}

	@Override
	protected Message transactMessage(Message m) throws Exception
	{
		markUsed();
		Message ret=client.doTransaction(m);
		markUsed();
		return ret;
	}
	
	@Override
	public GFile uploadIntoDir(File local, GFile remoteDir, final FSProgress progress) throws IOException
	{
		System.out.println("[RAClientFS]["+this+"] Upload "+local+" to "+remoteDir.path());
		GFile remote;
		try
		{
			// The returned remote file is worked out before any data moves, from the local file's
			// path relative to its parent, placed inside remoteDir.
			remote=GFile.getFileRelativeTo(LocalFS.getFile(local.getParentFile()),LocalFS.getFile(local),remoteDir);
			final short chan=getNextFM();
			// upload request
			Message m=new Message(1589723191);
			m.append(chan);
			m.append(remoteDir.toMessage(this));
			sendMessage(m);
			
			System.out.println("[RAClientFS]["+this+"] Sent upload request");
			// The file data travels on chan, the same channel named in the request just sent, so
			// both ends use one stream for this upload.
			FileMirror fm=FileMirror.putFileIntoDir(ms.in.getInputStream(chan,"RAClientFileUpload"),ms.out.getOutputStream(chan),local,new FileMirrorListener()
			{
				@Override
				public void fileReceived(FileMirror m, File f, String relpath)
				{
				}
				boolean	sentCancellation=false;

				@Override
				public void transferredBytes(FileMirror m, long count) throws IOException
				{
					markUsed();
					try
					{
						if (progress!=null)		progress.transferredBytes(count);
					}
					catch (FSTransferCancelled x)
					{
						System.out.println("[RAClient]["+RAClient.this+"] Cancelling transfer "+m);
						m.cancelTransfer();
						// progress may throw again on later chunks. The flag makes sure the
						// cancellation message is sent only once, and a failure to send it is
						// ignored because the local transfer is already cancelled.
						if (sentCancellation==false)
						{
							sentCancellation=true;
							// upload cancellation
							Message msg=new Message(1589723200);
							msg.append(chan);
							try
							{
								sendMessage(msg);
							}
							catch (Exception e)
							{
							}
						}
					}
				}

				@Override
				public void processedBytes(FileMirror m, long count)
				{
					markUsed();
				}
			});
			fm.waitForFinish();
			// Waiting alone does not report errors; checkForFailures raises them, and the catch
			// below wraps them with the file name.
			fm.checkForFailures();
			markUsed();
			return remote;
		}
		catch (Exception x)
		{
			IOException io=new IOException(this+" unable to upload file "+local.getName(),x);
			throw io;
		}
	}
}
