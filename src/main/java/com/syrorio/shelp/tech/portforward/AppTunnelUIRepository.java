/*
 * Maps each machine ID to a list of AppTunnelMessageListener objects held by one shared instance;
 * add, remove and getAllListenersFor all go through getListFor, and getAllListenersFor returns an
 * array copy of the list.
 */
package com.syrorio.shelp.tech.portforward;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Global repository
 */
public class AppTunnelUIRepository {

    public static final AppTunnelUIRepository INSTANCE=new AppTunnelUIRepository();

    private final HashMap<String, ArrayList<AppTunnelUI.AppTunnelMessageListener>> map =new HashMap<>();

    /**
     * Locks the map only while looking up or creating the list, so even remove or
     * getAllListenersFor store an empty list for a machine ID not seen before.
     */
    private ArrayList<AppTunnelUI.AppTunnelMessageListener> getListFor(String machineID){
        synchronized (map) {
            return map.computeIfAbsent(machineID, k -> new ArrayList<>());
        }
    }

    /**
     * @param machineID the machineID for the session
     * @param listener the listener
     */
    public void add(String machineID, AppTunnelUI.AppTunnelMessageListener listener){
        getListFor(machineID).add(listener);
    }

    public void remove(String machineID, AppTunnelUI.AppTunnelMessageListener listener){
        getListFor(machineID).remove(listener);
    }

    public AppTunnelUI.AppTunnelMessageListener[] getAllListenersFor(String machineID){
        return getListFor(machineID).toArray(new AppTunnelUI.AppTunnelMessageListener[0]);
    }

}
