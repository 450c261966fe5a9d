/*
 * Implements every TechClientListener callback as an empty method, so a listener can subclass this
 * and override only the events it cares about. Void callbacks do nothing, and the methods that
 * must return a value return a neutral default: 0 or null.
 */
package com.syrorio.shelp.proxy.techclient;

import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.authentication.TwoTierCodeEntryGlassDialog;

//adapter to make implementing the listener easier

public class TechClientAdapter implements TechClientListener{
	/**
	 * Ignores the setup details and returns 0, so a subclass that needs app authentication setup
	 * must override this.
	 */
	@Override
	public long requestAppAuthenticationSetup(String totpKey, String totpUsername, String hostname, int length) {
		return 0;
	}

	@Override
	public void closeAppAuthenticationSetup() {

	}

	@Override
	public void configChanged() {

	}

	@Override
	public void waitingForRemoteUserToAccept() {

	}

	@Override
	public void sgUpdatingDuringConnect() {

	}

	@Override
	public void customerListChanged() {

	}

	@Override
	public void customerLiveListChanged() {

	}

	@Override
	public void demoListChanged() {

	}

	@Override
	public void setWarningMessage(String text) {

	}

	/**
	 * All counts and license flags are dropped; override this to show them, for example on a
	 * status bar.
	 */
	@Override
	public void updateSessionCounts(boolean isJoinedSessionCounts, boolean isEvaluation, boolean isPlan2, int totalSessions, int maxSHSessions, int maxSGSessions, int alertedMachines, int alertLimit, int regMachines, int machineLimit) {

	}

	@Override
	public void machineAdded(Machine machine) {

	}

	@Override
	public void machineRemoved(Machine machine) {

	}

	@Override
	public void machinesAdded(Machine[] machine) {

	}

	@Override
	public void machinesRemoved(Machine[] machine) {

	}

	@Override
	public void machineOnline(Machine machine) {

	}

	@Override
	public void machineOffline(Machine machine) {

	}

	@Override
	public void machineDataChanged(Machine machine) {

	}

	@Override
	public void machineFilterableInfoChanged(Machine machine) {

	}

	@Override
	public void sessionAdded(AccessSession session) {

	}

	@Override
	public void sessionRemoved(AccessSession session) {

	}

	@Override
	public void licenseChanged() {

	}

	@Override
	public void peersChanged() {

	}

	/**
	 * Returns null, not a TwoTierResponse, and never throws SwitchUserException, so without an
	 * override no code, choice or remember flag is supplied.
	 */
	@Override
	public TwoTierResponse requestTwoTierCode(boolean showIncorrectWarning, String techEmailAddress, boolean allowRemember) throws TwoTierCodeEntryGlassDialog.SwitchUserException {
		return null;
	}

	/**
	 * Like requestTwoTierCode, returns null unless overridden, so the challenge goes unanswered.
	 */
	@Override
	public TwoTierResponse processAuthenticationChallenge(boolean showIncorrectWarning,
			String replyMessage) throws TwoTierCodeEntryGlassDialog.SwitchUserException {
		return null;
	}

	@Override
	public void alertAdded(ResourceContainer alert) {
		
	}

	@Override
	public void alertRemoved(ResourceContainer alert) {
		
	}

	@Override
	public void alertChanged(ResourceContainer alert) {
		
	}

	/**
	 * The final no-op; a subclass overrides only the callbacks it handles.
	 */
	@Override
	public void newNotificationReceived(Notification newNotification) {
		
	}	
	
	
}
