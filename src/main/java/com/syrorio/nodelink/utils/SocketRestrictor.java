/*
 * Throttles repeated socket creation for each instance. Each requestCreateOrQuit call counts one
 * attempt in a five-minute window measured on SafeClock. It then sleeps the calling thread for a
 * delay that grows with the count, and returns true once the caller should give up. A switch
 * chooses between a per-attempt delay table and a fixed rule: 10 s delays from the third attempt,
 * and quitting from the eighth.
 */
package com.syrorio.nodelink.utils;

import java.util.Date;

import utils.switches.Switches;

// SocketRestrictor: Used to restrict very high frequency socket creation
public class SocketRestrictor {
		public static boolean VERBOSE_RESTRICTIONS = true;
		public static final int MAX_FREQ = 10000;
		int nMins = 5; // check socket creation freq for every 5 mins
		long lastPerMins = 0;
		int nPerMins=0;		
		int[] delay = new int[] {0,0,0,500,1000,1000,1000,5000,5000,10000,10000,10000,10000,10000,10000,10000,10000,10000,10000,10000,10000,10000,10000,10000,10000,10000};
		public boolean requestCreateOrQuit(String source) {
			long Tsafe = SafeClock.currentTimeMillis();
			// The window resets only when a call comes more than five minutes after the window
			// start, so attempts spread over that time all add to one count.
			if (Tsafe > lastPerMins + 60000 * nMins) {
				lastPerMins = Tsafe;
				nPerMins = 0;
			}
			nPerMins++;
			
			// graduated delays per attempt
			if (Switches.SH_socketRestrictorAllows3minReconnect) {
				if (nPerMins >= delay.length) {				
					if (VERBOSE_RESTRICTIONS) System.out.println("[SocketRestrictor] "+source+" too many failed socket attempts, recommending quit");
					return true;
				}
				// The count is at least 1 after the increment, so delay[0] is never read. Example:
				// the fourth attempt reads delay[4], a 1000 ms sleep, and the 26th attempt reaches
				// delay.length and is told to quit.
				long sleep = delay[nPerMins];
				if (sleep == 0) {
					if (VERBOSE_RESTRICTIONS) System.out.println("[SocketRestrictor] "+source+" allowing new socket creation");
				} else {
					if (VERBOSE_RESTRICTIONS) System.out.println("[SocketRestrictor] "+source+" throttling new socket creation, delaying "+(int)(sleep/1000.)+"s");
				}
				try { Thread.sleep(sleep); } catch (Exception x) {}
				return false;
			}
			
			int delayLimitPerNMins=3;
			int quitLimitPerNMins=8;
			// Without the table switch, the third through seventh attempts each sleep 10 s and
			// return false. The eighth sleeps 10 s too before returning true.
			if (nPerMins>= delayLimitPerNMins) {
				if (VERBOSE_RESTRICTIONS) System.out.println("[SocketRestrictor] "+source+" throttling new socket creation, delaying "+(10.000)+"s");
				try { Thread.sleep(10000); } catch (Exception x) {}
			}			
			if (nPerMins>=quitLimitPerNMins) {
				if (VERBOSE_RESTRICTIONS) System.out.println("[SocketRestrictor] "+source+" too many failed socket attempts, recommending quit");
				return true;
			}		
			return false;
		}	
	public static void main(String[] argv) throws Exception {
		SocketRestrictor sr = new SocketRestrictor();
		while(!sr.requestCreateOrQuit("TEST")) {
			System.out.println(new Date()+": New Socket!");
		}
	}
}
