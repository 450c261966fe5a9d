/*
 * Wraps a FileOutputStream so that, once archiving is on, the file is moved aside whenever its
 * counted size passes a limit, and a fresh file is started under the original name. Each write
 * goes to the current stream, adds its length to a counter and calls roll. Roll renames the file,
 * writes a banner, can copy the start of the archived part back in, and notifies listeners. The
 * limit, counter, part number and last banner length are mutable state shared by all writes, with
 * no locking.
 */
package utils.files;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * A rolling file output stream that will roll when the outfile reaches a certain file size.
 * The file size can be changed at any time using setMaxFileSize(long Size);
 * Optional functionality to copy a certain amount of the beginning of the file to the head of the new file.
 * This can be used for files with header information, such as log files.
 */
public class RollingFileOutputStream extends OutputStream {


	private ArrayList<RollListener> listeners = new ArrayList<RollListener>();
	private long maxFileSize;
	private final File initialTargetFile;
	private final long headSizeToReplicate;
	private final File targetArchiveFolder;

	private long currentFileSize;
	private FileOutputStream fout;

	/**
	 * Byte length of the banner last written at the start of the live file; it stays 0 until the
	 * first roll with head copying, so the first copy starts at byte 0 of the archived part.
	 */
	private int lastHeaderLength;

	/**
	 * Defaults to false, so roll does nothing and the file grows without limit until
	 * setArchiving(true) is called.
	 */
	private boolean archivingEnabled;

	public RollingFileOutputStream(File out, long maxFileSize, long headSizeToReplicate, File targetArchiveFolder) throws FileNotFoundException {

		this.initialTargetFile = out;
		this.maxFileSize = maxFileSize;
		this.headSizeToReplicate = headSizeToReplicate;
		this.targetArchiveFolder = targetArchiveFolder;

		// Opens without append, so an existing file at this path is truncated, matching the
		// counter's start at 0.
		fout = new FileOutputStream(initialTargetFile);
		currentFileSize=0;

	}

	/**
	 * Suffix for the next archived part: for app.log, rolls produce app.log.1, then app.log.2, and
	 * it increments even when the rename fails.
	 */
	private int partCount = 1;

	private void roll() throws IOException {
		if (this.archivingEnabled) {
			// Checked only after a write, so a part can exceed the limit by up to that write's
			// length: with limit 100 and a 60-byte write at 80, the part reaches 140 before
			// rolling.
			if (currentFileSize > maxFileSize) {
				try{fout.flush();	}catch(Throwable t){}
				try{fout.close();	}catch(Throwable t){}

				int part = partCount++;
				File newTarget;
				if (targetArchiveFolder==null) {
					newTarget = new File(initialTargetFile.getParentFile(),initialTargetFile.getName()+"."+part);
				}else {
					targetArchiveFolder.mkdirs();
					newTarget = new File(targetArchiveFolder,initialTargetFile.getName()+"."+part);
				}
				boolean rename = initialTargetFile.renameTo(newTarget);

				if (rename) {
					fout = new FileOutputStream(initialTargetFile);
					StringBuilder header = new StringBuilder();
					header.append("****************************************************\r\n");
					header.append("* ").append(initialTargetFile.getName());
					header.append(" Part:").append(part);
					header.append(" Created: ").append(DateFormat.getDateTimeInstance().format(new Date())).append("\r\n");
					header.append("****************************************************\r\n");

					// Head copying runs only when the head size is positive and below the limit;
					// otherwise the new file gets just the banner.
					if (headSizeToReplicate>0 && headSizeToReplicate<maxFileSize) {
						header.append("* Start Header\r\n");
						header.append("****************************************************\r\n\r\n");
						byte[] headerBytes = header.toString().getBytes("UTF8");
						int newHeaderLength = headerBytes.length;
						fout.write(headerBytes);


						// The buffer is capped at 50000 bytes, so a 120000-byte head is copied in
						// reads of 50000, 50000 and 20000.
						byte[] buffer = new byte[(int)Math.min(headSizeToReplicate, 50000)];
						BufferedInputStream bin = new BufferedInputStream(new FileInputStream(newTarget));
						long report = 0;
						try {
							// skip the previous part's generated header and copy the original head
							bin.skip(lastHeaderLength);
							int read;
							while (report<headSizeToReplicate) {
								read = bin.read(buffer, 0, (int)Math.min(buffer.length, headSizeToReplicate-report));
								if (read==-1) break;
								fout.write(buffer,0,read);
								report += read;
							}
						}finally {
							FileUtil.robustClose(bin);
						}

						//finish off the header
						this.lastHeaderLength = newHeaderLength;
						header = new StringBuilder();
						header.append("****************************************************\r\n");
						header.append("* End Header\r\n");
						header.append("****************************************************\r\n\r\n");
						fout.write(header.toString().getBytes("UTF8"));
					}

					for(RollListener listener : listeners) {
						listener.logRolled(newTarget);
					}

					// The reset leaves out the banner and copied head just written, so those bytes
					// do not count toward the next limit.
					currentFileSize=0;

				}else {
					// After a failed rename the original file is reopened for appending and the
					// counter is kept, so the next write tries to roll again.
					fout = new FileOutputStream(initialTargetFile,true);
				}
			}
		}
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b,0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		fout.write(b,off,len);
		currentFileSize += len;
		roll();
	}

	@Override
	public void write(int b) throws IOException {
		fout.write(b);
		currentFileSize ++;
		roll();
	}

	@Override
	public void flush() throws IOException {
		fout.flush();
	}

	@Override
	public void close() throws IOException {
		fout.close();
	}

	public void addRollListener(RollListener listener) {
		listeners.add(listener);
	}

	public interface RollListener{
		public void logRolled(File archived);
	}

	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public void setArchiving(boolean archivingEnabled) {
		this.archivingEnabled = archivingEnabled;
	}

}
