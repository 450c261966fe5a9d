/*
 * Queries trial state and shows the license upsell dialogs, including starting a trial from inside
 * the app. Every popup entry point funnels into licensePopup with three flags. licensePopup picks
 * the business or enterprise pane, shows it in UpsellDialog, and then acts on the pressed button:
 * it starts a trial through getTrialNow, opens the trial page or opens the buy page. getTrialNow
 * gets the user's identity from getUserTrialInfo, requests the trial, sends the local marker to
 * the server and then reports ended, ready or failed. Each trial query builds a fresh TrialUtil
 * through getTU, so no state is kept between calls.
 */
package com.syrorio.shelp.tech.gstarted;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.License;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.LicenseSet;
import com.syrorio.shelp.proxy.techclient.TechClient;

import java.awt.Component;
import java.awt.Dimension;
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
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthCUIPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.glassdialog.MessageGlassDialog;
import utils.swing.dialog.glassdialog.PanelGlassDialog;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;

public class TrialUtils 
{

	
	/**
	 * A new TrialUtil is created on every call over the folder shared by all app versions, so
	 * callers never share an instance.
	 */
	public static TrialUtil getTU()
	{
		TrialUtil tu = 	new TrialUtil(JWSystem.getAllAppVersionsSharedFolder()); 
		return tu; 
	}
	
	// any trial running
	public static boolean amTriallingBizOrEnt() {
		TrialUtil tu = getTU();
		// Because || short-circuits, enterprise is checked only when business is not trialling.
		return tu.amTrialling(TrialUtil.FEATURE_BIZ) || tu.amTrialling(TrialUtil.FEATURE_ENT);
	}
	
	public static boolean amTriallingBiz() 
	{
		TrialUtil tu = getTU();
		return tu.amTrialling(TrialUtil.FEATURE_BIZ);
	}
	
	public static boolean amTriallingEnt() 
	{
		TrialUtil tu = getTU();
		return tu.amTrialling(TrialUtil.FEATURE_ENT);
	}
	
	
	
	/////////////////////////////////////////////////////////
	// Upsell pane popups 
	/////////////////////////////////////////////////////////
	
	public static void overMachineLimitPopup(RootPaneContainer rpc, Component c, TechClient client)
	{
		// A server on a version-2 business licence gets the enterprise over-limit pane, and any
		// other licence gets the business one. client is dereferenced here, so it must not be
		// null.
		if (client.getServerLicenses().isVersion2Business())
			overMachineLimitEntPopup(rpc, c,client);
		else
			overMachineLimitBizPopup(rpc, c,client);
	}
	public static void overMachineLimitBizPopup(RootPaneContainer rpc, Component c, TechClient client)
	{
		// The flags (false, true, false) give the business pane with the machine-limit title and
		// description.
		licensePopup(rpc, c,client, false, true, false);
	}
	public static void overMachineLimitEntPopup(RootPaneContainer rpc, Component c, TechClient client)
	{
		licensePopup(rpc, c,client, false, true, true);
	}
	public static void bizUpgradeRequestPopup(RootPaneContainer rpc, Component c, TechClient client)
	{
		// The flags (false, false, false) give the business pane with the upgrade texts, since a
		// false showDisallowed selects the upgrade keys.
		licensePopup(rpc, c,client, false, false, false);
	}
	
	public static void entUpgradeRequestPopup(RootPaneContainer rpc, Component c, TechClient client)
	{
		licensePopup(rpc, c,client, false, false, true);
	}
	
	public static void appConnectionsDisallowedPopup(RootPaneContainer rpc, Component c, TechClient client)
	{
		// All four disallowed popups pass (true, false, false), so each shows the same business
		// pane with its default title and description.
		licensePopup(rpc, c,client, true, false, false);
	}
	public static void alertsDisallowedPopup(RootPaneContainer rpc, Component c, TechClient client)
	{
		licensePopup(rpc, c,client, true, false, false);
	}
	public static void toolboxDisallowedPopup(RootPaneContainer rpc, Component c, TechClient client)
	{
		licensePopup(rpc, c,client, true, false, false);
	}
	public static void massNotifyDisallowedPopup(RootPaneContainer rpc, Component c, TechClient client)
	{
		licensePopup(rpc, c, client,true, false, false);
	}
	
	
	
	
	public static void licensePopup(RootPaneContainer rpc, Component c,TechClient client, boolean showDisallowed, boolean showOverLimit, boolean showEnterpriseUpgrade)
	{
		// Both anonymous subclasses add 20 scaled pixels to the pane's preferred height before the
		// dialog sizes itself around it.
		final JPanel panel = showEnterpriseUpgrade == false?new P2BusinessUpsellPane (showDisallowed, showOverLimit){
			@Override
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				d.height += QuaneVikLookAndFeel.scale(20);
				return d;
			}
		}:new P2EnterpriseUpsellPane(showDisallowed, showOverLimit){
			@Override
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				d.height += QuaneVikLookAndFeel.scale(20);
				return d;
			}
		};
		
		UpsellDialog dialog = new UpsellDialog(rpc, panel);
		dialog.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
		// The flags read below are taken from the dialog as soon as showDialog returns.
		dialog.showDialog();
		
		if (dialog.isOK())
		{
			// The trial button is checked first. The in-app trial request uses the business
			// feature for the business pane and the enterprise feature for the enterprise pane.
			if (dialog.isTrialButton)
			{
				// Only when OEM_IS_SH is true is the trial requested inside the app. Otherwise
				// just the trial web page opens. Any exception from getTrialNow is printed and
				// goes no further.
				if (OemBranding.OEM_IS_SH) {
					try {
						if (showEnterpriseUpgrade == false)
							getTrialNow(rpc, client,TrialUtil.FEATURE_BIZ);
						else
							getTrialNow(rpc, client,TrialUtil.FEATURE_ENT);
					} catch (Exception x) {
						x.printStackTrace();
					}
				}
				else
				{
					SHWebsiteURLUtil.launchTrialPage();
				}
			}
			else if (dialog.isStartedButton)
			{
				SHWebsiteURLUtil.launchBuyPage();			
			}
		}
		
	}
	
	
	
	/**
	 * The dialog records which of its two right buttons ended it in public flags that licensePopup
	 * reads after showDialog.
	 */
	static class UpsellDialog extends PanelGlassDialog
	{
	    private final JButton getStartedButton;
	    private final JButton trialButton;
	    public boolean isStartedButton;
	    public boolean isTrialButton;
		
	    public UpsellDialog(RootPaneContainer rootPane,  JPanel panel)
		{
			super(rootPane, "", 720, Language.get("CLOSE"), null);
			ActionListener listener = new ActionListener()
		    {
		        @Override
		        public void actionPerformed(ActionEvent e)
		        {
		            // Any other source cancels and returns before okPressed, which leaves both
		            // flags false.
		            Object source = e.getSource();
		            if (source==getStartedButton)
		                isStartedButton = true;
		            else if (source==trialButton)
		            	isTrialButton = true;
		            else 
		            {
		            	cancelPressed();
		            	return;
		            }
		            
		            okPressed();
		        }
		    };
		    
		
		    
		    
		    // The listener reads these final fields. It only runs on a click, by which time both
		    // have been assigned here.
		    getStartedButton = addRightButton(Language.get("GETTING_STARTED_BUY"), false, listener);
		    trialButton = addRightButton(Language.get("TRIAL_NOW"), false, listener);
	        setContentPanel(panel);
		}
	}
	
	
	
	
	public static void getTrialNow(RootPaneContainer rpc,TechClient client,String feature) throws Exception 
	{
		// already trialling? 
		boolean refresh = TrialUtils.getTU().hasTrialStarted(feature);
		
		// refresh records whether this feature's trial had already started before the request, so
		// the ready message below appears only for a first start. A null info means the user
		// cancelled the identity prompt, and nothing else happens.
		String[] info = getUserTrialInfo(rpc,client.getLicenseFromServer()); 
		if (info != null) 
		{
			TrialUtil tu = TrialUtils.getTU();
			try {
				// info holds the email, full name and company in the order produced by
				// getUserTrialInfo.
				tu.requestNewTrial(feature, info[0], info[1], info[2],true);
			} catch (IOException x)
			{
				// On a connection failure the exception text is shown in the error dialog, and the
				// method returns before the server is told anything.
				x.printStackTrace();
				SHGlassOptionPane.showErrorDialog(rpc, Language.get("TRIAL_PROBLEM_CONNECT") + "<br><br>(" + x + ")", Language.get("TRIAL_PROBLEM"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
				return; 
			}
			
			// notify the server of the new marker	
			System.out.println("[ManagementUtil] Notifying server of trial");
			// The marker is read only after requestNewTrial has returned without an IOException,
			// and it is then sent to the server under the same feature.
			byte[] trialMarker = tu.getRawLocalTrialMarker(feature);
			client.setServerTrialMarker(feature,trialMarker);
			
			// ensure we're trialling now! 
			if (tu.hasTrialStarted(feature)) 
			{
				// An ended trial takes priority and offers the upgrade or buy choices. A trial
				// that was already running and has not ended shows nothing. A first start shows
				// the days left.
				if (tu.hasTrialEnded(feature))
				{		
					MessageGlassDialog dialog = MessageGlassDialog.getDialog(rpc, 500, Language.get("TRIAL_ENDED_DESC") , Language.get("TRIAL_ENDED_TITLE"), Language.get("EXIT"), null , ImageLoader.getImageIcon("images/svg/general/clock-darker.svg,48"), false);
					
					// Both extra buttons have null listeners. The chosen button is found
					// afterwards through getCloseRequestor, and only when the result is OK.
					JButton upgrade = dialog.getDialogPanel().addRightButton(Language.get("UPGRADE"), false, null);
					JButton buy = dialog.getDialogPanel().addRightButton(Language.get("BUY_NEW"), false, null );
					dialog.showDialog();
					if (dialog.isOKResult())
					{
						if (dialog.getCloseRequestor() == upgrade) 
						{
							SHWebsiteURLUtil.launchAccountPage();
						}
						else if (dialog.getCloseRequestor() == buy) 
						{
							SHWebsiteURLUtil.launchBuyPage();
						}
					}
				}
				else if (refresh == false)
				{
					// The days-left number is appended to an empty string so it can be passed as
					// the single text parameter.
					MessageGlassDialog dialog = MessageGlassDialog.getDialog(rpc, 500, Language.get("TRIAL_READY_DESC", new String[]{tu.trialDaysLeft(feature)+""}), Language.get("TRIAL_READY_TITLE"), Language.get("GET_STARTED"), null , ImageLoader.getImageIcon("images/svg/general/clock-darker.svg,48"), false);
					dialog.showDialog();
				}
					
					
					
			}
			else
			{
				// This branch runs when the request returned normally but the local trial still
				// has not started.
				SHGlassOptionPane.showErrorDialog(rpc, Language.get("TRIAL_PROBLEM_NOTSTARTED"), Language.get("TRIAL_PROBLEM"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
			}
		}
			
	}
	
	
	/** Get the registered users identity (or prompt), 
	 * Return a string as {email, fullname, company}
	 */
	public static String[] getUserTrialInfo(RootPaneContainer rpc,LicenseSet licenses)
	{
		// first see if we have identity for this license
		License license = licenses.getFirstLicense();
		// Each field is trimmed, so an email made only of whitespace counts as missing.
		String email = license.getEmail().trim();
		String fullname = license.getName().trim();
		String company = license.getCompany().trim();
		
		// Only an empty email triggers the prompt, and then the name and company the user types
		// replace the stored ones. A non-empty email returns the stored values even when the name
		// or company is blank.
		if (email.equals("") )
		{
			TextField txemail = new TextField(Language.get("INFO_EMAIL") , null,5);
			TextField txname = new TextField(Language.get("INFO_FULLNAME") , null,0 );
			TextField txcompany = new TextField(Language.get("INFO_COMPANY") , null,0 );
			FixedWidthCUIPanel cuiPanel = new FixedWidthCUIPanel();
			
			cuiPanel.setFields(new CUIField[]{ new LabelField(Language.get("TRIAL_NOW_DESC")), txemail, txname, txcompany });
			
			OKCancelDialogPanel dialogPanel = new OKCancelDialogPanel(Language.get("TRIAL_NOW"), Language.get("CANCEL"));
			dialogPanel.setContent(cuiPanel);
			dialogPanel.setIcon(ImageLoader.getImageIcon("images/svg/general/clock-darker.svg,48"));
			AbstractGlassDialog dialog = new AbstractGlassDialog(rpc, 500, dialogPanel);
			dialog.setTitle(Language.get("TRIAL_NOW"));
			dialog.showDialog();
			
			// did we get it? 
			if (dialogPanel.isOK() == false)
				return null;
			email = txemail.getTextFieldValue();
			fullname = txname.getTextFieldValue();
			company = txcompany.getTextFieldValue();
		}

		// The order email, full name, company is the one getTrialNow relies on.
		String[] r = new String[] {email, fullname, company}; 
		return r;
		
		
	}	
	
	
	
	
	/**
	 * Each button built here gets its own UpdateLauncher, which opens the account page when
	 * clicked.
	 */
	public static JButton getUpgradeButton(String text )
	{
		JButton buy = new JButton(text, ImageLoader.getImageIcon("images/svg/commerce/basket-add.svg,16"));
		buy.addActionListener(new UpdateLauncher());
		return buy; 
	}
	
	public static JButton getUpgradeButton(String text, String licensesource )
	{
		JButton buy = new JButton(text, ImageLoader.getImageIcon("images/svg/commerce/basket-add.svg,16"));
		buy.addActionListener(new UpdateLauncher(licensesource));
		return buy; 
	}
		
	/**
	 * The listener holds an optional licence source string. actionPerformed opens the account page
	 * whether that string is set or not.
	 */
	private static class UpdateLauncher implements ActionListener
	{
		String licenseSource; 
		public UpdateLauncher() 
		{
		}
		public UpdateLauncher(String licenseSource) 
		{
			this.licenseSource = licenseSource; 
		}

		
		public void actionPerformed( ActionEvent e ){
		
			if (licenseSource != null)
			{
				SHWebsiteURLUtil.launchAccountPage();
			}
			else 
			{
				SHWebsiteURLUtil.launchAccountPage();
				
			}
		}
	}
	
	



	/////////////////////////////////////////////////////////
	// MAIN
	/////////////////////////////////////////////////////////
	public static void main(String[] args) throws IOException {
		
		// Translations are loaded before the first Language.get, so the popups show real text.
		Language.loadTranslations();
		
		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		frame.setSize(900, 500);
		
		frame.setVisible(true);
		
		
		// Five popups are opened in this order against the test frame. client is null, and these
		// paths touch it only through getTrialNow, when OEM_IS_SH is true and the trial button is
		// pressed.
		appConnectionsDisallowedPopup(frame, null, null);
		bizUpgradeRequestPopup(frame, null, null);
		entUpgradeRequestPopup(frame, null, null);
		
		overMachineLimitBizPopup(frame, null, null);
		overMachineLimitEntPopup(frame, null, null);
	}	
}
