/*
 * Builds the admin settings page for the end-of-session summary: a tech-comments box, an
 * allow-skip box and a customer e-mail option whose address is picked from the configured customer
 * detail labels. loadFrom copies the ServerConfig flags into the controls and rebuilds the address
 * list from config.getDetails(), and saveTo writes the flags and chosen label back. checkEnabled
 * disables the e-mail controls and shows a warning when e-mail settings are off. isEmailEnabled is
 * the state shared between these methods: loadFrom and saveComplete set it and checkEnabled reads
 * it.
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
import java.awt.Insets;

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
import utils.swing.images.ImageLoader;

public class AdminSessionSummary extends SubSection implements ValidationKeyListener.ValidationInterface {
    private JCheckBox techCommentsBox, sendEmailToCustomerBox;
    private JComboBox custEmailAddress;
    private JCheckBox allowSkip;
    private JWrapLabel emailWarningLabel;
    /**
     * Copy of config.emailSettingsEnabled, refreshed by loadFrom and saveComplete, that decides
     * which e-mail controls checkEnabled enables.
     */
    private boolean isEmailEnabled;

    @Override
    protected void initUI() {
        initSessionPanel(rootComponent);
    }

    private void initSessionPanel(JPanel sessionPanel) {
        emailWarningLabel = new JWrapLabel(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"),
                "<html>" + Language.get("EMAIL_WARNING_LABEL") + "</html>");
        sessionPanel.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 3, 3));

        JWrapLabel desc = new JWrapLabel("<html>" + Language.get("ADMIN_SUMMARY_DESC2") + "</html>");

        techCommentsBox = new JCheckBox(Language.get("ADMIN_SUMMARY_TECH_COMMENTS"));
        ColorPropagatingPanel panel = new ColorPropagatingPanel();
        panel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        GridBagLayout gbl2 = new GridBagLayout();
        panel.setLayout(gbl2);
        sendEmailToCustomerBox = new JCheckBox(Language.get("ADMIN_SUMMARY_CUST_EMAIL"));
        // Being non-editable, the combo only accepts a setSelectedItem value that is already in
        // its model; the model itself is supplied by setDetailsLabels.
        custEmailAddress = new JComboBox();
        custEmailAddress.setEditable(false);
        int Y = 0;
        gbl2.setConstraints(sendEmailToCustomerBox, new GridBagConstraints(0, Y, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 5), 0, 0));
        // Row 0 holds the e-mail checkbox and the address side by side; the combo's weightx of 100
        // against 1 gives its column almost all spare width, and Y++ moves the warning to row 1,
        // spanning both columns.
        gbl2.setConstraints(custEmailAddress, new GridBagConstraints(1, Y++, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 5), 0, 0));
        gbl2.setConstraints(emailWarningLabel, new GridBagConstraints(0, Y++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 5), 0, 0));
        panel.add(techCommentsBox);
        panel.add(sendEmailToCustomerBox);
        panel.add(custEmailAddress);
        panel.add(emailWarningLabel);


        JPanel configPanel = new RoundBorderPanel(Language.get("ADMIN_SUMMARY_CONFIG_TITLE"));
        GridBagLayout gbl = new GridBagLayout();
        configPanel.setLayout(gbl);
        allowSkip = new JCheckBox(Language.get("ADMIN_SUMMARY_ALLOW_SKIP"));
        int Y1 = 0;
        gbl.setConstraints(techCommentsBox, new GridBagConstraints(0, Y1++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 5), 0, 0));
        gbl.setConstraints(allowSkip, new GridBagConstraints(0, Y1++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 5), 0, 0));
        gbl.setConstraints(panel, new GridBagConstraints(0, Y1++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 5), 0, 0));
        // techCommentsBox was also added to panel above, but a Swing component has one parent, so
        // this add moves it here, where its constraints put it in row 0 above allowSkip and the
        // e-mail panel; GridBag places by constraints, not by add order.
        configPanel.add(techCommentsBox);
        configPanel.add(panel);
        configPanel.add(allowSkip);

        JPanel paddy = new JPanel();
        GridBagLayout gbl1 = new GridBagLayout();
        sessionPanel.setLayout(gbl1);
        int Y2 = 0;
        gbl1.setConstraints(desc, new GridBagConstraints(0, Y2++, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
        gbl1.setConstraints(configPanel, new GridBagConstraints(0, Y2++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
        // The weighty of 1000 makes this empty panel take nearly all leftover height, keeping the
        // description and settings at the top.
        gbl1.setConstraints(paddy, new GridBagConstraints(0, Y2++, 1, 1, 1, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        sessionPanel.add(desc);
        sessionPanel.add(configPanel);
        sessionPanel.add(paddy);

        // Every change to any of the four controls is reported through validateListener, inherited
        // from SubSection.
        allowSkip.addActionListener(validateListener);
        techCommentsBox.addActionListener(validateListener);
        sendEmailToCustomerBox.addActionListener(validateListener);
        custEmailAddress.addActionListener(validateListener);
    }

    @Override
    public String getTitle() {
        return Language.get("ADMIN_NOTIFY_SESSION_TAB");
    }

    @Override
    public void loadFrom(ServerConfig config) {
        allowSkip.setSelected(config.sessionSummaryAllowSkip);
        techCommentsBox.setSelected(config.sessionSummaryTechComment);
        sendEmailToCustomerBox.setSelected(config.sessionSummaryCustEmail);
        // This first selection only takes effect if the stored label is already in the current
        // model.
        custEmailAddress.setSelectedItem(config.sessionSummaryEmailCustDetail);
        isEmailEnabled = config.emailSettingsEnabled;
        setDetails(config.getDetails());
        // setDetails has just replaced the model, so the stored label is applied again; for
        // example, when the list was empty before, only this call can select the stored "Email"
        // once it is listed, overriding the fallback to the first entry.
        custEmailAddress.setSelectedItem(config.sessionSummaryEmailCustDetail);
    }

    @Override
    public void saveTo(ServerConfig config) {
        config.sessionSummaryAllowSkip = allowSkip.isSelected();
        config.sessionSummaryTechComment = techCommentsBox.isSelected();
        config.sessionSummaryCustEmail = sendEmailToCustomerBox.isSelected();
        // With nothing selected, such as an empty label list, the config keeps its previous
        // address detail rather than being cleared.
        if (custEmailAddress.getSelectedItem() != null)
            config.sessionSummaryEmailCustDetail = custEmailAddress.getSelectedItem().toString();
    }

    @Override
    public void checkEnabled() {
        // Example: e-mail enabled with the checkbox unticked hides the warning, enables the
        // checkbox and leaves the combo disabled until the box is ticked.
        emailWarningLabel.setVisible(!isEmailEnabled);
        sendEmailToCustomerBox.setEnabled(isEmailEnabled);
        custEmailAddress.setEnabled(isEmailEnabled && sendEmailToCustomerBox.isSelected());
        allowSkip.setEnabled(true);
        techCommentsBox.setEnabled(true);
    }

    @Override
    public void saveComplete(ServerConfig config) {
        // Takes the e-mail flag from the config as just saved, then re-applies the enabled states.
        isEmailEnabled = config.emailSettingsEnabled;
        checkEnabled();
    }

    /**
     * Updates the customer detail labels offered for the customer e-mail address.
     */
    public void setDetailsLabels(String[] detailLabels) {
        // Trim whitespace
        String[] newDetails = new String[detailLabels.length];
        for (int i = 0; i < detailLabels.length; i++)
            newDetails[i] = detailLabels[i].trim();

        // Read before setModel, which drops the old selection along with the old model.
        Object selected = custEmailAddress.getSelectedItem();
        custEmailAddress.setModel(new DefaultComboBoxModel(newDetails));
        // Restore the previous selection, falling back to the first entry
        if (selected != null) {
            custEmailAddress.setSelectedItem(selected);
            // Example: labels " Name " and "Email " become "Name" and "Email"; a previous
            // selection "Phone" is not in that list, leaving index -1, so "Name" is selected. An
            // empty array leaves nothing selected.
            if (custEmailAddress.getSelectedIndex() == -1 && newDetails.length > 0)
                custEmailAddress.setSelectedIndex(0);
        } else if (newDetails.length > 0) {
            custEmailAddress.setSelectedIndex(0);
        }
        // The same trimmed labels are handed to the log event class and to the event repository
        // singleton.
        QuaneVikLogEvent.setCustomerDetails(newDetails);
        ((QuaneVikEventRepository) QuaneVikEventRepository.INSTANCE).setCustomerDetailsLabels(newDetails);
    }

    private void setDetails(CUIField[] fields) {
        // A null array leaves the current list and selection untouched.
        if (fields != null) {
            String[] labels = new String[fields.length];
            for (int i = 0; i < fields.length; i++)
                labels[i] = fields[i].getLabel();
            setDetailsLabels(labels);
        }
    }
}
