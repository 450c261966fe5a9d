/*
 * Adapts the generic file-system operations to a remote side reached through messages. Each
 * operation packs its arguments, usually with a GFile serialised via toMessage(this), into a
 * Message with a fixed type code. Operations that need data back go through doTransaction, which
 * demands a non-null reply. Fire-and-forget operations go through doSend. Both helpers retry on
 * the same pause table and wrap the final failure in FSException. isWindowsFS caches its answer in
 * cachedSep after the first listRoots call.
 */
package com.syrorio.shelp.mdupload.fs;

import com.syrorio.shelp.mdupload.fs.journal.FSEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valriza.message.Message;

import utils.transaction.multi.AbstractMTTransactionClient;

/**
 * Layer over a tech fs
 *
 */
public abstract  class AbstractTechFS implements GenericFS{

	/**
	 * Delays to wait before retrying
	 */
	private static final long[] retryPauses = new long[] {10,100, 100, 100, 300};
	
	/**
	 * Subclasses deliver the message without waiting for a reply. Any exception thrown here counts
	 * as a failed attempt in doSend.
	 */
	protected abstract void sendMessage(Message out) throws Exception;
	
	/**
	 * Makes one attempt, then one retry per entry of retryPauses, so at most 6 attempts. With
	 * pauses 10, 100, 100, 100 and 300 ms, a message that fails every time is given up after about
	 * 610 ms of sleeping.
	 */
	private void doSend(Message m) throws FSException
	{
		int retry = 0;
		while(true)
		{
			try	
			{
				sendMessage(m);
				break;
			}
			catch(Exception x)
			{
				FSException fse = new FSException();
				fse.initCause(x);
				
				// retry counts the pauses already taken. Once all 5 are used, the last exception
				// is rethrown as the cause of an FSException.
				if(retry>=retryPauses.length)
					throw fse;
				else
				{
					long sleep = retryPauses[retry++];
					System.out.println("[TechFS] Error issuing " + m.getType() + ", will retry in " + sleep);
					
					// An interrupted sleep is swallowed and the loop goes on retrying.
					try	{Thread.sleep(sleep);} catch (Exception x2){}
				}
			}
		}
	}
	
	/**
	 * Subclasses send the message and return the reply. A null return is turned into
	 * NoResponseException by doTransaction, so it is retried like any other failure.
	 */
	protected abstract Message transactMessage(Message out) throws Exception;
	
	@SuppressWarnings("serial")
	class NoResponseException extends Exception
	{
		public NoResponseException(String s)
		{
			super(s);
		}
	}
	
	/**
	 * Same retry schedule as doSend. A successful return is never null, so callers can read from
	 * the reply directly.
	 */
	private Message doTransaction(Message m) throws FSException
	{
		int retry = 0;
		while(true)
		{
			try	
			{
				Message response = transactMessage(m);
				
				if(response == null)
					throw new NoResponseException("TechFS received a null response.");
				
				return response;
			}
			catch(Exception x)
			{
				boolean abortRetrying = false;
				// A dead transaction client cannot recover, so this case is thrown at once without
				// using any retry pauses.
				if (x instanceof AbstractMTTransactionClient.MTTTransactionClientIsDeadException) {

					System.out.println("[AbstractTechFS] The transaction client is dead. Will abort retrying");
					abortRetrying = true;

				} else if (!(x instanceof NoResponseException)) {
					System.out.println("[AbstractTechFS] Error issuing transaction: " + x);
					x.printStackTrace();
				} else {

					System.out.println("[AbstractTechFS] No response received");
				}

				
				FSException fse = new FSException();
				fse.initCause(x);
				
				if (abortRetrying) {
					
					throw fse;
				}
				
				if(retry>=retryPauses.length)
					throw fse;
				else
				{
					long sleep = retryPauses[retry++];
					System.out.println("[TechFS] Error issuing " + m.getType() + ", will retry in " + sleep);
					
					try	{Thread.sleep(sleep);} catch (Exception x2){}
				}
			}
		}
	}
	
	@Override
	public byte[] readFileChunk(GFile path, long start, int len)
			throws IOException {
		Message m = new Message(1589723157);
		m.append(path.toMessage(this));
		m.append(start);
		m.append(len);
		
		Message ok = doTransaction(m);
		
		return ok.getNextByteArray();
	}

	@Override
	public void writeFileChunk(GFile path, long start, byte[] dat,int datstart,
			int datlen, long lastmod) throws IOException {
		Message m = new Message(1589723158);
		m.append(path.toMessage(this));
		m.append(start);
		// Only the datlen bytes starting at datstart are copied out, so the message carries
		// exactly the requested slice and not the whole buffer.
		byte[] tmp = new byte[datlen];
		System.arraycopy(dat, datstart, tmp, 0, datlen);
		m.append(tmp);
		
		m.append(lastmod);
		
		doSend(m);
	}

	@Override
	public void deleteFiles(GFile[] paths) throws IOException {
		Message m = new Message(1589723159);
		for(GFile path : paths)
			m.append(path.toMessage(this));
		
		doSend(m);
	}

	@Override
	public GFile renameFile(GFile path, String newname) throws IOException {
		Message m = new Message(1589723160);
		m.append(path.toMessage(this));
		m.append(newname);
		Message ok = doTransaction(m);
		
		if(ok == null)
			return null;
			
		return GFile.fromMessage(ok.getNextMessage());
	}

	public GFile[] listDir(GFile path) throws IOException {
		return listDir(path,0);
	}
	
	@Override
	public GFile[] listDir(GFile path,int fromIndex) throws IOException {
		Message m = new Message(1589723161);
		m.append(path.toMessage(this));
		// The index is sent only when it is positive, so a listing from 0 has the same shape as
		// the single-argument request.
		if(fromIndex>0)
			m.append(fromIndex);
		
		Message ok = doTransaction(m);
		
		if(ok == null)
			return new GFile[0];
		
		// Each element of the reply is one serialised GFile, read in order.
		GFile[] tmp = new GFile[ok.length()];
		for(int i=0;i<ok.length();i++)
			tmp[i] = GFile.fromMessage(ok.getAsMessage(i));
		
		return tmp;
	}
	
	/**
	 * Cached separator. null means it has not been worked out yet; after the first isWindowsFS
	 * call it holds "/" or "\\".
	 */
	private String cachedSep = null;

	@Override
	public boolean isWindowsFS() throws IOException
	{
		// Any root path starting with "/" marks a Unix-style FS. Roots "C:\" and "D:\" give "\\"
		// and true; roots "/" give "/" and false; no roots at all also give "\\".
		if(cachedSep == null)
		{
			GVolume[] vols = listRoots();
			
			for(GVolume vol : vols)
			{
				if(vol.path.startsWith("/"))
				{
					cachedSep="/";
					return false;
				}
			}
			
			if(cachedSep == null)
			{
				//could happen if there are no vols (= relative path) or NW path
				cachedSep = "\\";
			}
		}
		
		return cachedSep.equals("\\");
}

	@Override
	public GVolume[] listRoots() throws IOException {
		Message m = new Message(1589723168);
		
		Message ok = doTransaction(m);
		
		if(ok == null)
		{
			System.out.println("[AbstractTechFS] No response to request message (null) returning empty roots array");
			return new GVolume[0];
		}
		
		// The reply has one serialised GVolume per element; an empty reply gives an empty array.
		GVolume[] tmp = new GVolume[ok.length()];
		for(int i=0;i<ok.length();i++)
			tmp[i] = GVolume.fromMessage(ok.getAsMessage(i));
		
		return tmp;
	}

	@Override
	public GFile createFolder(GFile path) throws IOException {
		Message m = new Message(1589723169);
		m.append(path.toMessage(this));
		
		Message ok = doTransaction(m);
		
		return GFile.fromMessage(ok.getNextMessage());
	}

	@Override
	public GFile createFolder(GFile path, String newname) throws IOException {
		Message m = new Message(1589723170);
		m.append(path.toMessage(this));
		m.append(newname);
		
		Message ok = doTransaction(m);
		return GFile.fromMessage(ok.getNextMessage());
		
	}

	@Override
	public GFile getParent(GFile path) throws IOException {
		Message m = new Message(1589723171);
		m.append(path.toMessage(this));
		
		Message ok = doTransaction(m);
		
		return GFile.fromMessage(ok.getNextMessage());
	}

	@Override
	public void startJournaling(GFile all) throws IOException {
		Message m = new Message(1589723172);
		m.append(all.toMessage(this));
		
		doSend(m);
	}

	@Override
	public void stopJournaling(GFile all) throws IOException {
		Message m = new Message(1589723173);
		m.append(all.toMessage(this));
		
		doSend(m);
	}

	@Override
	public void notifyJournalFileCreated(GFile jr,GFile newlyCreatedFile)
			throws IOException {
		Message m = new Message(1589723174);
		m.append(jr.toMessage(this));
		m.append(newlyCreatedFile.toMessage(this));
		
		doSend(m);
	}

	@Override
	public void notifyJournalFileDeleted(GFile jr,GFile deletedFile)
			throws IOException {
		Message m = new Message(1589723175);
		m.append(jr.toMessage(this));
		m.append(deletedFile.toMessage(this));
		
		doSend(m);
	}

	@Override
	public List<FSEvent> getJournalEvents(GFile all, long latestLogicalEvent)
			throws IOException {
		Message m = new Message(1589723176);
		m.append(all.toMessage(this));
		m.append(latestLogicalEvent);
		
		Message ok = doTransaction(m);
		
		List<FSEvent> fes = new ArrayList<FSEvent>();
		
		// Each reply element is one journal event, presumably newer than latestLogicalEvent; an
		// empty reply gives an empty list.
		for(int i=0;i<ok.length();i++)
			fes.add(FSEvent.fromMessage(ok.getAsMessage(i)));
				
		return fes;
	}

	@Override
	public void closeFile(GFile gf) throws IOException {
		Message m = new Message(1589723185);
		m.append(gf.toMessage(this));
		doSend(m);
	}

	@Override
	public long getFileSize(GFile gFile) throws IOException {
		Message m = new Message(1589723186);
		m.append(gFile.toMessage(this));
		Message ok = doTransaction(m);
		
		return ok.getNextLong();
	}

	@Override
	public int[] getHashes(GFile gFile, boolean hashEntireFile) throws IOException {
		
		Message m = new Message(1589723188);
		m.append(gFile.toMessage(this));
		m.append(hashEntireFile);
		Message ok = doTransaction(m);
		
		return ok.getNextIntArray();
	}
	
	public long getRemoteTime() throws IOException {
		Message m = new Message(1589723190);
		Message ok = doTransaction(m);

		return ok.getNextLong();
		
	}
	
	@Override
	public long getLastModifiedTime(GFile gFile) throws IOException {
		
		Message m = new Message(1589723187);
		m.append(gFile.toMessage(this));
		Message ok = doTransaction(m);
		
		return ok.getNextLong();
	}
	
	@Override
	public void setLastModifiedTime(GFile gFile, long l) throws IOException {

		Message m = new Message(1589723189);
		m.append(gFile.toMessage(this));
		m.append(l);

		doSend(m);
	}
	
	@Override
	public void setLength(GFile gFile, long length) throws IOException {
		
		Message m = new Message(1589723193);
		m.append(gFile.toMessage(this));
		m.append(length);
		doSend(m);
	}

	@Override
	public GFile uploadIntoDir(File local, GFile remoteDir,FSProgress progress) throws IOException  {
		
		// The remote path is built from the local file's position relative to its own parent, so
		// the file keeps its name directly under remoteDir.
		GFile remote = GFile.getFileRelativeTo(LocalFS.getFile(local.getParentFile()), LocalFS.getFile(local), remoteDir);
		LocalFS.uploadFile(this, local,remote,progress);
		return remote;
	}
	

	@Override
	public File downloadIntoDir(File localDir, GFile remoteFileOrDir,FSProgress progress) throws IOException {
		
		// The remote name is joined to localDir, and both paths are made canonical before the
		// check. A name such as "../x" resolves outside localDir, and a name such as "." resolves
		// to localDir itself; both raise IOException before anything is written.
		File localFile = new File(localDir, remoteFileOrDir.name);
		
		File base = localDir.getCanonicalFile();
		File target = localFile.getCanonicalFile();
		if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
			
			throw new IOException("Remote file name " + remoteFileOrDir.name + " does not resolve inside " + localDir);
		}
		
		// Missing parent folders are created, because the name may contain subfolders that resolve
		// inside localDir.
		File parent = localFile.getParentFile();
		if (!parent.exists()) {
			
			System.out.println("[AbsractFS] Creating dir " + parent);
			parent.mkdirs();
		}
		LocalFS.downloadFile(this, localFile,remoteFileOrDir,progress);
		return localFile;
	}

	@Override
	public byte[] createSpaceReport(GFile target) throws IOException {
		
		Message m = new Message(1589723201);
		m.append(target.toMessage(this));
		// The request variable is reused to hold the reply, whose first item is the report bytes.
		m = doTransaction(m);
		return m.getNextByteArray();
	}

	@Override
	public void blockUntilRemoteDirChange() throws FSException,
		FSUnsupportedOperationException {
		
		// Blocks for as long as the remote side takes to reply. Any reply type other than the two
		// checked below means a change was seen, and the method returns normally.
		Message m = new Message(1589723202);
		m = doTransaction(m);
		
		// unsupported-operation response
		if(m.getType() == 1589723184)
			throw new FSUnsupportedOperationException(m.getNextString());
		// failure response
		if(m.getType() == -286392320)
			throw new FSException();
	}

}
