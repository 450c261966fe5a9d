package com.syrorio.shelp.util.autoupdate;

import java.util.LinkedList;

/**
 * Utility class to keep regulated track of the number of software restarts with a message
 * and auto restart. Essentially decays according to a predetermined schedule until the
 * software is allowed to restart forever on a weekly basis
 */
public class AutoRestartCountUtil {
	
	// CONSTANTS
	private static final int REQUEST_1HR   = 1;
	private static final int REQUEST_6HR   = 6;
	private static final int REQUEST_12HR  = 12;
	private static final int REQUEST_24HR  = 24;
	private static final int REQUEST_1W    = 168;

	private final LinkedList<Integer> requestQueue = new LinkedList<>();
	private long lastAutoRestartTime = 0;
	private long nextAutoRestartTime = 0;
	private int totalRestartRequests = 0;
	private long lastWarningTime = 0;
	
	/**
	 * Creates a new auto restart utility
	 */
	public AutoRestartCountUtil() {
		// Create schedule
		for(int i = 0; i < 6; i++){
			this.requestQueue.add(REQUEST_1HR);
		}
		for(int i = 0; i < 4; i++){
			this.requestQueue.add(REQUEST_6HR);
		}
		for(int i = 0; i < 4; i++){
			this.requestQueue.add(REQUEST_12HR);
		}
		for(int i = 0; i < 4; i++){
			this.requestQueue.add(REQUEST_24HR);
		}
	}
	
	/**
	 * Requests whether or not we can restart the software
	 */
	public boolean requestAutoRestart(){
		// nextAutoRestartTime starts at 0, so the first request is always granted.
		if(System.currentTimeMillis() < this.nextAutoRestartTime){
			// Can't restart yet
			return false;
		}else{
			// Each grant sets the wait before the next one from the head of the queue.
			this.lastAutoRestartTime = System.currentTimeMillis();
			if(this.requestQueue.size() == 0){
				// Our next restart request is weekly
				this.nextAutoRestartTime = this.lastAutoRestartTime + (3600000L * REQUEST_1W);
				totalRestartRequests++;
				return true;
			}else{
				// Get next restart time
				switch(this.requestQueue.removeFirst()){
				case REQUEST_1HR:
					this.nextAutoRestartTime = this.lastAutoRestartTime + (3600000L * REQUEST_1HR);
					break;
				case REQUEST_6HR:
					this.nextAutoRestartTime = this.lastAutoRestartTime + (3600000L * REQUEST_6HR);
					break;
				case REQUEST_12HR:
					this.nextAutoRestartTime = this.lastAutoRestartTime + (3600000L * REQUEST_12HR);
					break;
				case REQUEST_24HR:
					this.nextAutoRestartTime = this.lastAutoRestartTime + (3600000L * REQUEST_24HR);
					break;
				// Any queue value not listed falls back to the weekly wait.
				default:
					this.nextAutoRestartTime = this.lastAutoRestartTime + (3600000L * REQUEST_1W);
					break;
				}
				totalRestartRequests++;
				return true;
			}
		}
	}
	
	/**
	 * Gets the total number of restart requests
	 */
	public int getTotalRestartRequests(){
		return this.totalRestartRequests;
	}
	
	/**
	 * Gets the last number of hours that have elapsed since the last auto restart
	 */
	public int getLastRestartHoursAgo(){
		if(this.lastAutoRestartTime == 0){
			return 0;
		}else{
			// Integer division rounds down. For example, 90 minutes ago reads as 1.
			int h = (int) ((System.currentTimeMillis() - this.lastAutoRestartTime)/3600000L);
			return Math.max(0, h);
		}
	}
	
	/**
	 * Gets the next number of hours till the next restart time
	 */
	public int getNextRestartHours(){
		// This stays 0 until the first grant.
		if(this.nextAutoRestartTime == 0){
			return 0;
		}else{
			int h = (int) ((this.nextAutoRestartTime - System.currentTimeMillis())/3600000L);
			return Math.max(0, h);
		}
	}
	
	/**
	 * Does this need to show a warning message? Basically happens once each hour after we've exhausted our queue
	 */
	public boolean showWarning(){
		// Warnings start only once the schedule is used up. The first fires at once, then at most
		// one per hour.
		if(this.requestQueue.isEmpty()){
			if(this.lastWarningTime == 0 || System.currentTimeMillis() - this.lastWarningTime >= 3600000L){
				this.lastWarningTime = System.currentTimeMillis();
				return true;
			}
		}
		return false;
	}
	
}
