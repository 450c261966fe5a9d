/*
 * Builds the technician settings window as a set of property pages and saves their values
 * automatically after edits. The constructor creates five pages that share this panel as their
 * owner, then registers them in display order: account and layout are always added, notifications
 * and tools only while GroupAccessKeyset is disabled, and session only while
 * Switches.SH_updatedConnectionTuning is false. Saving is switched off until setTechClient has
 * reloaded the properties and given the client to the account and session pages. After that, each
 * content change queues a delayed save through SaverUtil, which calls performSave back to write
 * the properties.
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

public class TechOptionsPanel extends TechPropertiesPanel implements SaverUtil.SaveListener {

	private final TechAccountProperties accountPage;
	private final NotificationOptionsPanel notificationPage;
	private final LayoutPreferencesPanel layoutPage;
	private final SessionPreferencesPanel sessionPage;
	private final ToolsPropertiesPanel toolsPage;
	private final SaverUtil saveUtil = new SaverUtil("TechOptions", 2000, this, false);
	/**
	 * Starts true so change events are ignored until setTechClient clears it, which keeps
	 * construction and the property reload from triggering a save.
	 */
	private boolean skipSave = true;

	public TechOptionsPanel(TechUi techui) {		
		this.accountPage = new TechAccountProperties(this, techui);
		this.notificationPage = new NotificationOptionsPanel(this);
		this.layoutPage = new LayoutPreferencesPanel(this);
		this.sessionPage = new SessionPreferencesPanel(this);
		this.toolsPage = new ToolsPropertiesPanel(this);
		//next line is page 0
		this.addPropertiesPage(Language.get("TECH_UI_ACCOUNT"), ImageLoader.getImageIcon("images/svg/users/account.svg,48"), ImageLoader.getOverlayedIcon(ImageLoader.getImageIcon("images/svg/users/account.svg,48"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16")), this.accountPage);
		// Pages are only conditionally registered, so account is the only page whose index (0) is
		// fixed; the indices of later pages move depending on the two flags.
		if(!GroupAccessKeyset.isEnabled()) {
			this.addPropertiesPage(Language.get("NOTIFICATIONS"), ImageLoader.getImageIcon("images/svg/general/bell.svg,48"), ImageLoader.getOverlayedIcon(ImageLoader.getImageIcon("images/svg/general/bell.svg,48"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16")), this.notificationPage);
		}
		this.addPropertiesPage(Language.get("TECH_UI_VISUAL_PROPERTIES"), ImageLoader.getImageIcon("images/svg/computing/window.svg,48"), ImageLoader.getOverlayedIcon(ImageLoader.getImageIcon("images/svg/computing/window.svg,48"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16")), this.layoutPage);
		if(!Switches.SH_updatedConnectionTuning) {
			this.addPropertiesPage(Language.get("TECH_UI_SESSION_PROPERTIES"), ImageLoader.getImageIcon("images/svg/computing/wifi.svg,48"), ImageLoader.getOverlayedIcon(ImageLoader.getImageIcon("images/svg/computing/wifi.svg,48"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16")), this.sessionPage);
		}
		if(!GroupAccessKeyset.isEnabled()) {
			this.addPropertiesPage(Language.get("TECH_UI_TOOLS_PROPERTIES"), ImageLoader.getImageIcon("images/svg/computing/sliders.svg,48"), ImageLoader.getOverlayedIcon(ImageLoader.getImageIcon("images/svg/computing/sliders.svg,48"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16")), this.toolsPage);			
		}
	}

	public void hideLogoutButton() {
		this.accountPage.hideLogoutButton();;
	}

	public void setTechClient(TechClient client) {
		// The reload runs before the client is passed on and before saving is enabled, so events
		// raised during the reload cannot queue a save.
		reloadProperties();
		this.accountPage.setTechClient(client);
		this.sessionPage.setTechClient(client);		
		skipSave=false;
	}

	@Override
	public void contentChanged(boolean enableSave) {
		// The enableSave argument is ignored; every change goes through the same skipSave check.
		requestSave();
	}

	public void requestSave() {
		if(!skipSave) {
			// SaverUtil was built with this panel as its listener, so the queued save comes back
			// as a call to performSave.
			saveUtil.queueSave();
		}
	}

	@Override
	public void performSave() {
		System.out.println("[TechOptionsPanel] Saving technician properties");
		saveProperties();
	}

}
