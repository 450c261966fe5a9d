/*
 * Splits one input stream into many logical input streams, one per short stream number. A daemon
 * ReaderThread, started by each constructor, loops reading a short stream number and then a data
 * block, optionally decompresses the block, and appends it to the MultiplexerByteInputStream
 * registered for that number. It creates that stream if no reader has asked for it yet. Consumers
 * fetch streams with getInputStream, and that call and the reader thread share the instreams map
 * under lock. When the reader hits end of stream or an error, every stream, including ones
 * requested later, is marked closed, with the stored exception if there was one.
 */
package utils.multiplex;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import com.syrorio.utils.multiplex.MultiplexerByteInputStream;

import utils.progtools.BestCaseCompressor;
import utils.progtools.IdentiThread;
import utils.stream.StreamUtils;
import utils.sync.UnqueuedMutex;

/**
 * an inputstream for n multiplexers.
 * A ReaderThread reads the records of one underlying InputStream and
 * places their contents into n MultiplexerByteInputStreams, one for each stream
 * number. This allows n blocking threads to read which do not share a lock
 * other than the lock of this object. The blocking semantics of the
 * one-to-one connection are maintained.
 */
public class MultiplexerInputStream implements MultiplexingInput {
  InputStream instream;
  Object lock = new Object();
  Object notifier = new Object();
  HashMap instreams = new HashMap();
  HashMap locks = new HashMap();
  boolean closed = false;
  boolean compress = false;
  /** whether the streams print when their buffer is full and the reader thread has to wait */
  boolean showMaxouts = false;
  //if undefined, everything is ok; but if an IOException occurs, then this is set and passed on
  //to the streams that are requested afterwards.
  IOException ioexception;
  
  /**
   * Wraps the stored exception as the cause of a new exception carrying err, so the original
   * failure stays visible in the stack trace.
   */
  private void checkIoException(String err) throws IOException {
    if (ioexception != null) {
      IOException tmp = new IOException(err);
      tmp.initCause(ioexception);
      throw tmp;
    }
  }
  
  
  
  /**
   * Read by the reader thread for each non-empty block, so it must match whether the writing side
   * compressed its blocks.
   */
  public void compress(boolean b) {
    this.compress = b;
  }
  
  /** applies to the streams created from now on */
  public void showBufferMaxouts(boolean b) {
    this.showMaxouts = b;
  }
  
  public MultiplexerInputStream(InputStream in) {
    // Wrapped in a buffer because the reader thread reads each record as a short header followed
    // by the data.
    instream = new BufferedInputStream(in);
    ReaderThread rthread = new ReaderThread();
    // As a daemon, the reader thread does not keep the JVM alive once other threads finish.
    rthread.setDaemon(true);
    rthread.start(); 
  }
  
  
  public MultiplexerInputStream(InputStream in, String readername) {
    instream = new BufferedInputStream(in);
    ReaderThread rthread = new ReaderThread(readername);
    rthread.setDaemon(true);
    rthread.start(); 
  }
  
  
  public MultiplexerInputStream(InputStream in, String readername, ThreadGroup tg) {
    instream = new BufferedInputStream(in);
    ReaderThread rthread = new ReaderThread(tg, readername);
    rthread.setDaemon(true);
    rthread.start(); 
  }
  
  /**
   * return a unqueued mutex associated a certain feather number
   */
  public UnqueuedMutex getLock(short n) {
    // Both maps are keyed by Integer, so a short number is boxed before lookup.
    Integer N = new Integer(n);
    synchronized(lock) {
      // Created lazily, so repeated calls with the same number return the same mutex instance.
      UnqueuedMutex nlock = (UnqueuedMutex)locks.get(N);
      if (nlock==null) {
        nlock = new UnqueuedMutex();
        locks.put(N, nlock);
      }
      return (nlock);
    }
  }
  
  
  /**
   * Closes all streams in use. This method will not wait in these
   * streams, they are all closed() from the calling thread.
   */
  public void closeAll() {
    // Set before taking the lock; the reader loop tests this flag and stops after the record it is
    // currently processing.
    closed = true;
    synchronized(lock) {
      Collection tmp = instreams.values();
      for (Iterator it = tmp.iterator(); it.hasNext() ;) {
        MultiplexerByteInputStream b = (MultiplexerByteInputStream)it.next();
        b.setClosed();
      }
    }
  }
  
  
  /**
   * Call on any IOException to close all streams in use with that exception. This method
   * will not wait in these streams, they are all closed() from the calling thread.
   */
  public void closeAll(IOException e) {
    closed = true;
    // Kept so that streams requested after the failure, in getInputStream, are closed with the
    // same cause.
    this.ioexception = e;
    synchronized(lock) {
      Collection tmp = instreams.values();
      for (Iterator it = tmp.iterator(); it.hasNext() ;) {
        MultiplexerByteInputStream b = (MultiplexerByteInputStream)it.next();
        b.setClosed(e);
      }
    }
  }
  
  public InputStream getBufInputStream(short n, String name) {
    return (new BufferedInputStream(getInputStream(n, name)));
  }
  
  
  /** returns the input stream for feather n. If no such feather exists, a new one is created and the
   * buffer begins to fill. The name is assigned to the stream object.
   * This call returns instantly in any case. If the stream is already closed, the ioexception is copied.
  */
  public InputStream getInputStream(short n, String name) {
    Integer N = new Integer(n);
    synchronized(lock) {
      // The stream may already exist, because the reader thread creates one as soon as data for
      // this number arrives, before any consumer asks for it.
      MultiplexerByteInputStream in = (MultiplexerByteInputStream)instreams.get(N);
      if (in==null) {
        in = new MultiplexerByteInputStream(MultiplexerByteInputStream.DEFAULT_BUF, showMaxouts);
        instreams.put(N, in);
      }
      // The name is reassigned on every call, so the last caller's name wins.
      in.setName(name);
      // A stream handed out after shutdown is closed at once, so its reader sees end of stream or
      // the stored exception instead of blocking.
      if (closed) {
        if (ioexception != null) {
          in.setClosed(ioexception);
        } else {
          in.setClosed();
        }
      }
      return in;
    }
  }
  
  
  
  /** 
   * this readerthread is constantly reading data and places it into the streams. If it
   * catches an IOException at first place, it calls the containing object's closeAll().
   */
  class ReaderThread extends IdentiThread {
    ThreadGroup tg = null;
    
    
    public ReaderThread() {
    }
    
    public ReaderThread(String s) {
      super(s);
    }
    
    public ReaderThread(ThreadGroup tg, String s) {
      super(tg, s);
      this.tg = tg;
    }
    
    
    public void run() {
      try {
        int n = 0;
        byte[] dat = null;
        while(!closed) {
          n = StreamUtils.readShort(instream);
          dat = StreamUtils.readNBytes(instream, 10000000);
          // Empty blocks are skipped entirely, so they never create a stream for their number.
          if (dat.length>0) {
            if (compress) {
              dat = BestCaseCompressor.decompress(dat);
            }
            Integer N = new Integer(n);
            // Shares lock with getInputStream, so a block and a consumer's request for the same
            // new number cannot create two separate streams.
            synchronized(lock) {
              MultiplexerByteInputStream in = (MultiplexerByteInputStream)instreams.get(N);
              if (in==null) {
                in = new MultiplexerByteInputStream(MultiplexerByteInputStream.DEFAULT_BUF, showMaxouts);
                instreams.put(N, in);
              }
              in.addData(dat);
            }
          }
        }
      } catch (EOFException e) {
        closeAll();
        if (tg != null) {
          tg.uncaughtException(this, e);
        }
      } catch (IOException e) {
        closeAll(e);
        if (tg != null) {
          tg.uncaughtException(this, e);
        }
      } catch (Throwable t) {
        // Any other throwable is reduced to an IOException carrying only its text, so readers of
        // the streams still get an IOException.
        closeAll(new IOException("unknown error "+t));
        if (tg != null) {
          tg.uncaughtException(this, t);
        }
      }
    }
  }
  
}
