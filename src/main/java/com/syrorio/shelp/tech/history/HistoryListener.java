/*
 * Callback interface that receives lists of sessions and metrics objects, each implementer
 * identifying itself by a byte.
 */
package com.syrorio.shelp.tech.history;

import com.syrorio.shelp.proxy.history.HistoryMetrics;
import com.syrorio.shelp.proxy.types.AbstractSession;

import java.util.ArrayList;

public interface HistoryListener {

	public byte getHistoryID();
	public void searchResults(ArrayList<AbstractSession> searchResults, boolean addAll);
	public void metricResults(HistoryMetrics metrics);
	
}
