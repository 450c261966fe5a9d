package com.syrorio.shelp.tech;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.client.gui.GUI;

/**
 * Tracks session activity, such that the calling program will time out if there is
 * no activity for a given time
 *
 */
public class ActivityTracker extends Thread{

	/**
	 * Set by the most recently constructed tracker. touch() does nothing until one exists.
	 */
	public static ActivityTracker INSTANCE;
	private final GUI gui;
	
	private long maxTimeout;
	private long lastActivity=System.currentTimeMillis();
	private boolean die=false;
	
	public ActivityTracker(long maxTimeout,GUI gui){
		System.out.println("[ActivityTracker] Initialising with maxTimeout of "+maxTimeout);
		INSTANCE=this;
		this.gui=gui;
		this.maxTimeout=maxTimeout;
		// With a maxTimeout of zero or less, the thread never starts, so the session never times
		// out.
		if (maxTimeout>0){
			start();
		}
	}
	
	public static void touch(){
		if (INSTANCE!=null){
			INSTANCE.touchTime();
		}
	}
	
	private void touchTime(){
		if (CentralDebugging.ACTIVITY_TRACKER_DEBUG){
			System.out.println("[ActivityTracker] Reset");
		}
		lastActivity=System.currentTimeMillis();
	}
	
	@Override
	public void run() {
		touch();
		
		while (!die){
			
			try{
				long diff=System.currentTimeMillis()-lastActivity;
				// Remaining idle time. With maxTimeout 600000 and 200000 ms idle, it sleeps
				// 400000, then rechecks because touch() may have moved lastActivity in the
				// meantime.
				diff=maxTimeout-diff;
				if (diff>0){
					if (CentralDebugging.ACTIVITY_TRACKER_DEBUG){
						System.out.println("[ActivityTracker] Sleeping "+diff);
					}
					Thread.sleep(diff);
				}
				
			}catch(Throwable t){
				t.printStackTrace();
			}
			
			// if being killed, don't report
			if (die){
				return;
			}
			if (System.currentTimeMillis()-lastActivity>maxTimeout){
				// die is set before the callback so timeoutExceeded fires only once.
				die=true;
				timeoutExceeded();
			}
		}
	}
	
	/**
	 * Called when the inactivity timeout has been exceeded
	 */
	public void timeoutExceeded(){
		System.out.println("[ActivityTracker] Inactivity session timeout exceeded");
		gui.timeoutSession();
	}
	
	/**
	 * User manually stopping this session means we shouldn't time out
	 */
	public void die(){
		die=true;
	}
	
}
