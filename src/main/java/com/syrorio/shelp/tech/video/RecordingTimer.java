/*
 * Accumulates elapsed wall-clock milliseconds over start–lap–end intervals, with startTime -1
 * meaning no interval is running; every method synchronizes on the instance so calls from
 * different threads do not interleave.
 */
package com.syrorio.shelp.tech.video;

/**
 * Used for timing recording events in the video recorder
 */
public class RecordingTimer {
    
    private long totalRecordedTime = 0;
    
    private long startTime = -1;
    
    public RecordingTimer() {}
    
    public synchronized void start() {
        startTime = System.currentTimeMillis();
    }
    
    /**
     * Lap the timer, adding the time since the last lap to the total.
     */
    public synchronized void lap() {
        if (startTime == -1) return;
        
        long now = System.currentTimeMillis();
        long diff = now - startTime;
        startTime = now;
        totalRecordedTime += diff;
    }
    
    public synchronized void end() {
        long diff = System.currentTimeMillis() - startTime;
        totalRecordedTime += diff;
        startTime = -1;
    }
    
    public synchronized void restart() {
        start();
        // Starting before zeroing discards any time from an interval that was already running.
        totalRecordedTime = 0;
    }
    
    public synchronized long getTotalRecordedTime() {
        // Lapping first folds the running interval into the total before it is read.
        lap();
        return totalRecordedTime;
    }
    
}
