package com.syrorio.shelp.proxy.config;

import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.AbstractSession;

import java.io.IOException;

import utils.message.Message;

/** A Transient Class - that is created by the 'Server' for sending to the 
 * 'Tech' Client.
 * The username passwords are NOT sent.
 */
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
	/**
	 * Not written by toMessage() or read by fromMessage(), so it is always null on a user built
	 * from a message.
	 */
	public transient byte[] avatarBytes = null;
	
	public TechGroupPermissions permissions = new TechGroupPermissions();
	
	public int loginType;
	public String defaultSGMachineName;
	public long maxFileTransferSize = -1;
	public int sessionSpeedLimitKbps = -1;
	public long fpsDelay = -1;
	public long requestConnectionTimeout = 0;

	/**
	 * Falls back to the username only; unlike getDisplayName(), this never substitutes the OEM
	 * admin name for the server admin.
	 */
	public String toString() {
		if (this.displayName == null || this.displayName.length() == 0) {
			return username;
		}
		return this.displayName;
	}

	/**
	 * Fields must be read in exactly the order toMessage() writes them. Any field added here needs
	 * the same position there, or every later field is misread.
	 */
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
		user.permissions = TechGroupPermissions.fromMessage(m.getNextMessage());
		
		user.defaultSGMachineName = m.getNextString();
		user.maxFileTransferSize = m.getNextLong();
		user.sessionSpeedLimitKbps = m.getNextInt();
		user.fpsDelay =m.getNextLong();
		user.requestConnectionTimeout =m.getNextLong();
		
		user.canAdministerGroup = m.getNextBoolean();
		user.canAdministerServer = m.getNextBoolean();
		return user;
	}
	
	/**
	 * Write order is the wire format shared with fromMessage(); keep the two methods in step.
	 */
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
		return m;
	}

	public boolean isFPSLimited() {
		// -1 is the "no limit" value, and it is also the default. maxFileTransferSize and
		// sessionSpeedLimitKbps use the same convention.
		return fpsDelay != -1;
	}
	
	/**
	 * @return - the delay applied to processing of the screen each frame to meet this users max FPS. 
	 */
	public long getFPSDelay() {
		return fpsDelay;
	}
	
	public boolean isSessionSpeedLimited() {
		return this.sessionSpeedLimitKbps != -1;
	}
	
	public int getSessionSpeedLimitKBps() {
		return sessionSpeedLimitKbps;
	}
	
	public boolean isMaxFileTransferSizeLimited() {
		return this.maxFileTransferSize != -1;
	}

	/** Returns true if this technician is not anonymous nor an administrator, 
	 * and logs in with login type 1. 
	 */
	public boolean techUserCanChangePassword() {
		return !isServerAdmin() && !isAnonymousLogin && loginType == 1;
	}
	
	/** Returns true if this user is an administrative tech user.
	 * This is simply a matter of the uniqueID equaling zero
	 */
	public boolean isServerAdmin() {
		// Only uniqueID 0 counts; the default of -1 means a user not yet filled from a message is
		// never admin.
		return (this.uniqueID == 0);
	}
	

	/** Returns any custom 'displayName' of this technician. If one is not
	 * set and this is the server-admin, then this returns the OEM admin
	 * username instead. Otherwise it returns the regular username of
	 * that technician. displayName is not and should not be confused with
	 * 'getUsername()'
	 */
	public String getDisplayName() {
		if(displayName != null && displayName.length() > 0 ){
			return displayName;
		}

		if(isServerAdmin()){
			return OemBranding.OEM_ADMIN_USERNAME;
		}

		return this.username;
	}
	
	public TechGroupPermissions getPermissions(){
		return this.permissions;
	}

	public String getUsername() {
		return username;
	}
	
	public String setSubstitutedSGName() {
		String temp = defaultSGMachineName;
		if(temp == null ) {
			return null;
		}
		
		// Uses the raw displayName field, not getDisplayName(), so there is no admin fallback.
		// Example: "${TechnicianName}-PC" with displayName "tech1" gives "tech1-PC".
		temp = temp.replaceAll("\\$\\{TechnicianName\\}", this.displayName).trim();
		
		
		// ${TechnicianGroup} takes the first logged-in group; with no groups the placeholder is
		// left in the text.
		if (this.loggedInGroupNames != null && this.loggedInGroupNames.length>0) {
			temp = temp.replaceAll("\\$\\{TechnicianGroup\\}", this.loggedInGroupNames[0]).trim();
		}
		
		return temp;
		
	}
	
	/** Determines if this user should be able to terminate the given session.
	 *  Returns true if this user is able to terminate any session or if this user is the owner of the session to terminate.
	 */
	public boolean canTerminateSession(AbstractSession session){
		TechGroupPermissions permissions = getPermissions();
		// No permissions object means no restriction, so termination is allowed.
		if(permissions == null){
			return true;
		}

		// if this technician is able to terminate any sessions, then fine.  done.
		if(permissions.canTerminateOtherUsersSessions()){
			return true;
		}
		
		// Any failure while comparing owners (such as a null username) is logged and treated as
		// "not the owner", so termination is denied.
		try{
			// if this session is owned by this technician, then fine.  Done
			if(session != null && getUsername().equals(session.getTechnicianUsername())){
				return true;
			}
		}
		catch(Throwable t){
			t.printStackTrace();
		}
		return false;
	}
}
