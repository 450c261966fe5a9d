package utils.dataservice.gziplist.index;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.stream.StreamUtils;

/**
 * Where one chunk of a chunk list lies in its file and the times it covers. On file it is the
 * temporary flag byte, the file pointer, the start and the end time; the chunk index is its place
 * in the index.
 */
public class IndexElement {

	boolean isTemporary;
	long filePointerPosition;
	long chunkIndex;
	double startTime;
	double endTime;

	public IndexElement(boolean isTemporary, long filePointerPosition, long chunkIndex, double startTime, double endTime) {
		this.isTemporary = isTemporary;
		this.filePointerPosition = filePointerPosition;
		this.chunkIndex = chunkIndex;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public static int getIndexElementSize() {
		return 1 + 8 + 8 + 8;
	}

	public boolean isTemporary() {
		return isTemporary;
	}

	public void setIsTemporary(boolean isTemporary) {
		this.isTemporary = isTemporary;
	}

	public long getFilePointerPosition() {
		return filePointerPosition;
	}

	public long getChunkIndex() {
		return chunkIndex;
	}

	public double getStartTime() {
		return startTime;
	}

	public double getEndTime() {
		return endTime;
	}

	public void toStream(OutputStream out) throws IOException {
		out.write(isTemporary ? 1 : 0);
		StreamUtils.writeLong(out, filePointerPosition);
		StreamUtils.writeDouble(out, startTime);
		StreamUtils.writeDouble(out, endTime);
	}

	public static IndexElement fromStream(InputStream in, long chunkIndex) throws IOException {
		int temp = in.read();
		if (temp < 0)
			throw new java.io.EOFException();
		return new IndexElement(temp == 1, StreamUtils.readLong(in), chunkIndex, StreamUtils.readDouble(in), StreamUtils.readDouble(in));
	}

}
