package com.syrorio.utils.streamenc;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes through in pieces of the filter's chunk size, flushing each piece and letting the
 * filter give way before the next.
 */
public class ChunkFilterOutputStream extends FilterOutputStream {
	private final ChunkFilter filter;

	public ChunkFilterOutputStream(OutputStream out, ChunkFilter filter) {
		super(out);
		this.filter = filter;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		int chunk = filter.getChunkSize();
		while (len > chunk) {
			out.write(b, off, chunk);
			out.flush();
			filter.afterChunk();
			off += chunk;
			len -= chunk;
		}
		out.write(b, off, len);
	}
}
