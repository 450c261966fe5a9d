/*
 * Decides whether someone is using the machine from mouse movement. isInUse reports true for a
 * fixed interval after the last observed movement. Once that interval passes it samples the
 * pointer again: a changed position starts a new interval, an unchanged one gives false.
 * checkIfHeadless caches a toolkit-based headless test for the same interval. Both rely on the
 * shared MousePositionUtil instance.
 */
package com.syrorio.shelp.util;

import java.awt.Point;
import java.awt.Toolkit;

import sun.awt.HeadlessToolkit;

public class MachineInUseMonitor 
{
    private Point lastPoint;
    private int time;
    /**
     * Starts at construction time, so isInUse returns true for the first interval before any
     * movement has been seen.
     */
    private long lastTime = System.currentTimeMillis();
    private long lastHeadlessCheck = 0;
    private boolean isHeadless = false;
    
    public MachineInUseMonitor()
    {
        // Default interval of 30000 ms, which applies both to the in-use window and to the
        // headless-check cache.
        this(30000);
    }
    
    public MachineInUseMonitor(final int intervaltime)
    {
        System.out.println("[MachineInUseMonitor] Initialising...");
      
        this.time = intervaltime;
        
        lastPoint = MousePositionUtil.get().getLocation();
    }
    
    public boolean isAvailable(){
		return MousePositionUtil.get().isAvailable();
	}
    
    public boolean isInUse()
    {
        if (MousePositionUtil.get().isAvailable())
        {
            final long currTime = System.currentTimeMillis();

            // Within the interval no sample is taken at all; the pointer is only polled once the
            // interval has passed since the last recorded movement.
            if (currTime - lastTime < time) // less than x mins since last observation
            {
            	return true;
            }
            
            final Point newPoint = MousePositionUtil.get().getRobustLocationSum();
            
            // If either point is null no movement can be recorded, and the result stays false
            // until a non-null sample differs from a non-null lastPoint.
            if ( (newPoint != null) && 
            		(lastPoint != null) && 
            		(newPoint.equals(lastPoint) != true) )
            {
                lastPoint = newPoint;
                lastTime = System.currentTimeMillis();
                return true;
            }
            
            return false;
        }
        
        return false;
    }
    
    public static void main(String[] args) throws InterruptedException{
    	Thread.sleep(5000);
    	MachineInUseMonitor min = new MachineInUseMonitor();
    	for (int i=0;i<1000;i++){
    		System.out.println(min.isInUse() + " - " + min.checkIfHeadless());
    		try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}		
    	}
    }
    
    // TODO: Move this somewhere better
    public boolean checkIfHeadless(){
    	// Run a sneaky check for headless
		try{
			// Returns the cached answer within the interval; on the first call lastHeadlessCheck
			// is 0, so a real check always runs.
			if (System.currentTimeMillis() - lastHeadlessCheck < time){
				return isHeadless;
			}
			lastHeadlessCheck = System.currentTimeMillis();
			Toolkit t = Toolkit.getDefaultToolkit();
			// HeadlessToolkit is a JDK-internal sun.awt class; any Throwable while checking, such
			// as the toolkit failing to load, is treated as headless.
			if (t instanceof HeadlessToolkit){
				isHeadless = true;
			}else{
				isHeadless = false;
			}
		}catch (Throwable t){isHeadless = true;}
		
		return isHeadless;
	}
}
