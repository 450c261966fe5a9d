/*
 * Copies an input stream to an output stream until end of stream, flushing the output and then the
 * given NodeLink's buffers after each chunk. pipeAsync runs the same copy on a new thread and
 * ignores its IOException.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.nodelink.NodeLink;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NodelinkPiper {
	
	public static void pipe(NodeLink nlout, InputStream in, OutputStream out) throws IOException{
		pipe(nlout, in, out, false);
	}
	
	public static void pipe(NodeLink nlout, InputStream in, OutputStream out, boolean verbose) throws IOException{
		int n = 0;
		// Reads take up to 50,000 bytes; a read of 0 writes nothing and loops again, and -1 ends
		// the loop.
		byte[] buf = new byte[50000];
		while(n != -1){
			n = in.read(buf, 0, buf.length);
			if(n > 0){
				out.write(buf, 0, n);
				out.flush();
				
				try{
					if(verbose) System.out.println("Sending " + n + " via " + nlout.getHumanReadableTransportSpecificRemoteIdentifier());
					// Calls the link's flush with a 5000 timeout argument; any error here,
					// including from the verbose log, is ignored and copying goes on.
					nlout.flushAllBuffers(5000);
				}catch(Exception e){}
			}
		}
	}
	
	public static void pipeAsync(NodeLink nlout, InputStream in, OutputStream out) throws IOException{
		(new AsyncPipe(nlout, in, out, false)).start();
	}
	
	public static void pipeAsync(NodeLink nlout, InputStream in, OutputStream out, boolean verbose) throws IOException{
		(new AsyncPipe(nlout, in, out, verbose)).start();
	}
	
	private static class AsyncPipe extends Thread{
		NodeLink nlout;
		InputStream in;
		OutputStream out;
		boolean verbose;
		
		AsyncPipe(NodeLink nlout, InputStream in, OutputStream out, boolean verbose){
			super("AsyncPipe");
			this.nlout = nlout;
			this.in = in;
			this.out = out;
			this.verbose = verbose;
		}
		
		public void run(){
			try{
				pipe(nlout, in, out, verbose);
			}catch(IOException e){}
		}
	}
}
