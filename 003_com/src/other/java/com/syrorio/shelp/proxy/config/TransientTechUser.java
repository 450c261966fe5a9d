/*
 * Carries a logged-in technician's identity, group membership, login type, permissions and limits
 * from one process to another as a Message. fromMessage reads the fields in exactly the order that
 * toMessage appends them, so any field added, removed or moved in one method must be changed the
 * same way in the other. The limits use -1 to mean none, and the helper methods turn those values
 * into yes or no checks. A uniqueID of 0 marks the server administrator.
 */
package com.syrorio.shelp.proxy.config;

import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.AbstractSession;

import java.io.IOException;

import utils.message.Message;

public class TransientTechUser {
	
	public int uniqueID = -1;
	public int[] loggedInGroupIDs;
	public String[] loggedInGroupNames;
	public boolean canAdministerGroup = false;
	public boolean canAdministerServer = false;
	
	public String displayName = "";
	public String username = "";
	public String emailAddress = "";
	public String groupList = "";
	
	public boolean isAnonymousLogin = false;
	public transient byte[] avatarBytes = null; // not sent in messages
	
	public TechGroupPermissions permissions = new TechGroupPermissions();
	
	/**
	 * techUserCanChangePassword compares this with 1, while the group logins in
	 * TechGroup.authenticate record 2, 3 or 4 on a LoginType.
	 */
	public int loginType;
	public String defaultSGMachineName;
	
	public long maxFileTransferSize = -1;
	public int sessionSpeedLimitKbps = -1;
	public long fpsDelay = -1;
	
	/**
	 * Only values above zero count as a timeout in hasInactivityTimeout, so both 0 and negative
	 * values mean none.
	 */
	public long inactivityTimeout = 0;
	
	public long requestConnectionTimeout = 0; 
	
	public String toString() {
		if ((displayName == null) || (displayName.length() == 0)) {
			return username;
		}
		return displayName;
	}
	
	public static TransientTechUser fromMessage(Message m) throws IOException {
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

		// Permissions travel as a nested Message that TechGroupPermissions decodes, rather than as
		// inline fields.
		user.permissions = TechGroupPermissions.fromMessage(m.getNextMessage());
		
		user.defaultSGMachineName = m.getNextString();
		
		user.maxFileTransferSize = m.getNextLong();
		user.sessionSpeedLimitKbps = m.getNextInt();
		user.fpsDelay = m.getNextLong();
		
		user.requestConnectionTimeout = m.getNextLong();
		
		user.canAdministerGroup = m.getNextBoolean();
		user.canAdministerServer = m.getNextBoolean();
		
		user.inactivityTimeout = m.getNextLong();
		
		return user;
	}

	public Message toMessage() {
		Message m = new Message();
		m.append(uniqueID);
		m.append(loggedInGroupIDs);
		m.append(loggedInGroupNames);
		m.append(displayName);
		m.append(username);
		m.append(emailAddress);
		m.append(groupList);
		m.append(isAnonymousLogin);
		m.append(loginType);
		m.append(permissions.toMessage());
		
		m.append(defaultSGMachineName);
		
		m.append(maxFileTransferSize);
		m.append(sessionSpeedLimitKbps);
		m.append(fpsDelay);
		
		m.append(requestConnectionTimeout);
		
		m.append(canAdministerGroup);
		m.append(canAdministerServer);
		
		m.append(inactivityTimeout);
		
		return m;
	}

	public boolean isFPSLimited() {
		return fpsDelay != -1;
	}
	
	public long getFPSDelay() {
		return fpsDelay;
	}
	
	public boolean isSessionSpeedLimited() {
		return sessionSpeedLimitKbps != -1;
	}
	
	public int getSessionSpeedLimitKBps() {
		return sessionSpeedLimitKbps;
	}

	public boolean isMaxFileTransferSizeLimited(){
		return (maxFileTransferSize != -1);
	}

	public boolean hasInactivityTimeout(){
		return (inactivityTimeout > 0);
	}

	public long getInactivityTimeout(){
		return inactivityTimeout;
	}

    /**
     * Only a user who is neither the admin nor anonymous and whose login type is 1 may change
     * their password, which rules out the group password, LDAP and RADIUS types 2, 3 and 4.
     */
    public boolean techUserCanChangePassword() { return (!isServerAdmin())&&(!this.isAnonymousLogin)&&(this.loginType==1); }
	
	public boolean isServerAdmin(){ return (this.uniqueID==0); }

    public String getDisplayName(){
    	// Unlike toString, this falls back to the branded admin name for ID 0 before it falls back
    	// to the username.
    	if ((this.displayName!=null)&&(this.displayName.length()>0)) return this.displayName;
    	
    	// special case for server admin
    	if(isServerAdmin()){
    		return OemBranding.OEM_ADMIN_USERNAME;
    	}
    	
    	return this.username;
    }
	
    public TechGroupPermissions getPermissions() {
    	return permissions;
    }
    
	public String getUsername() {
		return username;
	}
	
	/**
	 * Returns a substituted copy and leaves defaultSGMachineName unchanged; for example,
	 * "${TechnicianName} ${TechnicianGroup}" with display name Tech1 and first group Support gives
	 * "Tech1 Support", and when there are no group names the group placeholder stays in place.
	 */
	public String setSubstitutedSGName() {
    	String temp = defaultSGMachineName;
    	if (temp == null) return null;
    	temp = temp.replaceAll("\\$\\{TechnicianName\\}", displayName).trim();
		if ((loggedInGroupNames != null) && (loggedInGroupNames.length > 0)) {
    		temp = temp.replaceAll("\\$\\{TechnicianGroup\\}", loggedInGroupNames[0]).trim();
		}
		return temp;
	}
	
	public boolean canTerminateSession(AbstractSession session) {
		TechGroupPermissions permissions = getPermissions();
		// Termination is allowed when there is no permissions object at all, or when the user may
		// end other users' sessions; failing both, only a session whose technician username
		// matches this user's is allowed.
		if (permissions == null) {
			return true;
		}
		if (permissions.canTerminateOtherUsersSessions()) {
			return true;
		}
		try {
			// A null session, a different username or any exception while comparing the usernames
			// denies termination.
			if ((session == null) || !getUsername().equals(session.getTechnicianUsername())) {
				return false;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
		return true;
	}
}
