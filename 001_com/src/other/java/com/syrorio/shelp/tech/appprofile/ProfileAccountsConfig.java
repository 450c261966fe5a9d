/*
 * Maps app profiles to technician groups in the server config and adds, removes or creates
 * technician users for those groups. It listens to the TechServerConfig and, once the config has
 * been fetched or changed from another source, calls its registered ready listeners on a
 * TechThreadPool thread. Group lookup uses a group named by the profile ID while
 * GET_GROUPS_BY_NAME_PROFILE_ID is true, and otherwise scans for a group whose associated profile
 * ID matches. Edits change the shared ServerConfig in place and are persisted through requestSave,
 * either directly or through saveAsync.
 */
package com.syrorio.shelp.tech.appprofile;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.LazyHashPassword;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.tech.ServerConfigMismatchHandler;
import com.syrorio.shelp.tech.TechServerConfig;
import com.syrorio.shelp.tech.TechServerConfigListener;
import com.syrorio.shelp.tech.TechServerConfigManager;
import com.syrorio.shelp.tech.TechThreadPool;

import java.util.ArrayList;

/**
 * Helper functions for associating technician accounts and groups with application profiles.
 */
public class ProfileAccountsConfig implements TechServerConfigListener {
	
	/**
	 * Selects the lookup in getGroupForAppProfile; nothing here changes it, so the name lookup is
	 * the one used.
	 */
	private boolean GET_GROUPS_BY_NAME_PROFILE_ID=true;
	
	interface ProfileAccountsReadyListener{
		void profileAccountsReady();
	}
	
	/**
	 * Guarded by LISTENER_LOCK; notifyReady iterates a copy, so listeners can be added while
	 * callbacks run.
	 */
	private ArrayList<ProfileAccountsReadyListener> listeners=new ArrayList<ProfileAccountsReadyListener>();
	private final Object LISTENER_LOCK=new Object();
	
	private TechServerConfig techServerConfig;
	private ServerConfig config;
	
	public ProfileAccountsConfig(TechServerConfig techServerConfig) {
		this.techServerConfig=techServerConfig;
		this.config=techServerConfig.getServerConfig();
		techServerConfig.addTechServerConfigListener(this);
		// With no listeners registered yet this does nothing; listeners added later are notified
		// by addProfileAccountsReadyListener instead.
		if(techServerConfig.hasBeenFetched()) {
			this.notifyReady();
		}
	}
	
	
	public void addProfileAccountsReadyListener(ProfileAccountsReadyListener listener) {
		synchronized (LISTENER_LOCK) {
			listeners.add(listener);
		}
		// Notifies every registered listener, not only the new one, so earlier listeners get
		// profileAccountsReady again.
		if(techServerConfig.hasBeenFetched()) {
			notifyReady();
		}
	}
	
	/**
	 * Does nothing when the list is empty. Otherwise one pool task copies the list under the lock
	 * and calls each listener outside it, so a callback may add listeners without blocking on the
	 * lock or disturbing the loop.
	 */
	private void notifyReady() {
		synchronized (LISTENER_LOCK) {
			if(listeners.size()>0) {
				TechThreadPool.GENERAL.runImmediately(()->{
					ArrayList<ProfileAccountsReadyListener> copyList;
					synchronized (LISTENER_LOCK) {
						copyList=new ArrayList<ProfileAccountsReadyListener>(listeners);	
					}
					for(ProfileAccountsReadyListener listener:copyList) {
						listener.profileAccountsReady();
					}
				});
			}
		}
	}

	
	
	
	
	@Override
	public void loadedNewConfig(ServerConfig config) {
		
	}

	@Override
	public void serverConfigFetched() {
		notifyReady();
	}

	@Override
	public void localServerConfigChanged(String sourceID) {
		// Changes reported with the "Profile" source, the one saveAsync passes to requestSave, are
		// skipped, so listeners are not reloaded by their own saves.
		if(!sourceID.equals("Profile"))
		{
			notifyReady();
		}
	}

	@Override
	public ServerConfigMismatchHandler configMismatch(String reason) {
		return new ServerConfigMismatchHandler(false, false);//ignore this
	}

	@Override
	public void configMismatchHandled() {
		
	}

	@Override
	public void failedToBind(String[] failedAddresses) {
		
	}
	
	/**
	 * Does this TechGroup have an application profile ID equal to the profile.getID()?
	 */
	public static boolean isTechGroupForAppProfile(TechGroup group, AppProfile profile) {
		if(group==null) {
			return false;
		}
		if(profile==null) {
			return false;
		}
		// A null associated ID never matches, and neither does a profile whose ID is null, since
		// equals with null is false.
		if(group.getAssociatedAppProfileID()!=null) {
			if(group.getAssociatedAppProfileID().equals(profile.getID())) {
				return true;
			}
		}
		return false;
	}
	
	
	
	
	/**
	 * True if this technician user is part of a tech group for this app profile.
	 */
	public static boolean isTechUserInAppProfile(TechUser user,AppProfile profile) {
		// Returns on the first matching group; a user with no groups belongs to no profile.
		TechGroup[] groups=user.getGroups(true);
		for(TechGroup group:groups) {
			if(isTechGroupForAppProfile(group,profile)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the tech group for the application profile, or return null if one does not exist
	 */
	public TechGroup getGroupForAppProfile(AppProfile profile) {
		if(GET_GROUPS_BY_NAME_PROFILE_ID) {
			return config.getGroupByName(profile.getID());
		}else {
			TechGroup[] groups=config.getAllTechGroups();
			for(TechGroup group:groups) {
				if(isTechGroupForAppProfile(group,profile)) {
					return group;
				}
			}
			return null;
		}
	}
	
	/**
	 * Get the tech group for the application profile, or create one if it doesn't exist.
	 */
	public TechGroup getOrCreateGroupForAppProfile(AppProfile profile) {
		TechGroup existing=getGroupForAppProfile(profile);
		if(existing==null) {
			//create group
			int id=ServerConfig.get().getTechnicianGroupID();
			existing=new TechGroup(id,profile.getID());
			existing.setAssociatedAppProfileID(profile.getID());
			config.addGroup(existing);
			techServerConfig.notifyUIOfConfigChange();
			
			techServerConfig.requestSave("ProfileAccountsConfig");
		}
		// Display names are refreshed on every call, for existing groups as well as new ones.
		existing.setTransientAppProfileName(profile.getName());
		existing.setTransientAppProfileTypeName(profile.getType().getName());
		return existing;
	}

	/**
	 * Get an array of all the technician users
	 */
	public TechUser[] listAllTechUsers() {
		return config.getTechnicians(false).toArray(new TechUser[] {});
	}
	
	public ArrayList<TechUser> listTechUsersForProfile(AppProfile profile){
		TechUser[] all=listAllTechUsers();
		ArrayList<TechUser> list=new ArrayList<TechUser>();
		for(TechUser user:all) {
			System.out.println("[ProfileAccountsConfig] Checking "+user.getLogin());
			if(isTechUserInAppProfile(user,profile)) {
				System.out.println("[ProfileAccountsConfig] Tech is member of "+profile.getName());
				list.add(user);
			}
		}
		return list;
	}

	/**
	 * Add an existing technician user to an application profile
	 */
	public void addTechToProfile(TechUser user, AppProfile profile) {
		TechGroup group=getOrCreateGroupForAppProfile(profile);
		user.addGroup(group);
	}
	
	public void removeTechFromProfile(TechUser user,AppProfile profile) {
		// Lookup without creation, so removing a user from a profile that has no group creates
		// nothing.
		TechGroup group=getGroupForAppProfile(profile);
		if(group!=null) {
			user.removeGroup(group);
		}
		// An app-profile-only user left with no groups is deleted from the config; other users are
		// kept even with no groups.
		if(user.isForAppProfilesOnly()) {
			if(user.getGroups(true).length==0) {
				config.removeTechnician(user);
			}
		}
	}

	/**
	 * Create a new technician user marked as for app profiles only
	 */
	public TechUser createNewTechForAppProfile(AppProfile profile, String name, String username, String password, String email) throws TranslatedException {
		// The group and its save request are created before the duplicate check, so a username
		// clash still leaves the group in place; the user is added to the config only when the
		// username is free.
		TechGroup group=getOrCreateGroupForAppProfile(profile);
		TechUser user=new TechUser(config.getTechnicianID(),name,username,LazyHashPassword.createWithNewPassword(password),email,false,true,true);
		user.setIsForAppProfilesOnly(true);
		user.addGroup(group);
		
		//Create user:
		if(config.getTechUserByUsername(username)!=null) {
			throw new TranslatedException(Language.get("USER_ALREADY_EXISTS"));
		}
		
		config.addTechnician(user);
		
		return user;
		
	}

	/**
	 * Marks the config to be saved, requests the save under the "Profile" source and refreshes the
	 * UI.
	 */
	public void saveAsync() {
		TechServerConfigManager.INSTANCE.markConfigIDToBeSaved();
		techServerConfig.requestSave("Profile");
		techServerConfig.notifyUIOfConfigChange();
	}

	
	
}
