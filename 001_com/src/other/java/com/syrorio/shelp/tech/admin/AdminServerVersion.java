/*
 * Builds the server overview panel: a logo, the product name and version as a large title, the
 * build date, and a row of buttons beneath them. The constructor lays everything out through
 * initUI and starts with the update-check layout and no trial suffix. licenseChanged decides trial
 * status and remaining days from a LicenseSet, then swaps the button row and rewrites the title.
 * Button clicks go through actionPerformed to an update-check dialog built with the client given
 * by setTechClient, to the owning AdminPanel's backup section, or to the purchase page.
 */
package com.syrorio.shelp.tech.admin;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.LicenseSet;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.gstarted.SHWebsiteURLUtil;
import com.syrorio.shelp.tech.utils.SHUpdateCheckDialog;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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

public class AdminServerVersion implements ActionListener{

	private JPanel rootComponent = new JPanel();
	private JButton checkForUpdatesButton, showBackupButton, buyLicenseButton;
	private JLabel currentVersionLabel;
	private GbPanel checkForUpdatesPanel;
	private LicenseSet licenseSet;
	private TechClient client;

	private AdminPanel adminPanel;
	
	public JPanel getRootComponent() {
		return rootComponent;
	}
	
	/**
	 * initUI runs before adminPanel is assigned; this works because adminPanel is only read in
	 * actionPerformed, after a click.
	 */
	public AdminServerVersion(AdminPanel adminPanel) {
		initUI();
		this.adminPanel = adminPanel;
	}
	
	public void setTechClient(TechClient client) {
		this.client = client;
	}

	public void initUI() {

		rootComponent.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));
		rootComponent.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);

		GbPanelWrapper updateWrapper = new GbPanelWrapper(rootComponent, new ScaledInsets(3,3,3,3));

		JLabel images = new JLabel(ImageLoader.getImageIcon(TechnicianIcons.SH_BLUE_96));

		SwingUtil.setHeight(images, QuaneVikLookAndFeel.scale(100));

		JLabel currentBuildLabel = new JLabel(Language.get("ADMIN_SERVER_OVERVIEW_BUILD") + ": " + Version.getBuildDate());
		currentBuildLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

		checkForUpdatesButton = new JButton(Language.get("ADMIN_SERVER_OVERVIEW_CHECK_FOR_UPDATES"));
		showBackupButton = new JButton(Language.get("ADMIN_BACKUP_TITLE"));

		buyLicenseButton = new JButton(Language.get("PURCHASE_LICENSE"));
		SHButtonUI.makeButtonBlue(buyLicenseButton);

		checkForUpdatesPanel = new GbPanel(new ScaledInsets(5,5,5,5));
		checkForUpdatesPanel.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
		
		// Fills the button row before any licence is known, so the panel first appears in the
		// non-trial layout.
		showCheckForUpdates();
		
		// isTrial false and -1 days give a title with no trial suffix until licenseChanged
		// rewrites it.
		currentVersionLabel = new JLabel(getServerVersionText(false, -1));
		currentVersionLabel.setFont(currentVersionLabel.getFont().deriveFont(QuaneVikLookAndFeel.scale(18f)));

		int Y = 0;
		// The image spans rows 0 to 2 in column 0; Y is not incremented here, so the title, build
		// line and button row stack in rows 0, 1 and 2 beside it in columns 1 to 3.
		updateWrapper.add(images,                 0, Y, 1,3, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE,       new ScaledInsets(3,8,3,7));
		updateWrapper.add(currentVersionLabel,    1, Y++, 3,1, 1,0,  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		updateWrapper.add(currentBuildLabel,      1, Y++, 3,1, 1,0,  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0,3,20,3));
		updateWrapper.add(checkForUpdatesPanel,  1, Y++, 3, 1, 1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0,0,0,0));


		showBackupButton.addActionListener(this);
		checkForUpdatesButton.addActionListener(this);
		buyLicenseButton.addActionListener(this);
		
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {

		// Sources are compared by identity against the three buttons that initUI registered this
		// listener on.
		if(e.getSource() == checkForUpdatesButton) {
			SHUpdateCheckDialog dialog = new SHUpdateCheckDialog(SwingUtil.getRootPaneContainer(rootComponent), client);
			dialog.showDialog();
		} else if(e.getSource() == showBackupButton) {
			adminPanel.switchToBackupSection();
		} else if(e.getSource() == buyLicenseButton) {
			SHWebsiteURLUtil.launchBuyPage();
		}
		
	}
	
	
	/**
	 * removeAll comes first so repeated licence changes don't pile up buttons; revalidate and
	 * repaint are needed because the children change after the panel may already be shown.
	 */
	private void showBuyButton() {
		checkForUpdatesPanel.removeAll();
		checkForUpdatesPanel.add(buyLicenseButton,             0, 0, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		checkForUpdatesPanel.add(showBackupButton,              1, 0, 1,1, 1,0,  GridBagConstraints.WEST, GridBagConstraints.NONE);
		checkForUpdatesPanel.revalidate();
		checkForUpdatesPanel.repaint();
	}
	
	private void showCheckForUpdates() {
		checkForUpdatesPanel.removeAll();
		// The update-check button is added only when OEM_IS_SH is set; otherwise the backup button
		// sits alone and takes the spare width (weightx 1).
		if(OemBranding.OEM_IS_SH) {
			checkForUpdatesPanel.add(showBackupButton,              0, 0, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE);
			checkForUpdatesPanel.add(checkForUpdatesButton,         1, 0, 1,1, 1,0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		} else {
			checkForUpdatesPanel.add(showBackupButton,              0, 0, 1,1, 1,0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		}
		checkForUpdatesPanel.revalidate();
		checkForUpdatesPanel.repaint();
	}
	
	/**
	 * Example: isTrial true with 5 days gives "<name> <server> <version> - Trial (5 days
	 * remaining)" in red, 1 gives the singular unit, and 0 or -1 gives just "Trial". The leading
	 * html tag makes JLabel render the font colour.
	 */
	private String getServerVersionText(boolean isTrial, long daysTillExpire) {
		String title = "<html>" + ClientBranding.get().getApplicationName(false) + " " + Language.get("ADMIN_SERVER") + " " + Version.getExtendedUserFacing();
		if(isTrial) {
			title += " - <font color=\"#E84849\">Trial";
			if(daysTillExpire > 0) {
				if(daysTillExpire > 1) {
					title += " (" + daysTillExpire + " " + Language.get("UNIT_DAYS") + " " + Language.get("REMAINING") + ")";
				} else if (daysTillExpire == 1){
					title += " (" + daysTillExpire + " " + Language.get("UNIT_DAY") + " " + Language.get("REMAINING") + ")";
				}
			}
			title += "</font>";
		}
		return title;
	}
	
	public void licenseChanged(LicenseSet lic) {
		licenseSet = lic;

		// -1 means no day count is shown; it stays -1 for a non-trial licence or an expired trial.
		long daysTillExpire = -1;
		
		boolean isTrial;
		// A missing licence is treated as a trial, so the buy button is offered.
		if (licenseSet == null) {
			isTrial = true;
		} else {
			try {
				isTrial = licenseSet.isTrial();
				if (isTrial) {
					long expiryDate = licenseSet.getTrialExpiry();
					// For an expired trial daysTillExpire keeps -1, so the title shows a plain
					// "Trial".
					boolean hasExpired = System.currentTimeMillis() > expiryDate;
					if (!hasExpired) {
						daysTillExpire = DateUtil.getDaysBetween(System.currentTimeMillis(), expiryDate);
					}
				}
			} catch (Throwable t) {
				// Any failure while reading the licence falls back to the non-trial layout with
				// the update-check row.
				t.printStackTrace();
				isTrial = false;
			}
		}

		
		
		if(isTrial) {
			showBuyButton();
		} else {
			showCheckForUpdates();
		}

		currentVersionLabel.setText(getServerVersionText(isTrial, daysTillExpire));
		
	}
	
	/**
	 * true paints the backup button red, false restores the normal style; the repaint shows the
	 * change at once.
	 */
	public void setBackupButtonRed(boolean b) {
		if(b) {
			SHButtonUI.makeButtonRed(showBackupButton);
		} else {
			SHButtonUI.makeButtonNormal(showBackupButton);
		}
		showBackupButton.repaint();
	}

}
