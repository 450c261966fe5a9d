package com.syrorio.shelp.proxy.techclient;

import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.authentication.TwoTierCodeEntryGlassDialog;

/**
 * Callbacks from the tech client to its UI. TechClientAdapter supplies do-nothing defaults.
 */
public interface TechClientListener {
	/**
	 * Called before attempting to perform a two-tier authentication prompt
	 * 
	 * @param techEmailAddress
	 *        The email address we believe we're authenticating with.
	 * 
	 * @param allowRemember
	 *        Set to true if the server said we're allowed to remember the
	 *        machine.
	 * 
	 * @return response containing information about the response from the user.
	 * @throws TwoTierCodeEntryGlassDialog.SwitchUserException
	 *         Thrown if the user chooses to switch user instead of providing a
	 *         2 Tier code.
	 */
	TwoTierResponse requestTwoTierCode(boolean showIncorrectWarning, String techEmailAddress, boolean allowRemember) throws TwoTierCodeEntryGlassDialog.SwitchUserException;

	/**
	 * processes a custom authentication challenge
	 */
	TwoTierResponse processAuthenticationChallenge(boolean showIncorrectWarning, String replyMessage) throws TwoTierCodeEntryGlassDialog.SwitchUserException;

	/**
	 * The return value goes back to the caller. The adapter returns 0.
	 */
	public long requestAppAuthenticationSetup(String appSetupDetails, String techEmail, String techName, int length);
	
	/**
	 * Closes whatever requestAppAuthenticationSetup opened.
	 */
	public void closeAppAuthenticationSetup();

	/*
	 * The config options have been changed and need to be refreshed
	 */
	void configChanged();

	/*
	 * We are attempting to join a session and we're waiting for the remote
	 * customer to accept the connection.
	 */
	void waitingForRemoteUserToAccept();

	/**
	 * Called during the connect sequence if we were redirected to a new SG and
	 * are about to auto update to that new SG. Should inform the user of this
	 * so it doesn't look too odd :)
	 */
	void sgUpdatingDuringConnect();

	/**
	 * Notifies that the customer list changed. It takes no arguments, so listeners must re-read
	 * the list themselves.
	 */
	public void customerListChanged();

	public void customerLiveListChanged();

	public void demoListChanged();

	void setWarningMessage(String text);

	/*
	 * Update the session counts, license info etc. This would typically just
	 * display this on the status bar.
	 * 
	 * @param isJoinedSessionCounts If TRUE then the total sessions, supportHelp
	 * and supportGuide counts were previously updated with the joined values if
	 * it is joined mode. These do not need reapplying.
	 */
	void updateSessionCounts(boolean isJoinedSessionCounts, boolean isEvaluation, boolean isPlan2, int totalSessions, int maxSHSessions, int maxSGSessions, int alertedMachines, int alertLimit, int regMachines, int machineLimit);

	/**
	 * Called when a machine has been added.
	 *
	 * @param machine New Machine object.
	 */
	void machineAdded(Machine machine);

	/**
	 * Called when a machine has been removed.
	 *
	 * @param machine The removed Machine object.
	 */
	void machineRemoved(Machine machine);

	/**
	 * Called when machines have been added.
	 *
	 * @param machine Array of added machine objects
	 */
	void machinesAdded(Machine[] machine);

	/**
	 * Batch counterpart of machineRemoved.
	 */
	void machinesRemoved(Machine[] machine);

	/**
	 * Reports connectivity changes only. Data changes go through machineDataChanged.
	 */
	void machineOnline(Machine machine);

	void machineOffline(Machine machine);

	/**
	 * Called when more information about the machine becomes available.
	 *
	 * @param machine Machine with the new data
	 */
	void machineDataChanged(Machine machine);

	/**
	 * Signals that only the fields used for filtering changed.
	 */
	void machineFilterableInfoChanged(Machine machine);

	void sessionAdded(AccessSession session);

	void sessionRemoved(AccessSession session);

	/*
	 * Our machine license information has changed. A previous request probably
	 * caused it. Update the status bar or something.
	 */
	void licenseChanged();

	/*
	 * The list of peers has changed.
	 */
	void peersChanged();

	/**
	 * The abstract modifier is implied on interface methods and changes nothing here.
	 */
	abstract void alertAdded(ResourceContainer alert);

	abstract void alertRemoved(ResourceContainer alert);

	abstract void alertChanged(ResourceContainer alert);

	abstract void newNotificationReceived(Notification newNotification);

	/**
	 * A class nested in an interface is implicitly public and static. When switchUser is true,
	 * enteredCode may not be set.
	 */
	class TwoTierResponse {
		public boolean switchUser;
		public String enteredCode;
		public boolean rememberMachine;
	}
}
