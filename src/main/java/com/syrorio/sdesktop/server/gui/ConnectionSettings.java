package com.syrorio.sdesktop.server.gui;

import com.syrorio.shelp.common.Invitation;
import com.syrorio.shelp.proxy.types.Customer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.ResultPair;

/**
 * What a customer-side session connects with: the server to call back, what the technician may
 * do (rdp, ftp, chat), the queue password and filters, and the customer it introduces itself as.
 */
public class ConnectionSettings {

	public String host;
	public int port;
	public String url;

	public boolean rdp = true;
	public boolean ftp = true;
	public boolean chat = true;

	public String invitationID;
	public String queuePassword;
	public String technicianFilter;
	public String technicianGroupFilter;

	public boolean rescueSession;
	public String requestElevation;
	public boolean disableUAC = true;

	public boolean remoteAccessMustRequestConnection;
	public long remoteAccessMustRequestConnectionTimeout;

	private final Customer customer;
	private CUIField[] requestedDetails;

	public ConnectionSettings(Customer customer) {
		this.customer = customer;
	}

	public Customer getCustomer() {
		return customer;
	}

	public CUIField[] getRequestedDetails() {
		return requestedDetails;
	}

	public void setRequestedDetails(CUIField[] fields) {
		this.requestedDetails = fields;
	}

	/**
	 * The details the customer filled in go onto the customer's details, in the order given: a
	 * detail it already has (a presentation's SDemo details, an invitation's) keeps its place and
	 * takes the new value, the others follow.
	 */
	public void setCollectedDetails(ResultPair[] results) {
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		if (customer.getDetailsKeys() != null) {
			keys.addAll(Arrays.asList(customer.getDetailsKeys()));
			values.addAll(Arrays.asList(customer.getDetailsValues()));
		}
		for (ResultPair result : results) {
			int i = keys.indexOf(result.getKey());
			if (i >= 0) {
				values.set(i, result.getValue());
			} else {
				keys.add(result.getKey());
				values.add(result.getValue());
			}
		}
		customer.setDetailsKeys(keys.toArray(new String[0]));
		customer.setDetailsValues(values.toArray(new String[0]));
	}

	/**
	 * An invitation brings the customer details the technician entered when creating it.
	 */
	public void copySettingsFrom(Invitation invitation) {
		invitation.applyDetailsTo(customer);
	}

	/**
	 * Parameters given with "connectnow": "rescue" makes a rescue session, "password" is the queue
	 * password, every other parameter is a customer detail, so the session starts without asking.
	 */
	public void parseAutoConnectInformation(HashMap params) {
		if (params == null)
			return;
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		if (customer != null && customer.getDetailsKeys() != null) {
			keys.addAll(Arrays.asList(customer.getDetailsKeys()));
			values.addAll(Arrays.asList(customer.getDetailsValues()));
		}
		for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			String key = String.valueOf(e.getKey());
			String value = e.getValue() == null ? "" : String.valueOf(e.getValue());
			if (key.equalsIgnoreCase("rescue")) {
				rescueSession = isOn(value);
			} else if (key.equalsIgnoreCase("password")) {
				queuePassword = value;
			} else {
				keys.add(key);
				values.add(value);
			}
		}
		if (customer != null) {
			customer.setDetailsKeys(keys.toArray(new String[0]));
			customer.setDetailsValues(values.toArray(new String[0]));
		}
	}

	public boolean shouldElevateMouseMover() {
		return requestElevation != null && isOn(requestElevation);
	}

	private static boolean isOn(String s) {
		s = s.trim().toLowerCase();
		return !(s.startsWith("no") || s.startsWith("false") || s.startsWith("off") || s.equals("0"));
	}
}
