package com.syrorio.shelp.tech;

/**
 * Tracks which server config version is current and which version a save was requested against. A
 * null Long means none.
 */
public class TechServerConfigManager
{

	public static TechServerConfigManager INSTANCE = new TechServerConfigManager();

	private Long serverConfigInstanceID;
	private Long requestedSaveConfigInstanceID;

	public final Object SERVER_CONFIG_LOCK = new Object();

	public void setServerConfigInstanceID(long serverConfigInstanceID)
	{
		synchronized (SERVER_CONFIG_LOCK)
		{
			System.out
					.println("[TechServerConfigManager] Set the server config instance ID to "
							+ serverConfigInstanceID);
			this.serverConfigInstanceID = serverConfigInstanceID;
		}
	}

	/**
	 * The instance ID of the most recent server configuration received.
	 */
	public Long getServerConfigInstanceID()
	{
		synchronized (SERVER_CONFIG_LOCK)
		{
			return serverConfigInstanceID;
		}
	}

	public void clearRequestedSaveConfigInstanceID()
	{
		synchronized (SERVER_CONFIG_LOCK)
		{
			System.out
					.println("[TechServerConfigManager] Clearing requested save ID (was "
							+ requestedSaveConfigInstanceID + ")");
			this.requestedSaveConfigInstanceID = null;
		}
	}

	public boolean isSaveQueued()
	{
		synchronized (SERVER_CONFIG_LOCK)
		{
			if (requestedSaveConfigInstanceID != null)
			{
				System.out
						.println("[TechServerConfigManager] Save queued with ID: "
								+ requestedSaveConfigInstanceID);
			}
			else
			{
				System.out
						.println("[TechServerConfigManager] No save queued");
			}
			// True only when markConfigIDToBeSaved ran after an instance ID was set and nothing
			// has cleared it since.
			return requestedSaveConfigInstanceID != null;
		}
	}

	/**
	 * The instance ID of the most recent server configuration that has been
	 * requested to be saved.
	 */
	public Long getRequestedSaveConfigInstanceID()
	{
		synchronized (SERVER_CONFIG_LOCK)
		{
			return requestedSaveConfigInstanceID;
		}
	}

	/**
	 * Set a flag that the local server config should be saved, and save the
	 * instance ID of the server config at the time of the flag-setting.
	 */
	public void markConfigIDToBeSaved()
	{
		synchronized (SERVER_CONFIG_LOCK)
		{
			System.out
					.println("[TechServerConfigManager] Requesting save with ID "
							+ serverConfigInstanceID);
			// If no instance ID has been received yet, this copies null and no save counts as
			// queued.
			this.requestedSaveConfigInstanceID = this.serverConfigInstanceID;
		}
	}

}
