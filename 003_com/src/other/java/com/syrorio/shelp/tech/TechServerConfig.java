/*
 * Holds the client's copy of the server configuration, loads it from the server on a background
 * thread and writes local edits back through a debounced saver. The constructor stores the
 * instance in INSTANCE. Depending on the user's rights, it then fetches either the full
 * configuration and licenses, or only the users and groups the user may administer. Both loaders
 * set hasBeenFetched under LOAD_LOCK, wake blockUntilLoaded callers and then notify listeners. A
 * save runs only while TechServerConfigManager reports one queued, and a rejected save is settled
 * by asking listeners whether to overwrite, revert or give up.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.proxy.LicenseSet;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;

import java.util.ArrayList;

import utils.progtools.SaverUtil;

public class TechServerConfig implements SaverUtil.SaveListener
{

	public static TechServerConfig INSTANCE;

	private LicenseSet licenseSet;

	private TechUser[] usersToAdminister;
	private TechGroup[] groupsToAdminister;

	public interface TechServerConfigListener
	{

		void loadedNewConfig(ServerConfig config);

		/**
		 * Called when the server configuration has been fetched from the
		 * server.
		 */
		void serverConfigFetched();

		/**
		 * Called after a save of the server configuration has completed, with
		 * the ID of the source that requested the save.
		 */
		void localServerConfigChanged(String sourceID);

		ServerConfigMismatchHandler configMismatch(String reason);

		void configMismatchHandled();

		void failedToBind(String[] failedBindingPorts);

	}

	/**
	 * Answer from a listener to a rejected save. performSave checks overwrite first, so overwrite
	 * wins when both flags are true, and two false flags drop the save.
	 */
	public static class ServerConfigMismatchHandler
	{
		private boolean overwrite, revert;

		public ServerConfigMismatchHandler(boolean overwrite, boolean revert)
		{
			this.overwrite = overwrite;
			this.revert = revert;
		}

		public boolean overwrite()
		{
			return this.overwrite;
		}

		public boolean revert()
		{
			return this.revert;
		}
	}

	public static final String SOURCE_ID_ADMIN_PANEL = "Admin";
	public static final String SOURCE_ID_PROFILE = "Profile";

	private boolean hasBeenFetched = false;
	private static final Object LOAD_LOCK = new Object();

	private final TechClient client;
	private final ServerConfig cachedConfig = new ServerConfig();
	private boolean isWindows;

	private String sourceID;
	private final SaverUtil saveUtil = new SaverUtil("ServerConfig", 1000, this,
			false);

	private ArrayList<TechServerConfigListener> listeners = new ArrayList<>();

	public TechServerConfig(TechClient client)
	{
		this.client = client;
		INSTANCE = this;
		// If neither right holds, no loader starts and hasBeenFetched stays false until
		// forceReload runs.
		if (client.canAdministerServer())
		{
			loadConfigFromServer();
		}
		else if (client.getTechUser().canAdministerGroup)
		{
			loadTechUserConfigs();
		}
	}

	public boolean isWindows()
	{
		return this.isWindows;
	}

	private static final Object SAVE_LOCK = new Object();

	public void notifyUIOfConfigChange()
	{
		for (final TechServerConfigListener l : listeners)
		{
			l.serverConfigFetched();
		}
	}

	/**
	 * Waits until a loader thread sets hasBeenFetched. An interrupt is printed and waiting
	 * resumes. The flag is set whether the fetch succeeds or fails.
	 */
	public void blockUntilLoaded()
	{
		synchronized (LOAD_LOCK)
		{
			while (!hasBeenFetched)
			{
				try
				{
					LOAD_LOCK.wait();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public ServerConfig getServerConfig()
	{
		return cachedConfig;
	}

	public void forceReload()
	{
		synchronized (LOAD_LOCK)
		{
			// Cleared under the lock so that blockUntilLoaded callers wait for this new fetch
			// instead of returning on the old result.
			this.hasBeenFetched = false;
		}
		loadConfigFromServer();
	}

	public void forceSaveNow()
	{
		// Still returns without storing when no save is queued; true only makes the first store
		// call use the same overwrite flag as the forced retry.
		performSave(true);
	}

	public boolean hasBeenFetched()
	{
		return hasBeenFetched;
	}

	public void addTechServerConfigListener(TechServerConfigListener listener)
	{
		this.listeners.add(listener);
	}

	private void loadConfigFromServer()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// licenseSet is replaced even if the fetch then throws, while isWindows keeps
					// its earlier value because its assignment is skipped.
					licenseSet = new LicenseSet();
					isWindows = client.fetchServerConfiguration(cachedConfig,
							licenseSet);
				}
				catch (final Exception ex)
				{
					// A failed fetch still releases waiters and tells listeners.
					ex.printStackTrace();
				}
				synchronized (LOAD_LOCK)
				{
					hasBeenFetched = true;
					LOAD_LOCK.notifyAll();
				}
				// Listeners are called on this loader thread after the lock is released, not on
				// the Swing event thread.
				for (final TechServerConfigListener l : listeners)
				{
					l.serverConfigFetched();
				}

			}
		}.start();
	}

	private void loadTechUserConfigs()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					final TechClient.AdministrationDetails administrationDetails = client
							.getTechUsersToAdminister();
					// If the call throws, both arrays keep their earlier values, which are null
					// before the first success, so the getters can return null.
					usersToAdminister = administrationDetails.adminUsers;
					groupsToAdminister = administrationDetails.groups;
				}
				catch (final Exception ex)
				{
					// A failed fetch still releases waiters and tells listeners.
					ex.printStackTrace();
				}
				synchronized (LOAD_LOCK)
				{
					hasBeenFetched = true;
					LOAD_LOCK.notifyAll();
				}
				for (final TechServerConfigListener l : listeners)
				{
					l.serverConfigFetched();
				}

			}
		}.start();
	}

	public void requestSave(String sourceID)
	{
		// The saver, which has this object as its SaveListener, later calls performSave();
		// sourceID is kept for the localServerConfigChanged notice sent after that save.
		this.saveUtil.queueSave();
		this.sourceID = sourceID;
	}

	@Override
	public void performSave()
	{
		performSave(false);
	}

	public void performSave(boolean overwrite)
	{
		try
		{
			System.out.println("[TechServerConfig] Save is queued: "
					+ TechServerConfigManager.INSTANCE.isSaveQueued());
			// Nothing is sent unless TechServerConfigManager holds a requested save ID; the check
			// is repeated after a failed store because the request may have been cleared
			// meanwhile.
			if (!TechServerConfigManager.INSTANCE.isSaveQueued())
			{
				return;
			}

			final boolean worked = client.storeServerConfiguration(cachedConfig,
					overwrite);

			if (!worked)
			{
				if (!TechServerConfigManager.INSTANCE.isSaveQueued())
				{
					return;
				}

				System.out.println(
						"[TechServerConfig] The server rejected the save attempt as the server's configuration has changed.");

				ServerConfigMismatchHandler mismatchHandler = checkIfOverwrite(
						"Server rejected save attempt");

				// With neither flag set, the method returns without clearing the requested save ID
				// or notifying listeners, so the save stays queued.
				if (!mismatchHandler.overwrite())
				{
					if (mismatchHandler.revert())
					{
						try
						{

							System.out
									.println("[TechServerConfig] User has requested to revert");

							TechServerConfigManager.INSTANCE
									.clearRequestedSaveConfigInstanceID();
							// The reload starts asynchronously, so configMismatchHandled runs
							// before the fresh configuration arrives.
							loadConfigFromServer();
						}
						finally
						{
							configMismatchHandled();
						}
						return;
					}
					else
					{
						return;
					}
				}

				try
				{
					System.out.println(
							"[TechServerConfig] User has requested to force the save");
					// The code then falls through to clear the request and report the change
					// whatever this call returns.
					client.storeServerConfiguration(cachedConfig, true);
				}
				finally
				{
					configMismatchHandled();
				}
			}
			else
			{
				System.out.println("[TechServerConfig] Save complete");
			}
			TechServerConfigManager.INSTANCE.clearRequestedSaveConfigInstanceID();

			for (TechServerConfigListener l : listeners)
			{
				l.localServerConfigChanged(sourceID);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	private ServerConfigMismatchHandler checkIfOverwrite(String reason)
	{
		// Listeners are asked in registration order, and the first one returning overwrite or
		// revert decides; later listeners are not asked.
		for (TechServerConfigListener l : listeners)
		{
			ServerConfigMismatchHandler handler = l.configMismatch(reason);
			if (handler.overwrite || handler.revert)
				return handler;
		}
		return new ServerConfigMismatchHandler(false, false);
	}

	private void configMismatchHandled()
	{
		for (TechServerConfigListener l : listeners)
		{
			l.configMismatchHandled();
		}
	}

	public Object getLock()
	{
		return SAVE_LOCK;
	}

	public TechUser[] getUsersToAdminister()
	{
		return this.usersToAdminister;
	}

	public TechGroup[] getGroupsToAdminister()
	{
		return this.groupsToAdminister;
	}

}
