/*
 * Copies a file or a whole directory tree from one GenericFS to another, skipping any file whose
 * size and last-modified time already match the target. The full mirror walks directories
 * recursively and maps each child to a path under the target. The ranged mirror copies one byte
 * range of a single file. Both report progress to an optional ProgressListener and pass its
 * cancellation flag to FSUtils.upload. After a copy they stamp the target with the source's
 * modification time, so the next run sees a match and skips the file.
 */
package com.syrorio.shelp.mdupload.fs;

import java.io.IOException;

public class FSMirror {

	/**
	 * When mirrorHiddenFiles is false, both mirror methods return early for hidden files, without
	 * copying them or reporting any progress for them.
	 */
	public static class MirrorConfig {
		boolean mirrorHiddenFiles = true;
		public MirrorConfig () {
			
		}
		public MirrorConfig ( boolean mirrorHiddenFiles ) {
			this.mirrorHiddenFiles = mirrorHiddenFiles;
		}
	}
	
	/**
	 * Shared preset that makes the mirror skip hidden files.
	 */
	public final static MirrorConfig IGNORE_HIDDEN_FILES = new MirrorConfig ( false );
	
	/**
	 * totalSize is called before each file that gets copied. transferred receives per-chunk counts
	 * during the upload and then the file's full size once more after every file, whether it was
	 * copied or already matched.
	 */
	public static interface ProgressListener {
		public void transferred ( long bytes );
		public void totalSize ( long size );
		public boolean cancelled ();
	}
	
	/**
	 * May be null, and a null config mirrors hidden files, because the skip test needs a non-null
	 * config with the flag off.
	 */
	private MirrorConfig config;
	/**
	 * May be null; every use checks for null first.
	 */
	private ProgressListener progressListener;
	
	public FSMirror () {
		this ( new MirrorConfig() );
	}

	public FSMirror ( MirrorConfig config ) {
		this ( config, null );
	}
	
	public FSMirror ( ProgressListener progressListener ) {
		this ( new MirrorConfig(), progressListener );
	}
	
	public FSMirror ( MirrorConfig config, ProgressListener progressListener ) {
		this.config = config;
		this.progressListener = progressListener;
	}
	
	/* Like the full mirror below, but mirrors just part of a file. */
	public void mirror ( final GenericFS sourceFS, GFile source, long sourceOffset, long sourceLength, final GenericFS targetFS, GFile target ) throws IOException {
		
		// Only single files are accepted; a directory fails at once with an IOException.
		if ( source.dir )
			throw new IOException ( "Unable to mirror part of a directory" );
		
		boolean filesMatch = false;

		if ( source.hidden && config != null && ! config.mirrorHiddenFiles )
			return;

		// The range length, not the source's full size, is what gets compared with the target
		// size; a 100-byte range counts as matching only a 100-byte target.
		long sourceFileSize = sourceLength;
		
		long targetFileSize = targetFS.getFileSize ( target );
		long sourceLastMod = sourceFS.getLastModifiedTime ( source );
		// The target's modification time is fetched only when the sizes are equal, which saves one
		// call whenever the sizes differ.
		if ( sourceFileSize == targetFileSize ) {
			long targetLastMod = targetFS.getLastModifiedTime ( target );
			if ( sourceLastMod == targetLastMod ) {
				filesMatch = true;
			}
		}
		
		if ( ! filesMatch ) {

			if ( progressListener != null )
				progressListener.totalSize ( sourceFileSize );
	
			// With no listener, cancelled returns false, so the upload always runs to the end.
			FSUtils.upload ( sourceFS, source, sourceOffset, sourceLength, targetFS, target, 
				new FSUtils.FSListener() {
					public void transferProgress ( double percentageDone, long lastTransfer, long totalTransfer ) {
						if ( progressListener != null )
							progressListener.transferred ( lastTransfer );
					}
					public boolean cancelled() {
						return progressListener != null && progressListener.cancelled ();
					}
				} 				
			);
			// Stamping the target with the source time is what lets the next size-and-time
			// comparison match and skip this file.
			targetFS.setLastModifiedTime ( target, sourceLastMod );
		}
		// Matched files are reported as transferred too, so a progress total also counts the bytes
		// that were skipped.
		if ( progressListener != null )
			progressListener.transferred ( sourceFileSize );
	}
	
	
	public void mirror ( final GenericFS sourceFS, GFile source, final GenericFS targetFS, GFile target ) throws IOException {
		
		if ( source.dir ) {
			GFile[] sourceList = sourceFS.listDir( source );
			for ( GFile sourceChild : sourceList ) {
				// Each child's target keeps the same position relative to target that the child
				// has relative to source.
				GFile targetChild = GFile.getFileRelativeTo( source, sourceChild, target );
				mirror ( sourceFS, sourceChild, targetFS, targetChild );
			}
		} else {
			boolean filesMatch = false;

			// The hidden check applies only to files; directories are always descended, even when
			// they are hidden.
			if ( source.hidden && config != null && ! config.mirrorHiddenFiles )
				return;

			long sourceFileSize = sourceFS.getFileSize ( source );
			
			long targetFileSize = targetFS.getFileSize ( target );
			long sourceLastMod = sourceFS.getLastModifiedTime ( source );
			if ( sourceFileSize == targetFileSize ) {
				long targetLastMod = targetFS.getLastModifiedTime ( target );
				if ( sourceLastMod == targetLastMod ) {
					filesMatch = true;
				}
			}
			
			if ( ! filesMatch ) {

				if ( progressListener != null )
					progressListener.totalSize ( sourceFileSize );
		
				FSUtils.upload ( sourceFS, source, targetFS, target, 
					new FSUtils.FSListener() {
						public void transferProgress ( double percentageDone, long lastTransfer, long totalTransfer ) {
							if ( progressListener != null )
								progressListener.transferred ( lastTransfer );
						}
						public boolean cancelled() {
							return progressListener != null && progressListener.cancelled ();
						}
					} 				
				);
				targetFS.setLastModifiedTime ( target, sourceLastMod );
			}
			if ( progressListener != null )
				progressListener.transferred ( sourceFileSize );
		}
		
	}
}
