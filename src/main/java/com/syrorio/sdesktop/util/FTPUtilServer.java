/*
 * Works out where a file transfer can resume by comparing CRC64 checksums of local and remote
 * files, acting as both the answering side and the asking side of that exchange. The thread loop
 * reads requests from serv_in and writes answers to serv_out, while getStartPoints and
 * getStartPoint send their own requests on client_out and block on client_in for the reply. Both
 * sides first compare a short CRC over at most 4096 bytes. Only if those match is a full CRC
 * computed and sent back, and the asking side then resumes at the matched length or restarts at 0.
 */
package com.syrorio.sdesktop.util;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.MSG;

import java.io.File;
import java.io.IOException;

import valriza.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;

public class FTPUtilServer extends Thread implements MSG
{
	/**
	 * Answering-side streams; only the background loop reads serv_in.
	 */
	MessageReader serv_in; MessageWriter serv_out;
	/**
	 * Asking-side streams, so replies to this side's own requests never pass through the run loop.
	 */
	MessageReader client_in; MessageWriter client_out;
	
	public FTPUtilServer(MessageReader serv_in,MessageWriter serv_out,MessageReader client_in,MessageWriter client_out)
	{
		this.serv_in=serv_in; this.serv_out=serv_out;
		this.client_in=client_in; this.client_out=client_out;
	
		// Daemon so the endless loop does not keep the JVM alive; start() comes last so the thread
		// sees every stream field set.
		setDaemon(true);
		start();
	}
	
	public void run()
	{
		try
		{
			while(true)
			{
				Message m=serv_in.read();
				
				// A batch request holds the remote directory at index 0 and one sub-message per
				// file after it; any other type is handled as a single-file request.
				if(m.getType()==FTP_GETCRCS_SAMEDIR)
				{
					String remotedir=(String)m.get(0);
					// Both slash kinds become the local separator so a path sent from either
					// Windows or Unix resolves here.
					remotedir=remotedir.replace('\\',File.separatorChar);
					remotedir=remotedir.replace('/',File.separatorChar);
					
					if(CentralDebugging.FILE_TRANSFER)
					System.out.println("[CrcUtil] CRCs requested in folder "+remotedir);
					
					Message response=new Message();
					
					for(int i=1;i<m.length();i++)
					{
						Message mm=(Message)m.get(i);
						Message ret;
						
						// An empty entry stands for a directory or an unreadable file on the
						// asking side and gets an empty answer, keeping answers at the same
						// positions as the request entries.
						if(mm.length()==0)
						{
							ret=new Message();
							
							if(CentralDebugging.FILE_TRANSFER)
							System.out.println("[CrcUtil] ignored file");
						}
						else
						{
								String remotefile=(String)mm.get(0);
								long llen=((Long)mm.get(1)).longValue();
								byte crc64[]=(byte[])mm.get(2);
								
								if(CentralDebugging.FILE_TRANSFER)
								System.out.println("[CrcUtil] CRCs requested on file "+remotefile);
								
								File file=new File(remotedir+File.separatorChar+remotefile);
								long rlen=file.length();
								// Equal lengths are required before any CRC work; an empty answer
								// means restart from 0.
								if(llen!=rlen)
								{
									ret=new Message();
									
									if(CentralDebugging.FILE_TRANSFER)
									System.out.println("[CrcUtil] lengths differ, sending 0 as start point");
								}
								else
								{
			
									// Both lengths are equal here, so each side hashed the same
									// min(len, 4096) prefix.
									byte mycrc64[]=FTPUtil.getCRC64(file,Math.min(llen,4096L));
									if(FTPUtil.crcsMatch(crc64,mycrc64))
									{
										//short CRCs match, compute the full CRC for the client to compare
										byte[] fullcrc64=FTPUtil.getCRC64(file,rlen);
										
										ret=new Message();
										ret.append(fullcrc64);
										
										if(CentralDebugging.FILE_TRANSFER)
										System.out.println("[CrcUtil] short CRCs same, sending full CRC back");
									}	
									else
									{
										if(CentralDebugging.FILE_TRANSFER)
										System.out.println("[CrcUtil] short CRCs differ, sending 0 as start point");
									
										ret=new Message();
									}
								}
						}
						// One answer is appended per request entry, so answer i matches request
						// entry i+1.
						response.append(ret);
					}
					serv_out.write(response);
				}
				else
				{
					// Field order must match what getStartPoint appends: CRC, directory, file
					// name, prefix length.
					byte crc64[]=(byte[])m.get(0);
					String remotedir=(String)m.get(1);
					String remotefile=(String)m.get(2);
					Long len=(Long)m.get(3);
					
					Message ret=new Message(FTP_GETCRC);
					
					File file=new File(remotedir+File.separatorChar+remotefile);
					long flen=file.length();
					
					//CHECK short CRC
					byte mycrc64[]=FTPUtil.getCRC64(file,len.longValue());
					// The short CRC uses the prefix length the asker chose, not the local file
					// length.
					if(FTPUtil.crcsMatch(crc64,mycrc64))
					{
						//short CRCs match, compute the full CRC for the client to compare
						byte[] fullcrc64=FTPUtil.getCRC64(file,flen);
					
						ret.append(fullcrc64);
						ret.append(flen);
					}
					else
					{
						// A failed match still sends two fields, so getNextByteArray and
						// getNextLong on the asking side always find both.
						ret.append(new byte[0]);
						ret.append(0L);	
					}
						
					serv_out.write(ret);
				}
			}
		}
		catch(IOException e) { if(CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL) e.printStackTrace(); else System.out.println("[FTPUtilServer] "+e); }
		catch(Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Returns one resume offset per local file from a single batch round trip; rdir is the remote
	 * directory holding same-named files.
	 */
	public long[] getStartPoints(File[] localFiles,String rdir) throws IOException
	{
		long startPoints[]=new long[localFiles.length];
		
		Message m=new Message(FTP_GETCRCS_SAMEDIR);
		m.append(rdir);
		
		if(CentralDebugging.FILE_TRANSFER)
		System.out.println("[CrcUtil] start points requested for "+localFiles.length+" files");

		//CHECK short CRC
		if(CentralDebugging.FILE_TRANSFER)
		System.out.println("[CrcUtil] calculating local short CRCs");

		for(int i=0;i<localFiles.length;i++)
		{
			File localFile=localFiles[i];
			
			startPoints[i]=0L;
			
			if(localFile.isDirectory())
			{
				startPoints[i]=-1L;
				// The empty placeholder keeps request positions aligned with localFiles.
				m.append(new Message());
			}
			else
			{
				long len=Math.min(localFile.length(),4096L);
				byte[] crc64=FTPUtil.getCRC64(localFile,len);
				// An empty CRC is taken to mean the file could not be read, so it is sent like a
				// directory entry.
				if(crc64.length==0)
				{
					//file might not exist
					m.append(new Message());
				}
				else
				{
					Message mm=new Message();
					
					mm.append(localFile.getName());	
					mm.append(localFile.length());
					mm.append(crc64);	
					
					m.append(mm);
				}
			}
		}
		
		if(CentralDebugging.FILE_TRANSFER)
		System.out.println("[CrcUtil] sending local short CRCs ("+(m.length()-1)+")");

		client_out.write(m);
		m=client_in.read();
		
		if(CentralDebugging.FILE_TRANSFER)
		System.out.println("[CrcUtil] received remote CRCs ("+m.length()+")");
		
		for(int i=0;i<localFiles.length;i++)
		{
			File localFile=localFiles[i];
			// The reply has no directory entry, so reply i lines up with localFiles[i].
			Message mm=(Message)m.get(i);
			if(mm.length()==0)
			{
				startPoints[i]=0L;
			}
			else
			{
				//Full CRC check
				
				byte rfullcrc64[]=(byte[])mm.get(0);

				// Example: both files are 10000 bytes and their 4096-byte prefixes match, so the
				// full CRCs of 10000 bytes are compared and a match gives a start point of 10000.
				long flen=localFile.length();
				byte fullcrc64[]=FTPUtil.getCRC64(localFile,flen);
				
				if(FTPUtil.crcsMatch(fullcrc64,rfullcrc64))
				startPoints[i]=flen;
				else
				startPoints[i]=0L;
			}
		}
		
		return startPoints;
	}
	
	/**
	 * Single-file round trip; returns the number of leading bytes the two files share, or 0.
	 */
	public long getStartPoint(File localFile,String rdir,String rfile) throws IOException
	{
		//CHECK short CRC
		long len=Math.min(localFile.length(),4096L);
		
		if(CentralDebugging.FILE_TRANSFER)
		System.out.println("[CrcUtil] Local CRC length "+len);
		
		byte[] crc64=FTPUtil.getCRC64(localFile,len);
		// An unreadable local file skips the network call entirely.
		if(crc64.length==0) return 0L;
		
		Message m=new Message(FTP_GETCRC);
		m.append(crc64);	
		m.append(rdir);
		m.append(rfile);
		m.append(len);
		
		if(CentralDebugging.FILE_TRANSFER)
		System.out.println("[CrcUtil] Requesting remote CRC rdir:"+rdir+" rfile:"+rfile+" len:"+len);
		
		client_out.write(m);
		m=client_in.read();
		
		byte rfullcrc64[]=m.getNextByteArray();
		long rflen=m.getNextLong();
		
		if(CentralDebugging.FILE_TRANSFER)
		System.out.println("[CrcUtil] Got CRC request response rflen:"+rflen);
		
		// Example: local 8000 bytes, remote 5000, prefixes match; the reply holds the CRC of 5000
		// remote bytes, the local CRC over its first 5000 bytes is compared, and a match resumes
		// at 5000. A mismatch reply carries length 0, so either branch yields 0.
		byte[] fullcrc64=FTPUtil.getCRC64(localFile,rflen);

		if(FTPUtil.crcsMatch(fullcrc64,rfullcrc64))
		return rflen;
		else
		return 0L;
	}
}
