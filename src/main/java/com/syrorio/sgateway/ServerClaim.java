package com.syrorio.sgateway;

import utils.progtools.collections.TimeoutMap;
import utils.switches.Switches;

/**
 * Class which determines which thread is allowed access to the server.  Note
 * that repeated accesses to the server by the same thread does not reset the
 * internal timeout; the claim by a thread is until the initial claim times out
 * and the thread has failed to retry a claim within that threshold of time. 
 */
public class ServerClaim {
	// Map which links server-instance ids to the unique names of threads 
	// which own them.
	TimeoutMap<Long,String> map = new TimeoutMap<Long,String>();

	public ServerClaim() {
	}
	
	/**
	 * Timeout is in millis. 
	 */
	private ServerClaim(int timeout) {
		map = new TimeoutMap<Long,String>(timeout);
	}

	Object LOCK = new Object();

	/**
	 * Request access to a server instance id for a while.  Access will be granted
	 * iff the server instance in question is unclaimed or if it has already been
	 * claimed by to the same thread.  Note that claims rapidly time-out (see 
	 * Switches.SH_2235_pollThreadClaimTimeout) so if another thread is talking to the server then it will 
	 * take a few seconds before the access is granted.  This call will return
	 * false even if ownership would have been granted eventually as long as it is
	 * not granted initially.  It should be presumed that a grant of access is for
	 * as long as is needed to perform at least one significant event.  This 
	 * generally speaking will eliminate most scenarios where unclaimed access is
	 * an issue.
	 * 
	 * @param myUniqueName just a name given to your thread such that it can 
	 * uniquely identify itself from all others using this call merely for the 
	 * purpose of identifying itself uniquely from other threads.
	 * 
	 * @param serverInstance an id identifying the server to which we seek access.
	 * 
	 * @return true if we were granted access to the server.
	 */
	public boolean requestAccessTo(String myUniqueName,Long serverInstance) {
		// Only checks; it never records ownership. A grant here leaves the server unclaimed, so
		// another thread may be granted access at the same time.
		return manageAccessTo(myUniqueName,serverInstance,false);
	}
	
	/**
	 * Similar to the requestAccessTo call, but this one forcefully claims that the
	 * thread is now talking to the requested server instance.  This prevents any other 
	 * thread from claiming ownership of the server instance for the timeout period.
	 * If the timeout period is exceeeded then whichever thread asks first (whether 
	 * calling requestAccessTo or claimAccessTo) will be granted access to the server
	 * instance in question.
	 */
	public boolean claimAccessTo(String myUniqueName,Long serverInstance) {
		return manageAccessTo(myUniqueName,serverInstance,true);
	}
	
	/**
	 * Checks and grants under LOCK so that two threads cannot both see a server as free and both
	 * take it. Owner names are compared ignoring case, so names differing only in case count as
	 * the same thread.
	 */
	private boolean manageAccessTo(String myUniqueName,Long serverInstance,boolean andClaim) {
		synchronized (LOCK) {
			String owner = map.get(serverInstance);
			if (owner == null || owner.equalsIgnoreCase(myUniqueName)) {
				// Is free or already ours
				if (andClaim == true)
					map.put(serverInstance,myUniqueName,Switches.SH_2235_pollThreadClaimTimeout);
				return true;
			}
			// Owned by somebody else - not allowed access.
			return false;
		}
	}
	
	static ServerClaim test ;
	
	public static void main(String args[]) {
		Switches.SH_2235_pollThreadClaimTimeout = 5000;
		// Uses the private constructor with a 1000 ms map timeout. Each claim still passes its own
		// 5000 ms timeout to put.
		test = new ServerClaim(1000); // 1s timeout
		TestThread t;
		for (int z=0;z<5;z++) {
			t = new TestThread();
			t.start();
		}
	}
	
	static class TestThread extends Thread {
		String myName = ""+hashCode();
		
		public void run() {
			boolean had = false;
			long LIMIT = 5000;
			int accessed = 0;
			while (true) {
				// A holder re-claims every LIMIT/10 = 500 ms. After 10 grants it sleeps 7500 ms,
				// longer than the 5000 ms claim timeout, which gives the other threads a chance to
				// take over.
				had = test.claimAccessTo(myName,new Long(0));
				if (had) {
					System.out.println(myName+" has access to the server");
					if (++accessed >= 10) {
						System.out.println(myName+" has had enough now, going to sleep");
						try {
							Thread.sleep(LIMIT+2500);
						} catch (Exception x) {
						}
					}
					// do work
					try {
						Thread.sleep(LIMIT/10);
					} catch (Exception x) {
					}
				} else {
					// no longer have access, can try again now.  Sleep first.
					accessed = 0;
					try {
						// Random back-off of 0 to 1000 ms, so waiting threads do not retry in
						// step.
						Thread.sleep((long) (Math.random()*LIMIT/5));
					} catch (Exception x) {
					}
				}
			}
		}
	}
}
