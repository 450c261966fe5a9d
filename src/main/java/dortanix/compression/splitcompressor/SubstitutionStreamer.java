package dortanix.compression.splitcompressor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;

import utils.files.FileUtil;
import utils.progtools.Cache;
import utils.progtools.streams.ClearableBufferedInputStream;
import utils.progtools.streams.RandomAccessFileInputStream;

/**
 * Takes {@link WholeFile} description and re-streams the original {@link File}
 * by re-substituting substituted regions with regions of other
 * {@link File} objects
 */
public class SubstitutionStreamer {
	private WholeFile[] wholeFiles = null;

	private static String getNiceName(File f) {
		return f.getParentFile().getName() + "/" + f.getName();
	}

	/**
	 * A missing deploy file or a load failure leaves wholeFiles null, so every file is then
	 * streamed straight from disk.
	 */
	public SubstitutionStreamer(File deploy) {
		try {
			if (deploy.exists()) {
				wholeFiles = WholeFile.loadPackSpecFrom(deploy);

				System.out.println("[SubstitutionStreamer] Detected a compressed build");
			} else {
				wholeFiles = null;
			}

		} catch (IOException ex) {
			System.out
					.println("[SubstitutionStreamer] Detected an uncompressed build");
			wholeFiles = null;
		}
	}

	public void dumpDebug() {
		for (WholeFile file : wholeFiles) {
			file.dumpDebug();
		}
	}

	/**
	 * Gets the {@link WholeFile} for a given {@link File}. Returns null if said
	 * file has no equivalent {@link WholeFile}
	 */
	private WholeFile getWholeFileFor(File file) {
		if (wholeFiles == null)
			return null;

		for (WholeFile wholeFile : wholeFiles) {
			// File.equals compares pathnames, so the same file reached through a different path is
			// not matched.
			if (wholeFile.file.equals(file)) {
				return wholeFile;
			}
		}
		return null;
	}

	public InputStream getInputStreamFor(File file, long offset)
			throws IOException {
		WholeFile wholeFile = getWholeFileFor(file);

		if (wholeFile == null) {
			RandomAccessFileInputStream rafStream = new RandomAccessFileInputStream(
					file);
			// Seeking before wrapping makes the buffer start filling at the requested offset.
			rafStream.seek(offset);

			return new ClearableBufferedInputStream(rafStream, 8192); // 8 KB
																		// buffer
		} else {
			return new BufferedInputStream(new SubstitutionInputStream(
					wholeFile, offset));
		}

	}

	/**
	 * Substituted files report their original size, not the size on disk.
	 */
	public long getLength(File file) {
		WholeFile wholeFile = getWholeFileFor(file);

		if (wholeFile != null)
			return wholeFile.getOriginalFileSize();

		return file.length();
	}

	final Cache<String, byte[]> dataCache = new Cache<String, byte[]>("", 2);

	/**
	 * The input stream that is used to re-stream whole files. The point is that
	 * when someone request the stream of a whole file, the stream that actually
	 * reads from disk, should really just be reading one FilePart sized amount
	 * of bytes at a time, at whatever the substitution requires
	 */
	class SubstitutionInputStream extends InputStream {
		private final WholeFile wholeFile;
		private final FilePartInputStream commonPartInputStream;
		private SegmentInputStream segmentInputStream = null;
		private byte[] mainFileBytes;
		private int mainFilesIndex;

		private long totalReadBytes = 0;
		private LinkedList<FileSegment> segments;

		/** Skips ahead to the given offset */
		public SubstitutionInputStream(WholeFile wholeFile, long offset)
				throws IOException {
			this.wholeFile = wholeFile;
			// Copied so removing segments while streaming leaves wholeFile.segments intact.
			segments = new LinkedList<FileSegment>(wholeFile.segments);
			commonPartInputStream = new FilePartInputStream();

			// The first segment is opened up front; LinkedList.removeFirst throws if the WholeFile
			// has no segments.
			segmentInputStream = new SegmentInputStream(segments.removeFirst(),
					commonPartInputStream);

			// Lookup and insert happen under one lock, so concurrent streams share a single cached
			// copy per path.
			synchronized (dataCache) {
				mainFileBytes = dataCache.getFromCache(wholeFile.file.getPath());

				if (mainFileBytes == null) {
					mainFileBytes = FileUtil.readFile(wholeFile.file);
					dataCache.addToCache(wholeFile.file.getPath(),
							mainFileBytes);
				}
			}

			totalReadBytes = 0;

			// Bytes outside segments come from mainFileBytes, so mainFilesIndex advances only over
			// gap bytes, never over bytes a segment supplies.
			while (totalReadBytes < offset) {
				if (segmentInputStream != null) {

					long start = segmentInputStream.getStartIndex();
					long end = start
							+ segmentInputStream.fileSegment.segmentLength;

					// The segment ends at or before the offset, so it is dropped whole and the
					// next one is opened.
					if (end <= offset) { // segment-end is inside skipped region
						mainFilesIndex += start - totalReadBytes;
						totalReadBytes = end;

						segmentInputStream.close();
						segmentInputStream = null;

						if (segments.size() > 0) {
							FileSegment newSegment = segments.removeFirst();
							segmentInputStream = new SegmentInputStream(
									newSegment, commonPartInputStream);
						}
					} else {
						// Offset falls inside this segment. Example: start 10, offset 12, nothing
						// read yet: mainFilesIndex gains the 10 gap bytes and the segment skips 2.
						if (start < offset) {// segment-start is inside skipped
												// region
							mainFilesIndex += start - totalReadBytes;

							segmentInputStream.skip(offset - start);

							totalReadBytes = offset;
						} else {// segment-start is outside skipped region
							if (offset <= start) {
								mainFilesIndex += offset - totalReadBytes;
								totalReadBytes = offset;
							}
						}
					}
				} else {
					mainFilesIndex += offset - totalReadBytes;

					totalReadBytes = offset;
				}
			}
		}

		@Override
		public int read() throws IOException {
			if (totalReadBytes >= wholeFile.getOriginalFileSize())
				return -1;

			// A segment supplies bytes only once the position reaches its start index; until then
			// bytes come from the main file.
			if (segmentInputStream != null
					&& totalReadBytes >= segmentInputStream.getStartIndex()) {
				int result = segmentInputStream.read();

				if (result == -1) {
					if (segments.size() == 0) {
						return readFromMain();
					} else {
						segmentInputStream.close();

						segmentInputStream = new SegmentInputStream(segments
								.removeFirst(), commonPartInputStream);

						// The next segment may start later, leaving a gap that is filled from the
						// main file first.
						if (totalReadBytes < segmentInputStream.getStartIndex()) {
							return readFromMain();
						} else {
							result = segmentInputStream.read();

							totalReadBytes++;

							return result;
						}
					}
				} else {
					totalReadBytes++;
					return result;
				}
			} else {
				return readFromMain();
			}
		}

		/**
		 * Closes child streams, but does NOT clear mainFileBytes
		 */
		public void close() throws IOException {
			// Close errors are ignored; the part stream is shared by every segment of this stream
			// and is closed only here.
			try {
				commonPartInputStream.close();
			} catch (Throwable t) {
			}
			super.close();
		}

		private int readFromMain() {
			totalReadBytes++;

			// Masking keeps the result in 0..255 so a 0xFF byte is not mistaken for end of stream
			// (-1).
			return 0xFF & mainFileBytes[mainFilesIndex++];
		}
	}

	/**
	 * The input stream that is used to re-stream a single segment. Position in
	 * the whole file is the start index of the segment. It reuses the input
	 * stream gotten from the SubstitutionInputStream to read the parts
	 */
	class SegmentInputStream extends InputStream {
		private final FileSegment fileSegment;
		private final FilePartInputStream partInputStream;

		private LinkedList<FilePart> parts;

		public SegmentInputStream(FileSegment fileSegment,
				FilePartInputStream partInputStream) throws IOException {

			this.fileSegment = fileSegment;
			parts = getParts(fileSegment);

			this.partInputStream = partInputStream;

			partInputStream.init(parts.removeFirst());
		}

		/**
		 * Gets the index in the final whole File that is described in this
		 * segment stream
		 */
		public int getStartIndex() {
			return fileSegment.wholeFileSegmendStartIndex;
		}

		/**
		 * Gets the parts in correct order
		 */
		private LinkedList<FilePart> getParts(FileSegment currentSegment) {

			LinkedList<FilePart> parts = new LinkedList<FilePart>(
					currentSegment.parts);
			// Parts are stored in reverse of stream order; reversing a copy leaves the segment's
			// list untouched.
			Collections.reverse(parts);

			return parts;
		}

		@Override
		public long skip(long bytesToSkip) throws IOException {
			long skipped = 0;
			while (parts.size() > 0
					&& bytesToSkip - skipped >= partInputStream.filePart.length - partInputStream.readBytes) {
				skipped += partInputStream.filePart.length - partInputStream.readBytes;
				partInputStream.init(parts.removeFirst());
			}
			return skipped + partInputStream.skip(bytesToSkip - skipped);
		}

		@Override
		public int read() throws IOException {
			if (partInputStream == null)
				return -1;

			for (int result = partInputStream.read();; result = partInputStream
					.read()) {
				if (result == -1) {
					if (parts.size() == 0) {
						return -1;// Done with whole thing
					} else {
						partInputStream.init(parts.removeFirst());
					}
				} else {
					return result;
				}
			}
		}

		/**
		 * Does not close the shared part stream, so switching segments keeps the underlying file
		 * open for reuse.
		 */
		public void close() throws IOException {
			super.close();
		}
	}

	/**
	 * Takes care of re-initializing its own RandomAccessFileInputStream between
	 * part switches
	 */
	class FilePartInputStream extends InputStream {
		private FilePart filePart;
		private File previousRAFFile;

		private InputStream partInputStream;
		private int readBytes = 0;

		public FilePartInputStream() {
		}

		/**
		 * Initializes a new part to read from
		 */
		public void init(FilePart filePart) throws IOException {
			this.filePart = filePart;

			// Empty sub-files have no backing stream; read() then yields zeros for the part's
			// length.
			if (filePart.subFile instanceof EmptySubFile) {
				if (partInputStream != null) {
					try{
						partInputStream.close();
					}catch(Throwable t){}
				}
				partInputStream = null;
				readBytes = 0;
			} else {
				// Reuse is possible only for a ClearableBufferedInputStream over the same file,
				// because it can be re-seeked and its buffer dropped instead of reopening the
				// file.
				boolean equalFiles = partInputStream != null
						&& partInputStream instanceof ClearableBufferedInputStream
						&& previousRAFFile != null
						&& previousRAFFile.equals(filePart.subFile.file);

				if (!equalFiles) {
					if (partInputStream != null) {
						try{
							partInputStream.close();
						}catch(Throwable t){}
					}

					previousRAFFile = filePart.subFile.file;
					partInputStream = getInputStreamFor(previousRAFFile,
							filePart.partIndex);
				} else {
					ClearableBufferedInputStream bufferedStream = (ClearableBufferedInputStream) partInputStream;

					RandomAccessFileInputStream rafis = (RandomAccessFileInputStream) bufferedStream
							.getInnerStream();
					rafis.seek(filePart.partIndex);

					// Without clearing, bytes buffered from the old position would be returned.
					bufferedStream.clearBuffer();
				}

				readBytes = 0;
			}
		}

		public long skip(long bytes) throws IOException {
			if (partInputStream == null) {
				readBytes += bytes;
				return bytes;
			}
			ClearableBufferedInputStream bufferedStream = (ClearableBufferedInputStream) partInputStream;

			RandomAccessFileInputStream rafis = (RandomAccessFileInputStream) bufferedStream
					.getInnerStream();
			// Position is relative to the part start plus bytes already consumed, e.g. partIndex
			// 100, readBytes 0, skip 7 seeks to 107.
			rafis.seek(filePart.partIndex + readBytes + bytes);

			bufferedStream.clearBuffer();

			readBytes += bytes;

			return bytes;
		}

		public int read() throws IOException {
			// A part ends after exactly length bytes, whatever remains in the underlying file.
			if (filePart.length == readBytes) {
				return -1;
			} else {
				if (partInputStream == null) {
					readBytes++;
					return 0;
				} else {
					readBytes++;
					return partInputStream.read();
				}
			}
		}

		public void close() throws IOException {
			try {
				if (partInputStream != null)
					partInputStream.close();
			} catch (Throwable t) {
			}
			super.close();
		}
	}
}
