/*
 * Carries a logged-in technician's profile, permissions and session limits as public fields that
 * travel between processes as a Message. fromMessage and toMessage use one fixed field order; the
 * last two fields are read only when present, so a shorter message leaves their defaults. The
 * helper methods interpret the raw fields: -1 means no limit for FPS delay and session speed, user
 * ID 0 marks the built-in admin account, and login type 1 marks local authentication.
 */
package com.syrorio.shelp.proxy.config;

import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.AbstractSession;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import valriza.message.Message;

public class TransientTechUser
{
    /**
     * Stays -1 until filled; the value 0 marks the built-in admin account.
     */
    public int uniqueID = -1;

    public int[] loggedInGroupIDs;
    public String[] loggedInGroupNames;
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
    public transient byte[] avatarBytes = null;

    public TechGroupPermissions permissions = new TechGroupPermissions();

    public int loginType;

    public String defaultSGMachineName;
    /**
     * For the FPS delay and the speed limit below, -1 means no limit.
     */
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

    public boolean canAdministerGroup = false;
    public long requestConnectionTimeout = 0;

    @Override
    public String toString()
    {
        if(displayName == null || displayName.length() == 0)
            return username;
        else
            return displayName;
    }

    /**
     * Each getNext call consumes the next value, so reordering any line here shifts every later
     * field.
     */
    public static TransientTechUser fromMessage(Message m)
    {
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
        // Permissions travel as a nested message.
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
        // Written after the fields above by newer servers only.
        if (m.hasNext())
        {
            user.canAdministerGroup = m.getNextBoolean();
            user.requestConnectionTimeout = m.getNextLong();
        }
        return user;
    }

    /**
     * Writes the fields in the order fromMessage reads them.
     */
    public Message toMessage()
    {
        Message m = new Message();
        m.append(uniqueID);
        // Null arrays are written as empty ones, so a reader gets empty arrays rather than failing
        // on null.
        m.append(loggedInGroupIDs == null ? new int[0] : loggedInGroupIDs);
        m.append(loggedInGroupNames == null ? new String[0] : loggedInGroupNames);
        m.append(displayName);
        m.append(username);
        m.append(emailAddress);
        m.append(groupList);
        m.append(isAnonymousLogin);
        m.append(loginType);
        // Permissions must not be null here.
        m.append(permissions.toMessage());
        m.append(defaultSGMachineName);
        m.append(maxFileTransferSize);
        m.append(sessionSpeedLimitKbps);
        m.append(fpsDelay);
        m.append(canAdministerGroupMembers);
        m.append(canAdministerServer);
        m.append(inactivityTimeout);
        m.append(allowRemoteWork);
        m.append(allowRemoteWorkMachinePicking);
        m.append(allowRemoteWorkAutoConnect);
        m.append(technicianConsoleInactivityTimeout);
        m.append(isDedicatedRemoteWorkUser);
        m.append(inactivityLockout);
        m.append(technicianConsoleInactivityLockout);
        m.append(canAdministerOtherGroups);
        m.append(canCreateGroupMembers);
        m.append(canAdminGroups_Novartis);
        // Both fields are always written, so fromMessage on this output takes the optional branch.
        m.append(canAdministerGroup);
        m.append(requestConnectionTimeout);
        return m;
    }

    /**
     * True for the server's own administrator account.
     */
    public boolean isServerAdmin()
    {
        // Same test as the ID-zero check.
        return isQuaneVikAdminUserSpecifically();
    }

    public boolean isFPSLimited()
    {
        // Only -1 means no limit; any other value, even 0, counts as limited.
        if(fpsDelay == -1)
            return false;
        return true;
    }

    public long getFPSDelay()
    {
        return fpsDelay;
    }

    public boolean isSessionSpeedLimited()
    {
        if(sessionSpeedLimitKbps == -1)
            return false;
        return true;
    }

    public int getSessionSpeedLimitKBps()
    {
        return sessionSpeedLimitKbps;
    }

    public boolean techUserCanChangePassword()
    {
        // The admin account and anonymous logins are refused first; the rest may change a password
        // only with local login.
        if(isQuaneVikAdminUserSpecifically())
            return false;
        if(isAnonymousLogin)
            return false;
        // 1 is the local authentication login type
        if(loginType != 1)
            return false;
        return true;
    }

    public boolean isQuaneVikAdminUserSpecifically()
    {
        return uniqueID == 0;
    }

    public String getDisplayName()
    {
        if(displayName == null || displayName.length() <= 0)
        {
            // A blank name on the admin account falls back to the branded admin username; other
            // accounts fall back to the username.
            if(isQuaneVikAdminUserSpecifically())
                return OemBranding.OEM_ADMIN_USERNAME;
            return username;
        }
        else
            return displayName;
    }

    public TechGroupPermissions getPermissions()
    {
        return permissions;
    }

    public String getUsername()
    {
        return username;
    }

    public String setSubstitutedSGName()
    {
        // Returns null when no template is set.
        String temp = defaultSGMachineName;
        if(temp == null)
            return null;
        // Uses regex replacement, for example "${TechnicianName}-PC" with display name "Tech1"
        // gives "Tech1-PC".
        temp = temp.replaceAll("\\$\\{TechnicianName\\}", displayName).trim();

        if(loggedInGroupNames != null && loggedInGroupNames.length > 0)
            temp = temp.replaceAll("\\$\\{TechnicianGroup\\}", loggedInGroupNames[0]).trim();

        return temp;
    }

    public boolean canTerminateSession(AbstractSession session)
    {
        final TechGroupPermissions permissions = getPermissions();
        // No permissions object means no restriction.
        if(permissions == null)
            return true;
        if(permissions.canTerminateOtherUsersSessions())
            return true;
        try
        {
            // A user may always end a session whose technician username matches its own; any error
            // here is printed and the method then refuses.
            if(session != null)
                if(getUsername().equals(session.getTechnicianUsername()))
                    return true;
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }
        return false;
    }

    public long getTechnicianConsoleInactivityTimeout()
    {
        return technicianConsoleInactivityTimeout;
    }

    public long getTechnicianConsoleInactivityLockout()
    {
        return technicianConsoleInactivityLockout;
    }

    public String toStringDetailedInformation() {
        StringBuilder builder = new StringBuilder();
        // Lists every non-static declared field by reflection, transient ones included, as
        // "name:value" pairs separated by spaces.
        Field[] fields = TransientTechUser.class.getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            if (Modifier.isStatic(field.getModifiers()))
                continue;
            try {
                Object ours = field.get(this);
                if (builder.length() > 0)
                    builder.append(" ");
                builder.append(field.getName()).append(":").append(ours);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return builder.toString();
    }

    public boolean isAccoutOrGroupAdmin()
    {
        // Any one of the three admin flags is enough.
        return canAdministerGroupMembers || canAdministerOtherGroups || canAdminGroups_Novartis;
    }

    public boolean canAdministerServer() {
        // The admin account always counts, whatever the flag says.
        return canAdministerServer || isQuaneVikAdminUserSpecifically();
    }
}
