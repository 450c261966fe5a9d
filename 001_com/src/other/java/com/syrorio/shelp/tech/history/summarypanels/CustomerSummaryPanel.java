/*
 * Shows a customer's machine and session details as label and value columns. A variable set of
 * extra details sits on the left, and fixed fields sit on the right: operating system, username,
 * hostname, IP, country, request domain and technician. The constructor creates the fixed labels
 * and calls initUI to place all four column panels in the root panel. initWith then fills the
 * fixed values and rebuilds the detail columns, reusing cached labels from getJLabel so that
 * repeated calls create new labels only when a longer detail list arrives.
 */
package com.syrorio.shelp.tech.history.summarypanels;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.SupportSession;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.cui.types.ResultPair;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.ScaledInsets;

/**
 * A panel that contains information about the customer (e.g. operating system
 * and hostname) as well as information about the technician (e.g. IP address).
 * 
 * @see ColorPropagatingPanel.Colourable
 * 
 */
public class CustomerSummaryPanel implements ColorPropagatingPanel.Colourable {
	/**
	 * Root panel holding the four columns; it is assigned in initUI, which the constructor calls
	 * before returning.
	 */
	private ColorPropagatingGBPanel additionalInfoPanel;

	// Labels for the machine details
	private JLabel fullOSLabel;
	private JLabel fullOSValue;
	private JLabel usernameLabel;
	private JLabel usernameValue;
	private JLabel hostnameLabel;
	private JLabel hostnameValue;
	private JLabel ipLabel;
	private JLabel ipValue;
	private JLabel countryLabel;
	private JLabel countryValue;
	private JLabel requestDomainLabel;
	private JLabel requestDomainValue;

	// Labels for the technician details
	private JLabel techLabel;
	private JLabel techValue;

	// Empty strings (spaces) used to pad out fields
	private JLabel emptyLabel;
	private JLabel emptyValue;

	/**
	 * Reusable label and value components for the detail rows, indexed by row number; entries are
	 * only ever appended, never removed.
	 */
	private ArrayList<JLabel> cachedLabels;
	private ArrayList<JLabel> cachedValues;
	private JPanel fetchedInfoLabels;
	private JPanel fetchedInfoValues;
	/**
	 * Columns for the variable detail rows, cleared and refilled on each initWith call.
	 */
	private JPanel detailsLabels;
	private JPanel detailsValues;

	public JComponent getRootComponent() {
		return additionalInfoPanel;
	}

	public CustomerSummaryPanel(){
		cachedLabels = new ArrayList<>();
		cachedValues = new ArrayList<>();
		fullOSLabel = new DetailLabel(true);
		fullOSValue = new DetailLabel(false);
		usernameLabel = new DetailLabel(true);
		usernameValue = new DetailLabel(false);
		hostnameLabel = new DetailLabel(true);
		hostnameValue = new DetailLabel(false);
		ipLabel = new DetailLabel(true);
		ipValue = new DetailLabel(false);
		countryLabel = new DetailLabel(true);
		countryValue = new DetailLabel(false);
		requestDomainLabel = new DetailLabel(true);
		requestDomainValue = new DetailLabel(false);
		techLabel = new DetailLabel(true);
		techValue = new DetailLabel(false);
		emptyLabel = new JLabel(" ");
		emptyValue = new JLabel(" ");
		
		initUI();
	}

	/**
	 * 
	 * Gets the label for a machine detail, creating and caching it if needed
	 * @param isLabel - true if the property is a field label and not a field value
	 * @param number - the row number (e.g. 4)
	 * @return the Label or Label value
	 */
	private JLabel getJLabel(boolean isLabel, int number){
		// Picks the label cache or the value cache by isLabel. Any index below the list size
		// returns the cached entry. Otherwise a new DetailLabel is appended, which lands at the
		// requested index only when number equals the size. initWith meets this by asking for rows
		// 0, 1, 2 in turn: with three cached labels, row 2 returns the cached one and row 3
		// creates a fourth.
		ArrayList<JLabel> list;
		if(isLabel){
			list = cachedLabels;
		}else{
			list = cachedValues;
		}
		
		if(list.size()>number){
			return list.get(number);
		}else{
			JLabel label = new DetailLabel(isLabel);
			list.add(label);
			return label;
		}
	}
	
	private void initUI() {
		additionalInfoPanel = new ColorPropagatingGBPanel(new ScaledInsets(2, 2, 2, 2));
		additionalInfoPanel.setBorder(SHBorderFactory.createEmptyBorder(10, 0, 10, 0));
		
		// GridLayout(0, 1, ...) gives a single column with as many rows as there are components,
		// separated by scaled gaps of 5. The label and value columns must add their components in
		// the same order so each label lines up with its value.
		fetchedInfoLabels = new JPanel(new GridLayout(0,1,SHLF.scale(5),SHLF.scale(5)));
		fetchedInfoLabels.add(fullOSLabel);
		fetchedInfoLabels.add(usernameLabel);
		fetchedInfoLabels.add(hostnameLabel);
		fetchedInfoLabels.add(ipLabel);
		fetchedInfoLabels.add(countryLabel);
		fetchedInfoLabels.add(requestDomainLabel);
		// The spacer row appears in both columns and sets the technician row apart from the
		// machine fields.
		fetchedInfoLabels.add(emptyLabel);
		fetchedInfoLabels.add(techLabel);
		
		fetchedInfoValues = new JPanel();
		fetchedInfoValues.setLayout(new GridLayout(0,1,SHLF.scale(5),SHLF.scale(5)));
		fetchedInfoValues.add(fullOSValue);
		fetchedInfoValues.add(usernameValue);
		fetchedInfoValues.add(hostnameValue);
		fetchedInfoValues.add(ipValue);
		fetchedInfoValues.add(countryValue);
		fetchedInfoValues.add(requestDomainValue);
		fetchedInfoValues.add(emptyValue);
		fetchedInfoValues.add(techValue);
		
		detailsLabels = new JPanel();
		detailsValues = new JPanel();
		
		/////// LAYOUT -- START //////

		int Y = 0;
		int X = 0;

		// The two detail columns come first and the fixed columns after them, with the fixed label
		// column given a ScaledInsets(0, 20, 0, 0) gap; X moves one column on each add.
		additionalInfoPanel.add(detailsLabels, X++, 0, 1, Y,
				0, 1, GridBagConstraints.NORTHEAST,
				GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0));
		
		additionalInfoPanel.add(detailsValues, X++, 0, 1, Y,
				1, 1, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0));

		additionalInfoPanel.add(fetchedInfoLabels, X++, 0, 1, Y,
				1, 1, GridBagConstraints.NORTHEAST,
				GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 20, 0, 0));

		additionalInfoPanel.add(fetchedInfoValues, X++, 0, 1, Y,
				1, 1, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0));

		fullOSLabel.setText(Language.get("OPERATING_SYSTEM") + ": ");
		usernameLabel.setText(Language.get("USERNAME") + ": ");
		hostnameLabel.setText(Language.get("HOSTNAME") + ": ");
		countryLabel.setText(Language.get("COUNTRY") + ": ");
		requestDomainLabel.setText(Language.get("CONNECT_DOMAIN") + ": ");
		ipLabel.setText(Language.get("IP_ADDRESS") + ": ");
		techLabel.setText(Language.get("TECHNICIAN") + ": ");
		
		/////// LAYOUT -- END //////
	}

	/**
	 * Fills in the labels with the provided information
	 * @param customer Remote machine information
	 * @param session Technician information
	 */
	public void initWith(Customer customer, SupportSession session) {
		//generic fields
		fullOSValue.setText(customer.getOsSummary());
		// Both arguments are dereferenced without checks, so neither may be null.
		usernameValue.setText(customer.getRemoteUsername());
		hostnameValue.setText(customer.getHostname());
		countryValue.setText(customer.getCountry());
		requestDomainValue.setText(customer.getRequestDomain());
		ipValue.setText(customer.getWanIP());
		// Builds the technician text. If both names are null it stays empty; if one is null, the
		// other is used; equal names show the username once; otherwise it reads "Jo (jo1)" for
		// display name Jo and username jo1.
		String technicianText = "";
		String displayName = session.getTechnicianDisplayName();
		String username = session.getTechnicianUsername();

		//Technician name
		if(!(displayName == null && username == null)){
			if(displayName == null){
				technicianText = username;
			}else if(username == null){
				technicianText = displayName;
			}else if(displayName.equals(username)){
				technicianText = username;
			}else{
				technicianText = session.getTechnicianDisplayName() + " (" + session.getTechnicianUsername() + ")";
			}
		}

		//Technician IP Address
		String ip = session.getTechnicianIPAddress();

		// A non-empty technician IP is appended after " / ", giving "Jo (jo1) / " plus the
		// address, or it stands alone when no name text was built.
		if(ip != null && ip.length() > 0){
			if(technicianText.length() == 0){
				technicianText = ip;
			}else{
				technicianText += " / " + ip;
			}
		}

		techValue.setText(technicianText);

		//additional machine details
		ResultPair[] resultPairs = customer.getDetails();

		// Old detail rows are removed before the layouts are replaced, so a shorter detail list
		// leaves no stale rows behind.
		detailsLabels.removeAll();
		detailsValues.removeAll();

		// Each column gets one grid row per result pair so labels and values stay aligned; an
		// empty array gives GridLayout(0, 1), which is still valid because the column count is 1.
		detailsLabels.setLayout(new GridLayout(resultPairs.length,1,SHLF.scale(5),SHLF.scale(5)));
		detailsValues.setLayout(new GridLayout(resultPairs.length,1,SHLF.scale(5),SHLF.scale(5)));

		for(int i = 0; i<resultPairs.length;i++){
			JLabel label = getJLabel(true,i);
			JLabel value = getJLabel(false,i);
			label.setText(resultPairs[i].getKey()+": ");
			// The displayed value is looked up on the customer by key, not taken from the pair
			// itself.
			value.setText(customer.getValue(resultPairs[i].getKey(), true));

			detailsLabels.add(label);
			detailsValues.add(value);
		}

		//Re-layout the panel		
		additionalInfoPanel.revalidate();
	}

	/**
	 * Used as the generic format for labels
	 */
	class DetailLabel extends JLabel{
		public DetailLabel(boolean isLabel){
			//Field labels are grey and right-aligned, values left-aligned
			if(isLabel){
				setForeground(Color.GRAY);
				setHorizontalAlignment(SwingConstants.RIGHT);
			}else{
				setHorizontalAlignment(SwingConstants.LEFT);
			}
		}
	}

}
