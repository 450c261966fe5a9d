/*
 * Static entry point for machine and session change events. Each method forwards to the INSTANCE
 * listener if one is set, and otherwise drops the event.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Machine;

public class MachineChange {
	
	/**
	 * Assigned from outside this class. Events raised while it is null are lost, and exists() lets
	 * callers check for this first.
	 */
	public static MachineChangeListener INSTANCE = null;
	
	public static boolean exists(){
		return INSTANCE != null;
	}
	
	public static void machineDataChanged(String machineGUID){
		if (INSTANCE != null){
			INSTANCE.notifyMachineDataChanged(machineGUID);
		}
	}
	
	public static void machineFilterableInfoChanged(String machineGUID){
		if (INSTANCE != null){
			INSTANCE.notifyBasicFilterableInfoChanged(machineGUID);
		}
	}

	public static void machineOnline(String machineGUID, Machine newMachine){
		if (INSTANCE != null){
			INSTANCE.notifyOnline(machineGUID, newMachine);
		}
	}

	public static void machineOffline(String machineGUID, Machine newMachine){
		if (INSTANCE != null){
			INSTANCE.notifyOffline(machineGUID, newMachine);
		}
	}

    public static void sessionAdded(String machineGUID, AccessSession as){
        if (INSTANCE != null){
            INSTANCE.notifySessionAdded(machineGUID, as);
        }
    }

    public static void sessionRemoved(String machineGUID, AccessSession as){
        if (INSTANCE != null){
            INSTANCE.notifySessionRemoved(machineGUID, as);
        }
    }

}
