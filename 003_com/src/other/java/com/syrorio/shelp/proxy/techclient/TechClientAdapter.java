/*
 * Gives a TechClientListener in which every method does nothing, so a subclass can override only
 * the events it needs. The authentication methods return fixed defaults: 0 from
 * requestAppAuthenticationSetup, which the interface documents as the error value, and null from
 * both two-tier methods.
 */
package com.syrorio.shelp.proxy.techclient;

import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.authentication.TwoTierCodeEntryGlassDialog;

public class TechClientAdapter implements TechClientListener {

	public TechClientAdapter() {
	}

	@Override
	public long requestAppAuthenticationSetup(String totpKey, String totpUsername, String hostname, int length) {
		// Returning 0 means callers that rely on this default see authentication setup as having
		// failed.
		return 0;
	}

	@Override
	public void closeAppAuthenticationSetup() {
	}

	@Override
	public void configChangedOnServer(long serverConfigInstanceID) {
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
	 * All counts and limits are ignored here; a subclass that shows session usage must override
	 * this.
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

	/**
	 * Session add and remove events are dropped unless overridden.
	 */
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

	@Override
	public com.syrorio.shelp.proxy.techclient.TechClientListener.TwoTierResponse requestTwoTierCode(boolean showIncorrectWarning, String techEmailAddress, boolean allowRemember) throws TwoTierCodeEntryGlassDialog.SwitchUserException {
		// No response object is produced, so whoever calls the adapter's default must cope with
		// null rather than an entered code.
		return null;
	}

	@Override
	public com.syrorio.shelp.proxy.techclient.TechClientListener.TwoTierResponse processAuthenticationChallenge(boolean showIncorrectWarning, String replyMessage) throws TwoTierCodeEntryGlassDialog.SwitchUserException {
		// As with requestTwoTierCode, a challenge gets null unless a subclass supplies a real
		// response.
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
	 * Notifications are discarded by default.
	 */
	@Override
	public void newNotificationReceived(Notification newNotification) {
	}

	@Override
	public void updateAuthenticationStatusMessage(String statusMessage) {
	}
	
}
