/*
 * Starts a single background thread that repeatedly sleeps 20 ms and counts any wakeup taking more
 * than five times that (over 100 ms). About every 5 seconds it prints the count and average delay,
 * if there were any, and then resets both.
 */
package utils.progtools;

public class HiccupThread extends Thread {
	static HiccupThread th;
	public static void startup() {
		if (th==null) {
			th = new HiccupThread();
			th.start();
		}
	}
	private int count = 0;
	private int total = 0;
	public void run() {
		try {
			long waitNow = 20;
			long nextPrintOut = System.currentTimeMillis()+5000;
			while (true) {
				long T = System.currentTimeMillis();
				try {
					Thread.sleep(waitNow);
				} catch (Exception x) {
					x.printStackTrace();
				}
				T = System.currentTimeMillis() - T;
				
				if (T>(waitNow*5)){
					count++;
					total+=T;
				}
				if (System.currentTimeMillis()>nextPrintOut) {
					if (count>0) {
						System.out.println("***HICCUP Overslept (last:"
								+ T +", "+5+"s count:"+count+" avg:"+total/count+")");
					}
					total = 0;
					count = 0;
					nextPrintOut = System.currentTimeMillis()+5000;
				}
			}
		} catch (Exception x) { x.printStackTrace(); }
	}
}
