/*
 * Places saved session videos under a shared videos folder that is split into support, access and
 * presentation subfolders, creating each folder on demand. Save paths are chosen by session type
 * and named by VideoUtils. TechVideoIterator walks all three folders breadth-first and yields only
 * files ending in .svf, the suffix that getVideoFileFor uses.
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
		return getSaveFileFor(session, ".svf");
	}

	public static File getSupportFolder() {
		File saveDirectory = new File(JWSystem.getAllAppVersionsSharedFolder(), "videos");
		if (!saveDirectory.exists()) {
			saveDirectory.mkdir();
		}
		File file = new File(saveDirectory, "support");
		file.mkdir();
		return file;
	}

	public static File getPresentationFolder() {
		File saveDirectory = new File(JWSystem.getAllAppVersionsSharedFolder(), "videos");
		if (!saveDirectory.exists()) {
			saveDirectory.mkdir();
		}
		File file = new File(saveDirectory, "presentation");
		file.mkdir();
		return file;
	}

	public static File getAccessFolder() {
		File saveDirectory = new File(JWSystem.getAllAppVersionsSharedFolder(), "videos");
		if (!saveDirectory.exists()) {
			saveDirectory.mkdir();
		}
		File file = new File(saveDirectory, "access");
		file.mkdir();
		return file;
	}

	public static File getSaveFileFor(AbstractSession session, String suffix) {
		File parentFolder = null;
		if (session instanceof SupportSession) {
			parentFolder = getSupportFolder();
		} else if (session instanceof AccessSession) {
			parentFolder = getAccessFolder();
		} else {
			// Any session that is neither a support nor an access session, including null, is
			// filed under presentation.
			parentFolder = getPresentationFolder();
		}
		return VideoUtils.getVideoFileName(parentFolder, session, suffix);
	}

	public static TechVideoIterator getVideoIterator() {
		return new TechVideoIterator();
	}

	public static class TechVideoIterator implements Iterator<File> {

		Queue<File> stack = new LinkedList<File>();
		File next = null;

		public TechVideoIterator() {
			stack.add(getAccessFolder());
			stack.add(getPresentationFolder());
			stack.add(getSupportFolder());
		}

		/**
		 * All advancing happens here. Each call takes queue entries until it finds an .svf file,
		 * stores it in next and returns true, expanding each directory by queueing its children
		 * and recursing. Call it exactly once before each next, since a second call skips a file
		 * and next alone returns the previous result.
		 */
		public boolean hasNext() {
			//must be a file, and it must be a SVF
			if (stack.isEmpty()) {
				return false;
			} else {
				File pop = stack.poll();
				while (pop.isFile()
						&& !pop.getName().endsWith(".svf")) {
					if (stack.isEmpty()) {
						return false;
					}
					pop = stack.poll();
				}
				if (pop.isFile()) {
					next = pop;
					return true;
				} else {
					for (File f : pop.listFiles()) {
						stack.add(f);
					}
					return hasNext();
				}
			}
		}

		public File next() {
			return next;
		}

		public void remove() {

		}
	}

	public static File getLockFileFor(File targetFile) {
		// Names a sibling lock file without creating it; for example, recording.svf gives
		// recording.svf.lock.
		File lockFile = new File(targetFile.getParentFile(), targetFile.getName() + ".lock");
		return lockFile;
	}
}
