/*
 * Builds the white server overview panel: a logo spanning three rows beside a large version title,
 * a build-date line and a row of buttons. The button row is rebuilt in place. It shows a buy
 * button beside the backup button when setLicense finds a trial licence, and otherwise the backup
 * button plus, when the SH OEM flag is set, an update-check button. One ActionListener serves all
 * three buttons by comparing the event source. setTechClient must run before the update check is
 * clicked, since the client is handed to the dialog.
 */
package com.syrorio.shelp.tech.admin;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.License;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.SHUpdateCheckDialog;
import com.syrorio.shelp.tech.gstarted.SHWebsiteURLUtil;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.progtools.date.DateUtil;
import utils.swing.SwingUtil;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

public class AdminServerVersion implements ActionListener {


    //UI
    private JPanel rootComponent = new JPanel();
    private JButton checkForUpdatesButton;
    private JButton showBackupButton;
    private JButton buyLicenseButton;
    private JLabel currentVersionLabel;
    private GbPanel checkForUpdatesPanel;
    private License license;

    //remote interface
    private TechClient client;
    private AdminPanel adminPanel;


    public JPanel getRootComponent() {
        return rootComponent;
    }

    /**
     * initUI runs before adminPanel is assigned; it only builds components, and adminPanel is
     * first read in actionPerformed.
     */
    public AdminServerVersion(AdminPanel adminPanel) {
        initUI();
        this.adminPanel = adminPanel;
    }

    public void setTechClient(TechClient client) {
        this.client = client;
    }

    public void initUI() {


        //Create the top panel containing the version number and check for updates button
        rootComponent.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));
        rootComponent.setBackground(Color.white);
        GbPanelWrapper updateWrapper = new GbPanelWrapper(rootComponent,
            new Insets(3, 3, 3, 3));
        JLabel images = new JLabel(
            ImageLoader.getImageIcon("images/svg/logos/quanevik-blue.svg,96"));
        SwingUtil.setHeight(images, QuaneVikLookAndFeel.scale(100));
        JLabel currentBuildLabel = new JLabel(Language.get("ADMIN_SERVER_OVERVIEW_BUILD")
            + ": " + Version.getBuildDate());
        currentBuildLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        checkForUpdatesButton = new JButton(Language.get("ADMIN_SERVER_OVERVIEW_CHECK_FOR_UPDATES"));
        showBackupButton = new JButton(Language.get("ADMIN_BACKUP_TITLE"));
        buyLicenseButton = new JButton(Language.get("PURCHASE_LICENSE"));

        SHButtonUI.makeButtonBlue(buyLicenseButton);
        checkForUpdatesPanel = new GbPanel(new ScaledInsets(5, 5, 5, 5));
        checkForUpdatesPanel.setBackground(Color.white);
        // Starts in the non-trial layout; setLicense may switch it to the buy layout.
        showCheckForUpdates();

        // No licence is known yet, so the title is built without any trial suffix.
        currentVersionLabel = new JLabel(getServerVersionText(false, -1));
        currentVersionLabel.setFont(currentVersionLabel.getFont().deriveFont(QuaneVikLookAndFeel.scale(18f)));

        // Row counter: the logo sits at column 0, row 0, spanning three rows, while the title,
        // build line and button row fill rows 0, 1 and 2 of column 1.
        int Y = 0;

        updateWrapper.add(images, 0,
            Y, 1, 3, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 8, 3, 7));

        updateWrapper.add(currentVersionLabel, 1, Y++, 3, 1, 1, 0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        updateWrapper.add(currentBuildLabel, 1, Y++, 3, 1, 1, 0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 20, 3));

        updateWrapper.add(checkForUpdatesPanel, 1, Y++, 3, 1, 1, 0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0));

        showBackupButton.addActionListener(this);
        checkForUpdatesButton.addActionListener(this);
        buyLicenseButton.addActionListener(this);

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == checkForUpdatesButton) {
            SHUpdateCheckDialog dialog = new SHUpdateCheckDialog(
                SwingUtil.getRootPaneContainer(rootComponent), new SHUpdateCheckDialog.UpdateCheckPane(client), client);
            dialog.showDialog();
        } else if (e.getSource() == showBackupButton) {
            adminPanel.switchToBackupSection();
        } else if (e.getSource() == buyLicenseButton) {
            SHWebsiteURLUtil.launchBuyPage();
        }
    }

    /**
     * Swaps the row to buy plus backup; the last button gets weightx 1 so it takes the spare width
     * and the pair stays left-aligned.
     */
    private void showBuyButton() {
        checkForUpdatesPanel.removeAll();

        checkForUpdatesPanel.add(buyLicenseButton, 0, 0, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE);

        checkForUpdatesPanel.add(showBackupButton, 1, 0, 1, 1, 1, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE);

        // removeAll and add change the children, so revalidate and repaint are needed for the new
        // row to be laid out and drawn.
        checkForUpdatesPanel.revalidate();
        checkForUpdatesPanel.repaint();
    }

    private void showCheckForUpdates() {
        checkForUpdatesPanel.removeAll();

        if (OemBranding.OEM_IS_SH) {
            checkForUpdatesPanel.add(showBackupButton, 0, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE);

            checkForUpdatesPanel.add(checkForUpdatesButton, 1, 0, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE);
        } else {
            // With only one button, that button takes the weight so it stays at the left edge.
            checkForUpdatesPanel.add(showBackupButton, 0, 0, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE);
        }
        checkForUpdatesPanel.revalidate();
        checkForUpdatesPanel.repaint();
    }


    /**
     * Returns HTML: the application name, the server label and the version, followed by a red
     * Trial note when isTrial is set. The day count is added only when positive: 5 gives Trial (5,
     * plural days text, remaining text), 1 uses the singular unit, and 0 or -1 gives plain Trial.
     */
    private String getServerVersionText(boolean isTrial, long daysTillExpire) {
        String title = "<html>" + ClientBranding.get().getApplicationName(false) + " "
            + Language.get("ADMIN_SERVER") + " " + Version.getExtendedUserFacing();
        if (isTrial) {
            title += " - <font color=\"#E84849\">Trial";
            if (daysTillExpire > 0) {
                if (daysTillExpire > 1) {
                    title += " (" + daysTillExpire + " "
                        + Language.get("UNIT_DAYS") + " "
                        + Language.get("REMAINING") + ")";
                } else if (daysTillExpire == 1) {
                    title += " (" + daysTillExpire + " "
                        + Language.get("UNIT_DAY") + " "
                        + Language.get("REMAINING") + ")";
                }
            }
            title += "</font>";
        }
        return title;
    }


    /**
     * Public and static, so every instance and any other caller share one formatter; expiry
     * strings are expected as year/month/day.
     */
    public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

    /**
     * A null licence counts as a trial. For a trial licence, the expiry date is parsed and, if it
     * is still in the future, turned into a day count; an expired trial keeps -1, so only Trial is
     * shown. Any Throwable while reading the licence prints a trace and falls back to the
     * non-trial layout.
     */
    public void setLicense(License lic) {
        this.license = lic;
        long daysTillExpire = -1;
        boolean isTrial;
        if (this.license == null) {
            isTrial = true;
        } else {
            try {
                isTrial = this.license.isTrial();
                if (isTrial) {
                    String expiryDate = license.getExpiryFormattedYMD();

                    Date expiry = sdf.parse(expiryDate);

                    boolean hasExpired = System.currentTimeMillis() > expiry.getTime();

                    if (!hasExpired) {
                        daysTillExpire = DateUtil.getDaysBetween(System.currentTimeMillis(), expiry.getTime());
                    }
                }


            } catch (Throwable t) {
                t.printStackTrace();
                isTrial = false;
            }
        }

        if (isTrial) {
            showBuyButton();
        } else {
            showCheckForUpdates();
        }
        currentVersionLabel.setText(getServerVersionText(isTrial, daysTillExpire));

    }

    /**
     * Switches the backup button between the red and normal button styles and repaints it so the
     * change shows at once.
     */
    public void setBackupButtonRed(boolean b) {
        if (b) {
            SHButtonUI.makeButtonRed(showBackupButton);
        } else {
            SHButtonUI.makeButtonNormal(showBackupButton);
        }

        showBackupButton.repaint();
    }
}
