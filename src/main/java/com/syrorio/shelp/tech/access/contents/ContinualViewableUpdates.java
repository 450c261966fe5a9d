/*
 * Runs one background thread that periodically hands the currently painted machines to the
 * listener's expensive-thumbnail subscription. register records the source list and listener and
 * moves the deadline to one second ahead, waking the worker if that is sooner. The worker loop
 * checks the deadline under LOCK, collects painted machines, pushes the deadline 110 seconds out,
 * subscribes outside the lock, then waits until the next deadline.
 */
package com.syrorio.shelp.tech.access.contents;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupsList;

import java.util.ArrayList;

public class ContinualViewableUpdates extends Thread {
	
	public static ContinualViewableUpdates INSTANCE = new ContinualViewableUpdates();

	private static final int AUTO_RESEND_PERIOD = 110000;
	private AbstractGroupsList<MachineGroup, Machine> sourceList;
	private static final int WAIT_TILL_SEND_TIME = 1000;
	private long nextUpdateTime = 0;
	private final Object LOCK = new Object();
	private AccessPanelListener accessPanelListener;
	
	
	
	/**
	 * Field initializers, including LOCK, run before this body, so the thread starts with them
	 * set; every instance starts its own thread.
	 */
	public ContinualViewableUpdates() {
		super();
		start();
	}
	
	public void register(AccessPanelListener accessPanelListener,  AbstractGroupsList<MachineGroup, Machine>  sourceList) {
		synchronized (LOCK) {
			this.accessPanelListener = accessPanelListener;
			this.sourceList = sourceList;
			long oldUpdateTime = nextUpdateTime;
			// Registering at time 10000 sets the deadline to 11000; if the worker is waiting for
			// 120000, the notify wakes it to re-check.
			nextUpdateTime = System.currentTimeMillis() + WAIT_TILL_SEND_TIME;
			// Wake the worker early if the new deadline is sooner than the one it is waiting for
			if (nextUpdateTime < oldUpdateTime) {
				LOCK.notify();
			}
		}
	}

	@Override
	public void run() {
		for (;;) {
			ArrayList<Machine> paintedMachines = null;	
			synchronized (LOCK) {
				// The initial deadline of 0 makes the first pass fire at once; with no source
				// registered yet it only moves the deadline 110 seconds ahead.
				if (nextUpdateTime < System.currentTimeMillis()) {
					try {
						if (sourceList != null) {
							paintedMachines = sourceList.getPaintedElements();
							System.out.println("[Access] (New expensive thumbs subscription...) [" + paintedMachines.size() + "]");
							for (int i = 0; i < paintedMachines.size(); i++) {
								System.out.println("[Access] Subscribing to expensive thumbs for " + paintedMachines.get(i).getMachineName());
							}
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
					// The deadline moves forward even when no list is registered or collection
					// failed, so failures retry only on the long period or a new register.
					nextUpdateTime = System.currentTimeMillis() + AUTO_RESEND_PERIOD;
				}
			}
			
			// The subscription runs outside the lock, so register calls from the UI are not held
			// up by it.
			if (paintedMachines != null) {
				try {
					accessPanelListener.subscribeToExpensiveThumbs(paintedMachines);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			
			synchronized (LOCK) {
				try {
					long sleepTime = nextUpdateTime - System.currentTimeMillis();
					// The 100 ms floor also keeps the argument positive, since wait(0) would block
					// until notified and a negative value throws.
					sleepTime = Math.max(100, sleepTime);
					System.out.println("[Access] Thumbs subscription sleeping for " +  sleepTime);
					// wait releases LOCK, which lets register run and notify while the worker
					// sleeps.
					LOCK.wait(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
