/*
 * Builds the technician console's options panel from a set of property pages and saves their
 * contents automatically. Each page is registered with a title, an icon and the same icon overlaid
 * with an error badge. The notification and tools pages are left out in the trimmed UI, and the
 * session page is left out when updated connection tuning is on. Edits reach contentChanged, which
 * queues a save through SaverUtil, and SaverUtil calls back performSave. Saving stays disabled
 * until setTechClient has reloaded the stored properties.
 */
package com.syrorio.shelp.tech;

import com.syrorio.profiles.keysets.GroupAccessKeyset;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.notifiers.NotificationOptionsPanel;
import com.syrorio.shelp.tech.properties.LayoutPreferencesPanel;
import com.syrorio.shelp.tech.properties.SessionPreferencesPanel;
import com.syrorio.shelp.tech.properties.TechAccountProperties;
import com.syrorio.shelp.tech.properties.TechPropertiesPanel;
import com.syrorio.shelp.tech.properties.ToolsPropertiesPanel;

import utils.progtools.SaverUtil;
import utils.swing.images.ImageLoader;
import utils.switches.Switches;

/**
 * The options panel in the technician console which has pages to hold various options and preferences.
 */
public class TechOptionsPanel extends TechPropertiesPanel implements SaverUtil.SaveListener {
	
	private final TechAccountProperties accountPage;
	private final NotificationOptionsPanel notificationPage;
	private final LayoutPreferencesPanel layoutPage;
	private final SessionPreferencesPanel sessionPage;
	private final ToolsPropertiesPanel toolsPage;
	
	/**
	 * This panel is its own SaveListener, so queued saves arrive at performSave.
	 */
	private final SaverUtil saveUtil = new SaverUtil("TechOptions", 2000, this, false);
	
	/**
	 * Starts true so that changes raised while pages are built or reloaded are not written back.
	 */
	private boolean skipSave = true;
	
	public TechOptionsPanel(TechUi techui) {
		
		// All five pages are created whether or not they are added below, so setTechClient and
		// hideLogoutButton never meet a null page.
		accountPage = new TechAccountProperties(this, techui);
		notificationPage = new NotificationOptionsPanel(this);
		layoutPage = new LayoutPreferencesPanel(this);
		sessionPage = new SessionPreferencesPanel(this);
		toolsPage = new ToolsPropertiesPanel(this);
		
		addPropertiesPage(Language.get("TECH_UI_ACCOUNT"), ImageLoader.getImageIcon("images/svg/users/account.svg,48"), 
				ImageLoader.getOverlayedIcon(ImageLoader.getImageIcon("images/svg/users/account.svg,48"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16")), 
				accountPage);
		
		if(!GroupAccessKeyset.useTrimmedUI()) {
			addPropertiesPage(Language.get("NOTIFICATIONS"), ImageLoader.getImageIcon("images/svg/general/bell.svg,48"), 
					ImageLoader.getOverlayedIcon(ImageLoader.getImageIcon("images/svg/general/bell.svg,48"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16")), 
					notificationPage);
		}
		
		addPropertiesPage(Language.get("TECH_UI_VISUAL_PROPERTIES"), ImageLoader.getImageIcon("images/svg/computing/window.svg,48"), 
				ImageLoader.getOverlayedIcon(ImageLoader.getImageIcon("images/svg/computing/window.svg,48"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16")), 
				layoutPage);
		
		if(!Switches.SH_updatedConnectionTuning) {
			addPropertiesPage(Language.get("TECH_UI_SESSION_PROPERTIES"), ImageLoader.getImageIcon("images/svg/computing/wifi.svg,48"), 
					ImageLoader.getOverlayedIcon(ImageLoader.getImageIcon("images/svg/computing/wifi.svg,48"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16")), 
					sessionPage);
		}
		
		if(!GroupAccessKeyset.useTrimmedUI()) {
			addPropertiesPage(Language.get("TECH_UI_TOOLS_PROPERTIES"), ImageLoader.getImageIcon("images/svg/computing/sliders.svg,48"), 
					ImageLoader.getOverlayedIcon(ImageLoader.getImageIcon("images/svg/computing/sliders.svg,48"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16")), 
					toolsPage);
		}
	}
	
	public void hideLogoutButton() {
		accountPage.hideLogoutButton();
	}

	public void setTechClient(TechClient client) {
		// Properties are reloaded before saving is enabled, so the values loaded here do not queue
		// a save of themselves.
		reloadProperties();
		accountPage.setTechClient(client);
		// The session page gets the client even when it was not added as a page.
		sessionPage.setTechClient(client);
		skipSave = false;
	}

	/**
	 * The enableSave flag is ignored; every change requests a save.
	 */
	@Override
	public void contentChanged(boolean enableSave) {
		/*
		 *  Changes are saved automatically as they are made,
		 *  rather than waiting for a save button to be clicked.
		 */
		requestSave();
	}

	public void requestSave() {
		// Requests made before setTechClient are dropped rather than held for later.
		if(!skipSave) {
			saveUtil.queueSave();
		}
	}

	@Override
	public void performSave() {
		System.out.println("[TechOptionsPanel] Saving technician properties");
		// Runs when SaverUtil fires a queued save and writes the pages through the inherited
		// saveProperties.
		saveProperties();
	}
}
