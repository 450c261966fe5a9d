/*
 * Keeps one client-side copy of the server configuration, filled on a background thread when the
 * object is constructed and again on forceReload, and writes it back through a delayed save. Each
 * fetch fills the shared cachedConfig in place together with a new license list, and sets
 * hasBeenFetched even when the fetch throws. It then wakes threads waiting in blockUntilLoaded,
 * calls serverConfigFetched on each listener, and finally loads the server log into
 * AdminServerLog. Callers edit the object returned by getServerConfig and then call requestSave
 * with a source ID. performSave stores the configuration under SAVE_LOCK and passes that ID to
 * serverConfigChanged on each listener.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.licence.License;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.subsections.serversettings.AdminServerLog;

import java.util.ArrayList;

import utils.progtools.SaverUtil;

public class TechServerConfig implements SaverUtil.SaveListener {

	public static final String SOURCE_ID_ADMIN_PANEL = "Admin";
	public static final String SOURCE_ID_PROFILE = "Profile";
	public static TechServerConfig INSTANCE;
	private ArrayList<License> licenseList;
	private TechUser[] usersToAdminister;
	private TechGroup[] groupsToAdminister;
	private static final Object LOAD_LOCK = new Object();
	private String sourceID;
	private static final Object SAVE_LOCK = new Object();
	private boolean hasBeenFetched = false;	
	private final TechClient client;
	private final ServerConfig cachedConfig = new ServerConfig();
	private boolean isWindows;
	private String serverLogSnippet;
	private final SaverUtil saveUtil = new SaverUtil("ServerConfig", 1000, this, false);
	private ArrayList<TechServerConfigListener> listeners = new ArrayList<>();

	public TechServerConfig(TechClient client) {
		this.client = client;
		// Set before the fetch starts, so INSTANCE always points at the most recently constructed
		// instance, even while its data is still loading.
		INSTANCE = this;
		loadConfigFromServer();		
	}
	
	public boolean isWindows() {
		return this.isWindows;
	}

	public ArrayList<License> getLicenseList() {
		return this.licenseList;
	}

	public void blockUntilLoaded() {
		synchronized (LOAD_LOCK) {
			// The flag is checked again after each wakeup, and the method returns at once if a
			// fetch has already finished; an interrupt is only printed and the wait goes on.
			while (!hasBeenFetched) {
				try {
					LOAD_LOCK.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}			
			}
		}
	}

	public ServerConfig getServerConfig() {
		return cachedConfig;
	}

	public void forceReload() {
		synchronized (LOAD_LOCK) {
			// Clearing the flag under the lock makes later blockUntilLoaded callers wait for the
			// new fetch; cachedConfig remains the same object and is refilled.
			hasBeenFetched = false;
		}
		loadConfigFromServer();
	}
	
	public boolean hasBeenFetched() {
		return hasBeenFetched;		
	}	

	public void addTechServerConfigListener(TechServerConfigListener listener) {
		listeners.add(listener);		
	}

	private void loadConfigFromServer() {
		new Thread() {
			@Override
			public void run() {
				try {					
					// A new list is created on each fetch, so a list obtained earlier from
					// getLicenseList keeps its old contents.
					licenseList = new ArrayList<License>();
					isWindows = client.fetchServerConfiguration(cachedConfig, licenseList);
				} catch (Exception ex) {
					// A failed fetch still releases waiters and tells listeners.
					ex.printStackTrace();
				}
				hasBeenFetched = true;
				synchronized (LOAD_LOCK) {
					LOAD_LOCK.notifyAll();
				}
				// Listeners run on the fetch thread, not on the thread that created or reloaded
				// this object.
				for(TechServerConfigListener listener : listeners) {
					listener.serverConfigFetched();
				}
				try {
					serverLogSnippet = client.fetchServerLog();
					if(serverLogSnippet!=null) {
						AdminServerLog.getInstance().setServerLog(serverLogSnippet.trim());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();
	}	

	@SuppressWarnings("unused")
	private void loadTechUserConfigs() {
		new Thread() {
			@Override
			public void run() {
				try {					
					TechClient.AdministrationDetails administrationDetails = client.getTechUsersToAdminister();
					usersToAdminister = administrationDetails.adminUsers;
					groupsToAdminister = administrationDetails.groups;
					// Uses the same flag and lock as the configuration fetch, so either fetch
					// completing releases blockUntilLoaded callers.
					hasBeenFetched = true;
					synchronized (LOAD_LOCK) {
						LOAD_LOCK.notifyAll();
					}
					for(TechServerConfigListener listener : listeners) {
						listener.serverConfigFetched();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();
	}

	public void requestSave(String sourceID) {
		saveUtil.queueSave();
		// The source ID is overwritten on each request, so if several requests come in before
		// performSave runs, listeners see only the last ID.
		this.sourceID=sourceID;
	}

	@Override
	public void performSave() {
		try {
			synchronized (SAVE_LOCK) {
				// Holds the same lock that getLock hands out, so code holding that lock delays the
				// store until it releases the lock.
				client.storeServerConfiguration(cachedConfig);				
			}			
			// Listeners are told only after the store returns; an exception from the store skips
			// every notification.
			for(TechServerConfigListener listener : listeners) {
				listener.serverConfigChanged(sourceID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Object getLock() {
		return SAVE_LOCK;
	}

	public TechUser[] getUsersToAdminister() {
		return this.usersToAdminister;
	}

	public TechGroup[] getGroupsToAdminister() {
		return this.groupsToAdminister;
	}

	public interface TechServerConfigListener {
		
		public void serverConfigFetched();
		public void serverConfigChanged(String sourceId);
	}

}
