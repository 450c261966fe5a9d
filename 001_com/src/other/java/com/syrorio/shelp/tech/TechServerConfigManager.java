/*
 * Holds process-wide server configuration state in one shared INSTANCE: the current server config
 * instance ID, a pending save request and a visible-group restriction. A caller first records the
 * current ID with setServerConfigInstanceID. markConfigIDToBeSaved then copies that ID into the
 * requested-save slot, isSaveQueued and getRequestedSaveConfigInstanceID read the slot, and
 * clearRequestedSaveConfigInstanceID empties it. Every read and write of the two ID fields holds
 * SERVER_CONFIG_LOCK, which is public so outside code can hold it across several calls.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.proxy.config.TechGroup;

public class TechServerConfigManager {
    public static TechServerConfigManager INSTANCE = new TechServerConfigManager();
    private Long serverConfigInstanceID;
    private Long requestedSaveConfigInstanceID;
    /**
     * Guards both ID fields; the visible-group field is read and written without it.
     */
    public final Object SERVER_CONFIG_LOCK = new Object();
    private TechGroup[] visibleGroups;

    public void setVisibleGroupRestriction(TechGroup[] visibleGroup) {
        this.visibleGroups = visibleGroup;
    }

    public TechGroup[] getVisibleGroups() {
        return this.visibleGroups;
    }

    public void setServerConfigInstanceID(long serverConfigInstanceID) {
        synchronized(SERVER_CONFIG_LOCK) {
            System.out.println("[TechServerConfigManager] Set the server config instance ID to " + serverConfigInstanceID);
            this.serverConfigInstanceID = serverConfigInstanceID;
        }

    }

    public Long getServerConfigInstanceID() {
        synchronized(SERVER_CONFIG_LOCK) {
            return this.serverConfigInstanceID;
        }
    }

    public void clearRequestedSaveConfigInstanceID() {
        synchronized(SERVER_CONFIG_LOCK) {
            if (this.requestedSaveConfigInstanceID != null) {
                System.out.println("[TechServerConfigManager] Clearing requested save ID (was " + this.requestedSaveConfigInstanceID + ")");
                this.requestedSaveConfigInstanceID = null;
            }

        }
    }

    /**
     * Logs a line on every call as well as answering, so polling it writes output each time.
     */
    public boolean isSaveQueued() {
        synchronized(SERVER_CONFIG_LOCK) {
            if (this.requestedSaveConfigInstanceID != null) {
                System.out.println("[TechServerConfigManager] Save queued with ID: " + this.requestedSaveConfigInstanceID);
            } else {
                System.out.println("[TechServerConfigManager] No save queued");
            }

            return this.requestedSaveConfigInstanceID != null;
        }
    }

    public Long getRequestedSaveConfigInstanceID() {
        synchronized(SERVER_CONFIG_LOCK) {
            return this.requestedSaveConfigInstanceID;
        }
    }

    /**
     * If no server ID has been set yet, this copies null, and isSaveQueued then reports that no
     * save is queued.
     */
    public void markConfigIDToBeSaved() {
        synchronized(SERVER_CONFIG_LOCK) {
            System.out.println("[TechServerConfigManager] Requesting save with ID " + this.serverConfigInstanceID);
            this.requestedSaveConfigInstanceID = this.serverConfigInstanceID;
        }
    }
}
