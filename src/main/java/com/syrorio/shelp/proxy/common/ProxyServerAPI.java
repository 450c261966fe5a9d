/*
 * Declares the server operations that proxy code uses to deliver a Notification to one tech, all
 * techs, a group, chosen techs and groups, or the admin, and to look up an AppProfile by name.
 */
package com.syrorio.shelp.proxy.common;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.shelp.proxy.config.TechUser;

public interface ProxyServerAPI {
	void sendNotificationToTech(TechUser user, Notification notification);

	void notifyAllTechs(Notification notification);
	void notifyAllTechsInGroup(Notification notification, int groupID);
	void notifyTechsAndGroups(Notification notification, int[] techIDs, int[] groupIDs);
	void notifyTechnician(Notification notification, long techID);
	void notifyQuaneVikAdmin(Notification notification);

	AppProfile getAppProfile(String profileName);
}
