package utils.multiplex;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import utils.progtools.BestCaseCompressor;
import utils.stream.StreamUtils;

/**
 * an outputstream for n multiplexers, the writing side of MultiplexerInputStream.
 * Each stream collects what is written to it and sends it on flush as one record on the
 * underlying OutputStream: the stream number (short) and the data (int length, bytes).
 */
public class MultiplexerOutputStream implements MultiplexingOutput {
  OutputStream outstream;
  Object lock = new Object();
  HashMap streams = new HashMap();
  boolean compress = false;
  /** records are cut once a stream has collected this many bytes */
  static final int MAXCHUNK = 64 * 1024;

  public MultiplexerOutputStream(OutputStream out) {
    outstream = new BufferedOutputStream(out);
  }

  /** must match the compress setting of the MultiplexerInputStream at the other end */
  public void compress(boolean b) {
    this.compress = b;
  }

  public OutputStream getOutputStream(short n) {
    Integer N = new Integer(n);
    synchronized(streams) {
      OutputStream out = (OutputStream)streams.get(N);
      if (out == null) {
        out = new FeatherOutput(n);
        streams.put(N, out);
      }
      return out;
    }
  }

  class FeatherOutput extends OutputStream {
    final short n;
    final ByteArrayOutputStream bout = new ByteArrayOutputStream();

    FeatherOutput(short n) {
      this.n = n;
    }

    public synchronized void write(int b) throws IOException {
      bout.write(b);
      if (bout.size() >= MAXCHUNK) writeRecord();
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException {
      bout.write(b, off, len);
      if (bout.size() >= MAXCHUNK) writeRecord();
    }

    public synchronized void flush() throws IOException {
      writeRecord();
      synchronized(lock) {
        outstream.flush();
      }
    }

    public void close() throws IOException {
      flush();
    }

    private void writeRecord() throws IOException {
      if (bout.size() == 0) return;
      byte[] dat = bout.toByteArray();
      bout.reset();
      if (compress) dat = BestCaseCompressor.compress(dat);
      synchronized(lock) {
        StreamUtils.writeShort(outstream, n);
        StreamUtils.writeBytes(outstream, dat);
      }
    }
  }
}
