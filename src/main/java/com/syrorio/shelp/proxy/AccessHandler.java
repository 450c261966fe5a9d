package com.syrorio.shelp.proxy;

import utils.progtools.collections.FixedSizeMap;

/** Handles technician requests for access to machines */
public class AccessHandler {

	// keeps a map of machine names to access request records
	private final FixedSizeMap<String,AccessRequest> requestMap = new FixedSizeMap<String,AccessRequest>(10,100);
	// keeps a map of machine names to connect request records
	private final FixedSizeMap<String,AccessRequest> connectMap = new FixedSizeMap<String,AccessRequest>(10,100);
	// keeps a map of machine names to access deny
	private final FixedSizeMap<String,Object> deniedMap = new FixedSizeMap<String,Object>(10,100);
	// keeps a map of instantly cancelled machine names
	private final FixedSizeMap<String,Object> cancelledMap = new FixedSizeMap<String,Object>(10,100);
	// keeps a set of machine names where we are waiting for a remote user
	private final FixedSizeMap<String,Object> waitingMap = new FixedSizeMap<String,Object>(10,100);

    /**
     * This is the shared instance. Each map is guarded by locking on that map itself.
     */
    public static final AccessHandler INSTANCE = new AccessHandler();
	
	public static class AccessRequest
	{
		String id;
		String technicianDisplayName;
		long timeout;
	}
	
	/**
	 * Either argument may be null, and null is returned only when both are. When both are set,
	 * technicianRequest is changed in place and returned, keeping its id and display name. For
	 * example, timeouts 30 and 60 give 60, while 0 and 60 give 0.
	 */
	public static AccessRequest merge(AccessRequest technicianRequest, AccessRequest serviceRequest)
	{
		if (technicianRequest == null && serviceRequest == null) {
			return null;
		}
		if (technicianRequest == null) {
			return serviceRequest;
		}
		if (serviceRequest == null) {
			return technicianRequest;
		}

		// a zero timeout is unlimited, so if either timeout is zero the merged one is too
		if (technicianRequest.timeout == 0 || serviceRequest.timeout == 0) {
			technicianRequest.timeout = 0;
		} else {
			technicianRequest.timeout = Math.max(serviceRequest.timeout, technicianRequest.timeout);
		}
		return technicianRequest;
	}
	/**
	 * Was access denied for the machine, and if so, clear the 
	 * memory and return true
	 */
	public boolean isAccessDeniedForMachine(String machineID) {
		synchronized(deniedMap) {
			// Reading the flag clears it, so only the first check after denyAccessForMachine
			// returns true.
			return deniedMap.remove(machineID) != null;
		}
	}

	public boolean hasRequestBeenCancelled(String customerID) {
		synchronized(cancelledMap) {
			// Like the denied flag, this is cleared on read, so only one caller sees each cancel.
			return cancelledMap.remove(customerID) != null;
		}
	}

	/**
	 * Instant cancel - sets a cancelled flag
	 */
	public void cancelRequest(String customerID) {
		synchronized(cancelledMap) {
			// The stored value is only a marker, and only presence is tested.
			cancelledMap.put(customerID, new Object());
		}
	}

	public void denyAccessForMachine(String machineID) {
		synchronized(deniedMap) {
			deniedMap.put(machineID, new Object());
		}
	}
	
	
	/**
	 * Does a technician request access to the machine, and if so, clear the 
	 * memory and return the request
	 */
	public AccessRequest didATechnicianRequestAccess(String machineID) {
		synchronized(requestMap) {
			return requestMap.remove(machineID);
		}
	}

	/**
	 * Does a technician request a connection to the machine, and if so, clear the 
	 * memory and return the request
	 */
	public AccessRequest didATechnicianRequestConnection(String machineID) {
		synchronized(connectMap) {
			return connectMap.remove(machineID);
		}
	}
	
	/** sets a request to access the given machine name. */
	public void requestAccessForMachine(String machineID, String technicianDisplayName, long timeout) {
		synchronized(requestMap) {
			AccessRequest wrapper = new AccessRequest();
			wrapper.id = machineID;
			wrapper.technicianDisplayName = technicianDisplayName;
			wrapper.timeout = timeout;
			// A later request for the same machine replaces an earlier one that has not yet been
			// read.
			requestMap.put(machineID, wrapper);    	    
		}    
	}
	
	/** sets a request to connect to the given machine name. */
	public void requestConnectionsForMachine(String machineID, String technicianDisplayName, long timeout) {
		synchronized(connectMap) {
			AccessRequest wrapper = new AccessRequest();
			wrapper.id = machineID;
			wrapper.technicianDisplayName = technicianDisplayName;
			wrapper.timeout = timeout;
			connectMap.put(machineID, wrapper);    	    
		}	    
	}
	/** Records that the given ID is waiting for a remote user. */
	public void setWaitingForRemoteUser(String id) {
		synchronized(waitingMap) {
			// The value is the ID itself, and only presence matters.
			waitingMap.put(id, id);
		}    	    
	}

	public boolean isWaitingForRemoteUser(String id) {
		synchronized(waitingMap) {
			// Checking clears the waiting mark.
			return waitingMap.remove(id) != null;
		}    	    
	}
}
