/*
 * Callbacks from the application-profile screens to their controller, covering navigation, profile
 * changes and machine-group lookup.
 */
package com.syrorio.shelp.tech.appprofile;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.profiles.model.ProfileType;

/**
 * The UI listener for changes in the application profile
 */

public interface ProfileUIListener {

	/**
	 * ProfileTypePanel calls this each time a type button is released.
	 */
	void showAppsOfType(ProfileType type);

	void showApp(AppProfile appProfile);

	void deleteProfile(AppProfile profile);

    void newProfile(ProfileType type);

	void save(AppProfile profile);

	void renameProfile(AppProfile profile, String name);

	String[][] getVisibleMachineGroups();
}
