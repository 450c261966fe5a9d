/*
 * Receives alert history search results, with a flag saying whether more can be loaded.
 */
package com.syrorio.shelp.tech.alerts;

import com.syrorio.shelp.proxy.common.HistoryElement;

import java.util.ArrayList;

public interface AlertHistoryListener 
{
	void searchResults(
			ArrayList<HistoryElement> searchResults,
			boolean moreToLoad);
	byte getHistoryID();
}
