/*
 * Finds byte ranges of one file that also occur in other candidate files, records each as a
 * segment, cuts those ranges out of the file, and saves a spec so they can be put back later.
 * searchForSubstitutions queues one SearchJob per candidate on SubstitutionPacker.odp; each job
 * filters the candidate by name markers for OS, bitness and group, then searchForMatch adds the
 * segments it finds under segments_LOCK. waitUntilFinished blocks until every queued job is done
 * and rethrows a recorded failure. deleteMatchedSegments then removes nested segments and cuts the
 * rest from the file. savePackSpecTo persists the result, and loadPackSpecFrom plus unpackSegments
 * restore the bytes.
 */
package dortanix.compression.splitcompressor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;

import utils.files.FileUtil;
import utils.stream.StreamUtils;

public class WholeFile {

	/**
	 * Guards additions to segments from concurrent search jobs and from readFrom; sorting and
	 * iteration elsewhere do not take this lock.
	 */
	Object segments_LOCK = new Object();
	ArrayList<FileSegment> segments = new ArrayList<>();
	File file;
	/**
	 * Sum of segmentLength over every segment cut by deleteMatchedSegments.
	 */
	long totalDeleted = 0;
	/**
	 * Set from the spec in readFrom; unpackSegments compares the current file length with it to
	 * decide whether any restoring is needed.
	 */
	long originalFileSize = 0;

	/**
	 * Name of the spec file kept inside the deploy folder; its presence alone is what
	 * needsExtracting tests.
	 */
	private static final String SPEC_FILENAME = "JWPackSpec";

	/**
	 * Layout is an int count followed by one record per WholeFile; a null spec writes count 0, so
	 * loading it yields an empty array rather than null. Any old spec is deleted first, and errors
	 * on close are ignored.
	 */
	public static void savePackSpecTo(WholeFile[] spec, File deploy) throws IOException {
		File target = new File(deploy, SPEC_FILENAME);
		if (target.exists()) {
			target.delete();
		}
		BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(target));
		try {
			if (spec == null) {
				StreamUtils.writeInt(bout, 0);
			} else {
				StreamUtils.writeInt(bout, spec.length);
				for (WholeFile wholeFile : spec) {
					wholeFile.writeTo(bout, deploy);
				}
			}
		} finally {
			try {
				bout.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Record layout is the path relative to baseDir as a UTF-8 string, the long original size, the
	 * int segment count, then each segment's own record; readFrom must read the fields in this
	 * same order.
	 */
	private void writeTo(BufferedOutputStream bout, File baseDir) throws IOException {
		StreamUtils.writeStringUTF8(bout, SubstitutionPacker.getChildPath(baseDir, file));
		StreamUtils.writeLong(bout, originalFileSize);
		StreamUtils.writeInt(bout, segments.size());
		for (FileSegment segment : segments) {
			segment.writeTo(bout, baseDir);
		}
	}

	public static boolean needsExtracting(File folder) {
		File target = new File(folder, SPEC_FILENAME);
		return target.exists();
	}

	public static void deletePackSpecFrom(File deploy) {
		File target = new File(deploy, SPEC_FILENAME);
		if (target.exists()) {
			target.delete();
		}
	}

	/**
	 * Returns null when no spec file exists, which is distinct from an empty array. Records with
	 * zero segments are dropped, so a count of 3 where one file has no segments returns an array
	 * of length 2.
	 */
	public static WholeFile[] loadPackSpecFrom(File deploy) throws IOException {
		File target = new File(deploy, SPEC_FILENAME);
		if (!target.exists()) {
			return null;
		}
		BufferedInputStream bin = new BufferedInputStream(new FileInputStream(target));
		try {
			ArrayList<WholeFile> spec = new ArrayList<>();
			int count = StreamUtils.readInt(bin);
			for (int i = 0; i < count; i++) {
				WholeFile wholeFile = readFrom(bin, deploy);
				if (wholeFile.segments.size() > 0) {
					spec.add(wholeFile);
				}
			}
			return spec.toArray(new WholeFile[0]);
		} finally {
			try {
				bin.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Each segment gets its back-reference to this WholeFile before its own fields are read from
	 * the stream.
	 */
	private static WholeFile readFrom(BufferedInputStream bin, File baseDir) throws IOException {
		WholeFile file = new WholeFile();
		file.file = new File(baseDir, StreamUtils.readStringUTF8(bin));
		file.originalFileSize = StreamUtils.readLong(bin);
		int count = StreamUtils.readInt(bin);
		for (int i = 0; i < count; i++) {
			FileSegment segment = new FileSegment();
			segment.wholeFile = file;
			segment.readFrom(bin, baseDir);
			synchronized (file.segments_LOCK) {
				file.segments.add(segment);
			}
		}
		return file;
	}

	/**
	 * Cuts the segment out in place by reading the tail after the segment into memory, shrinking
	 * the file by segmentLength and writing the tail back at the segment start. For a 100-byte
	 * file with start 20 and length 30, the tail is bytes 50 to 99 (50 bytes), the file becomes 70
	 * bytes and the tail lands at 20 to 69. Lengths are cast to int, so file sizes must fit in an
	 * int.
	 */
	public void delete(FileSegment segment) throws IOException {
		int bytesToRemove = segment.segmentLength;
		String filename = segment.wholeFile.file.getParentFile().getName() + "/" + segment.wholeFile.file.getName();
		int tailLen = (int) (file.length() - (segment.wholeFileSegmendStartIndex + segment.segmentLength));
		byte[] tail = new byte[tailLen];
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		try {
			// move everything after the segment back over it and shorten the file
			int originalSize = (int) file.length();
			raf.seek(segment.wholeFileSegmendStartIndex + segment.segmentLength);
			raf.readFully(tail);
			// Seeking before setLength is harmless here because the start lies below the new
			// length, so the file pointer stays at the segment start for the write.
			raf.seek(segment.wholeFileSegmendStartIndex);
			raf.setLength(originalSize - bytesToRemove);
			raf.write(tail);
		} finally {
			raf.close();
		}
	}

	public long getOriginalFileSize() {
		return originalFileSize;
	}

	/**
	 * Looks only at the first part of each segment; segments built by searchForMatch hold exactly
	 * one part.
	 */
	public boolean containsPartFile(File partFile) {
		for (FileSegment segment : segments) {
			FilePart part = segment.parts.get(0);
			if (part.subFile.file.equals(partFile)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Describes copying length bytes from source, starting at sourceOffset, into a target at
	 * targetIndex.
	 */
	public static class WriteInstruction {

		byte[] source;
		int sourceOffset;
		int targetIndex;
		int length;

		@Override
		public String toString() {
			return "WI: " + length + " bytes from " + sourceOffset + " to " + targetIndex;
		}

	}

	/**
	 * Returns early when the file already has its original size. Otherwise the whole file is
	 * loaded into a ByteArrayStruct, each segment inserts its parts into it starting from the end
	 * of the list, and the struct is written back over the file.
	 */
	public void unpackSegments() throws IOException {
		if (file.length() == getOriginalFileSize()) {
			System.out.println("[WholeFile] " + file.getName() + " does not need unpacking...");
			return;
		}
		final boolean ALWAYS_USE_IN_MEMORY_STRUCT = true;
		System.out.println("[FileSegment] WholeFile is " + file.getName());
		byte[] data = FileUtil.readFile(file);

		ByteArrayStruct bStruct = new ByteArrayStruct();
		bStruct.insert(data, 0);
		for (int i = segments.size() - 1; i >= 0; i--) {
			FileSegment seg = segments.get(i);
			seg.unpackParts(bStruct);
		}
		bStruct.writeToFile(file);
	}

	public void dumpDebug() {
		System.out.println("WholeFile: " + file.getParentFile().getName() + "/" + file.getName() + " [" + segments.size() + " segments]");
		for (FileSegment seg : segments) {
			seg.dumpDebug();
		}
	}

	/**
	 * Sorts by FileSegment's own ordering, drops nested segments and stops the process on any
	 * partial overlap before cutting. Each cut only shifts bytes after the segment, so walking the
	 * list in reverse keeps the offsets of earlier-positioned segments still to be cut valid.
	 * Segments already flagged deleted are skipped, so calling this again does not cut twice.
	 */
	public void deleteMatchedSegments() throws IOException {
		Collections.sort(segments);
		checkForOverlaps();
		for (int i = segments.size() - 1; i >= 0; i--) {
			FileSegment segment = segments.get(i);
			if (!segment.deleted) {
				delete(segment);
				// Records the file length right after this segment's cut.
				segment.wholeFileSizeBeforeUnpack = file.length();
				segment.deleted = true;
				totalDeleted += segment.segmentLength;
			}

		}

	}

	/**
	 * Two ranges overlap when the span from the smaller start to the larger end is shorter than
	 * the sum of their lengths. For [10,30) and [25,45) the span is 35 and the sum is 40, so they
	 * overlap; for [10,30) and [30,50) both are 40, so they do not.
	 */
	private void checkForOverlaps() {
		ArrayList<FileSegment> segmentsToRemove = new ArrayList<>();
		boolean overlap = false;
		for (int i = 0; i < segments.size(); i++) {
			FileSegment seg1 = segments.get(i);
			for (int j = i + 1; j < segments.size(); j++) {
				FileSegment seg2 = segments.get(j);
				int seg1Start = seg1.wholeFileSegmendStartIndex;
				int seg2Start = seg2.wholeFileSegmendStartIndex;
				int seg1End = seg1.wholeFileSegmendStartIndex + seg1.segmentLength;
				int seg2End = seg2.wholeFileSegmendStartIndex + seg2.segmentLength;
				if (Math.max(seg1End, seg2End) - Math.min(seg1Start, seg2Start) < (seg2End - seg2Start) + (seg1End - seg1Start)) {
					// A segment lying fully inside the other is queued for removal instead of
					// being treated as a conflict; removal waits until after both loops so indices
					// stay stable while scanning.
					if (seg1.contains(seg2)) {
						segmentsToRemove.add(seg2);
						continue;
					} else {
						if (seg2.contains(seg1)) {
							segmentsToRemove.add(seg1);
							continue;
						}
					}
					System.out.println("OVERLAP DETECTED");
					System.out.println("\t" + seg1.wholeFileSegmendStartIndex + " len:" + seg1.segmentLength + " sub:" + seg1.parts.get(0).subFile.file.getName());
					System.out.println("\t" + seg2.wholeFileSegmendStartIndex + " len:" + seg2.segmentLength + " sub:" + seg2.parts.get(0).subFile.file.getName());
					System.out.flush();
					// The short sleep after flushing gives the printed details time to appear
					// before System.exit ends the JVM with status 1.
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					System.exit(1);
				}
			}
		}
		segments.removeAll(segmentsToRemove);
	}

	/**
	 * The constructor raises searchesStillToRun before the job is submitted, so waitUntilFinished
	 * counts it even if it has not started yet.
	 */
	class SearchJob implements Runnable {

		File partFileCandidate;
		boolean isLinux;
		boolean isLinuxArm;
		boolean isMac;
		boolean isWindows;
		boolean isAuxFile;
		boolean is64BitFile;
		boolean is32BitFile;

		public SearchJob(File partFileCandidate, boolean isLinux, boolean isLinuxArm, boolean isMac, boolean isWindows,
				boolean isAuxFile, boolean is64BitFile, boolean is32BitFile) {
			this.partFileCandidate = partFileCandidate;
			this.isLinux = isLinux;
			this.isLinuxArm = isLinuxArm;
			this.isMac = isMac;
			this.isWindows = isWindows;
			this.isAuxFile = isAuxFile;
			this.is64BitFile = is64BitFile;
			this.is32BitFile = is32BitFile;
			synchronized (searchesLock) {
				searchesStillToRun++;
			}
		}

		@Override
		public void run() {
			try {
				searchPartFileCandidate(partFileCandidate, isLinux, isLinuxArm, isMac, isWindows, isAuxFile, is64BitFile, is32BitFile);
			} catch (IOException x) {
				x.printStackTrace();
				error = x;
			} finally {
				// Decrementing in finally means a job that throws still releases
				// waitUntilFinished.
				synchronized (searchesLock) {
					searchesStillToRun--;
				}
			}
		}

	}

	/**
	 * Flags come from the target's lowercase name; arm names also contain "-linux", so isLinux is
	 * cleared when isLinuxArm is set. Jobs run asynchronously and this returns at once, so callers
	 * must follow with waitUntilFinished.
	 */
	public void searchForSubstitutions(ArrayList<File> partFileCandidates) throws IOException {
		String wholeFileNameLowercase = file.getName().toLowerCase();
		boolean isLinux = wholeFileNameLowercase.contains("-linux") || wholeFileNameLowercase.startsWith("linuxwrapper");
		boolean isLinuxArm = wholeFileNameLowercase.contains("-linuxarm") || wholeFileNameLowercase.contains("-linux32arm");
		if (isLinuxArm) {
			isLinux = false;
		}
		boolean isWindows = wholeFileNameLowercase.contains("-windows");
		boolean isMac = wholeFileNameLowercase.contains("-mac");
		boolean is32BitFile = SearchConfig.is32Bit(wholeFileNameLowercase);
		boolean is64BitFile = SearchConfig.is64Bit(wholeFileNameLowercase);
		boolean isAuxFile = SearchConfig.isAUXArchive(wholeFileNameLowercase);
		System.out.println("[WholeFile] Analysing " + file.getParentFile().getName() + "/" + file.getName() + " (x" + partFileCandidates.size() + ")...");
		for (File partFileCandidate : partFileCandidates) {
			SubstitutionPacker.odp.runAsync(new SearchJob(partFileCandidate, isLinux, isLinuxArm, isMac, isWindows, isAuxFile, is64BitFile, is32BitFile));
		}
	}

	private final Object searchesLock = new Object();
	/**
	 * Number of SearchJobs constructed but not yet finished.
	 */
	private int searchesStillToRun = 0;
	private Throwable error; //may just contain last error

	/**
	 * Polls with a 100 ms timed wait and ignores interruptions. If any job failed, the recorded
	 * error is wrapped in an IOException; it stays set, so later calls throw again.
	 */
	public void waitUntilFinished() throws IOException {
		synchronized (searchesLock) {
			while (searchesStillToRun > 0) {
				try {
					searchesLock.wait(100);
				} catch (Exception e) {
				}
			}
		}
		if (error != null) {
			throw new IOException(error);
		}
	}

	/**
	 * Length of the probe taken from a candidate, and the step by which the probe start moves when
	 * an early probe finds nothing.
	 */
	private static final int SEARCH_WINDOW = 1000;

	/**
	 * Skips the target itself and turns a missing candidate into an EmptySubFile. It then rejects
	 * candidates whose name markers clash with the target's JRE bitness, OS or auxiliary group
	 * before running the search.
	 */
	private void searchPartFileCandidate(File partFileCandidate, boolean isLinux, boolean isLinuxArm, boolean isMac, boolean isWindows, boolean isAuxFile, boolean is64BitFile, boolean is32BitFile) throws IOException {
		if (partFileCandidate.equals(file)) {
			return;
		}
		SubFile subFile;
		if (partFileCandidate.exists()) {
			subFile = new SubFile();
			subFile.file = partFileCandidate;
		} else {
			subFile = new EmptySubFile();
		}
		String partFilename = partFileCandidate.getName();
		boolean is32JREArchive = partFilename.endsWith(".p2.l2") && partFilename.contains("32JRE-");
		boolean is64JREArchive = partFilename.endsWith(".p2.l2") && partFilename.contains("64JRE-");

		//no reuse of p2.l2 archives 32bit inside 64bit file and vice versa !!!
		boolean is64Bit = file.getName().contains("64-");
		boolean is32Bit = file.getName().contains("32-");
		if (is32JREArchive && is64Bit || is64JREArchive && is32Bit) {
			return;
		}

		String subNameLowerCase = subFile.file.getName().toLowerCase();
		boolean isSubLinux = subNameLowerCase.contains("-linux") || subNameLowerCase.contains("os_jwlin") || subNameLowerCase.startsWith("linuxwrapper");
		boolean isSubLinuxArm = subNameLowerCase.contains("-linuxarm") || subNameLowerCase.contains("os_jwarm");
		if (isSubLinuxArm) {
			isSubLinux = false;
		}
		boolean isSubWindows = subNameLowerCase.contains("-windows") || subNameLowerCase.contains("os_jwwin");
		boolean isSubMac = subNameLowerCase.contains("-mac") || subNameLowerCase.contains("os_jwmac");

		//no cross os reuse
		if (isLinuxArm && (isSubWindows || isSubMac || isSubLinux)) {
			return;
		}
		if (isLinux && (isSubLinuxArm || isSubWindows || isSubMac)) {
			return;
		}
		if (isMac && (isSubLinuxArm || isSubWindows || isSubLinux)) {
			return;
		}
		if (isWindows && (isSubLinuxArm || isSubLinux || isSubMac)) {
			return;
		}

		boolean is32BitSubFile = SearchConfig.is32Bit(subNameLowerCase);
		boolean is64BitSubFile = SearchConfig.is64Bit(subNameLowerCase);
		boolean isSubAuxFile = SearchConfig.isAUXArchive(subNameLowerCase);

		//no cross group reuse
		if (isSubAuxFile && !isAuxFile) {
			return;
		}
		if (isAuxFile && !isSubAuxFile) {
			return;
		}

		//no cross architecture reuse, except for 32 bit JRE archives
		if ((!is32JREArchive || is64JREArchive) && (is32BitSubFile && is64BitFile || is64BitSubFile && is32BitFile)) {
			return;
		}

		long t0 = System.currentTimeMillis();
		boolean foundMatches = searchForMatch(subFile, false);
	}

	/**
	 * Takes a probe of up to SEARCH_WINDOW bytes at sourceIndex, finds it in the target, grows the
	 * hit forward and backward byte by byte, and records a FilePart (candidate offset) plus a
	 * FileSegment (target offset). A miss after any hit ends the scan, or returns false when
	 * fullMatchesOnly is set. Before any hit, an EmptySubFile gives up at once; otherwise probes
	 * start at 0, 1000 and 2000, then sourceIndex jumps to the end and the loop exits.
	 */
	private boolean searchForMatch(SubFile subFile, boolean fullMatchesOnly) throws IOException {
		// Probe length is capped by the candidate length, so a 300-byte candidate uses a 300-byte
		// probe; an EmptySubFile always uses the full window.
		int SIZE = (int) Math.min(SEARCH_WINDOW, subFile.getFileLength());
		if (subFile instanceof EmptySubFile) {
			SIZE = SEARCH_WINDOW;
		}
		byte[] buffer = new byte[SIZE];
		byte[] sourceBytes = subFile.readFile();
		byte[] targetBytes = FileUtil.readFile(file);
		ArrayList<FilePart> foundFileParts = new ArrayList<>();
		ArrayList<FileSegment> foundFileSegments = new ArrayList<>();
		int iteration = 0;
		int totalProcessed = 0;
		int sourceIndex = 0;
		int index = -1;
		while (sourceIndex < sourceBytes.length) {
			int maxCanRead = Math.min(buffer.length, sourceBytes.length - sourceIndex);
			System.arraycopy(sourceBytes, sourceIndex, buffer, 0, maxCanRead);

			int searchAfterIndex = 0;

			//only EmptySubFiles continue searching after the previous match
			if (index >= 0 && subFile instanceof EmptySubFile) {
				searchAfterIndex = index + 1;
			}
			index = indexOf(targetBytes, buffer, searchAfterIndex);
			if (index >= 0) {
				int thisMatchLength = buffer.length;
				totalProcessed += buffer.length;
				int sourcePosition = sourceIndex + thisMatchLength;
				int targetPosition = index + thisMatchLength;
				while (sourcePosition < sourceBytes.length && targetPosition < targetBytes.length && sourceBytes[sourcePosition] == targetBytes[targetPosition]) {
					sourcePosition++;
					targetPosition++;
					totalProcessed++;
					thisMatchLength++;
				}
				// Grows the match backwards while preceding bytes agree, moving both starts left
				// so the recorded part and segment begin earlier.
				while (sourceIndex - 1 > 0 && index - 1 > 0 && sourceBytes[sourceIndex - 1] == targetBytes[index - 1]) {
					sourceIndex--;
					index--;
					totalProcessed++;
					thisMatchLength++;
				}

				FilePart filePart = new FilePart();
				filePart.subFile = subFile;
				filePart.partIndex = sourceIndex;
				filePart.length = Math.min(thisMatchLength, Integer.MAX_VALUE);
				foundFileParts.add(filePart);

				FileSegment segment = new FileSegment();
				segment.wholeFile = this;
				segment.wholeFileSegmendStartIndex = index;
				segment.segmentLength = Math.min(thisMatchLength, Integer.MAX_VALUE);
				segment.parts.add(filePart);
				filePart.segment = segment;

				foundFileSegments.add(segment);
				// Advances both positions past the match so the next probe starts right after it.
				sourceIndex += thisMatchLength;
				index += thisMatchLength;
			} else if (totalProcessed > 0) {
				if (fullMatchesOnly) {
					return false;//not a full liner match					
				}
				break;
			} else {
				if (subFile instanceof EmptySubFile) {
					return false;
				}
				if (iteration < 2) {
					sourceIndex += SEARCH_WINDOW;
				} else if (iteration == 2) {
					sourceIndex = sourceBytes.length;
				} else {
					break;
				}
				iteration++;
			}
		}
		if (foundFileParts.size() == 0) {
			return false;//no match
		}
		subFile.fileParts.addAll(foundFileParts);

		int matchCount = 0;
		String matchFilename = null;
		// Sorted segments are added to the shared list last to first; the loop also counts runs of
		// consecutive segments from the same candidate name, so it can log one line per run.
		Collections.sort(foundFileSegments);
		for (int i = foundFileSegments.size() - 1; i >= 0; i--) {
			FileSegment seg = foundFileSegments.get(i);
			synchronized (segments_LOCK) {
				segments.add(seg);
			}
			if (matchFilename == null) {
				matchCount = 1;
				matchFilename = seg.parts.get(0).subFile.file.getName();
			} else if (matchFilename.equals(seg.parts.get(0).subFile.file.getName())) {
				matchCount++;
			} else {
				if (matchCount == 1) {
					System.out.println("[WholeFile] \t found " + matchCount + " match in " + matchFilename);
				} else {
					System.out.println("[WholeFile] \t found " + matchCount + " matches in " + matchFilename);
				}

				matchCount = 1;
				matchFilename = seg.parts.get(0).subFile.file.getName();
			}
		}
		if (matchCount == 1) {
			System.out.println("[WholeFile] \t found " + matchCount + " match in " + matchFilename);
		} else {
			System.out.println("[WholeFile] \t found " + matchCount + " matches in " + matchFilename);
		}
		return true;
	}

	/**
	 * Gets candidate start positions from the indexer and skips any before afterOuterIndex or
	 * running past the end. It confirms each remaining one byte by byte and returns the first
	 * confirmed origin in the indexer's order, or -1.
	 */
	public static int indexOf(ByteArraySubIndexer subIndexer, byte[] outerArray, byte[] smallerArray, int afterOuterIndex) {
		int[] origins = subIndexer.getOriginsFor(smallerArray);
		for (Integer index : origins) {
			if (index < afterOuterIndex || index + smallerArray.length > outerArray.length) {
				continue;
			}
			boolean found = true;
			for (int j = 0; j < smallerArray.length; ++j) {
				if (outerArray[index + j] != smallerArray[j]) {
					found = false;
					break;
				}
			}
			if (found) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Scans from afterOuterIndex, checking the first and last bytes before a full comparison. With
	 * an outer length of 10 and a probe of 4, i runs from 0 to 6; a probe longer than the outer
	 * array returns -1 without entering the loop.
	 */
	public static int indexOf(byte[] outerArray, byte[] smallerArray, int afterOuterIndex) {
		for (int i = afterOuterIndex; i < outerArray.length - smallerArray.length + 1; ++i) {
			boolean found = true;
			if (i + smallerArray.length > outerArray.length) {
				break;
			} else if (outerArray[i] == smallerArray[0] && outerArray[i + smallerArray.length - 1] == smallerArray[smallerArray.length - 1]) {
				for (int j = 0; j < smallerArray.length; ++j) {
					if (outerArray[i + j] != smallerArray[j]) {
						found = false;
						break;
					}
				}
			} else {
				found = false;
			}
			if (found) {
				return i;
			}
		}
		return -1;
	}
}
