/*
 * Tracks the controllable instances known to a test control server and hands each one out to at
 * most one caller. A PickupThread polls TestControlAPI.getAll every 1.5 seconds, adds unseen
 * instance IDs to map with an unclaimed entry in claims, tells the listener, and wakes waiters on
 * new_NOTIFY. claimNextControlAPI takes the first matching unclaimed entry and otherwise waits for
 * later pickups until its timeout. map and claims are changed only under map_LOCK.
 */
package com.syrorio.tests.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import utils.progtools.SafeSystem;

public class ControlManager {

	PickupThread pickup;
	TestControlAPI api;
	final Object new_NOTIFY = new Object();
	
	final Object map_LOCK = new Object();
	HashMap<String, InstanceControlAPI> map = new HashMap();
	HashMap<String, Boolean> claims = new HashMap<>();
	
	ControlApiListener listener;
	boolean die = false;
	
	String name;
	
	public ControlManager(String name, TestControlAPI api) {
		this(name, api, null);
	}
	
	public ControlManager(String name, TestControlAPI api, ControlApiListener listener) {
		this.name = name;
		this.api = api;
		this.listener = listener;
		System.out.println("[ControlManager][" + name + "] Created");
		this.pickup = new PickupThread();
		this.pickup.start();
	}
	
	
	/** Claims an unclaimed control API matching the given app name (and controllable ID, if not null),
	 * waiting for new registrations if none is available yet.
	 * 
	 * @param testingAppName
	 * @param controllableID null to accept any controllable ID
	 * @param timeout how long to wait for new connections before giving up
	 * @return the claimed control API, or null on timeout or interruption
	 */
	public InstanceControlAPI claimNextControlAPI(String testingAppName, String controllableID, long timeout) {
		InstanceControlAPI api = tryClaimControlAPI(testingAppName, controllableID);
		if (api != null) {
			return api;
		}
		if (timeout <= 0) {
			return null;
		}
		// The deadline is checked before each wait, so a call can return up to about 1.5 seconds
		// past it; with timeout 10000 the last attempt may come near 11.5 seconds.
		long timeoutAt = System.currentTimeMillis()+timeout;
		try {
			while (true) {
				if (System.currentTimeMillis() >= timeoutAt) {
					return null;
				}
				
				synchronized (this.new_NOTIFY) {
					// The bounded wait means a notify sent between the last attempt and this wait
					// delays the caller by at most 1.5 seconds.
					this.new_NOTIFY.wait(1500);
				}
				
				api = tryClaimControlAPI(testingAppName, controllableID);
				if (api != null) {
					return api;
				}
			}
		} catch (InterruptedException x) {
			return null;
		}
	}
	
	/** Will return immediately whether there was an unclaimed control API matching the given parameters or not */
	private InstanceControlAPI tryClaimControlAPI(String testingAppName, String controllableID) {
		if (controllableID != null) {
			System.out.println("[ControlManager][" + this.name + "] Looking for " + testingAppName + " / " + controllableID);
		} else {
			System.out.println("[ControlManager][" + this.name + "] Looking for " + testingAppName + " / (any controllable ID)");
		}
		
		// Holding map_LOCK across both the scan and the claim means no other caller can claim the
		// same entry in between. A failed claim here therefore signals a broken invariant and
		// raises an Error.
		synchronized (map_LOCK) {
			ArrayList<InstanceControlAPI> list = getUnclaimed();
			for (InstanceControlAPI api : list) {
				if (api.getTestingAppName().equals(testingAppName)) {
					if (controllableID != null && !controllableID.equals(api.instanceID)) {
						continue;
					}
					boolean claim = claim(api);
					if (!claim) {
						throw new Error("Claim failed for an unclaimed control API");
					}
					return api;
				}
			}
		}
		return null;
	}
	
	private ArrayList<InstanceControlAPI> getUnclaimed() {
		ArrayList<InstanceControlAPI> unclaimed = new ArrayList<>();
		synchronized (map_LOCK) {
			for (String id : this.map.keySet()) {
				// Every key in map has a claims entry, because the pickup thread adds both
				// together.
				if (!this.claims.get(id).booleanValue()) {
					unclaimed.add(map.get(id));
				}
			}
		}
		return unclaimed;
	}
	
	/**
	 * Nothing in this class sets a claim back to false, so a claimed API stays claimed.
	 */
	public boolean claim(InstanceControlAPI api) {
		synchronized (map_LOCK) {
			if (!this.claims.get(api.instanceID).booleanValue()) {
				this.claims.put(api.instanceID, true);
				return true;
			} else {
				return false;
			}
		}
	}
	
	class PickupThread extends Thread {
		@Override
		public void run() {
			while (!die) {
				try {
					Thread.sleep(1500);
					ArrayList<InstanceControlAPI> apis = api.getAll();
					
					ArrayList<InstanceControlAPI> newApis = new ArrayList<>();
					
					synchronized (ControlManager.this.map_LOCK) {
						for (InstanceControlAPI api : apis) {
							// Entries are keyed by instanceID only; an API whose ID is already in
							// map is not added again.
							if (!map.containsKey(api.instanceID)) {
								map.put(api.instanceID, api);
								claims.put(api.instanceID, false);
								System.out.println("[ControlManager][" + name + "] Picked up control API: " + api);
								newApis.add(api);
							}
						}
					}
					
					// The listener runs after map_LOCK is released, so claim calls from other
					// threads are not held up while it works.
					if (listener != null) {
						for (InstanceControlAPI api : newApis) {
							listener.newControlApiRegistration(api);
						}
					}
					
					if (newApis.size() > 0) {
						synchronized (new_NOTIFY) {
							new_NOTIFY.notifyAll();
						}
					}
				} catch (Exception x) {
				}
			}
		}
	}
	
	
	
	public static void main(String[] args) throws Exception {
		TestControlAPI client = new TestControlAPI("control-host.example", 7788);
		ControlManager cmanager = new ControlManager("test", client);
		InstanceControlAPI api = cmanager.claimNextControlAPI("App_ShServer", "000000000000", 10000);
		System.out.println("Got API: " + api);
		SafeSystem.exit(0);
	}
	
}
