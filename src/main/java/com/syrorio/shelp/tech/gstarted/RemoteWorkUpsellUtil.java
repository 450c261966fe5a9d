/*
 * Opens the remote work upsell dialog for a tech client and defines the glass dialog that hosts
 * it. disallowedPopup reads an optional message, button label, button URL and free flag from the
 * client's additional content map, along with whether the client can administer the server. It
 * builds a RemoteWorkUpsellPane from these values and shows it in an UpsellDialog.
 */
package com.syrorio.shelp.tech.gstarted;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;

import javax.swing.JButton;
import javax.swing.RootPaneContainer;

import utils.message.typedmap.TypedMap;
import utils.swing.customlaf.SHStyle;
import utils.swing.dialog.glassdialog.PanelGlassDialog;

public class RemoteWorkUpsellUtil {
	
	public static void disallowedPopup(RootPaneContainer rpc, TechClient techClient){
		
			boolean isFree = false;
			String additionalMessage = null;
			String additionalButton = null;
			String additionalButtonURL = null;

			// With no client or no map, every value keeps its default: no message, no button, not
			// free and not admin. RW_FREE also falls back to false when the key is absent.
			if (techClient!=null) {
				TypedMap m=techClient.getAdditionalContentMap();
				if (m!=null) {
					additionalMessage = m.getString("RW_ADD_1");
					additionalButton = m.getString("RW_BUT_1");
					additionalButtonURL = m.getString("RW_BUT_1_A");
					isFree = m.getBoolean("RW_FREE",false);
				}
			}
			
			boolean isAdmin= techClient!=null && techClient.canAdministerServer();
			
			// show dialog
			UpsellDialog dialog=new UpsellDialog(rpc,new RemoteWorkUpsellPane(additionalMessage,additionalButton,additionalButtonURL,isFree,isAdmin));
			
			dialog.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
			dialog.showDialog();
		
	}

	/**
	 * Show the pop up for Remote Work Upsell.
	 *
	 */
	public static class UpsellDialog extends PanelGlassDialog {

		/**
		 * Kept as a field so that the button's own listener can hide it.
		 */
		private JButton getStartedButton;

		public UpsellDialog(RootPaneContainer rootPane,RemoteWorkUpsellPane panel) {
			super(rootPane,"",560,null,null);
			
			this.setContentPanel(panel);
			
			this.addLeftButton(Language.get("REMOTE_WORK_GUIDE"), false, (e) -> {
				SHWebsiteURLUtil.launchRemoteWorkInfoPage();
			});
			
			this.addRightButton(Language.get("CLOSE"), false, (e) -> {
				this.cancelPressed();
			});
			
			// Get Started hides itself before advancing, so this button can move the pane to its
			// second card only once. The repaint then shows the change.
			getStartedButton = this.addRightButton(Language.get("GET_STARTED"), true, (e) -> {
				getStartedButton.setVisible(false);
				panel.nextPanel();
				this.getDialog().repaint();
			});
		}
	}
}
