/*
 * Resolves where recorded session videos are stored on disk: a shared "videos" folder with
 * "access", "presentation" and "support" subfolders, each created when first asked for.
 * getSaveFileFor picks a subfolder by session type and leaves the file name to VideoUtils.
 * TechVideoIterator walks all three subfolders and their nested folders, yielding only ".esvf"
 * files. getLockFileFor derives a companion path and creates nothing.
 */
package com.syrorio.shelp.tech.video;

import com.syrorio.shelp.common.video.VideoUtils;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.SupportSession;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import dortanix.jwutils.JWSystem;

public class TechVideoRepository {
	public static File getVideoFileFor(AbstractSession session) {

		// Uses the same ".esvf" extension that TechVideoIterator filters on, so files saved here
		// are found by the iterator.
		return getSaveFileFor(session,".esvf");
	}

	/**
	 * mkdir creates only one level, so the parent "videos" folder is made first for the subfolder
	 * mkdir to succeed; on an existing folder mkdir just returns false.
	 */
	public static File getSupportFolder() {
		File sf = new File(JWSystem.getAllAppVersionsSharedFolder(), "videos");
		if (!sf.exists()) {
			sf.mkdir();
		}
		sf = new File(sf, "support");
		sf.mkdir();
		return sf;
	}

	public static File getPresentationFolder() {
		File sf = new File(JWSystem.getAllAppVersionsSharedFolder(), "videos");
		if (!sf.exists()) {
			sf.mkdir();
		}
		sf = new File(sf, "presentation");
		sf.mkdir();
		return sf;
	}

	public static File getAccessFolder() {
		File sf = new File(JWSystem.getAllAppVersionsSharedFolder(), "videos");
		if (!sf.exists()) {
			sf.mkdir();
		}
		sf = new File(sf, "access");
		sf.mkdir();
		return sf;
	}


	public static File getSaveFileFor(AbstractSession session, String extension) {
		File parentFolder = null;
		// SupportSession is checked first, and any session that is neither support nor access
		// falls through to the presentation folder.
		if(session instanceof SupportSession) {
			parentFolder =getSupportFolder();
		} else if(session instanceof AccessSession) {
			parentFolder = getAccessFolder();
		} else {
			parentFolder =getPresentationFolder();
		}
		return VideoUtils.getVideoFileName(parentFolder,session,extension);
	}


	public static TechVideoIterator getVideoIterator() {
		return new TechVideoIterator();
	}

	public static class TechVideoIterator implements Iterator<File> {
		/**
		 * A FIFO queue of folders and files still to examine, seeded in the constructor with the
		 * three subfolders.
		 */
		Queue<File> stack = new LinkedList<File>();
		/**
		 * Set by hasNext to the file it found; next() only returns it, so callers must call
		 * hasNext before each next, and each hasNext call consumes one file.
		 */
		File next = null;

		public TechVideoIterator() {
			stack.add(TechVideoRepository.getAccessFolder());
			stack.add(TechVideoRepository.getPresentationFolder());
			stack.add(TechVideoRepository.getSupportFolder());
		}

		// Walks the video folders breadth-first until the next video file is found
		@Override
		public boolean hasNext() {
			if (stack.isEmpty()) {
				return false;
			}
			File pop = stack.poll();
			// Plain files without the ".esvf" ending are dropped; if the queue runs dry while
			// dropping them, iteration ends.
			while (pop.isFile() && !pop.getName().endsWith(".esvf")) {
				if (stack.isEmpty()) {
					return false;
				}
				pop = stack.poll();
			}
			if (pop.isFile()) {
				next = pop;
				return true;
			}
			// Anything left here is a folder: its entries are queued behind the rest and the
			// search recurses, adding one stack frame per folder visited.
			File[] files = pop.listFiles();
			for (File f : files) {
				stack.add(f);
			}
			return hasNext();
		}

		@Override
		public File next() {
			return next;
		}

		@Override
		public void remove() {
		}
	}

	/**
	 * The lock path sits beside the target with ".lock" appended, for example "a.esvf" gives
	 * "a.esvf.lock".
	 */
	public static File getLockFileFor(File targetFile) {
		File lockFile = new File(targetFile.getParentFile(), targetFile.getName() + ".lock");
		return lockFile;
	}
}
