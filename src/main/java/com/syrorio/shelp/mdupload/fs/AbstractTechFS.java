/*
 * Implements GenericFS by turning each operation into a Message with a numeric type and its
 * arguments appended in a fixed order; subclasses supply the actual sending. Operations that need
 * a result go through doTransaction and read the reply's fields in order. One-way operations go
 * through doSend and get no confirmation. Both retry with short pauses and then throw an
 * FSException that wraps the last failure. Uploads and downloads into directories are handed to
 * LocalFS, and downloads are kept inside the chosen local directory.
 */
package com.syrorio.shelp.mdupload.fs;

import com.syrorio.shelp.mdupload.fs.journal.FSEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valriza.message.Message;
import utils.switches.Switches;

/**
 * A GenericFS implemented on top of request and response messages.
 * Implementers provide the sending of messages; this class retries failed sends and transactions with short pauses.
 */
public abstract class AbstractTechFS implements GenericFS {

	public static final String SERVER_MACHINE_ID = "SG_Server";
	
	/**
	 * One-way delivery; any exception makes doSend retry.
	 */
	protected abstract void sendMessage ( Message m ) throws Exception;
	/**
	 * Returns the peer's reply; a null reply is treated as a failure and retried.
	 */
	protected abstract Message transactMessage ( Message m ) throws Exception;
	
	/**
	 * Five pauses allow six attempts in all: the first try plus five retries, waiting 610 ms in
	 * total before the error is thrown.
	 */
	private static final long[] retryPauses = {
		10, 100, 100, 100, 300
	};

	private void doSend ( Message m ) throws FSException {
		int retry = 0;
		while ( true ) {
			try {
				sendMessage ( m );
				return;
			} catch ( Exception x ) {
				// An exception is built on every failure, but it is thrown only once the pauses
				// run out, so its cause is the last failure.
				FSException fse = new FSException();
				fse.initCause ( x );
				if ( retry >= retryPauses.length )
					throw fse;
				long sleep = retryPauses[retry++];
				System.out.println ( "[TechFS] Error issuing " + m.getType() + ", will retry in " + sleep );
				try {
					// Interruptions are swallowed, so an interrupt does not stop the retries.
					Thread.sleep ( sleep );
				} catch ( Exception e1 ) {
				}
			}
		}
	}
	
	/**
	 * Never returns null, because a null reply is turned into an exception and goes through the
	 * same retry path.
	 */
	private Message doTransaction ( Message m ) throws FSException {
		int retry = 0;
		while ( true ) {
			try {
				Message response = transactMessage ( m );
				if ( response == null )
					throw new Exception ( "TechFS received a null response." );
				return response;
			} catch ( Exception x ) {
				System.out.println ( "[AbstractTechFS] Error issuing transaction: " + x );
				x.printStackTrace();
				FSException fse = new FSException();
				fse.initCause ( x );
				if ( retry >= retryPauses.length )
					throw fse;
				long sleep = retryPauses[retry++];
				System.out.println ( "[TechFS] Error issuing " + m.getType() + ", will retry in " + sleep );
				try {
					Thread.sleep ( sleep );
				} catch ( Exception e1 ) {
				}
			}
		}
	}

	@Override
	public byte[] readFileChunk ( GFile path, long start, int len ) throws IOException {
		// The peer must read path, start and len in this same order; the reply's first byte array
		// is the chunk.
		Message m = new Message ( 1589723157 );
		m.append ( path.toMessage( this ) );
		m.append ( start );
		m.append ( len );
		Message ok = doTransaction ( m );
		return ok.getNextByteArray ();
	}

	@Override
	public void requestFastTransport() throws IOException {
		// With the switch off, this sends no messages at all.
		if ( Switches.SH_allowLossyTransportSwitchingInRa ) {		
			Message m = new Message ( 1589706789 );				
			// The one-way message goes out first, then a round trip of the same type getRemoteTime
			// uses is awaited; its reply is not read.
			doSend ( m );
		
			m = new Message ( 1589723190 );
			doTransaction ( m );
		}
	}

	@Override
	public void writeFileChunk ( GFile path, long start, byte[] dat, int datstart, int datlen, long lastmod ) throws IOException {
		Message m = new Message ( 1589723158 );
		m.append ( path.toMessage( this ) );
		m.append ( start );
		// Only the slice is sent; for example, datstart 10 with datlen 4 carries bytes 10 to 13 of
		// dat.
		byte[] tmp = new byte[datlen];
		System.arraycopy ( dat, datstart, tmp, 0, datlen );
		m.append ( tmp );
		m.append ( lastmod );
		// Writes are one-way, so returning only means the message was sent, not that the data was
		// written.
		doSend ( m );
	}

	@Override
	public void deleteFiles ( GFile[] paths ) throws IOException {
		Message m = new Message ( 1589723159 );
		// All paths go in one message; an empty array still sends a message that carries no paths.
		for ( GFile path : paths ) {
			m.append ( path.toMessage( this ) );
		}
		doSend ( m );
	}

	@Override
	public GFile renameFile ( GFile path, String newname ) throws IOException {
		Message m = new Message ( 1589723160 );
		m.append ( path.toMessage( this ) );
		m.append ( newname );
		Message ok = doTransaction ( m );
		if ( ok == null )
			return null;
		return GFile.fromMessage ( ok.getNextMessage () );
	}

	@Override
	public GFile[] listDir ( GFile path ) throws IOException {
		Message m = new Message ( 1589723161 );
		m.append ( path.toMessage( this ) );
		Message ok = doTransaction ( m );
		if ( ok == null )
			return new GFile[]{};
		// Each element of the reply is itself a message that decodes to one GFile.
		GFile[] tmp = new GFile[ok.length()];
		for ( int i = 0; i < ok.length(); i++ )
			tmp[i] = GFile.fromMessage ( ok.getAsMessage ( i ) );
		return tmp;
	}
	
	/**
	 * Null until the first call to isWindowsFS; after that it holds "/" or "\\" and is not
	 * recomputed for this instance.
	 */
	private String cachedSep = null;
	@Override
	public boolean isWindowsFS () throws IOException {
		// A single root whose path starts with "/" means the system is not Windows. No roots, or
		// roots such as "C:\", give Windows.
		if ( cachedSep == null ) {
			GVolume[] vols = listRoots ();
			for ( GVolume vol : vols ) {
				if ( vol.path.startsWith ( "/" ) ) {
					cachedSep = "/";
					return false;
				}
			}
			if ( cachedSep == null )
				cachedSep = "\\";
		}
		return cachedSep.equals ( "\\" ) ;
	}

	@Override
	public GVolume[] listRoots () throws IOException {
		Message m = new Message ( 1589723168 );
		Message ok = doTransaction ( m );
		if ( ok == null ) {
			System.out.println ( "[AbstractTechFS] No response to request message (null) returning empty roots array" );
			return new GVolume[]{};
		}
		GVolume[] tmp = new GVolume[ok.length()];
		for ( int i = 0; i < ok.length(); i++ )
			tmp[i] = GVolume.fromMessage ( ok.getAsMessage ( i ) );
		return tmp;
	}

	@Override
	public GFile createFolder ( GFile path ) throws IOException {
		Message m = new Message ( 1589723169 );
		m.append ( path.toMessage( this ) );
		Message ok = doTransaction ( m );
		return GFile.fromMessage ( ok.getNextMessage () );
	}

	@Override
	public GFile createFolder ( GFile path, String newname ) throws IOException {
		Message m = new Message ( 1589723170 );
		m.append ( path.toMessage( this ) );
		m.append ( newname );
		Message ok = doTransaction ( m );
		return GFile.fromMessage ( ok.getNextMessage () );
	}

	@Override
	public GFile getParent ( GFile path ) throws IOException {
		Message m = new Message ( 1589723171 );
		m.append ( path.toMessage( this ) );
		Message ok = doTransaction ( m );
		return GFile.fromMessage ( ok.getNextMessage () );
	}

	@Override
	public void startJournaling ( GFile all ) throws IOException {
		Message m = new Message ( 1589723172 );
		m.append ( all.toMessage( this ) );
		doSend ( m );
	}

	@Override
	public void stopJournaling ( GFile all ) throws IOException {
		Message m = new Message ( 1589723173 );
		m.append ( all.toMessage( this ) );
		doSend ( m );
	}
	
	@Override
	public void notifyJournalFileCreated ( GFile journal, GFile localFile ) throws IOException {
		Message m = new Message ( 1589723174 );
		m.append ( journal.toMessage( this ) );
		m.append ( localFile.toMessage( this )  );
		doSend ( m );
	}

	@Override
	public void notifyJournalFileDeleted ( GFile journal, GFile localFile ) throws IOException {
		Message m = new Message ( 1589723175 );
		m.append ( journal.toMessage( this ) );
		m.append ( localFile.toMessage( this ) );
		doSend ( m );
	}

	@Override
	public List<FSEvent> getJournalEvents ( GFile all, long latestLogicalEvent ) throws IOException {
		Message m = new Message ( 1589723176 );
		m.append ( all.toMessage( this ) );
		m.append ( latestLogicalEvent );
		Message ok = doTransaction ( m );
		// An empty reply gives an empty list.
		List<FSEvent> fes = new ArrayList<FSEvent> (); 
		for ( int i = 0; i < ok.length (); i++ ) {
			fes.add ( FSEvent.fromMessage ( ok.getAsMessage ( i ) ) );
		}
		return fes;
	}
	
	@Override
	public void closeFile ( GFile gf ) throws IOException {
		Message m = new Message ( 1589723185 );
		m.append ( gf.toMessage( this ) );
		doSend ( m );
	}

	@Override
	public long getFileSize ( GFile gFile ) throws IOException {
		Message m = new Message ( 1589723186 );
		m.append ( gFile.toMessage( this ) );
		Message ok = doTransaction ( m );
		return ok.getNextLong ();
	}
	
	@Override
	public int[] getHashes ( GFile gFile, boolean hashEntireFile ) throws IOException {
		Message m = new Message ( 1589723188 );
		m.append ( gFile.toMessage( this ) );
		// The flag goes after the path, matching the order the peer reads them.
		m.append ( hashEntireFile );
		Message ok = doTransaction ( m );
		return ok.getNextIntArray ();
	}

	@Override
	public long getRemoteTime () throws IOException {
		Message m = new Message ( 1589723190 );
		Message ok = doTransaction ( m );
		return ok.getNextLong ();
	} 
	
	@Override
	public long getLastModifiedTime ( GFile gFile ) throws IOException {
		Message m = new Message ( 1589723187 );
		m.append ( gFile.toMessage( this ) );
		Message ok = doTransaction ( m );
		return ok.getNextLong ();
	}

	@Override
	public void setLastModifiedTime ( GFile gFile, long time ) throws IOException {
		Message m = new Message ( 1589723189 );
		m.append ( gFile.toMessage( this ) );
		m.append ( time );
		doSend ( m );
	}

	@Override
	public void setLength ( GFile gFile, long length ) throws IOException {
		Message m = new Message ( 1589723193 );
		m.append ( gFile.toMessage( this ) );
		m.append ( length );
		doSend ( m );
	}
	
	@Override
	public GFile uploadIntoDir ( File local, GFile remoteDir, FSProgress progress ) throws IOException {
		// The local file's place under its own parent is mapped onto remoteDir, so the remote file
		// sits directly in remoteDir under the local name.
		GFile remote = GFile.getFileRelativeTo ( LocalFS.getFile ( local.getParentFile() ), LocalFS.getFile ( local ), remoteDir );
		LocalFS.uploadFile ( this, local, remote, progress );
		return remote;
	}
	
	@Override
	public File downloadIntoDir ( File localDir, GFile remoteFileOrDir, FSProgress progress ) throws IOException {
		// The remote name becomes the local name, and it may contain separators or "..", so the
		// next check is needed.
		File localFile = new File ( localDir, remoteFileOrDir.name );
		// The check runs before mkdirs and the download, so nothing is created or written outside
		// localDir.
		checkInsideDir ( localDir, localFile );
		File parent = localFile.getParentFile ();
		if ( parent != null && ! parent.exists () ) {
			System.out.println ( "[AbsractFS] Creating dir " + parent );
			parent.mkdirs ();
		}
		LocalFS.downloadFile ( this, localFile, remoteFileOrDir, progress );
		return localFile;
	}

	/**
	 * Both paths are canonicalized, which resolves ".." and symlinks, and a null dir means the
	 * current directory. For example, localDir /tmp/d with the name "../x" resolves to /tmp/x,
	 * which is outside /tmp/d, so an IOException is thrown.
	 */
	private static void checkInsideDir ( File dir, File file ) throws IOException {
		File base = ( dir == null ? new File ( "" ) : dir ).getCanonicalFile ();
		File target = file.getCanonicalFile ();
		// Path.startsWith compares whole name elements, so /tmp/dx does not count as inside
		// /tmp/d; the directory itself is also rejected.
		if ( target.equals ( base ) || ! target.toPath ().startsWith ( base.toPath () ) )
			throw new IOException ( "File name " + file + " is outside of " + base );
	}

}
