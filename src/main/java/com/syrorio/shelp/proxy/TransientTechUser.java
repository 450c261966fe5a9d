/*
 * Holds a logged-in technician's identity, group and permissions, and carries them across the
 * message layer as a positional Message. fromMessage reads fields by index in exactly the order
 * toMessage appends them, with the permissions nested as their own Message, so the two methods
 * must change together. The remaining methods derive answers from the fields: admin status from
 * the ID, a display name with fallbacks, a machine name with placeholders filled in, and whether a
 * given session may be terminated.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.types.AbstractSession;

import java.io.IOException;

import valriza.message.Message;

public class TransientTechUser {
	public int uniqueID = -1;
	public int loggedInGroupID = -1;
	public String displayName = "";
	public String username = "";
	public String groupName = "";
	public String emailAddress = "";
	public String groupList = "";
	public boolean isAnonymousLogin = false;
	/**
	 * Transient and not written by toMessage, so avatar bytes do not travel in the message.
	 */
	public transient byte[] avatarBytes = null;
	public TechGroupPermissions permissions = new TechGroupPermissions();
	public int loginType; 
	public String defaultSGMachineName; // supports ${TechnicianName} and
										// ${TechnicianGroup} substitution
	public long maxFileTransferSize = -1;

	/**
	 * oi advances once per read; a read out of step with toMessage would shift every later field
	 * into the wrong member.
	 */
	public static TransientTechUser fromMessage(final Message m) throws IOException {
		final TransientTechUser user = new TransientTechUser();
		int oi = 0;
		user.uniqueID = m.getAsInt(oi++);
		user.loggedInGroupID = m.getAsInt(oi++);
		user.displayName = m.getAsString(oi++);
		user.username = m.getAsString(oi++);
		user.emailAddress = m.getAsString(oi++);
		user.groupList = m.getAsString(oi++);
		user.isAnonymousLogin = m.getAsBoolean(oi++);
		user.loginType = m.getAsInt(oi++);
		user.permissions = TechGroupPermissions.fromMessage((Message) m.get(oi++));
		user.defaultSGMachineName = m.getAsString(oi++);
		user.groupName = m.getAsString(oi++);
		user.maxFileTransferSize = m.getAsLong(oi++);
		return user;
	}

	public Message toMessage() {
		final Message m = new Message();
		m.append(uniqueID);
		m.append(loggedInGroupID);
		m.append(displayName);
		m.append(username);
		m.append(emailAddress);
		m.append(groupList);
		m.append(isAnonymousLogin);
		m.append(loginType);
		m.append(permissions.toMessage());
		m.append(defaultSGMachineName);
		m.append(groupName);
		m.append(maxFileTransferSize);
		return m;
	}

	public boolean isMaxFileTransferSizeLimited() {
		// -1, the default, means no limit; any other value, including 0, counts as a limit.
		if (maxFileTransferSize != -1) {
			return true;
		}
		return false;
	}

	public boolean techUserCanChangePassword() {
		// Only users who are neither the server admin nor anonymous, and whose loginType is 1,
		// qualify.
		if ((isServerAdmin() == false) && (isAnonymousLogin == false) && (loginType == 1)) {
			return true;
		}
		return false;
	}

	public boolean isServerAdmin() {
		if (uniqueID == 0) {
			return true;
		}
		return false;
	}

	public String getDisplayName() {
		// Falls back from a null or empty display name to the branded admin name for ID 0,
		// otherwise to the username.
		if ((displayName != null) && (displayName.length() > 0)) {
			return displayName;
		}

		if (isServerAdmin() == true) {
			return OemBranding.OEM_ADMIN_USERNAME;
		}

		return username;
	}

	public TechGroupPermissions getPermissions() {
		return permissions;
	}

	public String getUsername() {
		return username;
	}

	public String setSubstitutedSGName() {
		String temp = defaultSGMachineName;
		if (temp == null) {
			return null;
		}

		// For example "${TechnicianName} PC" with displayName "Ann" gives "Ann PC"; trimming after
		// each pass drops spaces left around an empty substitution.
		temp = temp.replaceAll("\\$\\{TechnicianName\\}", displayName).trim();
		temp = temp.replaceAll("\\$\\{TechnicianGroup\\}", groupName).trim();

		return temp;
	}

	public boolean canTerminateSession(AbstractSession session) {
		final TechGroupPermissions permissions = getPermissions();
		// Having no permissions object at all allows termination.
		if (permissions == null) {
			return true;
		}

		// may terminate any session
		if (permissions.canTerminateOtherUsersSessions()) {
			return true;
		}

		// Without the blanket right, only the technician's own sessions qualify; any Throwable,
		// such as from a null session, denies.
		try {
			if (getUsername().equals(session.getTechnicianUsername()) == false) {
				// someone else's session
				return false;
			}

			return true;
		} catch (final Throwable t) {
			t.printStackTrace();
		}
		return false;
	}
}
