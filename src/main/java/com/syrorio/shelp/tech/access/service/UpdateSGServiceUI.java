package com.syrorio.shelp.tech.access.service;

import com.syrorio.sgateway.common.AbstractServiceUtil;
import com.syrorio.sgateway.common.SGServiceUpdateUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;

/**
 * Updates the Simple Gateway service on the chosen machines over a mini session, which may need the machine password and administrator credentials.
 */
public class UpdateSGServiceUI extends AbstractSGServiceUI
{
	public UpdateSGServiceUI(TechClient client, Machine[] allMachines, ServiceUIListener listener)
	{
		super(client, allMachines, listener);
	}

	public String getMessageError() {return Language.get("UPDATE_SERVICE_ERROR");}

	public String getMessageBusy() {return Language.get("UPDATE_SERVICE_BUSY");}

	public String getMessageDone() {return Language.get("UPDATE_SERVICE_DONE");}

	public String getActionButtonText() {return Language.get("UPDATE_SERVICE_BUTTON");}

	public String getDialogTitle() {return Language.get("UPDATE_SERVICE_TITLE");}

	public String getDescriptionText() {return Language.get("UPDATE_SERVICE_DESCRIPTION");}

	public String getStatusText() {return Language.get("UPDATE_SERVICE_STATUS");}

	public AbstractServiceUtil getUpdateUtilFor(TechClient client, Machine machine)
	{
		return new SGServiceUpdateUtil(client, machine);
	}

	protected boolean askForMachinePassword()
	{
		return true;
	}
}
