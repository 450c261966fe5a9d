package com.syrorio.shelp.mdupload.fs;

import java.io.IOException;

public class FSMirror {

	public static interface ProgressListener {
		/** Called with the total size of the mirror action, in bytes*/
		public void totalSize(long bytes);
		/** Called with count of bytes transferred since the last call*/
		public void transferred(long bytes);
		/** Should return true if the mirror operation should be stopped */
		public boolean cancelled();
	}
	
	/**
	 * Hidden files are mirrored unless a config built with false is given.
	 */
	public static class MirrorConfig {
		boolean mirrorHiddenFiles = true;
		public MirrorConfig() {}
		public MirrorConfig(boolean mirrorHiddenFiles) { this.mirrorHiddenFiles=mirrorHiddenFiles; }
	}
	/** Config which skips hidden files*/
	public static final MirrorConfig IGNORE_HIDDEN_FILES = new MirrorConfig(false);
	
	private MirrorConfig config;
	private ProgressListener progressListener;
	
	
	public FSMirror() { this(new MirrorConfig(),null); }
	public FSMirror(MirrorConfig config) { this(config,null); }
	public FSMirror(ProgressListener progressListener) { this(new MirrorConfig(),progressListener); }
	public FSMirror(MirrorConfig config, ProgressListener progressListener) {
		super();
		this.config=config;
		this.progressListener=progressListener;
	}
	
	/** Mirrors a part of a single file */
	public void mirror(GenericFS sourceFS, GFile source, long sourceOffset, long sourceLength, GenericFS targetFS, GFile target) throws IOException {
		if (source.dir){throw new IOException("Unable to mirror part of a directory");}
		
		boolean filesMatch = false;
		// Hidden files are skipped only when a config exists and disables them; a null config
		// mirrors everything.
		if (source.hidden && config!=null && !config.mirrorHiddenFiles) {return;}

		long sourceFileSize = sourceLength;
		long targetFileSize = targetFS.getFileSize(target);
		long sourceLastMod = sourceFS.getLastModifiedTime(source);
		// Equal size and equal modification time count as already mirrored, so the copy is
		// skipped.
		if (sourceFileSize==targetFileSize) {
			long targetLastMod = targetFS.getLastModifiedTime(target);
			if (sourceLastMod==targetLastMod){
				filesMatch=true;
			}
		}
		if (!filesMatch){
			if (this.progressListener!=null) {this.progressListener.totalSize(sourceFileSize);}
			// The slice is written from target offset 0, so the target holds only the requested
			// part, not the whole source.
			FSUtils.upload(sourceFS, source, sourceOffset, sourceLength, targetFS, target, 0, new FSUtils.FSListener() {
				
				@Override
				public void transferProgress(double percentageDone, long lastTransfer, long totalTransfer) {
					if (progressListener!=null) {progressListener.transferred(lastTransfer);}
				}

				@Override
				public boolean cancelled() {
					return progressListener!=null && progressListener.cancelled();
				}
			});
			// Copying the source time makes the next run's size and time check match, so the file
			// is not sent again.
			targetFS.setLastModifiedTime(target, sourceLastMod);
		}
		if (this.progressListener!=null) {this.progressListener.transferred(sourceLength);}
	}
	
	/** Mirror one FS to another (i.e. copy everything from source[sub]dir to target[sub]dir)
	 *  This will not delete files on the target which don't exist in the source*/
	public void mirror(GenericFS sourceFS, GFile source, GenericFS targetFS, GFile target) throws IOException {
		mirror(sourceFS, source, targetFS, target, 0);
	}
	
	/** Mirror a file (or directory and all contained files) to another FS
	 *  This will not delete files on the target which don't exist in the source*/
	public void mirror(GenericFS sourceFS, GFile source, GenericFS targetFS, GFile target, long startingOffset) throws IOException {
		if (source.dir){
			GFile[] sourceList = sourceFS.listDir(source, 0);
			for (GFile sourceChild : sourceList) {
				GFile targetChild = GFile.getFileRelativeTo(source,sourceChild,target);
				// Children always start at offset 0; only the top-level call can resume.
				mirror(sourceFS, sourceChild, targetFS, targetChild);
			}
		}else{
			boolean filesMatch = false;
			if (source.hidden && config!=null && !config.mirrorHiddenFiles) {return;}

			long sourceFileSize = sourceFS.getFileSize(source);
			long targetFileSize = targetFS.getFileSize(target);
			long sourceLastMod = sourceFS.getLastModifiedTime(source);
			if (sourceFileSize==targetFileSize) {
				long targetLastMod = targetFS.getLastModifiedTime(target);
				if (sourceLastMod==targetLastMod){
					filesMatch=true;
				}
			}
			if (!filesMatch){
				if (this.progressListener!=null) {this.progressListener.totalSize(sourceFileSize);}
				// The same offset is used on both sides, so the target's first startingOffset
				// bytes are assumed to be present already.
				FSUtils.upload(sourceFS, source, startingOffset, targetFS, target, startingOffset, new FSUtils.FSListener() {
					
					@Override
					public void transferProgress(double percentageDone, long lastTransfer, long totalTransfer) {
						if (progressListener!=null) {progressListener.transferred(lastTransfer);}
					}

					@Override
					public boolean cancelled() {
						return progressListener!=null && progressListener.cancelled();
					}
				});
				targetFS.setLastModifiedTime(target, sourceLastMod);
			}
			if (this.progressListener!=null) {this.progressListener.transferred(sourceFileSize);}
		}
	}

	
}
