/*
 * Shows licence upsell dialogs and runs the trial-start flow that may follow them. The public
 * popup methods all pass into licensePopup, whose three flags choose the enterprise or business
 * pane and its wording. The modal UpsellDialog records which extra button closed it, and
 * licensePopup then either starts a trial through getTrialNow or opens the buy page. getTrialNow
 * collects user details and requests the trial through a TrialUtil built over the shared
 * all-versions folder. It then sends the local trial marker to the server and shows an ended,
 * ready or error dialog depending on the result. The upgrade buttons open purchase pages when
 * clicked.
 */
package com.syrorio.shelp.tech.gstarted;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.License;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.techclient.TechClient;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import dortanix.jwutils.JWSystem;

import utils.site.transact.TrialUtil;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.LabelField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.contents.FixedWidthCUIPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.glassdialog.MessageGlassDialog;
import utils.swing.dialog.glassdialog.PanelGlassDialog;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;

public class TrialUtils {

	/**
	 * No instance is cached; each call builds a new TrialUtil over the shared folder.
	 */
	public static TrialUtil getTU() {
		return new TrialUtil(JWSystem.getAllAppVersionsSharedFolder());
	}
	
	/**
	 * True when either the business or the enterprise feature is in trial.
	 */
	public static boolean amTriallingBizOrEnt() {
		TrialUtil tu = getTU();
		return tu.amTrialling(TrialUtil.FEATURE_BIZ) || tu.amTrialling(TrialUtil.FEATURE_ENT);
	}
	
	public static boolean amTriallingBiz() {
		TrialUtil tu = getTU();
		return tu.amTrialling(TrialUtil.FEATURE_BIZ);
	}

	public static boolean amTriallingEnt() {
		TrialUtil tu = getTU();
		return tu.amTrialling(TrialUtil.FEATURE_ENT);
	}

	/**
	 * A server licence that reports version-2 business gets the enterprise over-limit pane; any
	 * other licence gets the business one. client is used directly here, so it must not be null.
	 */
	public static void overMachineLimitPopup(RootPaneContainer rpc, Component c,TechClient client) {
		if (client.getServerLicense().isVersion2Business())
			overMachineLimitEntPopup(rpc, c,client);
		else
			overMachineLimitBizPopup(rpc, c,client);
	}
	
	public static void overMachineLimitBizPopup(RootPaneContainer rpc, Component c,TechClient client) {
		licensePopup(rpc,c,client,false,true,false);
	}

	public static void overMachineLimitEntPopup(RootPaneContainer rpc, Component c,TechClient client) {
		licensePopup(rpc,c,client,false,true,true);
	}
	
	public static void bizUpgradeRequestPopup(RootPaneContainer rpc, Component c,TechClient client) {
		licensePopup(rpc,c,client,false,false,false);
	}

	public static void entUpgradeRequestPopup(RootPaneContainer rpc, Component c,TechClient client) {
		licensePopup(rpc,c,client,false,false,true);
	}

	/**
	 * The four disallowed popups make the same call: the business pane with disallowed wording and
	 * no over-limit text.
	 */
	public static void appConnectionsDisallowedPopup(RootPaneContainer rpc, Component c,TechClient client) {
		licensePopup(rpc,c,client,true,false,false);
	}
	
	public static void alertsDisallowedPopup(RootPaneContainer rpc, Component c,TechClient client) {
		licensePopup(rpc,c,client,true,false,false);
	}
	
	public static void toolboxDisallowedPopup(RootPaneContainer rpc, Component c,TechClient client) {
		licensePopup(rpc,c,client,true,false,false);
	}
	
	public static void massNotifyDisallowedPopup(RootPaneContainer rpc, Component c,TechClient client) {
		licensePopup(rpc,c,client,true,false,false);
	}
	
	/**
	 * The two display flags go straight to the pane, and showEnterpriseUpgrade also chooses the
	 * trial feature. For example, entUpgradeRequestPopup passes (false, false, true), which gives
	 * an enterprise pane with upgrade wording and, if the trial button is pressed, an enterprise
	 * trial.
	 */
	public static void licensePopup(RootPaneContainer rpc, Component c,TechClient client,boolean showDisallowed,boolean showOverLimit,boolean showEnterpriseUpgrade) {
		
		UpsellDialog dialog = new UpsellDialog(rpc,showEnterpriseUpgrade ? new P2EnterpriseUpsellPane(showDisallowed, showOverLimit) : new P2BusinessUpsellPane(showDisallowed, showOverLimit));
		dialog.setBackground(Color.white);
	
		// isOK and the button flags are read straight after this call, so they reflect how the
		// dialog was closed.
		dialog.showDialog();

		if (dialog.isOK()) {
			if (dialog.isTrialButton) {
				// Only the main brand starts a trial inside the application; other brands are sent
				// to the trial web page. Any exception from the trial flow is printed and goes no
				// further.
				if (OemBranding.OEM_IS_SH) {
					try {
						if (showEnterpriseUpgrade) {
							getTrialNow(rpc, client, TrialUtil.FEATURE_ENT);
						} else {
							getTrialNow(rpc, client, TrialUtil.FEATURE_BIZ);
						}
					} catch (Exception x) {
						x.printStackTrace();
					}
				} else {
					SHWebsiteURLUtil.launchTrialPage();
				}
			} else if (dialog.isStartedButton) {
				SHWebsiteURLUtil.launchBuyPage();		
			}
		}
	}
	
	/**
	 * Adds two right-hand buttons beside the close button. The public flags tell the caller which
	 * of them, if either, closed the dialog with an OK result.
	 */
	static class UpsellDialog extends PanelGlassDialog {
			
		private final JButton getStartedButton;
		private final JButton trialButton;
		
		public boolean isStartedButton;
		public boolean isTrialButton;

		
		public UpsellDialog(RootPaneContainer rootPane, JPanel panel) {
			super(rootPane, "", 720, Language.get("CLOSE"), null);
			// Each of the two new buttons sets its flag and then closes the dialog as OK. Any
			// other event source cancels instead, leaving both flags false.
			ActionListener aL = new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					if (e.getSource() == getStartedButton) {
						isStartedButton = true;
					} else if (e.getSource() == trialButton) {
						isTrialButton = true;
					} else {
						cancelPressed();
						return;
					}
					okPressed();
				}
			};
			// The buttons are assigned after the listener is created. The listener reads these
			// final fields only when it fires, and by then both are set.
			getStartedButton = addRightButton(Language.get("GETTING_STARTED_BUY"), false,aL);
			trialButton = addRightButton(Language.get("TRIAL_NOW"), false, aL);
			setContentPanel(panel);
		}
	}
	
	
	public static void getTrialNow(RootPaneContainer rpc,TechClient client,String feature) throws Exception {
		
		// This is captured before the request. If a trial had already started, the ready dialog is
		// skipped later, so a repeat request does not announce the trial again.
		boolean refresh = getTU().hasTrialStarted(feature);
		String[] info = getUserTrialInfo(rpc,client.getLicenseFromServer());
		// Null means the user cancelled the details form, so nothing is requested.
		if (info == null) {
			return;
		}
		TrialUtil tu = getTU();
		try {
			tu.requestNewTrial(feature, info[0], info[1], info[2], true);
		} catch (IOException x) {
			x.printStackTrace();
			SHGlassOptionPane.showErrorDialog(rpc, Language.get("TRIAL_PROBLEM_CONNECT")+"<br><br>("+x+")", Language.get("TRIAL_PROBLEM"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
			return;
		}
		
        	// notify server of trial marker
        System.out.println("[ManagementUtil] Notifying server of trial");
        // The marker is read and sent to the server before the started check, so the server
        // receives it even when the trial did not start.
        byte[] trialMarker = tu.getRawLocalTrialMarker(feature);
        client.setServerTrialMarker(feature, trialMarker);
        
        if (!tu.hasTrialStarted(feature)) {
        	SHGlassOptionPane.showErrorDialog(rpc, Language.get("TRIAL_PROBLEM_NOTSTARTED"), Language.get("TRIAL_PROBLEM"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
        	return;
        }

        // For an ended trial, the dialog's two extra buttons open the update page or the buy page,
        // told apart by which component requested the close. Any other close opens nothing.
        if (tu.hasTrialEnded(feature)) {
	        MessageGlassDialog dialog = MessageGlassDialog.getDialog(rpc, 500, Language.get("TRIAL_ENDED_DESC"), Language.get("TRIAL_ENDED_TITLE"), Language.get("EXIT"), null, ImageLoader.getImageIcon("images/svg/general/clock-darker.svg,48"), false);
			JButton upgrade = dialog.getDialogPanel().addRightButton(Language.get("UPGRADE"), false, null);
			JButton buy = dialog.getDialogPanel().addRightButton(Language.get("BUY_NEW"), false, null);
			dialog.showDialog();
			if (dialog.isOKResult()) {
				if (dialog.getCloseRequestor() == upgrade) {
					SHWebsiteURLUtil.launchUpdatePage();
				} else if (dialog.getCloseRequestor() == buy) {
					SHWebsiteURLUtil.launchBuyPage();
				}
			}
        } else if (!refresh){
        	// The number of days left is passed into the ready message as text.
        	MessageGlassDialog dialog = MessageGlassDialog.getDialog(rpc, 500, Language.get("TRIAL_READY_DESC",new String[] {tu.trialDaysLeft(feature)+""}), Language.get("TRIAL_READY_TITLE"), Language.get("GET_STARTED"), null, ImageLoader.getImageIcon("images/svg/general/clock-darker.svg,48"), false);
	        dialog.showDialog();
        }
	}
	
	/** email, name, company */
	public static String[] getUserTrialInfo(RootPaneContainer rpc,License license) {
		// A null licence is replaced by a new License so the getters below can be called. The
		// licence's stored details are used without prompting unless its email is blank.
		if (license == null)
			license = new License();
		String email = license.getEmail().trim();
		String fullname = license.getName().trim();
		String company = license.getCompany().trim();
		
		// Only a blank email brings up the form. The name and company are then replaced as well,
		// even if the licence already had them.
		if (email.equals("")) {
			TextField txemail = new TextField(Language.get("INFO_EMAIL"), null, 5);
			TextField txname = new TextField(Language.get("INFO_FULLNAME"), null, 0);
			TextField txcompany = new TextField(Language.get("INFO_COMPANY"), null, 0);
			FixedWidthCUIPanel cuiPanel = new FixedWidthCUIPanel();
			cuiPanel.setFields(new CUIField[] { new LabelField(Language.get("TRIAL_NOW_DESC")),
					txemail,txname,
					txcompany});
			
	        OKCancelDialogPanel dialogPanel = new OKCancelDialogPanel(Language.get("TRIAL_NOW"), Language.get("CANCEL"));
	        dialogPanel.setContent(cuiPanel);
	        dialogPanel.setIcon(ImageLoader.getImageIcon("images/svg/general/clock-darker.svg,48"));
	        
	        AbstractGlassDialog dialog = new AbstractGlassDialog(rpc, 500, dialogPanel);
	        dialog.setTitle(Language.get("TRIAL_NOW"));
	        dialog.showDialog();
	
	        // Cancelling returns null, and getTrialNow treats that as abandoning the trial.
	        if (!dialogPanel.isOK())
	            return null;
	
			// The values are taken as typed, without the trimming applied to the licence fields.
			email = txemail.getTextFieldValue();
			fullname = txname.getTextFieldValue();
			company = txcompany.getTextFieldValue();
		}
		return new String[] { email, fullname, company };
	}
	
	/**
	 * With no licence source, clicking the button opens the update page.
	 */
	public static JButton getUpgradeButton(String text) {
		JButton buy = new JButton(text, ImageLoader.getImageIcon("images/svg/commerce/basket-add.svg,16"));
		buy.addActionListener(new UpdateLauncher());
		return buy;
	}
	
	/**
	 * A non-null licence source sends the click to the upgrade page for that licence.
	 */
	public static JButton getUpgradeButton(String text,String licensesource) {
		JButton buy = new JButton(text, ImageLoader.getImageIcon("images/svg/commerce/basket-add.svg,16"));
		buy.addActionListener(new UpdateLauncher(licensesource));
		return buy;
	}
	
	private static class UpdateLauncher implements ActionListener {

		String licenseSource;
		
		public UpdateLauncher() {
			super();
		}
		
		public UpdateLauncher(String src) {
			super();
			licenseSource = src;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// null is the marker for a button built without a licence source.
			if(licenseSource!=null)
				SHWebsiteURLUtil.launchUpgradeForLicense(licenseSource);
			else
				SHWebsiteURLUtil.launchUpdatePage();
		}
	}
	
	// TEST METHOD
	public static void main(String[] args) throws IOException {

		// Translations are loaded first because the dialog texts come from Language.get.
		Language.loadTranslations();
		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		frame.setSize(900,500);
		frame.setVisible(true);
	
		// The popups are shown one after another with a null component and a null client.
		appConnectionsDisallowedPopup(frame, null, null);
		bizUpgradeRequestPopup(frame, null, null);
		entUpgradeRequestPopup(frame, null, null);
		overMachineLimitBizPopup(frame, null, null);
		overMachineLimitEntPopup(frame, null, null);
	}
	
}
