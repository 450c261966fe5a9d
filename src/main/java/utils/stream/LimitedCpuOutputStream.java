/*
 * Throttles writes by sleeping after each chunk for FACTOR times what the chunk took, so writing
 * fills about PERCENT of wall time.
 */
package utils.stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Provides slow throughput output stream. 
 *
 */
public class LimitedCpuOutputStream extends FilterOutputStream {
	OutputStream out;
	double PERCENT;
	double FACTOR;
	
	public LimitedCpuOutputStream(OutputStream out) {
		this(out,0.25);
	}
	public LimitedCpuOutputStream(OutputStream out, double percentCpu){
		super(out);
		this.out = out;
		PERCENT = percentCpu;
		// For 0.25, FACTOR is 0.75/0.25 = 3, so a 10 ms write is followed by 30 ms of sleep.
		FACTOR = (1.0-PERCENT)/PERCENT;
	}
	
	public void close() throws IOException {
		out.close();
	}
	public void flush() throws IOException {
		out.flush();
	}
	public void write(byte[] b) throws IOException {
		write(b,0,b.length);
	}
	public void write(byte[] b, int off, int len) throws IOException {
		// Chunks start at 10000 bytes and double whenever one took under 30 ms; the final
		// remainder is written without sleeping.
		int N = 10000;
		while(len>N){
			long t = System.currentTimeMillis();
			out.write(b,off,N);
			t = System.currentTimeMillis() - t;
			if(PERCENT<1) try {
				long tfac = (long)(FACTOR*t);
				Thread.sleep(tfac);
			}catch(Exception e){
				e.printStackTrace();
			}
			off+= N;
			len-=N;
			if(t<30)
				N=N*2;
		}
		out.write(b,off,len);		
	}
	public void write(int b) throws IOException {
		long t = System.currentTimeMillis();
		out.write(b);
		t = System.currentTimeMillis() - t;
		// Single-byte writes sleep for the measured write time itself, not scaled by FACTOR.
		if(PERCENT<1) try {
			System.out.println("sleeping "+t);
			Thread.sleep(t);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
