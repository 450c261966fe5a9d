/*
 * Links technician accounts to app profiles through technician groups held in the shared
 * ServerConfig, and tells registered listeners on the Swing event thread when that config is
 * fetched or changed. A profile's group is found either by a group name equal to the profile ID or
 * by scanning groups for a matching associated profile ID, chosen by a flag, and a missing group
 * is created and appended to config.groups. Adding, removing and creating technicians edit
 * config.technicians and group memberships in memory only. saveAsync then asks TechServerConfig to
 * save with source "Profile", and a change reported with that same source ID does not trigger a
 * refresh here.
 */
package com.syrorio.shelp.tech.appprofile;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.LazyHashPassword;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.tech.TechServerConfig;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

public class ProfileAccountsConfig implements TechServerConfig.TechServerConfigListener
	{
	/**
	 * Chooses the lookup in getGroupForAppProfile: true asks the config for a group named by the
	 * profile ID, false scans all groups with isTechGroupForAppProfile.
	 */
	private boolean GET_GROUPS_BY_NAME_PROFILE_ID = true;
	
	private ArrayList<ProfileAccountsReadyListener> listeners = new ArrayList<>();
	private TechServerConfig techServerConfig;
	private ServerConfig config;

	public ProfileAccountsConfig (TechServerConfig techServerConfig)
		{
		this.techServerConfig = techServerConfig;
		config = techServerConfig.getServerConfig();
		techServerConfig.addTechServerConfigListener(this);
		// The listener list is still empty here, so notifyReady posts nothing; listeners
		// registered later are notified from addProfileAccountsReadyListener instead.
		if (techServerConfig.hasBeenFetched())
			notifyReady();
		}

	public void addProfileAccountsReadyListener (ProfileAccountsReadyListener listener)
		{
		listeners.add(listener);

		// Each registration after the fetch posts a notifier for the whole list, so listeners
		// added earlier are called again too.
		if (techServerConfig.hasBeenFetched())
			notifyReady();

		}

	private void notifyReady ()
		{
		if (listeners.size() > 0)
			{
			// The notifier reads the list when it runs on the event thread, so listeners added
			// before then are included.
			SwingUtilities.invokeLater(new ReadyNotifier());
			}
		}

	@Override
	public void serverConfigFetched ()
		{
		notifyReady();
		}

	@Override
	public void serverConfigChanged (String sourceID)
		{
		// Only refresh the UI if the change came from somewhere other than the profiles.
		if (!sourceID.equals("Profile")) notifyReady();
		}

	/**
	 * Calls every registered listener in order; posted by notifyReady.
	 */
	private class ReadyNotifier implements Runnable
		{
		@Override
		public void run ()
			{
			for (ProfileAccountsReadyListener listener : listeners)
				listener.profileAccountsReady();
			}
		}

	interface ProfileAccountsReadyListener
		{
		void profileAccountsReady ();
		}

	/////////////////////////////////////////////////////////////////////////////////

	public static boolean isTechGroupForAppProfile (TechGroup group, AppProfile profile)
		{
		// A null group or profile never matches, so callers can pass array slots or lookups that
		// may be null.
		if (group == null) return false;
		if (profile == null) return false;

		// Simple check: does the associated AppProfile ID == the given profile ID?
		if (group.getAssociatedAppProfileID() != null && group.getAssociatedAppProfileID().equals(profile.getID()))
			return true;

		return false;
		}

	public static boolean isTechUserInAppProfile (TechUser user, AppProfile profile)
		{
		// Returns true at the first of the user's groups tied to the profile.
		TechGroup[] groups = user.getGroups();
		for (TechGroup group : groups)
			if (isTechGroupForAppProfile(group, profile))
				return true;
		return false;

		}

	public ArrayList<TechUser> getTechsForAppProfile (AppProfile profile)
		{
		// Unlike listTechUsersForProfile, which reads config.technicians, this source also
		// includes the admin account that this getter names.
		TechUser[] techs = config.getAllTechUsersIncludingQuaneVikAdmin();
		ArrayList<TechUser> list = new ArrayList<>();
		for (TechUser user : techs)
			if (isTechUserInAppProfile(user, profile)) list.add(user);
		return list;
		}

	public TechGroup getGroupForAppProfile (AppProfile profile)
		{
		if (GET_GROUPS_BY_NAME_PROFILE_ID)
			return config.getGroupByName(profile.getID());
		else
			{
			// Fallback scan: the first group whose associated profile ID equals the profile ID
			// wins, or null if none.
			TechGroup[] groups = config.getAllTechGroups();
			for (TechGroup group : groups)
				if (isTechGroupForAppProfile(group, profile))
					return group;
			}
		return null;
		}

	public TechGroup getOrCreateGroupForAppProfile (AppProfile profile)
		{
		TechGroup existing = getGroupForAppProfile(profile);
		if (existing != null) return existing;

		// Create a new TechGroup to go with this AppProfile 

		int id = ServerConfig.get().getTechnicianGroupID();
		TechGroup created = new TechGroup(id, profile.getID());
		// Setting the associated ID lets the scanning lookup find this group as well.
		created.setAssociatedAppProfileID(profile.getID());

		// Add this new group to the config
		TechGroup[] old = config.groups;
		// Appends by copying into an array one longer: with 3 groups the new array has length 4
		// and the new group sits at index 3.
		TechGroup[] tmp = new TechGroup[old.length + 1];
		System.arraycopy(old, 0, tmp, 0, old.length);
		tmp[old.length] = created;
		config.groups = tmp;

		// Return it
		return created;
		}

	/////////////////////////////////////////////////////////////////////////////////

	public TechUser[] listAllTechUsers ()
		{
		// Returns the config's own array reference, so changes to its slots reach the config.
		return config.technicians;
		}

	/** Returns all the TechUsers that are associated with this AppProfile. */
	public ArrayList<TechUser> listTechUsersForProfile (AppProfile profile)
		{
		TechUser[] all = listAllTechUsers();
		ArrayList<TechUser> list = new ArrayList<>();
		for (TechUser user : all)
			{
			System.out.println("[ProfileAccountsConfig] Checking " + user.getLogin());
			if (isTechUserInAppProfile(user, profile))
				{
				System.out.println("[ProfileAccountsConfig] Tech is member of " + profile.getName());
				list.add(user);
				}
			}
		return list;
		}

	/////////////////////////////////////////////////////////////////////////////////

	public void addTechToProfile (TechUser user, AppProfile profile)
		{
		// Get or create the group that this AppProfile corresponds to
		TechGroup group = getOrCreateGroupForAppProfile(profile);
		// Add this group to this TechUser.
		user.addGroup(group);
		}

	/**
	 * If no group exists, membership is left alone but the deletion check below still runs.
	 */
	public void removeTechFromProfile (TechUser user, AppProfile profile)
		{
		// Get the group that this AppProfile corresponds to
		TechGroup group = getGroupForAppProfile(profile);
		// Remove this group from this TechUser.
		if (group != null) user.removeGroup(group);

		// Check if this tech was only an AppProfileOnly, and if they have
		// no more groups remaining...
		if (user.isForAppProfilesOnly() && user.getGroups().length == 0)
			{
			// ...delete this TechUser from the config
			TechUser[] old = config.technicians;
			// Builds an array one shorter and copies every user whose ID differs: with 5
			// technicians and the removed user's ID matching one of them, the other 4 fill indexes
			// 0 to 3.
			TechUser[] tmp = new TechUser[old.length - 1];
			int N = 0;
			for (TechUser olduser : old)
				{
				if (olduser.getUserID() != user.getUserID()) tmp[N++] = olduser;
				}
			config.technicians = tmp;
			}
		}

	public TechUser createNewTechForAppProfile (AppProfile profile, String name, String username, String password, String email) throws TranslatedException
		{
		// The group is fetched or created before the duplicate-login check below, so a rejected
		// username can still leave a newly appended group in config.
		TechGroup group = getOrCreateGroupForAppProfile(profile);

		// Create a new AppProfileOnly user
		TechUser user = new TechUser(config.getTechnicianID(), name, username, LazyHashPassword.createWithNewPassword(password), email, false, true, true);
		user.setIsForAppProfilesOnly(true);
		user.addGroup(group);

		// Logins are compared with exact, case-sensitive equals against config.technicians; a
		// match aborts with a localized message before the user is added.
		for (TechUser check : config.technicians)
			if (check.getLogin().equals(username)) throw new TranslatedException(Language.get("USER_ALREADY_EXISTS"));

		System.out.println("[ProfileAccountsPanel] Total technicians before = " + config.technicians.length);

		// Add this new user to the config
		TechUser[] old = config.technicians;
		// Same append pattern as for groups: old length n gives a new array of n+1 with the user
		// at index n.
		TechUser[] tmp = new TechUser[old.length + 1];
		System.arraycopy(old, 0, tmp, 0, old.length);
		tmp[old.length] = user;
		config.technicians = tmp;

		System.out.println("[ProfileAccountsPanel] Total technicians after = " + config.technicians.length);

		// Return it
		return user;
		}

	/////////////////////////////////////////////////////////////////////////////////

	public void saveAsync ()
		{
		// The "Profile" source ID matches the check in serverConfigChanged, so a change reported
		// with this source does not refresh the listeners.
		techServerConfig.requestSave("Profile");
		}

	}
