/*
 * Callback interface that receives alert history search results in batches, each with a finished
 * flag, and exposes a byte history ID.
 */
package com.syrorio.shelp.tech.alerts.alerts;

import com.syrorio.shelp.proxy.common.HistoryElement;

import java.util.ArrayList;

public interface AlertHistoryListener {

	public void searchResults(ArrayList<HistoryElement> result, boolean finished);

	public byte getHistoryID();
}
