/*
 * Static helpers that send the user to website pages for buying, updating or trialling a licence.
 * disallowedPopup shows an upsell dialog in the given container and opens the buy page only when
 * the dialog reports OK. Each button factory returns a new button with a translated label, an icon
 * and a listener that opens one page. The listeners hold no state, so every button a factory
 * returns works on its own.
 */
package com.syrorio.shelp.tech.gstarted;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import utils.swing.customlaf.SHStyle;
import utils.swing.dialog.glassdialog.PanelGlassDialog;
import utils.swing.images.ImageLoader;

public class MonitoringOnlyUtil {

	/**
	 * Do an upsell dialog.
	 * 
	 * @param rpc the container on which to place the dialog.
	 */
	public static void disallowedPopup(RootPaneContainer rpc, Component c) {

		UpsellDialog dialog = new UpsellDialog(rpc, new UpsellPane());
		dialog.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
		dialog.showDialog();
		// Any outcome other than OK, including closing the dialog, leaves without opening a page.
		if (dialog.isOK()) {
			SHWebsiteURLUtil.launchBuyPage();
		}
	}

	// ==================== Dialog =============================
	
	/**
	 * Dialog to hold the upsell pane.
	 */
	static class UpsellDialog extends PanelGlassDialog {
		public UpsellDialog(RootPaneContainer rootPane, JPanel panel) {
			// Supplies the buy label and the Close label to the glass dialog; the given panel then
			// becomes the dialog's content.
			super(rootPane, "", 540, Language.get("GETTING_STARTED_BUY") , Language.get("CLOSE"));
			setContentPanel(panel);
		}
	}

	public static JButton getBuyLicenseButton(){
		JButton buy = new JButton(Language.get("GETTING_STARTED_BUY"),ImageLoader.getImageIcon(TechnicianIcons.ADMIN_UPGRADE_LICENSE));
		buy.addActionListener(new BuyLauncher());
		return buy;
	}

	public static JButton getUpdateLicenseButton(){
		JButton buy = new JButton(Language.get("GETTING_STARTED_UPDATE"),ImageLoader.getImageIcon(TechnicianIcons.ADMIN_UPDATE_LICENSE));
		buy.addActionListener(new UpdateLauncher());
		return buy;
	}

	public static JButton getTrialLicenseButton(){
		JButton buy = new JButton(Language.get("GETTING_STARTED_GET_TRIAL"),ImageLoader.getImageIcon(TechnicianIcons.ADMIN_GET_TRIAL));
		buy.addActionListener(new TrialLauncher());
		return buy;
	}

	/**
	 * Builds a button with the same text, icon and action as getTrialLicenseButton; NoLicensePane
	 * places it as the secondary option next to the update button.
	 */
	public static JButton getTrialVersionLicenseButton(){
		JButton buy = new JButton(Language.get("GETTING_STARTED_GET_TRIAL"),ImageLoader.getImageIcon(TechnicianIcons.ADMIN_GET_TRIAL));
		buy.addActionListener(new TrialLauncher());
		return buy;
	}

	/**
	 * Each launcher ignores the event and opens one fixed page, so the same behaviour holds for
	 * every button it is attached to.
	 */
	private static class BuyLauncher implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			SHWebsiteURLUtil.launchBuyPage();
		}
	}

	private static class UpdateLauncher implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			SHWebsiteURLUtil.launchAccountPage();
		}
	}

	private static class TrialLauncher implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			SHWebsiteURLUtil.launchTrialPage();
		}
	}

}
