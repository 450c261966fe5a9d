/*
 * Gives an OutputStream that keeps only a bounded tail of what is written to it, using two
 * buffers. Writes go into cur; once cur grows past minSizeBytes it becomes stored, and the old
 * stored is cleared (or replaced) and becomes the new cur. Readers get stored followed by cur, so
 * after the first switch they see at least about minSizeBytes of recent output and at most about
 * twice that plus the last write. injectIntoStdout routes System.out and System.err through a
 * DualPrinter, which feeds both the original console stream and a fresh instance. All buffer
 * access is synchronized on LOCK.
 */
package com.syrorio.shelp.util;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.util.DualPrinter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import utils.stream.OpenByteArrayOutputStream;

public class FixedByteBuffer extends OutputStream {

    /**
     * Captured only on the first injection, so later calls never wrap streams that are already
     * redirected.
     */
    public static PrintStream origOut, origErr;
    
    public static FixedByteBuffer INSTANCE = null;
    
    /**
     * Each call installs a new, empty INSTANCE, which drops any text tracked before. Both stdout
     * and stderr feed the same buffer, and their console copies both go to the original stdout.
     */
    public static void injectIntoStdout() {
        if (INSTANCE == null) {
            origOut = System.out;
            origErr = System.err;
            origOut.println("[LogTracking] Tracking log text");
        } else {
            origOut.println("[LogTracking] Log tracking already set up");
        }
        
        origOut.println("[LogTracking] replacing tracking");
        PrintStream consolePrinter = origOut;
        INSTANCE = new FixedByteBuffer();
        PrintStream trackingPrinter = new PrintStream(INSTANCE);
        DualPrinter dp = new DualPrinter(consolePrinter, trackingPrinter);
        System.setOut(new PrintStream(dp.createNewOutputStream()));
        System.setErr(new PrintStream(dp.createNewOutputStream()));
        origOut.println("[LogTracking] log tracking set up OK");
        
        
    }
    
    Object LOCK = new Object();
    
    public FixedByteBuffer() {
        // Default threshold of 60000 bytes per buffer before the buffers swap.
        minSizeBytes = 60000;
    }
    
    int minSizeBytes;
    public FixedByteBuffer(int minSizeBytes) {
        this.minSizeBytes = minSizeBytes;
    }
    
    OpenByteArrayOutputStream stored = new OpenByteArrayOutputStream();
    OpenByteArrayOutputStream cur = new OpenByteArrayOutputStream();
    
    
    public String getContents() {
    	synchronized(LOCK) {
	    	// Each buffer is decoded with the platform default charset, older text first.
	    	return new String(stored.getByteArray(), 0, stored.size()) + new String(cur.getByteArray(), 0, cur.size());
    	}
    }
    
    /**
     * Copies the raw bytes in order, oldest first, without decoding them.
     */
    public void writeContentsTo(OutputStream out) throws IOException {
    	synchronized(LOCK) {
	    	out.write(stored.getByteArray(), 0, stored.size());
	    	out.write(cur.getByteArray(), 0, cur.size());
    	}
    }
    
    public void write(int b) throws IOException {
        synchronized(LOCK) {
        	cur.write(b);
        	switchIfNecessary();
        }
    }
    
    public void write(byte[] b) throws IOException {
        synchronized(LOCK) {
        	cur.write(b);
        	switchIfNecessary();
        }
    }
    
    public void write(byte[] b, int off, int len) throws IOException {
        synchronized(LOCK) {
        	cur.write(b, off, len);
        	switchIfNecessary();
        }
    }
    
    /**
     * Worked example with a min of 60000: a write brings cur to 60010, so cur becomes stored. If
     * the old stored held 60500 bytes (at most 75000, which is 1.25 times the min), it is reset
     * and reused as the new cur; if an oversized write had grown it to 100000 bytes, a new buffer
     * is allocated instead.
     */
    private void switchIfNecessary() {
    	if (cur.size() > minSizeBytes) {
    		OpenByteArrayOutputStream tmp = stored;
    		if (tmp.size() > minSizeBytes * 1.25) {
    			tmp = new OpenByteArrayOutputStream();
    		} else {
    			tmp.reset();
    		}
    		stored = cur;
    		cur = tmp;
    	}
    }
    
    /**
     * Manual demo: each injectIntoStdout call swaps in a fresh buffer, so each writeContentsTo
     * prints only the lines written since the last injection, while the console keeps receiving
     * every line.
     */
    public static void main(String args[]) throws Exception {
        
        new FixedByteBuffer(30000);
        
        CentralDebugging.SHOW_TRACE_FOR_STDOUT_FLAG = "dog";
        injectIntoStdout();
        
        System.out.println("woot");
        System.out.println("woot");
        System.out.println("woot");
        System.out.println("woot");
        System.err.println("weet");
        System.err.println("weet");
        INSTANCE.writeContentsTo(System.out);
        
        injectIntoStdout();
        
        System.out.println("woot");
        System.out.println("woot");
        System.out.println("woot");
        System.out.println("woot");
        System.err.println("weet");
        System.err.println("weet");
        INSTANCE.writeContentsTo(System.out);
        
        injectIntoStdout();
        
        System.out.println("woot");
        System.out.println("woot");
        System.out.println("woot");
        System.out.println("woot");
        System.err.println("weet");
        System.err.println("weet");
        INSTANCE.writeContentsTo(System.out);
        
        
        CentralDebugging.SHOW_TRACE_FOR_STDOUT_FLAG = "*dog";
        Thread.sleep(200);
        System.out.println("dogdog");
        System.out.println("DOG");
        System.out.println("bdog");
        System.out.println("bdogg");
        System.out.println("bdogb");
    }
}
