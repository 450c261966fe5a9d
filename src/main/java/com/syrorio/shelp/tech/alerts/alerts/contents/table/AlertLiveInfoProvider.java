/*
 * Reports the target count for an alert given its ID string.
 */
package com.syrorio.shelp.tech.alerts.alerts.contents.table;

public interface AlertLiveInfoProvider 
{
	int getTargetCountForAlert(String alertID); 

}
