package utils.stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** 
 * Provides slow throughput output stream. 
 *
 */
public class LimitedBandwidthOutputStream extends FilterOutputStream {
	static boolean LIMIT_WRITE_SIZE = false;
	
	OutputStream out;
	
	/** if the percentage is set, this value is set accordingly.
	 * Time slept per unit of time spent writing.
	 */
	double sleepFactor;
	
	/** if set, the LimitedBandwidthProvider will be consulted for the percent bw usage current
	 */
	LimitedBandwidthProvider provider;
	
	/** each 100ms of writing, the throttle percent is updated from the LimitedBandwidthProvider if set.
	 */
	long timing = 100;
	
	public LimitedBandwidthOutputStream(OutputStream out) {
		this(out,50);
	}
	/**
	 * The percentage is clamped to 20..100 here; setPercentBW applies whatever value it is given.
	 */
	public LimitedBandwidthOutputStream(OutputStream out, int pc) {
		super(out);
		this.out = out;
		if(pc>100)
			pc = 100;
		if(pc<20)
			pc = 20;
		setPercentBW(pc);
	}
	public void setLimitedBandwidthProvider(LimitedBandwidthProvider provider){
		this.provider = provider;
	}
	
	/** sets the percentage of the bandwidth that this stream
	 * can consume. This is done by sleeping (100-pc) percent of the time
	 * after writing. An accurate percentage number can only be
	 * reached when processing big enough batches.
	 * @param pc percentage
	 */
	public void setPercentBW(int pc){
		double percentBW = pc;
		percentBW /= 100;
		// sleep factor = [1 - p] / p
		double sleepFactor = 1.0 - percentBW;
		// sleepFactor = (1-p)/p. At 50% it is 1, so the stream sleeps as long as it wrote. At 20%
		// it is 4. At 100% it is 0 and there is no sleep.
		sleepFactor /= 1.0-sleepFactor;	      
		this.sleepFactor = sleepFactor;
	}
	long cumulativeTime = 0;
	private void didWrite(long nanos) {
		cumulativeTime += nanos;
		long millis = cumulativeTime/1000000;
		
		// Write time accumulates past timing (100 ms) before any sleep, so short writes are
		// throttled in batches rather than one by one.
		if(millis > timing)
		{
			if(provider!=null){
				// The provider is read only at these checkpoints.
				setPercentBW(provider.getPercentBwUsage());
			}
			if(sleepFactor>0) {
				// sleep in proportion to the accumulated writing time
				long sleep = (long)(millis * sleepFactor);
				// The counter resets only when sleeping. At 100% it keeps growing, so every later
				// write consults the provider again.
				cumulativeTime = 0;
				try {
					long T = System.nanoTime();
					Thread.sleep(sleep);
					T = (System.nanoTime()-T);
				}catch(Exception e){}
			}
		}
	}
	/**
	 * Closes the wrapped stream directly, without the flush FilterOutputStream.close would do.
	 */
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
		// Off by default. When on, large writes go out in chunks of 10000 bytes and up, and the
		// chunk size doubles when a chunk took under 30 ns.
		if(LIMIT_WRITE_SIZE){
			int N = 10000;
			while(len>N){
				long t = System.nanoTime();
				out.write(b,off,N);
				t = System.nanoTime() - t;
				didWrite(t);
				off+= N;
				len-=N;
				if(t<30)
					N=N*2;
			}
			out.write(b,off,len);		
		}else{
			long t = System.nanoTime();
			out.write(b,off,len);
			t = System.nanoTime() - t;
			didWrite(t);
		}
	}
	public void write(int b) throws IOException {
		long t = System.nanoTime();
		out.write(b);
		t = System.nanoTime() - t;
		didWrite(t);
	}
}
