/*
 * Links app profiles to tech groups and technicians inside the fetched server configuration, and
 * tells UI panels when that configuration can be used. Each profile owns one tech group, looked up
 * by a name equal to the profile ID and created on demand. A technician belongs to a profile when
 * any of their groups carries that profile's ID as its associated ID. Listeners get
 * profileAccountsReady on the Swing event thread after a server config fetch, on registration if a
 * fetch has already happened, and after local config changes from other sources. Edits go through
 * saveAsync, whose "Profile" source tag keeps them from coming back as a ready notice.
 */
package com.syrorio.shelp.tech.appprofile;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.LazyHashPassword;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.tech.TechServerConfig;
import com.syrorio.shelp.tech.TechServerConfigManager;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

public class ProfileAccountsConfig implements TechServerConfig.TechServerConfigListener
{
	private boolean GET_GROUPS_BY_NAME_PROFILE_ID = true; // tech group for a profile is named after the app profile ID
	
    interface ProfileAccountsReadyListener { void profileAccountsReady(); }

    private ArrayList<ProfileAccountsReadyListener> listeners = new ArrayList<ProfileAccountsReadyListener>();

    public void addProfileAccountsReadyListener(ProfileAccountsReadyListener listener)
    {
        listeners.add(listener);
        // A late registrant is served at once, but the notifier loops over every listener, so
        // earlier listeners are called again as well.
        if (techServerConfig.hasBeenFetched())
            notifyReady();
    }

    private void notifyReady()
    {
        // With no listeners nothing is posted; the notifier reads the list only when it runs, so
        // listeners added before then are included.
        if (listeners.size() > 0)
            SwingUtilities.invokeLater(new ReadyNotifier());
    }

    private class ReadyNotifier implements Runnable
    {
        @Override
        public void run()
        {
            for (ProfileAccountsReadyListener listener : listeners)
                listener.profileAccountsReady();
        }
    }
	
	private TechServerConfig techServerConfig;
    private ServerConfig config;
    
    public ProfileAccountsConfig(TechServerConfig techServerConfig)
    {
    	this.techServerConfig = techServerConfig;
    	// The ServerConfig is captured once here, and the group and technician lookups below all
    	// use this object.
    	this.config = techServerConfig.getServerConfig();
    	
    	this.techServerConfig.addTechServerConfigListener(this);
    	
    	if (this.techServerConfig.hasBeenFetched())
    		notifyReady();
    }
    
    public static boolean isTechGroupForAppProfile(TechGroup group, AppProfile profile)
    {
    	if (group == null)
    		return false;
    	if (profile == null)
    		return false;
    	
    	// A group matches only by its associated ID; its name plays no part here.
    	if (group.getAssociatedAppProfileID() != null)
    		if (group.getAssociatedAppProfileID().equals(profile.getID()))
    			return true;

    	return false;
    }
	
	public static boolean isTechUserInAppProfile(TechUser user, AppProfile profile)
	{
		// Returns true as soon as one group matches, so a user with no groups is never in a
		// profile.
		TechGroup[] groups = user.getGroups();
		for (TechGroup g : groups)
			if (isTechGroupForAppProfile(g, profile))
				return true;
		
		return false;
	}
	
	public ArrayList<TechUser> getTechsForAppProfile(AppProfile profile)
	{
		ArrayList<TechUser> techs = config.getAllTechnicians(true);
		ArrayList<TechUser> list = new ArrayList<TechUser>();
		
		for (TechUser tech : techs)
			if (isTechUserInAppProfile(tech, profile))
				list.add(tech);
		
		return list;
	}
	
	public TechGroup getGroupForAppProfile(AppProfile profile)
	{
		// With the flag set the loop below is skipped, so a group that is associated with the
		// profile but named differently is not found.
		if (GET_GROUPS_BY_NAME_PROFILE_ID)
			return config.getGroupByName(profile.getID());
		
		TechGroup[] groups = config.getAllTechGroups();
		for (TechGroup group : groups)
			if (isTechGroupForAppProfile(group, profile))
				return group;
		
		return null;
	}
	
	public TechGroup getOrCreateGroupForAppProfile(AppProfile profile)
	{
		TechGroup existing = getGroupForAppProfile(profile);
		
		if (existing == null)
		{
			// A new group takes a fresh ID from ServerConfig.get() and is named after the profile
			// ID, so the name lookup finds it next time. The same ID is also set as its associated
			// profile.
			int id = ServerConfig.get().getTechnicianGroupID();
			existing = new TechGroup(id, profile.getID());
			
			existing.setAssociatedAppProfileID(profile.getID());
			
			config.addGroup(existing);
			
			// This save uses the source "ProfileAccountsConfig", so unlike saveAsync it leads
			// localServerConfigChanged to notify the listeners again.
			techServerConfig.notifyUIOfConfigChange();
			techServerConfig.requestSave("ProfileAccountsConfig");
		}
		
		
		// The transient names are refreshed on every call, for found and new groups alike, from
		// the profile's current name and type.
		existing.setTransientAppProfileName(profile.getName());
		existing.setTransientAppProfileTypeName(profile.getType().getName());
		
		return existing;
	}
	
	
	public TechUser[] listAllTechUsers()
	{
		return config.getTechnicians(false).toArray(new TechUser[0]);
	}

	
	public ArrayList<TechUser> listTechUsersForProfile(AppProfile profile)
	{
		TechUser[] all = listAllTechUsers();
		ArrayList<TechUser> list = new ArrayList<TechUser>();
		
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

	
	public void addTechToProfile(TechUser user, AppProfile profile)
	{
		TechGroup group = getOrCreateGroupForAppProfile(profile);
		user.addGroup(group);
	}
	
	public void removeTechFromProfile(TechUser user, AppProfile profile)
	{
		TechGroup group = getGroupForAppProfile(profile);
		if (group != null)
			user.removeGroup(group);
		
		// A technician created only for app profiles is dropped from the config once their last
		// group is gone; other technicians keep their account with no groups.
		if ((user.isForAppProfilesOnly()) && (user.getGroups().length == 0))
			config.removeTechnician(user);
	}
	
	
	public TechUser createNewTechForAppProfile(AppProfile profile, String name, String username, String password, String email) throws TranslatedException
	{
		TechGroup group = getOrCreateGroupForAppProfile(profile);
		
		// The new user is built and placed in the group before the username check, but added to
		// the config only after it passes; a taken username throws TranslatedException.
		TechUser user = new TechUser(config.getTechnicianID(), name, username, LazyHashPassword.createWithNewPassword(password), email, false, true, true);
		user.setIsForAppProfilesOnly(true);
		user.addGroup(group);
		
		if (config.getTechUserByUsername(username) != null)
			throw new TranslatedException(Language.get("USER_ALREADY_EXISTS"));
		
		config.addTechnician(user);
	
		return user;
	}
	
	
	
	public void saveAsync()
	{
		TechServerConfigManager.INSTANCE.markConfigIDToBeSaved();
		techServerConfig.requestSave("Profile");
		techServerConfig.notifyUIOfConfigChange();
	}




	@Override
	public void loadedNewConfig(ServerConfig config) {}
	@Override
	public TechServerConfig.ServerConfigMismatchHandler configMismatch(String reason) { return new TechServerConfig.ServerConfigMismatchHandler(false, false); }
	@Override
	public void serverConfigFetched() { notifyReady(); }
	@Override
	public void localServerConfigChanged(String sourceID) 
	{
		// changes saved by this class itself don't trigger a reload
		if (sourceID.equals("Profile") == false)
			notifyReady();
	}

	@Override
	public void configMismatchHandled() {  }

	@Override
	public void failedToBind(String[] failedAddresses) {}
}
