package com.syrorio.shelp.tech;

import com.syrorio.shelp.proxy.LicenseSet;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClientBase;

import java.util.ArrayList;

import utils.progtools.SaverUtil;

/**
 * This class contains a copy of the server configuration, fetched in a background thread.
 * Panels can wait for the configuration to be fetched whenever they need to use it.
 * Changes can be made in the GUI and reflected here so that the panel is
 * responsive. The changes are then saved to the server with a short delay.
 *
 * If the server rejects a save because its configuration has changed, the listeners
 * decide whether to overwrite the server's configuration or to revert to it.
 */
public class TechServerConfig implements SaverUtil.SaveListener {

	/**
	 * Set by the latest constructor call, so a new instance replaces the previous one.
	 */
	public static TechServerConfig INSTANCE;

	/**
	 * This is a synchronization lock to indicate if the config has been loaded.
	 */
	private static final Object LOAD_LOCK = new Object();

	/**
	 * Lock handed out to callers that coordinate saving the config.
	 */
	private static final Object SAVE_LOCK = new Object();

	private final TechClientBase client;
	private final ServerConfig cachedConfig = new ServerConfig();
	private boolean isWindows;
	private final SaverUtil saveUtil = new SaverUtil("ServerConfig", 1000L, this, false);
	private ArrayList<TechServerConfigListener> listeners = new ArrayList<TechServerConfigListener>();
	private boolean hasBeenFetched = false;
	private LicenseSet licenseSet;

	/**
	 * ID of the component that requested the most recent save.
	 */
	private String sourceID;

	/**
	 * This constructor will start loading the server config from the server if the user has permissions for it.
	 */
	public TechServerConfig(TechClientBase client) {
		this.client = client;
		INSTANCE = this;

		// Both branches load the same way. A user with neither permission never fetches, so
		// blockUntilLoaded would wait indefinitely.
		if (client.canAdministerServer()) {
			//The user has permissions to load all of the config
			loadConfigFromServer();

		} else if (client.getTechUser().isAccoutOrGroupAdmin()) {
			//The user has permissions to load all of the config
			loadConfigFromServer();

		}
	}

	public boolean isWindows() {
		return isWindows;
	}

	/**
	 * Waits until a background fetch ends. Interrupts are logged and the wait resumes.
	 */
	public void blockUntilLoaded() {
		synchronized (LOAD_LOCK) {
			while (!hasBeenFetched) {
				try {
					LOAD_LOCK.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * This returns a reference to the config that is currently loaded.
	 */
	public ServerConfig getServerConfig() {
		// The same object is filled by every fetch and sent by every save, so edits made through
		// it are what gets stored.
		return cachedConfig;
	}

	public void forceReload() {
		synchronized (LOAD_LOCK) {
			// Cleared first so that blockUntilLoaded waits for the new fetch instead of returning
			// on the old one.
			hasBeenFetched = false;
		}

		loadConfigFromServer();
	}

	/**
	 * Still skipped when the manager reports no queued save.
	 */
	public void forceSaveNow(String requesterInstanceID) {
		this.sourceID = requesterInstanceID;
		performSave(true);
	}

	public boolean hasBeenFetched() {
		return hasBeenFetched;
	}

	public void notifyUIOfConfigChange() {
		// Iterates over a copy so a listener can add listeners during its callback.
		ArrayList<TechServerConfigListener> iterationCopy = new ArrayList<TechServerConfigListener>(listeners);
		for (TechServerConfigListener listener : iterationCopy) {
			listener.serverConfigFetched();
		}
	}

	public void addTechServerConfigListener(TechServerConfigListener listener) {
		listeners.add(listener);
	}

	/**
	 * Loads server config from server in the background. The server config is stored in cachedConfig.
	 */
	private void loadConfigFromServer() {
		TechThreadPool.GENERAL.runImmediately(() -> {
			try {
				licenseSet = new LicenseSet();
				// A new LicenseSet is made for each fetch. The return value records whether the
				// server runs on Windows.
				isWindows = client.fetchServerConfiguration(cachedConfig, licenseSet);
			} catch (Exception ex) {
				// A failed fetch still releases waiters and tells listeners.
				ex.printStackTrace();
			}

			synchronized (LOAD_LOCK) {
				// Set under LOAD_LOCK with notifyAll so every waiter wakes. Listeners are
				// called after the lock is released.
				hasBeenFetched = true;
				LOAD_LOCK.notifyAll();
			}
			ArrayList<TechServerConfigListener> iterationCopy = new ArrayList<TechServerConfigListener>(listeners);
			for (TechServerConfigListener listener : iterationCopy) {
				listener.serverConfigFetched();
			}
		});
	}

	public void requestSave(String sourceID) {
		// The queued save fires later, so sourceID, set right after, is already in place when
		// performSave runs.
		saveUtil.queueSave();
		this.sourceID = sourceID;
	}

	public Object getLock() {
		return SAVE_LOCK;
	}

	@Override
	public void performSave() {
		performSave(false);
	}

	public void performSave(boolean force) {
		try {
			System.out.println("[TechServerConfig] Save is queued: " + TechServerConfigManager.INSTANCE.isSaveQueued());
			// Nothing is stored unless the manager reports a queued save.
			if (!TechServerConfigManager.INSTANCE.isSaveQueued()) {
				return;
			}

			// False means the server's configuration changed after it was fetched.
			boolean worked = client.storeServerConfiguration(cachedConfig, force);
			if (!worked) {
				//The server rejected the save because its configuration has changed.
				//Ask the listeners whether to overwrite the server's config or revert to it.

				if (TechServerConfigManager.INSTANCE.isSaveQueued()) {
					System.out.println("[TechServerConfig] The server rejected the save attempt as the server's configuration has changed.");
					// The first listener whose handler picks overwrite or revert decides. If none
					// does, nothing more happens.
					ServerConfigMismatchHandler mismatchHandler = checkIfOverwrite("Server rejected save attempt");
					if (mismatchHandler.overwrite()) {
						try {
							System.out.println("[TechServerConfig] User has requested to force the save");
							//The user wants to force the save
							client.storeServerConfiguration(cachedConfig, true);
						} finally {
							// Runs whether the forced store succeeds or throws.
							configMismatchHandled();
						}
					} else if (mismatchHandler.revert()) {
						try {
							System.out.println("[TechServerConfig] User has requested to revert");
							//The user has choosen to abandon their new settings and reload the existing settings from the server

							TechServerConfigManager.INSTANCE.clearRequestedSaveConfigInstanceID();

							//This also notifies the listeners that the config was fetched
							loadConfigFromServer();
							// Skips the local-change notice. The reload notifies the listeners
							// instead.
							return;
						} finally {
							configMismatchHandled();
						}
					} else {
						//The user has decided to not take any action
						return;
					}
				} else {
					return;
				}
			} else {
				System.out.println("[TechServerConfig] Save complete");
			}

			// Reached after a successful save or a forced overwrite. Listeners learn which source
			// caused the change.
			TechServerConfigManager.INSTANCE.clearRequestedSaveConfigInstanceID();

			ArrayList<TechServerConfigListener> iterationCopy = new ArrayList<TechServerConfigListener>(listeners);
			for (TechServerConfigListener listener : iterationCopy) {
				listener.localServerConfigChanged(sourceID);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private ServerConfigMismatchHandler checkIfOverwrite(String msg) {
		ArrayList<TechServerConfigListener> iterationCopy = new ArrayList<TechServerConfigListener>(listeners);
		for (TechServerConfigListener listener : iterationCopy) {
			ServerConfigMismatchHandler handler = listener.configMismatch(msg);
			// A handler with neither flag set is ignored, so later listeners still get a say.
			if (handler != null && (handler.overwrite() || handler.revert())) {
				return handler;
			}
		}
		return new ServerConfigMismatchHandler(false, false);
	}

	private void configMismatchHandled() {
		ArrayList<TechServerConfigListener> iterationCopy = new ArrayList<TechServerConfigListener>(listeners);
		for (TechServerConfigListener listener : iterationCopy) {
			listener.configMismatchHandled();
		}
	}
}
