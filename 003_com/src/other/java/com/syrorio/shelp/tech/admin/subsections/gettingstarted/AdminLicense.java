/*
 * Admin settings section that shows the server's installed licenses and lets an admin install,
 * remove, renew or buy them. initUI builds the panels, buttons and license table. setLicenses
 * stores a LicenseSet and calls updateLicenseUI, which shows either a table of all licenses
 * (multi-license mode) or a detail card for the first license with a support or trial summary, and
 * picks which buttons appear. Install and remove clicks start SaveLicenseThread or
 * RemoveLicenseThread, which change the server through the TechClient, fetch a new LicenseSet and
 * pass it back to setLicenses. setTechClient and initUI must run before setLicenses, because
 * updateLicenseUI and updateEnabled use the client, panels and table.
 */
package com.syrorio.shelp.tech.admin.subsections.gettingstarted;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.License;
import com.syrorio.shelp.proxy.LicenseSet;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.ClientFeatures;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.gstarted.SHWebsiteURLUtil;
import com.syrorio.shelp.tech.gstarted.TrialUtils;
import com.syrorio.shelp.util.PleaseWaitDialog;
import com.syrorio.utils.StreamUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

import utils.progtools.date.DateUtil;
import utils.site.transact.TrialUtil;
import utils.swing.SafeJFileChooser;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.components.RoundBorderPanel;
import utils.swing.components.SHJTable;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.LinePanel;
import utils.swing.renderers.AlignTableCellRendererWrapper;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;

public class AdminLicense extends SubSection implements ActionListener, ListSelectionListener {
    /**
     * Static and shared: the constructor sets it to the most recently constructed instance.
     */
    public static AdminLicense INSTANCE = null;
    /**
     * Stays null until setLicenses is called; updateLicenseUI and the cell renderer read it.
     */
    private LicenseSet licenses = null;
    private JButton addLicenseButton;
    private JButton updateButton;
    private JButton upgradeButton;
    private JButton purchaseButton;
    private JButton removeLicenseButton;
    private RoundBorderPanel licensesPanel;
    private JLabel licenseSummaryLabel1;
    private JLabel licenseSummaryLabel2;
    private LinePanel trialPanel;
    /**
     * Created only on the install path; both worker threads hide it afterwards if it exists.
     */
    private PleaseWaitDialog pleaseWaitDialog;
    private TechClient client;
    private JPanel cardsPanel;
    /**
     * Backing list for the table model. Table row indexes are used directly as indexes into this
     * list by the renderer, updateEnabled and the remove action.
     */
    private SimpleList<License> licenseList;
    private SHJTable table;
    private JPanel buttonsPanel;

    /**
     * Only registers the instance; all components are built later in initUI.
     */
    public AdminLicense() {
        INSTANCE = this;

    }

    /**
     * updateLicenseUI runs first because it refills licenseList, so updateEnabled then checks the
     * selection against the new rows.
     */
    public void setLicenses(LicenseSet licenses) {
        this.licenses = licenses;
        updateLicenseUI();
        updateEnabled();
    }

    /**
     * The method-name, header, alignment, min-width and max-width arrays are parallel, one entry
     * per column; index 5 is the support-until column that LicenseRenderer colors.
     */
    private void initLicenseTable() {
        TableStructure tableStructure = TableStructure.createTableStructure(License.class,
                new String[] {
                        "getName", "getCompany", "getEmail", "getSessions", "getLicenseTypeString", "getSupportFinishFormattedYMD"
                },
                new String[] {
                        Language.get("NAME"), Language.get("Company"), Language.get("EMAIL_ADDRESS"),
                        Language.get("SESSIONS"), Language.get("TYPE"), Language.get("SUPPORT_UNTIL")
                });
        // Shared by the cell structure and the header wrapper below, so each header lines up with
        // its cells.
        int[] alignment = new int[] {
                SwingConstants.LEFT, SwingConstants.LEFT, SwingConstants.LEFT, SwingConstants.CENTER, SwingConstants.CENTER, SwingConstants.RIGHT
        };
        tableStructure.setMinWidths(new int[] {
                150, 150, 100, 100, 100, 100
        });
        tableStructure.setMaxWidths(new int[] {
                -1, -1, -1, 150, 150, 150
        });
        tableStructure.setAlignment(alignment);
        licenseList = new SimpleList<>();
        table = new SHJTable();
        table.setRowHeight(SHStyle.ROW_HEIGHT);
        // Each selection change reaches valueChanged, which recomputes whether Remove is enabled.
        table.getSelectionModel().addListSelectionListener(this);
        SimpleTableModel tableModel = new SimpleTableModel(licenseList, tableStructure);
        tableModel.assignToTable(table);
        // The wrappers keep the table's own Object and Integer renderers and change only the text
        // color.
        table.setDefaultRenderer(Object.class, new LicenseRenderer(table.getDefaultRenderer(Object.class)));
        table.setDefaultRenderer(Integer.class, new LicenseRenderer(table.getDefaultRenderer(Integer.class)));
        JTableHeader header = table.getTableHeader();
        header.setDefaultRenderer(new AlignTableCellRendererWrapper(header.getDefaultRenderer(), alignment));
        header.setReorderingAllowed(false);
    }

    /**
     * Colors a cell from its license. The support-until column turns red when the license is
     * expired or out of support, whether or not the row is selected. Otherwise unselected rows are
     * grey when the set does not count the license as active, and use the normal table color when
     * it does. Selected rows use the selection color. A color is set on every call because the
     * renderer component is reused from cell to cell.
     */
    class LicenseRenderer extends DefaultTableCellRenderer {
        private final TableCellRenderer defaultRenderer;

        public LicenseRenderer(TableCellRenderer defaultRenderer) {
            this.defaultRenderer = defaultRenderer;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component component = defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // The view row is used as an index into licenseList; no sorter is installed, so the
            // two orders match.
            License license = licenseList.get(row);
            if (column == 5 && (license.isExpired() || license.isOutOfSupport())) {
                component.setForeground(SHStyle.ERROR_TEXT_COLOR);
            } else
                if (!isSelected) {
                    if (!licenses.isActiveLicense(license)) {
                        component.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
                    } else {
                        component.setForeground(UIManager.getColor("Table.foreground"));
                    }
                } else {
                    component.setForeground(UIManager.getColor("Table.selectionForeground"));
                }

            return component;
        }
    }

    @Override
    protected void initUI() {
        // The root grid has three rows: the licenses panel, the button column and a filler panel.
        rootComponent.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 3, 3));
        GridBagLayout masterLayout = new GridBagLayout();
        rootComponent.setLayout(masterLayout);
        licenseSummaryLabel1 = new JWrapLabel();
        licenseSummaryLabel1.setHorizontalAlignment(JLabel.CENTER);
        licenseSummaryLabel2 = new JWrapLabel();
        licenseSummaryLabel2.setHorizontalAlignment(JLabel.CENTER);
        trialPanel = new LinePanel(FlowLayout.LEFT, true, false);
        trialPanel.setOpaque(false);
        licensesPanel = new RoundBorderPanel(Language.get("ADMIN_LICENSE_TITLE"));
        GridBagLayout licenseLayout = new GridBagLayout();
        licensesPanel.setLayout(licenseLayout);
        cardsPanel = new JPanel(new GridLayout(1, 1));
        cardsPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        // Row 0 of the licenses panel. It holds whichever view updateLicenseUI puts in: the
        // table's scroll pane, the detail card or the no-license label.
        licenseLayout.setConstraints(cardsPanel, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new ScaledInsets(0, 0, 5, 0), 0, 0));
        licenseLayout.setConstraints(licenseSummaryLabel1, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new ScaledInsets(10, 0, 5, 0), 0, 0));
        licenseLayout.setConstraints(licenseSummaryLabel2, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new ScaledInsets(10, 0, 5, 0), 0, 0));
        licenseLayout.setConstraints(trialPanel, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new ScaledInsets(10, 0, 5, 0), 0, 0));
        licensesPanel.add(cardsPanel);
        licensesPanel.add(licenseSummaryLabel1);
        licensesPanel.add(licenseSummaryLabel2);
        licensesPanel.add(trialPanel);
        addLicenseButton = new JButton(Language.get("LIC_INSTALL"), ImageLoader.getImageIcon("images/svg/general/add.svg,16"));
        removeLicenseButton = new JButton(Language.get("LIC_REMOVE"), ImageLoader.getImageIcon("images/svg/general/remove.svg,16"));
        updateButton = new JButton(Language.get("RENEW_SUPPORT"), ImageLoader.getImageIcon("images/svg/commerce/basket-add.svg,16"));
        upgradeButton = new JButton(Language.get("INCREASE_SESSION_COUNT"), ImageLoader.getImageIcon("images/svg/commerce/basket-add.svg,16"));
        purchaseButton = new JButton(Language.get("PURCHASE_LICENSE"), ImageLoader.getImageIcon("images/svg/commerce/basket-add.svg,16"));
        // Gives the four named buttons one common width so they line up in the column; the Remove
        // button is left at its own size.
        SwingUtil.setSizesToWidest(new JComponent[] {
                purchaseButton, upgradeButton, updateButton, addLicenseButton
        });
        // A single-column grid that stacks the visible buttons with a scaled 10-pixel gap.
        buttonsPanel = new JPanel(new GridLayout(-1, 1, 0, QuaneVikLookAndFeel.scale(10)));
        // Starts empty; updateLicenseUI chooses the buttons once licenses are known.
        initButtonsPanel(false, false, false, false, false);
        JPanel paddy = new JPanel();
        int YY = 0;
        // Adding all the blocks to the main layout
        masterLayout.setConstraints(licensesPanel,
                new GridBagConstraints(0, YY++, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0), 0,
                        0));

        masterLayout.setConstraints(buttonsPanel,
                new GridBagConstraints(0, YY++, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(10, 10, 0, 0), 0,
                        0));

        // The filler's vertical weight of 1000 against 1.0 for the other rows gives it nearly all
        // the extra height, which keeps the licenses panel and buttons at the top.
        masterLayout.setConstraints(paddy,
                new GridBagConstraints(0, YY++, 2, 1, 1.0, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new ScaledInsets(10, 0, 0, 0), 0, 0));

        rootComponent.add(licensesPanel);
        rootComponent.add(buttonsPanel);
        rootComponent.add(paddy);
        addLicenseButton.addActionListener(this);
        updateButton.addActionListener(this);
        upgradeButton.addActionListener(this);
        purchaseButton.addActionListener(this);
        removeLicenseButton.addActionListener(this);
        // The table is created here, at the end of initUI, so it exists before any setLicenses
        // call.
        initLicenseTable();
    }

    /**
     * Rebuilds the column from scratch in a fixed order: add, remove, renew, increase sessions,
     * purchase. revalidate and repaint are needed because the container's children change after it
     * may already be on screen.
     */
    private void initButtonsPanel(boolean showAdd, boolean showRemove, boolean showUpdate, boolean showUpgrade, boolean showPurchase) {
        buttonsPanel.removeAll();
        if (showAdd)
            buttonsPanel.add(addLicenseButton);
        if (showRemove)
            buttonsPanel.add(removeLicenseButton);
        if (showUpdate)
            buttonsPanel.add(updateButton);
        if (showUpgrade)
            buttonsPanel.add(upgradeButton);
        if (showPurchase)
            buttonsPanel.add(purchaseButton);
        buttonsPanel.revalidate();
        buttonsPanel.repaint();
    }

    /**
     * Adds one title and value row at grid row Y. Both labels get the preferred width of the wider
     * one, so the two columns split evenly. For example, a title 80px wide and a value 120px wide
     * both become 120px. The grey title sits on the east side of its cell, next to the value.
     */
    private void addLicenseLine(int Y, GbPanel parent, String title, String value) {
        JLabel titleLabel = new JLabel(title + "  ");
        titleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        JLabel valueLabel = new JLabel("  " + value);
        titleLabel.setHorizontalAlignment(JLabel.RIGHT);
        int height = titleLabel.getPreferredSize().height;
        int maxWidth = Math.max(titleLabel.getPreferredSize().width, valueLabel.getPreferredSize().width);
        titleLabel.setPreferredSize(new Dimension(maxWidth, height));
        valueLabel.setPreferredSize(new Dimension(maxWidth, height));
        parent.add(titleLabel, 0, Y, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
        parent.add(valueLabel, 1, Y, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
    }

    /**
     * Returns the number as text below the threshold and the localized unlimited word at or above
     * it. For example, (5, 100) gives "5" and (100, 100) gives the unlimited text.
     */
    public String getAmountOrUnlimited(int amount, int unlimitedAmount) {
        if (amount < unlimitedAmount) {
            return amount + "";
        } else {
            return Language.get("UNLIMITED");
        }
    }

    /**
     * Clears the card area, then takes one of three branches: no licenses, multi-license table, or
     * single-license card. After that it rebuilds the trial panel and resets the border title.
     */
    public void updateLicenseUI() {
        cardsPanel.removeAll();
        boolean haveLicense = false;
        if (licenses != null && licenses.size() > 0) {
            haveLicense = true;
            // Multi-license mode hides the summaries and shows only Add and Remove. The table is
            // filled and wrapped in a fixed-height scroll pane.
            if (ClientFeatures.multiLicense) {
                licenseSummaryLabel1.setVisible(false);
                licenseSummaryLabel2.setVisible(false);
                trialPanel.setVisible(false);

                initButtonsPanel(true, true, false, false, false);
                updateLicenseTable();
                // A new scroll pane is made on each call; cardsPanel was cleared above, so only
                // one is ever shown.
                JScrollPane pane = new JScrollPane(table);
                SwingUtil.setHeight(pane, QuaneVikLookAndFeel.scale(300));
                cardsPanel.add(pane);
            } else {
                // Single-license mode shows the first license's details, then a summary chosen
                // from the trial and support state of the whole set.
                initCardsPanel();
                if (haveLicense) {
                    boolean isTrial = licenses.isTrial();
                    if (isTrial) {
                        StringBuilder trialExpires = new StringBuilder();
                        // If the trial expiry is 0 or less, no text is added, so the label shows
                        // red but empty.
                        if (licenses.getTrialExpiry() > 0) {
                            long days = DateUtil.getDaysBetween(System.currentTimeMillis(), licenses.getTrialExpiry());
                            // -1 from the day count is shown as expired. Any other value is
                            // printed as a count, for example "expires in 12 days."
                            if (days == -1) {
                                trialExpires.append(Language.get("ADMIN_LICENSE_TRIAL_EXPIRED"));
                            } else {
                                trialExpires.append(Language.get("ADMIN_LICENSE_EXPIRES_IN")).append(" ").append(days).append(" ").append(Language.get("ADMIN_LICENSE_EXPIRES_DAYS")).append(".");
                            }
                        }
                        licenseSummaryLabel1.setForeground(SHStyle.ERROR_TEXT_COLOR);
                        // The "<html>" prefix makes the label render its text as HTML.
                        licenseSummaryLabel1.setText("<html>" + trialExpires.toString());

                        // Trial: offer installing a license or purchasing one.
                        initButtonsPanel(true, false, false, false, true);
                    } else {
                        // In support: a green message, the oldest support end date in the long
                        // locale format, and Add plus increase-sessions. Out of support: a red
                        // message and Add, renew and increase-sessions.
                        boolean inSupport = !licenses.isOutOfSupport();
                        if (inSupport) { // still in support
                            Date endOfSupportDate = new Date(licenses.getOldestSupportFinishedDate());
                            licenseSummaryLabel1.setText(Language.get("LICENSE_SUPPORT_OK"));
                            licenseSummaryLabel1.setForeground(Color.green.darker().darker());
                            licenseSummaryLabel2.setVisible(true);
                            licenseSummaryLabel2.setText(Language.get("LICENSE_MAINTENANCE") + " " + DateFormat.getDateInstance(DateFormat.LONG).format(endOfSupportDate) + ".");
                            initButtonsPanel(true, false, false, true, false);
                        } else {
                            licenseSummaryLabel1.setText(Language.get("LICENSE_SUPPORT_FINISHED"));
                            licenseSummaryLabel1.setForeground(SHStyle.ERROR_TEXT_COLOR);
                            licenseSummaryLabel2.setVisible(true);
                            licenseSummaryLabel2.setText(Language.get("LICENSE_MAINTENANCE_UPDATE"));
                            initButtonsPanel(true, false, true, true, false);
                        }
                    }
                } else {
                    initButtonsPanel(true, false, false, false, true);
                }
            }
        } else {
            // No licenses: only this label is shown. The summary labels and buttons keep whatever
            // state the previous call left them in.
            JLabel label = new JLabel(Language.get("ADMIN_NO_LICENSE"));
            label.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
            cardsPanel.add(label);
        }

        String licenseSource = null;
        // If the lookup fails, licenseSource stays null and that null is passed to the upgrade
        // button below.
        try {
            licenseSource = client.getLicenseSource();
        } catch (Exception e) {
            // the license source is optional
        }
        // Now show the trial info

        trialPanel.removeAll();
        // The trial panel is rebuilt on every call from the list of features currently in trial.
        TrialUtil tu = TrialUtils.getTU();
        ArrayList<String> feats = tu.getTrialledFeatures();
        for (String feat : feats) {
            System.out.println("[Trial] Feature: " + feat);

            // Only the business feature gets a row, and only when the set holds neither a version
            // 2 business nor a version 2 enterprise license; other features are just logged.
            if (feat.equals(TrialUtil.FEATURE_BIZ)) {
                if (!licenses.isVersion2Business() && !licenses.isVersion2Enterprise()) {
                    JPanel tmp = new JPanel();
                    tmp.setLayout(new ScaledFlowLayout());
                    tmp.setOpaque(false);

                    String text = Language.get("MANAGEMENT_TRIAL_IN", tu.trialDaysLeft(feat));

                    // Once the trial has ended, the in-trial text is replaced with the
                    // finished-trial text.
                    if (tu.hasTrialEnded(feat)) {
                        // expired
                        text = Language.get("MANAGEMENT_TRIAL_DONE", tu.trialDaysLeft(feat));
                    }

                    JLabel desc = new JLabel(text, JLabel.CENTER);
                    JButton buy = TrialUtils.getUpgradeButton(Language.get("TRIAL_INFO_UPGRADE"), licenseSource);
                    tmp.add(desc);
                    tmp.add(buy);
                    trialPanel.add(tmp);
                }
            } else {
                System.out.println("***Unhandled feature in AdminLicense pane: " + feat);
            }
        }

        // This runs after the branches above, so it decides the final visibility, in multi-license
        // mode too. It depends only on whether any feature is in trial, even if no row was added.
        if (feats.size() > 0) {
            trialPanel.setVisible(true);
        } else {
            trialPanel.setVisible(false);
        }

        // Resets the licenses panel border to the localized title on each refresh.
        setBorderTitle();
    }

    /**
     * Replaces the list contents with the current set. The finally block closes the batch even if
     * iteration throws.
     */
    private void updateLicenseTable() {
        licenseList.startBatch();
        try {
            licenseList.clear();
            for (License license : licenses) {
                licenseList.add(license);
            }
        } finally {
            licenseList.endBatch();
        }
    }

    /**
     * Builds the detail card from the first license only. Each optional field is shown only when
     * non-null and non-empty, and Y increases only for added rows, so skipped fields leave no
     * gaps.
     */
    private void initCardsPanel() {
        License license = licenses.getFirstLicense();

        // Current license panel
        GbPanel currentLicensePanel = new GbPanel();
        currentLicensePanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        String product = "SimpleSuite";
        String name = license.getName();
        String company = license.getCompany();

        String date = license.getSupportStartFormattedYMD();
        String expiry = license.getExpiryFormattedYMD();

        // Trial licenses show "No" for commercial use and others show "Yes". The string is never
        // empty, so this row always appears.
        String commercialUse = license.isTrial() ? "false" : "true";
        String sessions = license.getSessions() + "";
        String notes = license.getNotes();
        String type = "";
        int demoAttendees = license.getDemoAttendees();
        int Y = 0;

        if (name != null && name.length() != 0)
            addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_NAME"), name);
        if (company != null && company.length() != 0)
            addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_COMPANY"), company);
        if (sessions != null && sessions.length() != 0)
            addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_SESSIONS"), sessions);
        if (date != null && date.length() != 0)
            addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_DATE"), date);
        if (product != null && product.length() != 0)
            addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_PRODUCT"), product);
        // The checks run in order (v2 enterprise, v2 business, v2 standard, v1 management), and
        // the first match names the plan. A license matching none is shown as standard P1.
        if (license.isVersion2Enterprise()) {
            addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_PLAN"), Language.get("LIC_PLAN_ENT") + " (P2)");
        } else if (license.isVersion2Business()) {
            addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_PLAN"), Language.get("LIC_PLAN_BIZ") + " (P2)");
        } else if (license.isVersion2Standard()) {
            addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_PLAN"), Language.get("LIC_PLAN_STD") + " (P2)");
        } else if (license.allowsV1Management()) {
            addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_PLAN"), Language.get("LIC_PLAN_MGMT") + " (P1)");
        } else {
            addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_PLAN"), Language.get("LIC_PLAN_STD") + " (P1)");
        }

        if (type != null && type.length() != 0)
            addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_TYPE"), type);
        if (expiry != null && expiry.length() != 0)
            addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_EXPIRY"), expiry);
        if (commercialUse != null && commercialUse.length() != 0)
            addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_COMMERCIALUSE"),
                    Boolean.parseBoolean(commercialUse) ? Language.get("YES") : Language.get("NO"));
        if (notes != null && notes.length() != 0)
            addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_NOTES"), notes);
        // Counts of 1,000,000 or more are shown as unlimited; for example, 25 shows "25".
        if (demoAttendees >= 1_000_000)
            addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_DEMO_ATTENDEES"), Language.get("UNLIMITED"));
        else
            addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_DEMO_ATTENDEES"), "" + demoAttendees);
        cardsPanel.add(currentLicensePanel);
    }

    /**
     * Sends each button click to its action: remove, install, purchase page, account page, or the
     * update helper.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource().equals(removeLicenseButton)) {
            int selectedRow = table.getSelectedRow();
            // Removes the license in the selected table row; updateEnabled decides when this
            // button can be clicked.
            new RemoveLicenseThread(licenseList.get(selectedRow)).start();
        } else if (e.getSource().equals(addLicenseButton)) {
            File licenseFile = SafeJFileChooser.pickFile(rootComponent, new String[] {
                "txt"
            });
            if (licenseFile != null) {
                try {
                    FileInputStream fin = new FileInputStream(licenseFile);
                    // The whole file is read as ISO-8859-1 text, and the stream is closed before
                    // the work starts. The dialog is created before the thread starts, so the
                    // thread can hide it.
                    String licenseData = StreamUtils.readAllAsStringISO88951(fin);
                    fin.close();
                    pleaseWaitDialog = new PleaseWaitDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("PLEASE_WAIT_TITLE"),
                            Language.get("PLEASE_WAIT_SAVING_LICENSE"));
                    new SaveLicenseThread(licenseData).start();
                } catch (Throwable t) {
                    t.printStackTrace();
                    if (pleaseWaitDialog != null)
                        pleaseWaitDialog.setVisible(false);
                }
            }
        } else if (e.getSource() == purchaseButton) {
            SHWebsiteURLUtil.launchBuyPage();
        } else if (e.getSource() == upgradeButton) {
            try {
                SHWebsiteURLUtil.launchAccountPage();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } else if (e.getSource() == updateButton) {
            // Renew support opens the same account page as the increase-sessions button.
            showUpdateInBrowser(client);
        }
    }

    /**
     * Static so other code can open the account page; failures are printed and not passed on.
     */
    public static void showUpdateInBrowser(TechClient client) {
        try {
            SHWebsiteURLUtil.launchAccountPage();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    private void setBorderTitle() {
        licensesPanel.setBorderText(Language.get("ADMIN_LICENSE_TITLE"));
    }

    /**
     * Skips events sent while the selection is still changing and reacts only to the final one.
     */
    public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting())
            return;
        updateEnabled();
    }

    /**
     * Remove is disabled when nothing is selected or when at most one license is listed. For a
     * selected license still in support, it is enabled only if at least two listed licenses are in
     * support, so the last supported license cannot be removed. For example, with three licenses
     * and one in support, selecting that one disables Remove; an out-of-support selection always
     * enables it.
     */
    private void updateEnabled() {
        int selectedLicenseRow = table.getSelectedRow();
        if (selectedLicenseRow == -1) {
            removeLicenseButton.setEnabled(false);
            return;
        }
        License selectedLicense = licenseList.get(selectedLicenseRow);
        if (licenseList.size() <= 1) {
            removeLicenseButton.setEnabled(false);
            return;
        }
        boolean isActive = !selectedLicense.isOutOfSupport();
        if (isActive) {
            int activeCount = 0;
            for (License license : licenseList) {
                if (!license.isOutOfSupport()) {
                    activeCount++;
                }
            }
            if (activeCount >= 2) {
                removeLicenseButton.setEnabled(true);
            } else {
                removeLicenseButton.setEnabled(false);
            }
        } else {
            removeLicenseButton.setEnabled(true);
        }
    }

    /**
     * Uploads the license text, fetches the server configuration into a new LicenseSet, shows it
     * with setLicenses, then updates server management. On any exception the error text defaults
     * to the invalid-license message.
     */
    class SaveLicenseThread extends Thread {
        private String data;

        public SaveLicenseThread(String licenseData) {
            data = licenseData;
        }

        public void run() {
            String error = null;
            try {
                client.putServerLicense(data);
                LicenseSet licenseSet = new LicenseSet();
                client.fetchServerConfiguration(null, licenseSet);
                setLicenses(licenseSet);
                client.updateServerManagement();
            } catch (Exception e) {
                error = Language.get("FAILED_LICENSE_INVALID");
                e.printStackTrace();
                String message = e.getMessage();
                if (message != null) {
                    // The exception message is searched for known keys in order, and the first
                    // match picks the localized reason.
                    if (message.contains("VALID_LICENSE_EXPIRED")) {
                        error = Language.get("VALID_LICENSE_EXPIRED");
                    } else if (message.contains("LICENSE_ALREADY_EXISTS")) {
                        error = Language.get("LICENSE_ALREADY_EXISTS");
                    } else if (message.contains("GETTING_STARTED_OLD_TITLE")) {
                        error = Language.get("GETTING_STARTED_OLD_TITLE");
                    }
                }
            }
            if (pleaseWaitDialog != null)
                pleaseWaitDialog.setVisible(false);
            if (error != null) {
                // The shown text is the general failure message, a blank line, then the specific
                // reason.
                String htmlError = Language.get("FAILED_SAVE_LICENSE_MSG") + "\n\n" + error;
                SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), htmlError, Language.get("FAILED_SAVE_TITLE"),
                        ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
            }
        }
    }

    /**
     * Removes a license by its v2 ID, then refreshes the view the same way SaveLicenseThread does.
     * Exceptions are printed to the console.
     */
    class RemoveLicenseThread extends Thread {
        private License license;

        public RemoveLicenseThread(License license) {
            this.license = license;
        }

        @Override
        public void run() {
            String htmlError = null;
            try {
                client.removeServerLicense(license.getV2LicenseID());
                LicenseSet licenseSet = new LicenseSet();
                client.fetchServerConfiguration(null, licenseSet);
                setLicenses(licenseSet);
                client.updateServerManagement();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (pleaseWaitDialog != null)
                pleaseWaitDialog.setVisible(false);
            if (htmlError != null) {
                htmlError = Language.get("REMOVE_LIC_ERROR") + "\n\n" + htmlError;
                SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), htmlError, Language.get("FAILED_REMOVE_TITLE"),
                        ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
            }
        }
    }

    @Override
    public void setTechClient(TechClient client) {
        this.client = client;
    }

    @Override
    public String getTitle() {
        return Language.get("ADMIN_LICENSE");
    }

    /**
     * Does nothing: license changes go straight to the server through the client, not through
     * ServerConfig.
     */
    @Override
    public void loadFrom(ServerConfig config) {

    }

    @Override
    public void saveTo(ServerConfig config) {

    }

    @Override
    public boolean insertDefaultPadding() {
        return false;
    }

}
