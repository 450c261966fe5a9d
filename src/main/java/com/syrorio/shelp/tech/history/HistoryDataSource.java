package com.syrorio.shelp.tech.history;

import com.syrorio.shelp.proxy.types.AbstractSession;

import java.util.ArrayList;

/**
 * Supplies the sessions a history report is built from: those already loaded, then further blocks
 * until null marks the end, and the group names of a technician.
 */
public interface HistoryDataSource
{
	public ArrayList<AbstractSession> getLoadedSessionData();

	public ArrayList<AbstractSession> getNextSessionDataBlock();

	public String[] getGroupsFor(String techuser);
}
