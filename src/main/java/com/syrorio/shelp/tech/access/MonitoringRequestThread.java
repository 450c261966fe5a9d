package com.syrorio.shelp.tech.access;

import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;

/**
 * Asks the server, off the event dispatch thread, to have the machine selected in the access panel
 * upload its details. Only the latest request is kept, so quick selection changes send one request.
 */
public class MonitoringRequestThread extends Thread
{
	private final Object LOCK = new Object();
	private TechClient client;
	private Machine pending;

	public MonitoringRequestThread()
	{
		super("MonitoringRequestThread");
		setDaemon(true);
	}

	public void setTechClient(TechClient client)
	{
		synchronized (LOCK)
		{
			this.client = client;
			LOCK.notifyAll();
		}
	}

	public void setDetailsRequiredFor(Machine machine)
	{
		synchronized (LOCK)
		{
			pending = machine;
			LOCK.notifyAll();
		}
	}

	@Override
	public void run()
	{
		for (;;)
		{
			Machine machine;
			TechClient techClient;
			synchronized (LOCK)
			{
				while (pending == null || client == null)
				{
					try
					{
						LOCK.wait();
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
				machine = pending;
				techClient = client;
				pending = null;
			}
			try
			{
				techClient.setUploadDetails(machine.getMachineID());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
