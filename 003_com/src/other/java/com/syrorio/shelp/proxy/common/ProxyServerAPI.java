/*
 * Declares what the proxy server offers to shared code: routing a Notification to technicians at
 * several scopes (one user, a technician ID, a group, a set of technicians and groups, everyone,
 * the admin), plus app profile lookup, one-way monitoring messages, running a tool for an alert
 * event on a thread, and saving configuration. Only signatures live here; delivery and threading
 * belong to the implementing class.
 */
package com.syrorio.shelp.proxy.common;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.logging.alerts.LocatedAlertLogEvent;

import java.io.IOException;

import utils.message.Message;

public interface ProxyServerAPI {

	public void sendNotificationToTech(TechUser tech, Notification notification);
	
	public void notifyAllTechs(Notification notification);
	
	public void notifyAllTechsInGroup(Notification notification, int groupID);
	
	public void notifyTechsAndGroups(Notification notification, int[] techIDs, int[] groupIDs);
	
	public void notifyTechnician(Notification notification, long techID);
	
	public void notifyQuaneVikAdmin(Notification notification);
	
	public AppProfile getAppProfile(String appID);
	
	public void sendMonitoringMessageNoReply(String monitorStore, Message m);
	
	public void runToolInThread(LocatedAlertLogEvent event, int toolID, String reason);

	public void saveConfigToDisk() throws IOException;
	
}
