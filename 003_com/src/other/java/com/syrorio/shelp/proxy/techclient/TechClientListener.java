/*
 * Callback interface through which the tech client reports events to its host: machine, session
 * and alert changes, customer and demo list changes, licence and peer changes, notifications, and
 * authentication prompts. Most methods return nothing. The two-tier methods return a
 * TwoTierResponse and may throw SwitchUserException. requestAppAuthenticationSetup returns a token
 * ID, with 0 marking an error.
 */
package com.syrorio.shelp.proxy.techclient;

import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.authentication.TwoTierCodeEntryGlassDialog;

public interface TechClientListener {
	
	/**
	 * @return The token ID number, or 0 on error
	 */
	long requestAppAuthenticationSetup(String totpKey, String totpUsername, String hostname, int length);
	
	void closeAppAuthenticationSetup();

	void configChangedOnServer(long serverConfigInstanceID);

	void waitingForRemoteUserToAccept();
	void sgUpdatingDuringConnect();
	
	void customerListChanged();
	void customerLiveListChanged();
	void demoListChanged();

	void setWarningMessage(String text);

	/**
	 * Delivers every session and machine total together with its limit in a single call, so a
	 * listener can refresh all of them at once.
	 */
	void updateSessionCounts(boolean isJoinedSessionCounts, 
			boolean isEvaluation, 
			boolean isPlan2,
			int totalSessions, 
			int maxSHSessions, 
			int maxSGSessions,
			int alertedMachines, 
			int alertLimit, 
			int regMachines, 
			int machineLimit);
	
	void machineAdded(Machine machine);
	void machineRemoved(Machine machine);
	/**
	 * Batch forms of machineAdded and machineRemoved that take an array.
	 */
	void machinesAdded(Machine machine[]);
	void machinesRemoved(Machine machine[]);
	
	void machineOnline(Machine machine);
	void machineOffline(Machine machine);
	
	void machineDataChanged(Machine machine);
	void machineFilterableInfoChanged(Machine machine);
	
	void sessionAdded(AccessSession session);
	void sessionRemoved(AccessSession session);
	
	/**
	 * Plain result holder for the two authentication prompts, filled in by the listener and read
	 * by its caller.
	 */
	class TwoTierResponse {
		public boolean switchUser;
		public String enteredCode;
		public boolean rememberMachine;
	}
	TwoTierResponse requestTwoTierCode(boolean showIncorrectWarning, String techEmailAddress, boolean allowRemember) throws TwoTierCodeEntryGlassDialog.SwitchUserException;
	TwoTierResponse processAuthenticationChallenge(boolean showIncorrectWarning, String replyMessage) throws TwoTierCodeEntryGlassDialog.SwitchUserException;

	void licenseChanged();
	void peersChanged();

	void alertAdded(ResourceContainer alert);
	void alertRemoved(ResourceContainer alert);
	void alertChanged(ResourceContainer alert);
	
	void newNotificationReceived(Notification newNotification);
	
	
	/**
	 * Receives a status text to show while authentication is in progress.
	 */
	void updateAuthenticationStatusMessage(String authenticationInProgressMessage);
	
}
