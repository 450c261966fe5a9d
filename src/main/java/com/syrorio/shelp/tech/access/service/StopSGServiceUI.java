package com.syrorio.shelp.tech.access.service;

import com.syrorio.sgateway.common.AbstractServiceUtil;
import com.syrorio.sgateway.common.SGServiceStopUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;

/**
 * Stops the Simple Gateway service on the chosen machines: V3 services are stopped and disabled through the server, V4 services are uninstalled over a mini session, which may need administrator credentials.
 */
public class StopSGServiceUI extends AbstractSGServiceUI
{
	public StopSGServiceUI(TechClient client, Machine[] allMachines, ServiceUIListener listener)
	{
		super(client, allMachines, listener);
	}

	public String getMessageError() {return Language.get("STOP_SERVICE_ERROR");}

	public String getMessageBusy() {return Language.get("STOP_SERVICE_BUSY");}

	public String getMessageDone() {return Language.get("STOP_SERVICE_DONE");}

	public String getActionButtonText() {return Language.get("STOP_SERVICE_BUTTON");}

	public String getDialogTitle() {return Language.get("STOP_SERVICE_TITLE");}

	public String getDescriptionText() {return Language.get("STOP_SERVICE_DESCRIPTION");}

	public String getStatusText() {return Language.get("STOP_SERVICE_STATUS");}

	public AbstractServiceUtil getUpdateUtilFor(TechClient client, Machine machine)
	{
		return new SGServiceStopUtil(client, machine);
	}

	protected boolean askForMachinePassword()
	{
		return false;
	}
}
