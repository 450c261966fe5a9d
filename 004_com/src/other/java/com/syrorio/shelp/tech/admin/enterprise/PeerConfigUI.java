/*
 * Builds the Swing row for one peer connection and lets the user edit that connection in place. A
 * toggle button switches the row between view mode and edit mode. Entering edit mode copies the
 * licence count and the two sync flags from the PeerConfig into the fields. Leaving edit mode
 * parses the fields back into the same PeerConfig and asks the PeerServerList to save it. The
 * delete button and the edit fields are shown only in edit mode, and deleting asks the user to
 * confirm before it calls the list.
 */
package com.syrorio.shelp.tech.admin.enterprise;

import com.syrorio.shelp.common.Language;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JToggleButton;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.messagefields.MessageTextField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class PeerConfigUI implements ActionListener {
    // Reference to our server list panel so we can interact with back-end data
    private final PeerServerList peerServerList;

    // The root component this class creates and returns
    public ColorPropagatingGBPanel rootComponent = new ColorPropagatingGBPanel();

    /**
     * Stacks targetsPanel above addNewPanel and sits on row 1 of rootComponent.
     */
    private ColorPropagatingGBPanel targetListPanel = new ColorPropagatingGBPanel();
    private ColorPropagatingGBPanel targetsPanel = new ColorPropagatingGBPanel();
    /**
     * Holds the edit fields and is visible only while the configure toggle is selected.
     */
    private GbPanel addNewPanel = new ColorPropagatingGBPanel();
    /**
     * The selected state of this toggle is the edit mode; actionPerformed swaps its icon and text
     * between the pencil/EDIT pair and the ok/DONE pair.
     */
    private JToggleButton configureButton = new JToggleButton(Language.get("EDIT"),
            ImageLoader.getImageIcon("images/svg/general/pencil.svg,16"));
    /**
     * initUI turns this button red and hides it; it is shown only while editing.
     */
    private JButton deleteAllButton = new JButton(Language.get("PEER_REMOVE_ALL"));

    // This label is updated with the hostname for the remote server.
    // The hostname is not unique: two PeerConfig objects may have the same hostname. Configs are identified by
    // auth token.
    private JLabel hostnameLabel;

    // User-configurable fields in the edit panel
    private MessageTextField issueLics = new MessageTextField(Language.get("ALERT_TRIGGERS_NONE"), null);
    /**
     * Both checkboxes are filled from spec on entering edit mode and read back only on leaving it,
     * so ticking one changes nothing until DONE is pressed.
     */
    private JCheckBox pushHistory = new JCheckBox(Language.get("PEER_PUSH_HISTORY"));
    private JCheckBox pushSessionTokens = new JCheckBox(Language.get("PEER_PUSH_TOKENS"));

    public GbPanel getRootComponent() {
        return rootComponent;
    }

    // The underlying connection this item refers to
    private final PeerConfig spec;

    /**
     * Both fields must be assigned before initUI runs, because initUI reads spec for the title and
     * the hostname label.
     */
    public PeerConfigUI(PeerConfig spec, PeerServerList peerServerList) {
        this.peerServerList = peerServerList;
        this.spec = spec;

        initUI();
    }

    /**
     * actionPerformed calls this with the toggle state, so the button appears and disappears with
     * edit mode.
     */
    public void showDeleteButton(boolean showDelete) {
        deleteAllButton.setVisible(showDelete);
    }

    /**
     * Builds the layout once and registers this object as the listener for both buttons, so every
     * click goes to actionPerformed.
     */
    private void initUI() {
        SHButtonUI.makeButtonRed(deleteAllButton);
        deleteAllButton.setVisible(false);
        deleteAllButton.addActionListener(this);

        JLabel title = new JLabel();
        title.setFont(SHStyle.mediumFont);
        title.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 0, 10));

        hostnameLabel = new JLabel();
        hostnameLabel.setFont(SHStyle.smallerFont);
        hostnameLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        hostnameLabel.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 0, 3));

        int Y = 0;
        // Row 0 holds the title, hostname, delete and configure in columns 0 to 3; only the
        // hostname label has horizontal weight 1, so it takes all the extra width.
        rootComponent.add(title, 0, Y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
        rootComponent.add(hostnameLabel, 1, Y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
        rootComponent.add(deleteAllButton, 2, Y, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        rootComponent.add(configureButton, 3, Y++, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0));
        // Spans columns 0 to 2, so it sits under the title, the hostname and delete but not under
        // the configure button; weights of 1,1 let it grow in both directions.
        rootComponent.add(targetListPanel, 0, Y++, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

        // The title is set only here, while the hostname label is redrawn after every toggle.
        title.setText(spec.getIdentity());
        updateHostnameLabel();

        configureButton.addActionListener(this);

        addNewPanel.setBorder(SHBorderFactory.createEmptyBorder(5, 20, 0, 0));
        addNewPanel.setVisible(false);
        targetListPanel.add(targetsPanel, 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        targetListPanel.add(addNewPanel, 0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        rootComponent.setBorder(SHBorderFactory.createEmptyBorder(2, 2, 5, 1));

        // Set up the edit fields for this peer connection
        addNewPanel.add(new JLabel(Language.get("ISSUE_LICENSES")), 0, 0, 1, 1, 0, 100, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new ScaledInsets(0, 0, 0, 10));
        addNewPanel.add(issueLics, 1, 0, 1, 1, 100, 100, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addNewPanel.add(pushHistory, 0, 1, 2, 1, 100, 100, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new ScaledInsets(5, 0, 0, 0));
        addNewPanel.add(pushSessionTokens, 0, 2, 2, 1, 100, 100, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new ScaledInsets(2, 0, 0, 0));

        // The 100 is passed through the look-and-feel scale factor before it is applied as the
        // field width.
        SwingUtil.setWidth(issueLics, QuaneVikLookAndFeel.scale(100));
    }

    /**
     * For hostname h with 5 licences to issue and 2 issued, the label is h, then the
     * ISSUING_N_LICENSES text for 5 in parentheses, then the ISSUED_N_LICENSES text for 2; when
     * both counts are 0 the label is just h.
     */
    private void updateHostnameLabel() {
        // 1) we display the hostname
        // 2) if a number of licenses to issue is set, we display that too
        // 3) if we've actually issued any, we display how many have been issued
        String label = spec.getHostname();

        if (spec.getLicensesToIssue() > 0)
            label += " (" + Language.get("ISSUING_N_LICENSES", spec.getLicensesToIssue()) + ")";

        if (spec.getTransientMyIssuedLicenses() > 0)
            label += " (" + Language.get("ISSUED_N_LICENSES", spec.getTransientMyIssuedLicenses()) + ")";

        hostnameLabel.setText(label);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The toggle has already flipped before this runs, so a selected toggle means the user has
        // just entered edit mode.
        if (e.getSource() == configureButton) {
            if (configureButton.isSelected()) {
                configureButton.setIcon(ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));
                configureButton.setText(Language.get("DONE"));

                // A count of 0 or less shows as an empty field, which matches how an empty field
                // is saved back as 0.
                if (spec.getLicensesToIssue() > 0) {
                    this.issueLics.setText("" + spec.getLicensesToIssue());
                } else {
                    this.issueLics.setText("");
                }

                // The fields are reloaded from spec on every entry, which overwrites any text left
                // from an earlier edit.
                this.pushHistory.setSelected(spec.syncHistory);
                this.pushSessionTokens.setSelected(spec.syncSessionTokens);
            } else {
                configureButton.setIcon(ImageLoader.getImageIcon("images/svg/general/pencil.svg,16"));
                configureButton.setText(Language.get("EDIT"));

                // An empty field saves 0, and "12" saves 12. Text that Integer.parseInt rejects,
                // such as "abc" or "1.5", is caught and also saves 0. Negative numbers parse and
                // are stored unchanged.
                String licNumber = issueLics.getText().trim();
                if (licNumber.length() == 0) {
                    spec.setLicensesToIssue(0);
                } else {
                    try {
                        int lics = Integer.parseInt(licNumber);
                        spec.setLicensesToIssue(lics);
                    } catch (Exception x) {
                        spec.setLicensesToIssue(0);
                    }
                }

                spec.syncHistory = pushHistory.isSelected();
                spec.syncSessionTokens = pushSessionTokens.isSelected();

                // spec is updated first and saved afterwards, so the stored data holds the new
                // values.
                save();
            }

            // Runs in both directions, so the edit panel and the delete button always follow the
            // toggle state.
            addNewPanel.setVisible(configureButton.isSelected());

            configureButton.repaint();
            targetListPanel.repaint();

            showDeleteButton(configureButton.isSelected());

            // Redraws the label with the licence count that was just saved.
            updateHostnameLabel();
        } else if (e.getSource() == deleteAllButton) {
            // The config is deleted only when the dialog returns true for the DELETE option;
            // Cancel leaves spec as it was.
            if (SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(rootComponent),
                    Language.get("PEER_CONFIRM_DELETE_MSG", this.spec.getIdentity()),
                    Language.get("PEER_CONFIRM_DELETE"), ImageLoader.getImageIcon("images/svg/dialogs/question.svg,48"),
                    Language.get("DELETE"))) {
                // The deletion itself is carried out by peerServerList.
                this.peerServerList.deletePeerConfig(spec);
            }
        }
    }

    /**
     * Delegates to peerServerList; actionPerformed calls it when the user leaves edit mode.
     */
    public void save() {
        peerServerList.save(spec);
    }
}
