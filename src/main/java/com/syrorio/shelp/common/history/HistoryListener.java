/*
 * Callback contract for history searches: it receives session results, metric results and deletion
 * events, and reports its own history ID byte.
 */
package com.syrorio.shelp.common.history;

import com.syrorio.shelp.proxy.history.HistoryMetrics;
import com.syrorio.shelp.proxy.types.AbstractSession;

import java.util.ArrayList;

public interface HistoryListener {
	
	public void searchResults(ArrayList<AbstractSession> sessions, boolean hasMore);
	
	public void metricResults(HistoryMetrics metrics);

	public byte getHistoryID();
	
	public void deleteSessions(AbstractSession [] sessions) throws Exception;
	
	public void videoDeleted();

}
