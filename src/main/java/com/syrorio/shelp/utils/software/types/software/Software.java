package com.syrorio.shelp.utils.software.types.software;

import com.syrorio.shelp.utils.software.types.AbstractApplication;
import com.syrorio.shelp.utils.software.types.AbstractUpdate;

import java.util.ArrayList;

/**
 * 
 * <T> - the type of application that the SoftwareType uses
 * 
 * <U> - the type of update used by this software
 *
 */

public interface Software<T extends AbstractApplication, U extends AbstractUpdate> {
	public ArrayList<T> getApplicationsArray();

	public ArrayList<U> getUpdatesArray();

	/**
	 * Reports whether any update details are present, so callers can decide whether to read
	 * getUpdatesArray.
	 */
	public boolean hasUpdateDetails();

	public void updateCurrentlyInstalledApps();

	public void updatePreviouslyInstalledApps();

	public void updateAvailableUpdates();
}
