/*
 * Shows license upsell and trial dialogs for the technician client and acts on the button the user
 * picks. The public popup methods only choose three flags for licensePopup, which wraps an
 * enterprise or business upsell pane in an UpsellDialog and then either starts a trial or opens a
 * website page. Starting a trial runs getTrialNow: it collects email, name and company through
 * getUserTrialInfo, requests the trial locally, sends the resulting trial marker to the server
 * through the client, then reports the trial's state in a message dialog.
 */
package com.syrorio.shelp.tech.gstarted;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.licence.License;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.LicenseSet;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.utils.TrialUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.LabelField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthCUIPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.glassdialog.MessageGlassDialog;
import utils.swing.dialog.glassdialog.PanelGlassDialog;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;

public class TrialUtils {
	

	/**
	 * Servers whose licenses report isVersion2Business get the enterprise variant; all others get
	 * the business variant.
	 */
	public static void overMachineLimitPopup(RootPaneContainer rpc, Component c,TechClient client) {
		if(client.getServerLicenses().isVersion2Business()) {
			overMachineLimitEntPopup(rpc, c, client) ;
			return ;
		}
		overMachineLimitBizPopup(rpc, c, client) ;
	}
	
	public static void overMachineLimitBizPopup(RootPaneContainer rpc, Component c,TechClient client) {
		licensePopup(rpc, c,client,false,true,false) ; 
	}
	
	public static void overMachineLimitEntPopup(RootPaneContainer rpc, Component c,TechClient client) {
		licensePopup(rpc, c,client,false,true,true) ; 
	}
	
	public static void bizUpgradeRequestPopup(RootPaneContainer rpc, Component c,TechClient client) {
		licensePopup(rpc, c,client,false,false,false) ; 
	}
	
	public static void entUpgradeRequestPopup(RootPaneContainer rpc, Component c,TechClient client) {
		licensePopup(rpc, c,client,false,false,true) ; 
	}
	
	
	/**
	 * This and the three popups after it pass identical flags, so they show the same
	 * disallowed-feature pane.
	 */
	public static void appConnectionsDisallowedPopup(RootPaneContainer rpc, Component c,TechClient client) {
		licensePopup(rpc, c,client,true,false,false) ; 
	}

	public static void alertsDisallowedPopup(RootPaneContainer rpc, Component c,TechClient client) {
		licensePopup(rpc, c,client,true,false,false) ; 	
	}
	
	public static void toolboxDisallowedPopup(RootPaneContainer rpc, Component c,TechClient client) {
		licensePopup(rpc, c,client,true,false,false) ; 		
	}
	public static void massNotifyDisallowedPopup(RootPaneContainer rpc, Component c,TechClient client) {
		licensePopup(rpc, c,client,true,false,false) ; 		
	}
	
	
	/**
	 * showDisallowed and showOverLimit go to the pane constructor; showEnterpriseUpgrade picks the
	 * enterprise pane and, if a trial is requested, the enterprise trial feature. Both anonymous
	 * pane subclasses add the same scaled 20 pixels to their preferred height.
	 */
	public static void licensePopup(RootPaneContainer rpc, Component c,TechClient client, boolean showDisallowed, boolean showOverLimit,boolean showEnterpriseUpgrade) {
		
		UpsellDialog dialog = new UpsellDialog(rpc,  (showEnterpriseUpgrade == true)
				?new P2EnterpriseUpsellPane(showDisallowed, showOverLimit) { public Dimension getPreferredSize() { Dimension d = super.getPreferredSize(); d.height += QuaneVikLookAndFeel.scale(20);  return d; }} 
				: new P2BusinessUpsellPane(showDisallowed, showOverLimit) { public Dimension getPreferredSize() { Dimension d = super.getPreferredSize(); d.height += QuaneVikLookAndFeel.scale(20);  return d; }}) ;
		dialog.setBackground(SHStyle.PANEL_BACKGROUND_WHITE) ; 
		dialog.showDialog() ; 
		// Only an OK result acts, and the dialog's listener sets OK only for the two right-hand
		// buttons, recording which one in the flags read here.
		if (dialog.isOK()) { 
			if (dialog.isTrialButton) { 
				if (OemBranding.OEM_IS_SH) {
					// A failure from the trial request is only printed, not shown; getTrialNow
					// reports connection problems itself.
					try {
						if (showEnterpriseUpgrade) { 
							getTrialNow(rpc, client,TrialUtil.FEATURE_ENT) ;
						}
						else { 
							getTrialNow(rpc, client,TrialUtil.FEATURE_BIZ) ;	
						}						
					} catch (Exception x) { x.printStackTrace(); } 
				}
				else { 
					// Under partner branding the trial is taken on the website instead of
					// requested in the application.
					SHWebsiteURLUtil.launchTrialPage() ; 
				}
			}
			else if (dialog.isStartedButton) { 
				SHWebsiteURLUtil.launchBuyPage() ; 	
			}
		}		
	}
	
	/**
	 * Glass dialog with two extra right-hand buttons; it records which one closed it in public
	 * flags that licensePopup reads after showDialog returns.
	 */
	static class UpsellDialog extends PanelGlassDialog { 
			public boolean isStartedButton = false ; 
			public boolean isTrialButton = false ; 
			private final JButton getStartedButton ; 
			private final JButton trialButton ; 
			public UpsellDialog(RootPaneContainer rootPane,JPanel panel) {
				super(rootPane,"",720,Language.get("CLOSE"),null);
				// Records which button closed the dialog; any other source cancels it
				ActionListener listener = new ActionListener() { 
					public void actionPerformed(ActionEvent e) { 
						// The listener reads the button fields when an event fires, which is after
						// the constructor has assigned them below, so creating it before the
						// buttons exist still matches correctly.
						if (e.getSource() == getStartedButton) { 
							isStartedButton = true ; 
						}
						else if (e.getSource() == trialButton) { 
							isTrialButton = true ; 
						}
						else { 
							cancelPressed() ; 
							return ; 
						}
						okPressed(); 
				}} ; 
				getStartedButton = addRightButton(Language.get("GETTING_STARTED_BUY"),false,listener);
				trialButton = addRightButton(Language.get("TRIAL_NOW"),false,listener);
				setContentPanel(panel) ; 
			}
		}
	
	
	/**
	 * refresh records whether the feature's trial had already started before this request; if it
	 * had, a still-running trial finishes without the ready message. A null from getUserTrialInfo
	 * means the user cancelled, and nothing is requested.
	 */
	public static void getTrialNow(RootPaneContainer rpc,TechClient client,String feature) throws Exception { 
		boolean refresh = TrialUtil.getTU().hasTrialStarted(feature) ; 
		String[] info = getUserTrialInfo(rpc,client.getLicenseFromServer()) ; 
		if (info != null) { 
			TrialUtil tu = TrialUtil.getTU() ; 
			// info holds email, full name and company in that order. An IOException shows the
			// error dialog and returns before the server hears of any trial.
			try { tu.requestNewTrial(feature,info[0],info[1],info[2],true) ;  }
			catch (IOException x) { 
				x.printStackTrace() ; 
				SHGlassOptionPane.showErrorDialog(rpc, Language.get("TRIAL_PROBLEM_CONNECT") + "<br><br>(" + x + ")",Language.get("TRIAL_PROBLEM"), ImageLoader.getImageIcon(Icons.ERROR_DIALOG), Language.get("CLOSE")); 
				return ; 
			}
			System.out.println("[ManagementUtil] Notifying server of trial") ; 
			// The marker goes to the server before the state checks below, so it is sent whether
			// the trial turns out running, ended or not started.
			byte[] trialMarker = tu.getRawLocalTrialMarker(feature);
			client.setServerTrialMarker(feature, trialMarker);	 
			if (tu.hasTrialStarted(feature)) {
				if (tu.hasTrialEnded(feature)) {
					MessageGlassDialog dialog =  MessageGlassDialog.getDialog(rpc, 500, Language.get("TRIAL_ENDED_DESC"), Language.get("TRIAL_ENDED_TITLE"), Language.get("EXIT"), null, ImageLoader.getImageIcon(TechnicianIcons.ADMIN_GET_TRIAL_LARGE), false) ; 
					JButton upgrade = dialog.getDialogPanel().addRightButton(Language.get("UPGRADE"), false, null) ; 
					JButton buy = dialog.getDialogPanel().addRightButton(Language.get("BUY_NEW"), false, null) ; 
					dialog.showDialog();
					// The extra buttons have no listeners of their own; getCloseRequestor tells
					// which closed the dialog, with Upgrade opening the account page and Buy New
					// the purchase page.
					if (dialog.isOKResult()) {
						if (dialog.getCloseRequestor() == upgrade) {
							SHWebsiteURLUtil.launchAccountPage() ;
						}
						else if (dialog.getCloseRequestor() == buy) { 
							SHWebsiteURLUtil.launchBuyPage() ; 
						}
					}
				} else {

					if (!refresh) {

						MessageGlassDialog dialog = MessageGlassDialog.getDialog(rpc, 500,
								Language.get("TRIAL_READY_DESC", new String[] { tu.trialDaysLeft(feature) + "" }),
								Language.get("TRIAL_READY_TITLE"), Language.get("GET_STARTED"), null,
								ImageLoader.getImageIcon(TechnicianIcons.ADMIN_GET_TRIAL_LARGE), false);
						dialog.showDialog();
					}
				}

			}
			else { 
				SHGlassOptionPane.showErrorDialog(rpc, Language.get("TRIAL_PROBLEM_NOTSTARTED"),Language.get("TRIAL_PROBLEM"), ImageLoader.getImageIcon(TechnicianIcons.ADMIN_GET_TRIAL_ERROR), Language.get("CLOSE")); 
			}
		}
	}
	
	/**
	 * Uses the first license's email, name and company, trimmed, when the email is non-empty;
	 * otherwise asks for all three in a form and returns them as typed, untrimmed, or null if the
	 * form is not confirmed. Only the email decides whether to prompt, so an empty name or company
	 * is passed on as is.
	 */
	public static String[] getUserTrialInfo(RootPaneContainer rpc,LicenseSet licenses) { 
		License license = licenses.getFirstLicense() ;  
		String email = license.getEmail().trim();
		String fullname = license.getName().trim() ; 
		String company = license.getCompany().trim() ; 
		if (email.isEmpty()) { 	 
			TextField txemail = new TextField(Language.get("INFO_EMAIL"),null,5)	;
			TextField txname = new TextField(Language.get("INFO_FULLNAME"),null,0) ; 
			TextField txcompany = new TextField(Language.get("INFO_COMPANY"),null,0) ; 
			FixedWidthCUIPanel cuiPanel = new FixedWidthCUIPanel() ; 
			cuiPanel.setFields(new CUIField[] { new LabelField(Language.get("TRIAL_NOW_DESC")), txemail, txname, txcompany });
			OKCancelDialogPanel dialogPanel = new OKCancelDialogPanel(Language.get("TRIAL_NOW"),Language.get("CANCEL")) ; 						
			dialogPanel.setContent(cuiPanel);
			dialogPanel.setIcon(ImageLoader.getImageIcon(TechnicianIcons.ADMIN_GET_TRIAL_LARGE)); 
			AbstractGlassDialog dialog = new AbstractGlassDialog(rpc,500,dialogPanel) ; 
			dialog.setTitle(Language.get("TRIAL_NOW"));
			dialog.showDialog(); 
			if (!dialogPanel.isOK()) { return null ; } 
			email = txemail.getTextFieldValue() ; 
			fullname = txname.getTextFieldValue() ; 
			company = txcompany.getTextFieldValue() ; 
		}
		return new String[] { email,fullname,company } ; 
	}
	
	
	
	
	
	/**
	 * licensesource is kept by the listener, but a click opens the account page either way.
	 */
	public static JButton getUpgradeButton(String text, String licensesource) {
		JButton buy = new JButton(text, ImageLoader.getImageIcon(TechnicianIcons.ADMIN_UPDATE_LICENSE));
		buy.addActionListener(new UpdateLauncher(licensesource));
		return buy;
	}

	private static class UpdateLauncher implements ActionListener {
		String licenseSource;

		public UpdateLauncher() {

		}

		public UpdateLauncher(String licenseSource) {
			this.licenseSource = licenseSource;
		}

		public void actionPerformed(ActionEvent e) {

			if (this.licenseSource != null) {
				SHWebsiteURLUtil.launchAccountPage();
			}

			else {
				SHWebsiteURLUtil.launchAccountPage();
			}

		}
	}
	
}
