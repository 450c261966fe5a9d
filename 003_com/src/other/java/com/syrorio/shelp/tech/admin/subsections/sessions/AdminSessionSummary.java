/*
 * Lets an admin set what the end-of-session summary includes: technician comments, whether the
 * customer may skip it, and whether it is emailed to an address from one of the customer detail
 * fields. The address combo lists the trimmed labels of the customer detail fields.
 * setDetailsLabels also passes those labels to QuaneVikLogEvent and QuaneVikEventRepository.
 * isEmailEnabled is read from config in loadFrom and saveComplete, and checkEnabled uses it to
 * enable or disable the email controls and to show a warning.
 */
package com.syrorio.shelp.tech.admin.subsections.sessions;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.logging.QuaneVikEventRepository;
import com.syrorio.shelp.proxy.logging.QuaneVikLogEvent;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.components.RoundBorderPanel;
import utils.swing.cui.types.CUIField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;

public class AdminSessionSummary extends SubSection implements ValidationKeyListener.ValidationInterface {

	private JCheckBox    techCommentsBox;
	private JCheckBox    sendEmailToCustomerBox;
	private JComboBox    custEmailAddress;
	private JCheckBox    allowSkip;
	private JWrapLabel   emailWarningLabel;
	/**
	 * Copy of config.emailSettingsEnabled taken at load or save time; checkEnabled reads it.
	 */
	private boolean      isEmailEnabled;

	protected void initUI() {
		initSessionPanel(rootComponent);
	}

	private void initSessionPanel(JPanel sessionPanel) {

		// The warning is visible only while email is off, as set in checkEnabled.
		emailWarningLabel    = new JWrapLabel(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"), "<html>" + Language.get("EMAIL_WARNING_LABEL") + "</html>");

		sessionPanel.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 3, 3));

		JWrapLabel     desc                   = new JWrapLabel("<html>" + Language.get("ADMIN_SUMMARY_DESC2") + "</html>");

		techCommentsBox            = new JCheckBox(Language.get("ADMIN_SUMMARY_TECH_COMMENTS"));
		ColorPropagatingPanel emailSettings       = new ColorPropagatingPanel();

		emailSettings.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		GridBagLayout layout = new GridBagLayout();
		emailSettings.setLayout(layout);

		sendEmailToCustomerBox = new JCheckBox(Language.get("ADMIN_SUMMARY_CUST_EMAIL"));
		custEmailAddress       = new JComboBox();
		custEmailAddress.setEditable(false);

		int ypos = 0;
		layout.setConstraints(sendEmailToCustomerBox,
				              new GridBagConstraints(0, ypos, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 3, 5), 0, 0));
		layout.setConstraints(custEmailAddress,
				              new GridBagConstraints(1, ypos++, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 3, 5), 0, 0));
		layout.setConstraints(emailWarningLabel,
		                      new GridBagConstraints(0, ypos++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 3, 5), 0, 0));

		// Swing's add removes a component from its previous parent, so techCommentsBox ends up
		// only in configPanel when it is added there below.
		emailSettings.add(techCommentsBox);
		emailSettings.add(sendEmailToCustomerBox);
		emailSettings.add(custEmailAddress);
		emailSettings.add(emailWarningLabel);

		JPanel configPanel = new RoundBorderPanel(Language.get("ADMIN_SUMMARY_CONFIG_TITLE"));
		layout = new GridBagLayout();
		configPanel.setLayout(layout);

		allowSkip = new JCheckBox(Language.get("ADMIN_SUMMARY_ALLOW_SKIP"));
		ypos = 0;
		layout.setConstraints(techCommentsBox,
				new GridBagConstraints(0, ypos++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 3, 5), 0, 0));
		layout.setConstraints(allowSkip,
				new GridBagConstraints(0, ypos++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 3, 5), 0, 0));
		layout.setConstraints(emailSettings,
				new GridBagConstraints(0, ypos++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 3, 5), 0, 0));
		configPanel.add(techCommentsBox);
		configPanel.add(emailSettings);
		configPanel.add(allowSkip);

		JPanel paddy = new JPanel();

		layout = new GridBagLayout();
		sessionPanel.setLayout(layout);

		ypos = 0;
		layout.setConstraints(desc,
		new GridBagConstraints(0, ypos++, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 10, 0), 0, 0));
		layout.setConstraints(configPanel,
				              new GridBagConstraints(0, ypos++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 10, 0), 0, 0));
		// A vertical weight of 1000 makes paddy absorb the spare height, which keeps desc and
		// configPanel at the top.
		layout.setConstraints(paddy,
				              new GridBagConstraints(0, ypos++, 1, 1, 1, 1000.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0, 0, 0, 0), 0, 0));

		sessionPanel.add(desc);
		sessionPanel.add(configPanel);
		sessionPanel.add(paddy);

		// Validation listeners

		allowSkip.addActionListener(validateListener);
		techCommentsBox.addActionListener(validateListener);
		sendEmailToCustomerBox.addActionListener(validateListener);
		custEmailAddress.addActionListener(validateListener);
	}

	public String getTitle() {
		return Language.get("ADMIN_NOTIFY_SESSION_TAB");
	}

	public void loadFrom(ServerConfig config) {
		allowSkip.setSelected(config.sessionSummaryAllowSkip);
		techCommentsBox.setSelected(config.sessionSummaryTechComment);
		sendEmailToCustomerBox.setSelected(config.sessionSummaryCustEmail);
		// The selection is set before and after setDetails: setDetails replaces the combo's model,
		// and the second call applies the stored label again to the new list.
		custEmailAddress.setSelectedItem(config.sessionSummaryEmailCustDetail);
		isEmailEnabled     = config.emailSettingsEnabled;

		setDetails(config.getDetails());
		custEmailAddress.setSelectedItem(config.sessionSummaryEmailCustDetail);

	}

	public void saveTo(ServerConfig config) {
		config.sessionSummaryAllowSkip        = allowSkip.isSelected();
		config.sessionSummaryTechComment      = techCommentsBox.isSelected();
		config.sessionSummaryCustEmail        = sendEmailToCustomerBox.isSelected();
		// An empty list gives a null selection, and in that case the stored detail is left
		// unchanged.
		if (custEmailAddress.getSelectedItem() != null) {
			config.sessionSummaryEmailCustDetail = custEmailAddress.getSelectedItem().toString();
		}
	}

	public void checkEnabled() {
		emailWarningLabel.setVisible(!isEmailEnabled);

		// The combo is enabled only when email is on and the send box is ticked; the skip and
		// comment boxes are always enabled.
		sendEmailToCustomerBox.setEnabled(isEmailEnabled);
		custEmailAddress.setEnabled(isEmailEnabled && sendEmailToCustomerBox.isSelected());
		allowSkip.setEnabled(true);
		techCommentsBox.setEnabled(true);
	}

	/**
	 * After a save, the email flag is read again from the saved config so the warning and email
	 * controls follow it.
	 */
	public void saveComplete(ServerConfig config) {
		isEmailEnabled = config.emailSettingsEnabled;
		checkEnabled();
	}

	/**
	 * Keeps the previous selection if it is still in the new list and otherwise falls back to the
	 * first label. For example, "Phone" selected with new labels [" Name ", "Email "] gives
	 * ["Name", "Email"] with "Name" selected; an empty list leaves nothing selected.
	 */
	public void setDetailsLabels(String[] detailLabels) {

		String[] newDetails = new String[detailLabels.length];
		for (int i = 0; i < detailLabels.length; i++) {
			newDetails[i] = detailLabels[i].trim();
		}
		Object   selected   = custEmailAddress.getSelectedItem();
		custEmailAddress.setModel(new DefaultComboBoxModel(newDetails));
		if (selected != null) {
			custEmailAddress.setSelectedItem(selected);
			if (custEmailAddress.getSelectedIndex()==-1 && newDetails.length > 0) {
				custEmailAddress.setSelectedIndex(0);
			}
		} else {
			// Preselect the first item
			if (newDetails.length > 0) {
				custEmailAddress.setSelectedIndex(0);
			}
		}
		// The same trimmed labels go to the log event class and the repository singleton.
		QuaneVikLogEvent.setCustomerDetails(newDetails);
		QuaneVikEventRepository.INSTANCE.setCustomerDetailsLabels(newDetails);
	}

	private void setDetails(CUIField[] fields) {
		// With null fields nothing happens, and the combo keeps its previous list.
		if (fields != null) {
			String[] labels = new String[fields.length];
			for (int i = 0; i < fields.length; i++) {
				labels[i] = fields[i].getLabel();
			}
			setDetailsLabels(labels);
		}
	}


}
