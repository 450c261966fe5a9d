/*
 * Copies an input stream into a fixed-size circular buffer on a daemon thread that the constructor
 * starts, so callers can drain whatever has arrived with popAll. The reader thread and popAll both
 * lock bufferStream, so a pop never sees a half-written chunk.
 */
package utils.stream;

import java.io.IOException;
import java.io.InputStream;

import utils.progtools.buffers.CircularByteBuffer;
import utils.progtools.buffers.CircularByteBufferOutputStream;

public class CircularStreamReader extends Thread {
	private final CircularByteBufferOutputStream bufferStream;
	private final CircularByteBuffer buffer;
	private final InputStream in;
	private boolean die = false;
	
	public CircularStreamReader(InputStream in, int sizeInBytes) {
		super("CircularStreamReader");
		this.in = in;
		buffer = new CircularByteBuffer(sizeInBytes,false,false);
		this.bufferStream = new CircularByteBufferOutputStream(buffer);
		setDaemon(true);
		this.start();
	}
	
	public byte[] popAll(){
		synchronized(bufferStream){
			int size = buffer.size();
			if(size == 0){
				return new byte[0];
			}
			byte[] result = new byte[size];
			buffer.pop(result);
			return result;
		}
	}
	public void run() {
		try {
			int n = 0;
			byte[] buf = new byte[1024*50];
			// Reading stops at end of stream (-1), when die is set, or on an IOException, which
			// ends the thread silently.
			while(die==false&&n!=-1){
				n = in.read(buf,0,buf.length);
				if(n>0){
					synchronized(bufferStream){
						bufferStream.write(buf,0,n);
					}
				}
			}
		}catch(IOException e) {}
	}
	public void die() {
		die = true;
		try { 
			in.close();
		}catch(Throwable t) {
			t.printStackTrace();
		}
	}
}
