package utils.multiplex;

import bcutil.BCUtil;
import bcutil.BCUtilOutputStream;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import utils.stream.OpenByteArrayOutputStream;
import utils.stream.StreamUtils;
import utils.switches.Switches;
import utils.sync.UnqueuedMutex;

/**
 * an outputstream for n multiplexers.
 * n threads write to their own stream of this multiplexer and the contents
 * is written as records to one underlying OutputStream. Each record carries
 * the number of the stream it belongs to.
 * When Switches.SH_XXXX_mxDumpOnWrite is true and long blocks of data are
 * written, the collected block data is flushed and the long block is written
 * as a record of its own, so that the other end can handle this record
 * without concatenating it with other data.
 */
public class FastMxOutputStream implements MultiplexingOutput {
  /** all data from the multiplexer will comprise this output stream */
  OutputStream outstream;
  /** all local objects are locked via this object */
  private Object lock = new Object();
  /** a map between `n` values and MultiplexingOutput streams */
  HashMap streams = new HashMap();
  /** the UnqueuedMutex objects, indexed by `n` */
  HashMap locks = new HashMap();
  boolean dumpLargeWrites = true;
  /** if undefined, everything is ok; but if an IOException occurs, then this is set, checked and thrown in
    * the following write and flush calls.
    */
  IOException ioexception;
  boolean compressPackets = false;
  /** payload bytes written since the last resetStats() */
  double uncompressedB = 0.0;
  /** bytes actually sent for that payload since the last resetStats() */
  double compressedB = 0.0;
  
  /** Resets the statistics */
  public void resetStats() {
    uncompressedB = 0;
    compressedB = 0;
  }
  /** Returns the compression ratio as percent, non compressed is 100. resetStats() must be called to initialize */
  public int getCompressionPercent() {
    return (int)(100 / uncompressedB * compressedB);
  }
  
  /** writes are concatenated till the overall length exceeds this value, or flush() is called */
  static final int MINCHUNK = 10 * 1024;
  
  /** if this flag is true, Gzip will be used on packets */
  public void compressPackets(boolean b) {
    this.compressPackets = b;
  }
  
  private void checkIoException(String err) throws IOException {
    if (ioexception != null) {
      IOException tmp = new IOException(err);
      tmp.initCause(ioexception);
      throw tmp;
    }
  }
  
  public FastMxOutputStream(OutputStream out) {
    outstream = new BufferedOutputStream(out);
    //Out stream does not have a thread of its own.
  }
  
  
  public FastMxOutputStream(OutputStream out, String name) {
    outstream = new BufferedOutputStream(out);
  } 
  
  
  public FastMxOutputStream(OutputStream out, String name, ThreadGroup tg) {
    outstream = new BufferedOutputStream(out);
  } 
  
  /**
   * Call on any IOException. The exception is recorded, and all following writes and
   * flushes on the streams of this multiplexer fail with it as the cause.
   */
  public void closeAll(IOException err) {
    ioexception = err;
  }
  
  
  /**
   * return a unqueued mutex associated a certain feather number
   */
  public UnqueuedMutex getLock(short n) {
    Integer N = new Integer(n);
    synchronized(lock) {
      UnqueuedMutex nlock = (UnqueuedMutex)locks.get(N);
      if (nlock==null) {
        nlock = new UnqueuedMutex();
        locks.put(N, nlock);
      }
      return (nlock);
    }
  }
  
  public OutputStream getBcuBufOutputStream(short n, BCUtil bcu) {
    return (new BufferedOutputStream(new BCUtilOutputStream(getBufOutputStream(n), bcu.clone())));
  }
  
  public OutputStream getBufOutputStream(short n) {
    return (new BufferedOutputStream(getOutputStream(n)));
  }
  
  /** returns the output stream for feather n. If no such feather exists, a new one is created */
  public OutputStream getOutputStream(short n) {
    synchronized (streams) {
      Integer N = new Integer(n);
      OutputStream out = (OutputStream)streams.get(N);
      if(out==null) {
        out = new MultiplexingOutput(n);
        streams.put(N, out);
      }
      return out;
    }
  }
  
  /** flushes every stream created so far and the underlying output stream */   
  public void flushAll() throws IOException {
    Collection tmp = streams.values();
    for (Iterator it = tmp.iterator(); it.hasNext() ;) {
      MultiplexingOutput m = (MultiplexingOutput)it.next();
      m.flush();
    }
  }
  
  
  class MultiplexingOutput extends FilterOutputStream {
    short n;
    Object boutlock = new Object();
    OpenByteArrayOutputStream zipper = new OpenByteArrayOutputStream();
    OpenByteArrayOutputStream bout = new OpenByteArrayOutputStream();
    
    
    public MultiplexingOutput(short n) {
      super(outstream);
      this.n = n;
    }
    
    
    /** writes the data collected in bout as one record, if there is any.
    * Record type 9 is a gzip-compressed packet, record type 1 a plain one.
    */
    private void writeChunk() throws IOException {
      synchronized(lock) {
        if (bout.size()>0) {
          if (compressPackets) {
            outstream.write(9);
            zipper.reset();
            GZIPOutputStream dout = new GZIPOutputStream(zipper);
            StreamUtils.writeShort(dout, n);
            StreamUtils.writeBytes(dout, bout.getByteArray(), 0, bout.size());
            dout.finish();
            StreamUtils.writeBytes(outstream, zipper.getByteArray(), 0, zipper.size());
            uncompressedB += bout.size();
            compressedB += zipper.size();
          } else {
            outstream.write(1);
            StreamUtils.writeShort(outstream, n);
            StreamUtils.writeBytes(outstream, bout.getByteArray(), 0, bout.size());
            uncompressedB += bout.size();
            compressedB += bout.size();
          }
          bout.reset();
        }
      }
    }
    
    public void flush() throws IOException {
      checkIoException("Error flushing output stream");
      writeChunk();
      outstream.flush();
    }
    
    public void write(byte[] b) throws IOException {
      write(b, 0, b.length);
    }
    
    
    public void write(byte[] b, int off, int len) throws IOException {
      checkIoException("Error writing to output stream");
      if(Switches.SH_XXXX_mxDumpOnWrite && len>MINCHUNK) {
        //long message: written as a record of its own
        synchronized(lock) {
          if (bout.size()>0) {
            // SEND bout!
            writeChunk();
          }
          if (compressPackets) {
            outstream.write(9);
            zipper.reset();
            GZIPOutputStream dout = new GZIPOutputStream(zipper);
            StreamUtils.writeShort(dout, n);
            StreamUtils.writeBytes(dout, b, off, len);
            dout.finish();
            StreamUtils.writeBytes(outstream, zipper.getByteArray(), 0, zipper.size());
            uncompressedB += len;
            compressedB += zipper.size();
          } else {
            outstream.write(1);
            StreamUtils.writeShort(outstream, n);
            StreamUtils.writeBytes(outstream, b, off, len);
            uncompressedB += len;
            compressedB += len;
          }
        }
      } else {
        synchronized(lock) {
          bout.write(b, off, len);
          
          if(bout.size()>MINCHUNK) {
            writeChunk();
          }
        }
      }
    }
    
    public void write(int b) throws IOException {
      checkIoException("Error writing to output stream");
      synchronized(lock) {
        bout.write(b);
        if(bout.size()>MINCHUNK) {
          writeChunk();
        }
      }
    }
  }
}
