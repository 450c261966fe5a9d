/*
 * Builds the admin server header: a logo, a version title, the build date and a button row whose
 * contents depend on license state. setLicenses decides between trial and licensed, then swaps the
 * row and rewrites the title with a red trial suffix when needed. A trial row shows buy plus
 * backup; a licensed row shows backup, plus check-for-updates when OemBranding.OEM_IS_SH. One
 * ActionListener sends the three buttons to the update dialog, the parent panel's backup section,
 * or the buy page. The update dialog receives whatever client setTechClient last stored.
 */
package com.syrorio.shelp.tech.admin;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.LicenseSet;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.SHUpdateCheckDialog;
import com.syrorio.shelp.tech.gstarted.SHWebsiteURLUtil;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;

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
	 * initUI runs before adminPanel is stored. adminPanel is only read when a button is clicked.
	 */
	public AdminServerVersion(AdminPanel adminPanel) {
		
		initUI();
		this.adminPanel=adminPanel;
	}

	public void setTechClient(TechClient client) {
		this.client=client;
	}

	/**
	 * Each call recreates the buttons and adds another layout and listener set to rootComponent,
	 * so it is run once, from the constructor.
	 */
	public void initUI() {
		rootComponent.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));
		rootComponent.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);

		GbPanelWrapper updateWrapper = new GbPanelWrapper(rootComponent, new ScaledInsets(3, 3, 3, 3));

		JLabel images = new JLabel(ImageLoader.getImageIcon("images/svg/logos/quanevik-blue.svg,96"));
		SwingUtil.setHeight(images,QuaneVikLookAndFeel.scale(100));

		JLabel currentBuildLabel = new JLabel(Language.get("ADMIN_SERVER_OVERVIEW_BUILD") + ": " + Version.getBuildDate());
		currentBuildLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

		checkForUpdatesButton = new JButton(Language.get("ADMIN_SERVER_OVERVIEW_CHECK_FOR_UPDATES"));
		showBackupButton=new JButton(Language.get("ADMIN_BACKUP_TITLE"));
		

		
		
		buyLicenseButton=new JButton(Language.get("PURCHASE_LICENSE"));
		SHButtonUI.makeButtonBlue(buyLicenseButton);	
		
		checkForUpdatesPanel=new GbPanel(new ScaledInsets(5, 5, 5, 5));
		checkForUpdatesPanel.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
		
		
		

		// Until setLicenses is called, the row shows the licensed layout.
		showCheckForUpdates();


		// The initial title has no trial suffix, because isTrial is false.
		currentVersionLabel = new JLabel(getServerVersionText(false, -1));
		currentVersionLabel.setFont(currentVersionLabel.getFont().deriveFont(QuaneVikLookAndFeel.scale(18f)));

		// The logo spans three rows at column 0 and uses Y without incrementing it. The version
		// label, build label and button panel then take rows 0, 1 and 2 in column 1.
		int Y = 0;
		updateWrapper.add(images, 0, Y, 1, 3, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,new ScaledInsets(3, 8, 3, 7));
		updateWrapper.add(currentVersionLabel, 1, Y++, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		updateWrapper.add(currentBuildLabel, 1, Y++, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,new ScaledInsets(0, 3, 20, 3));
		updateWrapper.add(checkForUpdatesPanel, 1, Y++, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,new ScaledInsets(0, 0, 0, 0));


		showBackupButton.addActionListener(this);
		checkForUpdatesButton.addActionListener(this);
		buyLicenseButton.addActionListener(this);
	}

	

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == checkForUpdatesButton) {
			SHUpdateCheckDialog dialog=new SHUpdateCheckDialog(SwingUtil.getRootPaneContainer(rootComponent),client);
			dialog.showDialog();
			
		} else if (e.getSource()==showBackupButton) {
			adminPanel.switchToBackupSection();
		} else if (e.getSource()==buyLicenseButton) {
			SHWebsiteURLUtil.launchBuyPage();
		}
	}

	/**
	 * The buy button has no horizontal weight and backup has weight 1, so any extra width falls to
	 * the right of backup and both stay packed to the left.
	 */
	private void showBuyButton() {
		checkForUpdatesPanel.removeAll();
		checkForUpdatesPanel.add(buyLicenseButton, 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		checkForUpdatesPanel.add(showBackupButton, 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		
		// Revalidate and repaint are needed after removeAll/add so the visible panel lays out and
		// draws its new children.
		checkForUpdatesPanel.revalidate();
		checkForUpdatesPanel.repaint();
	}
	
	
	private void showCheckForUpdates() {
		checkForUpdatesPanel.removeAll();
		
		// Without the updates button, backup takes weight 1 itself to keep the row left-aligned.
		if (OemBranding.OEM_IS_SH) {
			
			checkForUpdatesPanel.add(showBackupButton, 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
			checkForUpdatesPanel.add(checkForUpdatesButton, 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
			
		} else {
			checkForUpdatesPanel.add(showBackupButton, 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
			
		}
		
		checkForUpdatesPanel.revalidate();
		checkForUpdatesPanel.repaint();
	}

	
	/**
	 * Returns an HTML label string. A trial adds a red "Trial", and daysTillExpire picks the
	 * suffix: 5 gives "(5 days remaining)" with the plural unit, 1 uses the singular unit, and 0
	 * or -1 adds no count.
	 */
	private String getServerVersionText(boolean isTrial, long daysTillExpire) {
		String title = "<html>" + ClientBranding.get().getApplicationName(false) + " " + Language.get("ADMIN_SERVER") + " " + Version.getExtendedUserFacing() ;
		if (isTrial) {
			title = title + " - <font color=\"#E84849\">Trial";
			if (daysTillExpire > 0) {
				if (daysTillExpire>1) {
					title=title + " ("+ daysTillExpire +" "+Language.get("UNIT_DAYS")+" "+Language.get("REMAINING")+")"; 
				} else if (daysTillExpire==1){
					title=title + " ("+daysTillExpire+" "+Language.get("UNIT_DAY")+" "+Language.get("REMAINING")+")"; 
				}
			}
			title = title + "</font>";
		}
		return title;
	}
	
	public static final SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd");

	/**
	 * A null license set counts as a trial. If reading the license set throws, it counts as not a
	 * trial. An expired trial keeps daysTillExpire at -1, so the title shows only "Trial".
	 */
	public void setLicenses(LicenseSet licenseSet) {
		this.licenseSet=licenseSet;
		long daysTillExpire = -1;
		boolean isTrial;
		if (this.licenseSet==null) {
			isTrial=true;
		} else {
			try {
				
				isTrial = this.licenseSet.isTrial();
				if (isTrial) {
					long expiryDate = this.licenseSet.getTrialExpiry();
					boolean hasExpired = System.currentTimeMillis() > expiryDate;
					if (!hasExpired) {
						daysTillExpire = DateUtil.getDaysBetween(System.currentTimeMillis(),expiryDate);
					}
				} 
			} catch (Throwable t) {
				t.printStackTrace();
				isTrial=false;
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
	 * The repaint makes the style change show at once.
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
