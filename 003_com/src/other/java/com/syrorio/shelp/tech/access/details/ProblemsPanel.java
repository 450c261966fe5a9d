/*
 * Shows a warning strip with four rows: hash mismatch, HTTP 1.0, over the machine limit, and
 * refused update. Each row has a warning icon on the left and, where one is added, a button on the
 * right. initUI builds every row once. initFor is then called for each machine and client, sets
 * which rows are visible from the machine's problem flags and the client's limit check, and keeps
 * both references for the button handlers. The help buttons open troubleshooting pages, and
 * Upgrade opens an upgrade popup chosen by the server licence. Retry records the machine ID in a
 * set that survives later initFor calls and sends the retry on the tech thread pool. The help and
 * upgrade buttons are added only when OemBranding.OEM_IS_SH is set, while the retry button is
 * always added.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.TechUi;
import com.syrorio.shelp.tech.gstarted.SHWebsiteURLUtil;
import com.syrorio.shelp.tech.gstarted.TrialUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JWrapTextAreaLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ProblemsPanel extends GbPanel implements ActionListener {
    /**
     * All four row panels use a BorderLayout with scaled gaps of 10 between the icon, the text and
     * the button.
     */
    private JPanel hashPanel = new ColorPropagatingPanel(
            new BorderLayout(QuaneVikLookAndFeel.scale(10), QuaneVikLookAndFeel.scale(10)));
    private JPanel http10Panel = new ColorPropagatingPanel(
            new BorderLayout(QuaneVikLookAndFeel.scale(10), QuaneVikLookAndFeel.scale(10)));
    private JPanel overLimitPanel = new ColorPropagatingPanel(
            new BorderLayout(QuaneVikLookAndFeel.scale(10), QuaneVikLookAndFeel.scale(10)));
    private JPanel refusedUpdatePanel = new ColorPropagatingPanel(
            new BorderLayout(QuaneVikLookAndFeel.scale(10), QuaneVikLookAndFeel.scale(10)));
    private JButton hashButton = new JButton();
    private JButton http10Button = new JButton();
    private JButton overLimitButton = new JButton();
    private JButton refusedUpdateRetryButton = new JButton();
    private JWrapTextAreaLabel hashLabel = new JWrapTextAreaLabel();
    private JWrapTextAreaLabel http10Label = new JWrapTextAreaLabel();
    private JWrapTextAreaLabel overLimitLabel = new JWrapTextAreaLabel();
    private JWrapTextAreaLabel refusedUpdateLabel = new JWrapTextAreaLabel();
    private TechClient techClient;
    private Machine machine;
    /**
     * Machine IDs for which Retry has been pressed. The shown code only adds to this set, so each
     * machine gets one retry for the life of this panel.
     */
    private HashSet<String> retryRefusedUpdateMachineIDs = new HashSet<String>();

    /**
     * Outside calls leave the background unchanged. initUI sets the warning colour through
     * super.setBackground instead.
     */
    @Override
    public void setBackground(Color c) {
        // ignore this
    }
    
    /**
     * Outside calls leave the border unchanged. initUI installs its border through
     * super.setBorder.
     */
    @Override
    public void setBorder(Border b) {
        // ignore this
    }


    public ProblemsPanel() {
        super(new ScaledInsets(3, 3, 3, 3));
        initUI();
    }

    private void initUI() {
        // A 1-pixel matte line in the warning colour on the top and bottom edges, inside which sit
        // 3 pixels of padding.
        super.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createMatteBorder(1, 0, 1, 0,
                SHStyle.WARNING_GRADIENT_COLOR), SHBorderFactory.createEmptyBorder(3, 3, 3, 3)));
        super.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);

        hashPanel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);
        http10Panel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);
        overLimitPanel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);
        refusedUpdatePanel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);

        hashLabel.setText(Language.get("PROBLEM_HASH"));
        http10Label.setText(Language.get("PROBLEM_HTTP10"));
        overLimitLabel.setText(Language.get("OVER_MACHINE_LIMIT"));
        refusedUpdateLabel.setText(Language.get("REFUSED_UPDATE"));

        hashLabel.setBorder(SHBorderFactory.createEmptyBorder(5, 0, 0, 0));
        http10Label.setBorder(SHBorderFactory.createEmptyBorder(5, 0, 0, 0));
        overLimitLabel.setBorder(SHBorderFactory.createEmptyBorder(5, 0, 0, 0));
        refusedUpdateLabel.setBorder(SHBorderFactory.createEmptyBorder(5, 0, 0, 0));


        hashPanel.add(hashLabel, BorderLayout.CENTER);
        http10Panel.add(http10Label, BorderLayout.CENTER);
        overLimitPanel.add(overLimitLabel, BorderLayout.CENTER);
        refusedUpdatePanel.add(refusedUpdateLabel, BorderLayout.CENTER);
        // Only this branding adds the two help buttons and the Upgrade button. Without it, those
        // rows show only an icon and text.
        if (OemBranding.OEM_IS_SH) {
            GbPanel rightPanel = new GbPanel();
            rightPanel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);
            rightPanel.add(hashButton, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
            hashPanel.add(rightPanel, BorderLayout.EAST);
            
            rightPanel = new GbPanel();
            rightPanel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);
            rightPanel.add(http10Button, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
            http10Panel.add(rightPanel, BorderLayout.EAST);
            
            rightPanel = new GbPanel();
            rightPanel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);
            rightPanel.add(overLimitButton, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
            overLimitPanel.add(rightPanel, BorderLayout.EAST);
        }
        // A new local is declared here because the rightPanel inside the if block is out of scope
        // at this point.
        GbPanel rightPanel = new GbPanel();
        rightPanel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);
        rightPanel.add(refusedUpdateRetryButton, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
        refusedUpdatePanel.add(rightPanel, BorderLayout.EAST);

        JLabel iconLabel = new JLabel(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"));
        GbPanel leftPanel = new GbPanel();
        leftPanel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);
        // The hash row's icon is anchored to the top of its cell, while the other three rows
        // centre theirs.
        leftPanel.add(iconLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE);
        hashPanel.add(leftPanel, BorderLayout.WEST);

        iconLabel = new JLabel(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"));
        leftPanel = new GbPanel();
        leftPanel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);
        leftPanel.add(iconLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
        http10Panel.add(leftPanel, BorderLayout.WEST);

        iconLabel = new JLabel(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"));
        leftPanel = new GbPanel();
        leftPanel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);
        leftPanel.add(iconLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
        overLimitPanel.add(leftPanel, BorderLayout.WEST);
        
        iconLabel = new JLabel(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"));
        leftPanel = new GbPanel();
        leftPanel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);
        leftPanel.add(iconLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
        refusedUpdatePanel.add(leftPanel, BorderLayout.WEST);


        // The rows are stacked in one column and fill the width. GridBagLayout skips invisible
        // components, so rows hidden by initFor take no space.
        add(hashPanel, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        add(http10Panel, 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        add(overLimitPanel, 0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        add(refusedUpdatePanel, 0, 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);

        // The two help buttons show only an icon with a tooltip, while Upgrade and Retry show
        // text.
        hashButton.setToolTipText(Language.get("FIND_OUT_MORE"));
        http10Button.setToolTipText(Language.get("FIND_OUT_MORE"));
        overLimitButton.setText(Language.get("UPGRADE"));
        refusedUpdateRetryButton.setText(Language.get("RETRY"));

        hashButton.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/question.svg,16"));
        http10Button.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/question.svg,16"));
        overLimitButton.setIcon(ImageLoader.getImageIcon("images/svg/arrows/right.svg,16"));

        hashButton.addActionListener(this);
        http10Button.addActionListener(this);
        overLimitButton.addActionListener(this);
        refusedUpdateRetryButton.addActionListener(this);
    }

    /**
     * A null machine hides the three machine rows, and a null client hides the over-limit row. The
     * retry button's enabled state changes only when the machine has an ID. Otherwise it keeps the
     * state it had for the previous machine.
     */
    public void initFor(Machine machine, TechClient client) {
        this.machine = machine;
        this.techClient = client;

        if (machine != null) {
            hashPanel.setVisible(machine.isProblemHashMismatch());
            http10Panel.setVisible(machine.isProblemHTTP_1_0());
            refusedUpdatePanel.setVisible(machine.isProblemUpdateRefused());
            
            // For example, pressing Retry for machine A disables the button. initFor for machine B
            // enables it again, and a later initFor for A disables it because A is still in the
            // set.
            if(machine.getMachineID() != null) {
                refusedUpdateRetryButton.setEnabled(!retryRefusedUpdateMachineIDs.contains(machine.getMachineID()));
            }
        } else {
            hashPanel.setVisible(false);
            http10Panel.setVisible(false);
            refusedUpdatePanel.setVisible(false);
        }

        if (client != null) {
            overLimitPanel.setVisible(client.amOverMachineLimit());
        } else {
            overLimitPanel.setVisible(false);
        }


    }

    /**
     * Each branch matches one button by event source. Any other source does nothing.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == hashButton) {
            SHWebsiteURLUtil.launchTroubleShootingServerID();
        } else if (e.getSource() == http10Button) {
            SHWebsiteURLUtil.launchTroubleShootingHTTP10Page();
        } else if (e.getSource() == overLimitButton) {
            // The over-limit row is visible only after initFor received a non-null client, which
            // sets techClient. A version 2 business licence gets the enterprise popup, and any
            // other licence gets the business popup.
            if (techClient.getServerLicenses().isVersion2Business()) {
                TrialUtils.entUpgradeRequestPopup(SwingUtil.getRootPaneContainer(this), this, techClient);
            } else {
                TrialUtils.bizUpgradeRequestPopup(SwingUtil.getRootPaneContainer(this), this, techClient);
            }
        } else if (e.getSource() == refusedUpdateRetryButton) {
            try {
                // The ID is recorded and the button disabled on the event thread before the task
                // is queued, so further clicks cannot queue another retry.
                retryRefusedUpdateMachineIDs.add(machine.getMachineID());
                refusedUpdateRetryButton.setEnabled(false);
                // The ID and client are copied into finals, so the task uses the values from the
                // time of the click even if initFor changes the fields before it runs.
                final String machineID = machine.getMachineID();
                final TechClient client = techClient;
                // The request runs on the pool rather than the event thread. A failure is only
                // printed, and the button stays disabled.
                TechUi.TECH_THREAD_POOL.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            client.requestRefusedUpdateRetry(machineID);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } catch (Exception ex) {
                // Prints any failure that occurs while recording the ID or submitting the task.
                ex.printStackTrace();
            }
        }
    }

}
