package utils.stream;

public class FixedBandwidthLimiter {
	int kbsec = 0;
	
	long cumulativeTime = 0; 
	long cumulativeBytes = 0;
	
	/** will cause bw to be refreshed 20x per sec. */
	int SEC_FACTOR = 20;

	public void setKBsec(int kbsec) { this.kbsec = kbsec; }

	public void didWrite(long nanos,long bytes){		
		if(kbsec==0){
			// no limit configured.
			cumulativeTime = 0;
			cumulativeBytes = 0;
			return;
		}
		cumulativeTime += nanos;
		cumulativeBytes += bytes;
		
		long millis = cumulativeTime/1000000;
		
		// bytes per second
		int bpersec = kbsec * 1024;
		
		// Throttles in windows of 1/SEC_FACTOR second of allowed data, e.g. 100 KB/s gives
		// 102400/20 = 5120 bytes per window.
		if(cumulativeBytes > (bpersec/SEC_FACTOR) ) // over 1/20 sec of data
		{
			// Time the bytes should have taken: 10240 bytes at 100 KB/s is 50 * 2 = 100 ms. Only
			// the part not already spent writing is slept.
			double expectedMillis = (1000.0/SEC_FACTOR)*((double)cumulativeBytes/(bpersec/SEC_FACTOR));
			
			long sleepFor = ((long)expectedMillis) - millis;
			if(sleepFor > 0){
				try {
					Thread.sleep(sleepFor);						
				}catch(Exception e){}
			}
			
			cumulativeTime = 0;
			cumulativeBytes = 0;
		}
	}
}
