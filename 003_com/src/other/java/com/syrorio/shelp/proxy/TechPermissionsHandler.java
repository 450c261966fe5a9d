/*
 * Tracks whether a technician still has to request screen access and control, starting from the
 * group permissions and the technician's own wish. Each need is cleared by its approval method.
 * Viewing depends only on the screen request, and control also needs the group's control
 * permission.
 */
package com.syrorio.shelp.proxy;

public class TechPermissionsHandler {
    private boolean needToRequestScreen;
    private boolean needToRequestControl;

    private TechGroupPermissions permissions;
    
    public TechPermissionsHandler(TechGroupPermissions permissions, boolean technicianWishesToRequestControl){
        this.permissions = permissions;
        
        // A control request is needed if the group forces one or the technician chooses to ask.
        this.needToRequestControl = permissions.mustRequestControl || technicianWishesToRequestControl;
        this.needToRequestScreen = permissions.mustRequestScreen;
    }
    
    public boolean needToRequestControl(){
        return this.needToRequestControl;
    }
    
    public boolean needToRequestScreen(){
        return this.needToRequestScreen;
    }
    
    public boolean canControl(){
        // For example, with control allowed but a request pending, this stays false until
        // requestControlApproved runs.
        return this.canView() && this.permissions.canControlSessions && !this.needToRequestControl;
    }
    
    public boolean canControlOrRequestControl(){
    	return this.canView() && this.permissions.canControlSessions;
    }
    
    public boolean canView(){
        return !this.needToRequestScreen;
    }
    
    public void requestControlApproved(){
        this.needToRequestControl = false;
    }
    
    public void requestScreenApproved(){
        this.needToRequestScreen = false;
    }

    public TechGroupPermissions getPermissions() {
        return permissions;
    }
}
