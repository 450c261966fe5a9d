/*
 * Tracks, for one session, whether screen viewing and control still await approval, seeding both
 * from the group flags, and answers what the technician may do now; the two approved methods clear
 * each pending request.
 */
package com.syrorio.shelp.proxy;

public class TechPermissionsHandler {
    private boolean needToRequestScreen;
    private boolean needToRequestControl;
    private TechGroupPermissions permissions;

    public TechPermissionsHandler(TechGroupPermissions permissions,
                                  boolean technicianWishsToRequestControl) {
        this.permissions = permissions;
        // A control request is needed when the group forces one or when the technician chooses
        // one.
        this.needToRequestControl =
                permissions.mustRequestControl || technicianWishsToRequestControl;
        this.needToRequestScreen = permissions.mustRequestScreen;
    }

    public boolean needToRequestControl() {
        return needToRequestControl;
    }

    public boolean needToRequestScreen() {
        return needToRequestScreen;
    }

    /**
     * Control needs the screen visible, the group to allow control, and no pending control
     * request.
     */
    public boolean canControl() {
        return canView() && permissions.canControlSessions && !needToRequestControl;
    }

    public boolean canControlOrRequestControl() {
        return canView() && permissions.canControlSessions;
    }

    public boolean canView() {
        return !needToRequestScreen;
    }

    public void requestControlApproved() {
        needToRequestControl = false;
    }

    public void requestScreenApproved() {
        needToRequestScreen = false;
    }

    public TechGroupPermissions getPermissions() {
        return permissions;
    }
}
