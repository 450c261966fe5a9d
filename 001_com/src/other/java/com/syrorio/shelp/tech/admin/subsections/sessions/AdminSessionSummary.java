/*
 * Edits the session-summary options of a ServerConfig: technician comments, whether they are
 * forced, whether the summary may be skipped, and whether an email goes to a chosen customer
 * detail field. initUI lays the controls out in rootComponent, loadFrom fills them and rebuilds
 * the detail list from the config's fields, and saveTo writes them back. loadFrom and saveComplete
 * cache whether email is configured in isEmailEnabled, which checkEnabled uses to show the warning
 * and enable the email controls. setDetailsLabels also pushes the trimmed detail labels to
 * QuaneVikLogEvent and the QuaneVikEventRepository instance, so they share the list shown here.
 */
package com.syrorio.shelp.tech.admin.subsections.sessions;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.logging.QuaneVikEventRepository;
import com.syrorio.shelp.proxy.logging.QuaneVikLogEvent;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.components.RoundBorderPanel;
import utils.swing.cui.types.CUIField;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanelWrapper;

/**
 * GUI for the admin session summary section
 * 
 */
public class AdminSessionSummary extends SubSection
{
	private JCheckBox techCommentsBox, sendEmailToCustomerBox, allowSkip, forceTechCommentsBox;
	private JComboBox custEmailAddress;
	private JWrapLabel emailWarningLabel;
	/**
	 * Copy of config.emailSettingsEnabled taken in loadFrom or saveComplete; it is not re-read
	 * from the config between those calls.
	 */
	private boolean isEmailEnabled;

	@Override
	protected void initUI()
	{
		
		// Builds into the inherited rootComponent instead of a new panel, so that panel must
		// already exist, since setBorder is called on it.
		initSessionPanel(rootComponent);
		
	}
	
	private void initSessionPanel(JPanel sessionPanel)
	{
		
		
		emailWarningLabel = new JWrapLabel(ImageLoader
				.getImageIcon(ClientSharedIcons.WARNING_SMALL),
				"<html>" + Language.get("EMAIL_WARNING_LABEL") + "</html>");
		
		sessionPanel.setBorder(DEFAULT_BORDER);
		
		
		JWrapLabel desc = new JWrapLabel("<html>"
				+ Language.get("ADMIN_SUMMARY_DESC2") + "</html>");
		
		
		// options pane
		techCommentsBox = new JCheckBox(Language.get("ADMIN_SUMMARY_TECH_COMMENTS"));
		// This box is added below with a larger left inset, so it appears indented under the
		// tech-comments box, whose state enables it in checkEnabled.
		forceTechCommentsBox = new JCheckBox(Language.get("ADMIN_SUMMARY_TC_FORCE"));
		

		ColorPropagatingGBPanel panel = new ColorPropagatingGBPanel();
		panel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);

		sendEmailToCustomerBox = new JCheckBox(Language.get("ADMIN_SUMMARY_CUST_EMAIL"));

		custEmailAddress = new JComboBox();
		custEmailAddress.setEditable(false);

		int Y = 0;

		panel.add(sendEmailToCustomerBox, 0, Y, 1, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new ScaledInsets(0, 0, 3, 5));

		// Weight 100 against 1 gives the combo's column nearly all spare width, but with fill NONE
		// the combo keeps its preferred size at the left of that cell.
		panel.add(custEmailAddress, 1, Y++, 1, 1, 100, 1, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new ScaledInsets(0, 0, 3, 5));
		
		// Spans both columns beneath the email row; checkEnabled hides it whenever email settings
		// are disabled.
		panel.add(emailWarningLabel, 0, Y++, 2, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 3, 5));
		

		JPanel configPanel = new RoundBorderPanel(Language.get("ADMIN_SUMMARY_CONFIG_TITLE"));
		GbPanelWrapper wrapper = new GbPanelWrapper(configPanel);
		allowSkip = new JCheckBox(Language.get("ADMIN_SUMMARY_ALLOW_SKIP"));
		
		
		int Y1 = 0;
		wrapper.add(techCommentsBox, 0, Y1++, 2, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new ScaledInsets(0, 0, 3, 5));
		wrapper.add(forceTechCommentsBox, 0, Y1++, 2, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new ScaledInsets(0, 10, 3, 5));

		wrapper.add(allowSkip, 0, Y1++, 2, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new ScaledInsets(0, 0, 3, 5));
		wrapper.add(panel, 0, Y1++, 2, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 3, 5));

		JPanel paddy = new JPanel();
		
		// Constraints are registered on the layout before the plain add calls below; GridBagLayout
		// keeps them per component and applies them when those components are added.
		GridBagLayout gbl = new GridBagLayout();
		sessionPanel.setLayout(gbl);
		int Y2 = 0;
		gbl.setConstraints(desc, new GridBagConstraints(0, Y2++, 1, 1, 1, 1, GridBagConstraints.EAST,
				GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 10, 0), 0, 0));		
		gbl.setConstraints(configPanel, new GridBagConstraints(0, Y2++, 1, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 10, 0), 0, 0));
		
		// The empty filler has weighty 1000 against 1 for the rows above, so it takes nearly all
		// spare height and keeps the description and options at the top.
		gbl.setConstraints(paddy, new GridBagConstraints(0, Y2++, 1, 1, 1, 1000, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new ScaledInsets(0, 0, 0, 0), 0, 0));
		
		sessionPanel.add(desc);
		sessionPanel.add(configPanel);
		sessionPanel.add(paddy);
		
	
		
		
		// Every option control reports changes to the inherited validateListener.
		allowSkip.addActionListener(validateListener);
		techCommentsBox.addActionListener(validateListener);
		forceTechCommentsBox.addActionListener(validateListener);
		
		sendEmailToCustomerBox.addActionListener(validateListener);
		custEmailAddress.addActionListener(validateListener);
	}

	@Override
	public String getTitle()
	{
		return Language.get("ADMIN_NOTIFY_SESSION_TAB");
	}

	@Override
	public void loadFrom(ServerConfig config)
	{
		allowSkip.setSelected(config.sessionSummaryAllowSkip);
		
		techCommentsBox.setSelected(config.sessionSummaryTechComment);
		forceTechCommentsBox.setSelected(config.sessionSummaryTechCommentForce);
		
		
		
		sendEmailToCustomerBox.setSelected(config.sessionSummaryCustEmail);

		// This selects in the combo's current model, before the list is rebuilt; the same call is
		// repeated after setDetails so the saved detail is chosen from the new list.
		custEmailAddress.setSelectedItem(config.sessionSummaryEmailCustDetail);
		
		isEmailEnabled = config.emailSettingsEnabled;
		
		setDetails(config.getDetails());
		// On a non-editable combo, a non-null value missing from the new list leaves in place the
		// selection chosen by setDetailsLabels.
		custEmailAddress.setSelectedItem(config.sessionSummaryEmailCustDetail);
	}

	@Override
	public void saveTo(ServerConfig config)
	{
		config.sessionSummaryAllowSkip = allowSkip.isSelected();
		
		
		config.sessionSummaryTechComment = techCommentsBox.isSelected();
		config.sessionSummaryTechCommentForce = forceTechCommentsBox.isSelected();
		
		config.sessionSummaryCustEmail = sendEmailToCustomerBox.isSelected();

		// With no selection, the stored detail keeps its previous value rather than being cleared.
		if (custEmailAddress.getSelectedItem() != null)
		{
			config.sessionSummaryEmailCustDetail = custEmailAddress
					.getSelectedItem().toString();
		}	
	}

	@Override
	public void checkEnabled()
	{
		
		emailWarningLabel.setVisible(! isEmailEnabled);
		
		sendEmailToCustomerBox.setEnabled(isEmailEnabled);
				// The address list is usable only when email is configured and sending is ticked;
				// for example, email enabled with the box clear leaves the combo disabled.
				custEmailAddress.setEnabled(isEmailEnabled
						&& sendEmailToCustomerBox.isSelected());
		
		allowSkip.setEnabled(true);
		techCommentsBox.setEnabled(true);
		// Forcing comments can only be set while tech comments are ticked.
		forceTechCommentsBox.setEnabled(techCommentsBox.isSelected());
		
	}

	@Override
	public void saveComplete(ServerConfig config)
	{
		// Refreshes the cached flag from the config just saved, so a change to the email settings
		// shows here without a reload.
		isEmailEnabled = config.emailSettingsEnabled;
		checkEnabled();
	}

	/**
	 * detailLabels and each of its entries must be non-null, since every entry is trimmed.
	 */
	public void setDetailsLabels(String[] detailLabels)
	{
		// Trim these details
		String[] newDetails = new String[detailLabels.length];
		for (int i = 0; i < detailLabels.length; i++)
			newDetails[i] = detailLabels[i].trim();

		// Populate the combo box

		Object selected = custEmailAddress.getSelectedItem();

		// Replacing the model drops the old selection, which is why it was captured just above.
		custEmailAddress.setModel(new DefaultComboBoxModel(newDetails));

		// Restore the selected detail (if there was one); if it is no longer
		// present, select the first entry.
		if (selected != null)
		{
			custEmailAddress.setSelectedItem(selected);
			// Example: labels ["Name ", " Email"] become ["Name", "Email"]; a previous selection
			// "Email" is kept, while a previous "Phone" is not found, leaves index -1 and falls
			// back to "Name" at index 0. An empty list leaves nothing selected.
			if (custEmailAddress.getSelectedIndex() == -1 && newDetails.length > 0)
				custEmailAddress.setSelectedIndex(0);
		}
		else if (newDetails.length > 0)
		{
			custEmailAddress.setSelectedIndex(0);
		}

		// Update the event class accordingly
		QuaneVikLogEvent.setCustomerDetails(newDetails);

		((QuaneVikEventRepository)QuaneVikEventRepository.INSTANCE)
				.setCustomerDetailsLabels(newDetails);
	}
	
	private void setDetails(CUIField[] fields)
	{
		// A null array returns early and leaves the combo and the event classes' detail lists
		// untouched.
		if (fields == null)
			return;

		String[] labels = new String[fields.length];
		for (int i = 0; i < fields.length; i++)
			labels[i] = fields[i].getLabel();

		setDetailsLabels(labels);
	}

}
