/*
 * Holds the permissions and settings of a logged-in technician, filled from a Message by
 * fromMessage, which reads every value in one fixed order that the sender must match. Display
 * helpers choose between displayName, username and a branded admin name, and
 * toStringDetailedInformation dumps every instance field by reflection for diagnostics.
 */
package com.syrorio.shelp.proxy.config;

import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.TechGroupPermissions;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import valriza.message.Message;

/**
 * Data for what a technician user can and cannot do while logged in
 */
public class TransientTechUser{

    /**
     * Stays -1 until fromMessage assigns a value; getDisplayName treats the value 0 specially.
     */
    public int uniqueID = -1; //unique tech user ID
    public int[] loggedInGroupIDs;
    public String[] loggedInGroupNames; //this should correspond to the loggedInGroupIDs
    public boolean canAdminGroups_Novartis = false;
    public boolean canAdministerOtherGroups = false;
    public boolean canAdministerGroupMembers = false;
    public boolean canCreateGroupMembers = false;
    public boolean canAdministerServer = false;
    public String displayName = "";
    public String username = "";
    public String emailAddress = "";
    public String groupList = "";
    public boolean isAnonymousLogin = false;
    /**
     * Transient and not read by fromMessage, so a deserialised user has it as null.
     */
    public transient byte[] avatarBytes = null;
    public TechGroupPermissions permissions = new TechGroupPermissions();
    public int loginType;
    public String defaultSGMachineName;
    public long maxFileTransferSize = -1;
    public int sessionSpeedLimitKbps = -1;
    public long fpsDelay = -1;
    public long inactivityTimeout = 0;

    public long technicianConsoleInactivityTimeout = 0;
    public long inactivityLockout = 0;
    public long technicianConsoleInactivityLockout = 0;

    public boolean allowRemoteWork;
    public boolean allowRemoteWorkMachinePicking;
    public boolean allowRemoteWorkAutoConnect;


    public boolean isDedicatedRemoteWorkUser;

    @Override
    public String toString(){
        // Unlike getDisplayName, this falls straight back to username with no branded admin name.
        if( this.displayName!=null && this.displayName.length()!=0 ){
            return this.displayName;
        }
        return this.username;
    }

    /**
     * Values are read by position, so the order here differs from the declaration order and must
     * follow the sender exactly; for instance canAdministerOtherGroups and canCreateGroupMembers
     * come near the end, after the lockout timeouts.
     */
    public static TransientTechUser fromMessage(Message m) {
        TransientTechUser user = new TransientTechUser();
        user.uniqueID = m.getNextInt();
        user.loggedInGroupIDs = m.getNextIntArray();
        user.loggedInGroupNames = m.getNextStringArray();
        user.displayName = m.getNextString();
        user.username = m.getNextString();
        user.emailAddress = m.getNextString();
        user.groupList = m.getNextString();
        user.isAnonymousLogin = m.getNextBoolean();
        user.loginType = m.getNextInt();
        // Permissions arrive as a nested Message and are decoded by TechGroupPermissions,
        // replacing the default instance.
        user.permissions = TechGroupPermissions.fromMessage(m.getNextMessage());
        user.defaultSGMachineName = m.getNextString();
        user.maxFileTransferSize = m.getNextLong();
        user.sessionSpeedLimitKbps = m.getNextInt();
        user.fpsDelay = m.getNextLong();
        user.canAdministerGroupMembers = m.getNextBoolean();
        user.canAdministerServer = m.getNextBoolean();
        user.inactivityTimeout = m.getNextLong();
        user.allowRemoteWork = m.getNextBoolean();
        user.allowRemoteWorkMachinePicking = m.getNextBoolean();
        user.allowRemoteWorkAutoConnect = m.getNextBoolean();
        user.technicianConsoleInactivityTimeout = m.getNextLong();
        user.isDedicatedRemoteWorkUser = m.getNextBoolean();
        user.inactivityLockout = m.getNextLong();
        user.technicianConsoleInactivityLockout = m.getNextLong();
        user.canAdministerOtherGroups = m.getNextBoolean();
        user.canCreateGroupMembers = m.getNextBoolean();
        user.canAdminGroups_Novartis = m.getNextBoolean();
        return user;
    }

    public boolean isQuaneVikAdminUserSpecifically(){
        return this.uniqueID==0;
    }

    /**
     * Tries displayName first when it is non-null and non-empty, then the branded admin name for
     * uniqueID 0, then username; a user with ID 0 and an empty display name therefore shows
     * OemBranding.OEM_ADMIN_USERNAME here but its username from toString.
     */
    public String getDisplayName(){
        if( this.displayName!=null && displayName.length()>0 ){
            return this.displayName;
        } else if( isQuaneVikAdminUserSpecifically() ){ //show the branded admin name for the admin user
            return OemBranding.OEM_ADMIN_USERNAME;
        }
        return this.username;
    }

    public String getUsername() {
        return username;
    }

    public String toStringDetailedInformation(){
        StringBuilder builder = new StringBuilder();
        // Walks the declared fields, skipping static ones, and appends name:value pairs separated
        // by spaces; arrays print as Object.toString renders them, not their contents.
        Field[] fields = TransientTechUser.class.getDeclaredFields();
        for( Field field : fields ){
            field.setAccessible(true);

            if( !Modifier.isStatic(field.getModifiers()) ){
                try {
                    Object ours = field.get(this);

                    if( builder.length()>0 ){
                        builder.append(" ");
                    }

                    builder.append(field.getName())
                            .append(":")
                            .append(ours);
                } catch(Throwable t){
                    // A field that cannot be read is reported on stderr and left out, so the dump
                    // still covers the rest.
                    t.printStackTrace();
                }
            }
        }
        return builder.toString();
    }

}
