/*
 * Technician options dialog made of property pages. The constructor builds the pages, always
 * registers the account and visual pages, and registers notifications, tags and tools only when
 * the trimmed UI is off. Pages report edits through contentChanged, which queues a save on a
 * SaverUtil. SaverUtil later calls performSave, which writes everything with saveProperties.
 * Saving stays off until setTechClient has reloaded the properties and handed the client to the
 * pages.
 */
package com.syrorio.shelp.tech;

import com.syrorio.profiles.keysets.GroupAccessKeyset;
import com.syrorio.sdesktop.client.settings.api.SessionSetting;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.notifiers.NotificationOptionsPanel;
import com.syrorio.shelp.tech.properties.LayoutPreferencesPanel;
import com.syrorio.shelp.tech.properties.SessionPreferencesPanel;
import com.syrorio.shelp.tech.properties.SessionSettingsPropertiesPanel;
import com.syrorio.shelp.tech.properties.TagsPreferencesPanel;
import com.syrorio.shelp.tech.properties.TechAccountProperties;
import com.syrorio.shelp.tech.properties.TechPropertiesPanel;

import utils.progtools.SaverUtil;
import utils.swing.images.ImageLoader;

public class TechOptionsPanel extends TechPropertiesPanel implements SaverUtil.SaveListener {

	private final TechAccountProperties accountPage;
	private final NotificationOptionsPanel notificationPage;
	private final LayoutPreferencesPanel layoutPage;
	private final SessionPreferencesPanel sessionPage;
	private final SessionSettingsPropertiesPanel toolsPage;
	private final TagsPreferencesPanel tagsPage;
	/**
	 * Calls back performSave on this panel once a queued save runs.
	 */
	private final SaverUtil saveUtil = new SaverUtil("TechOptions", 750L, this, false);
	/**
	 * Starts true so that edits and reloads before setTechClient are dropped rather than queued.
	 */
	private boolean skipSave = true;

	public TechOptionsPanel(final TechUi techui, final SessionSetting[] allSessionSettings) {

		// Each page receives this panel so its edits come back through contentChanged.
		accountPage = new TechAccountProperties(this, techui);
		notificationPage = new NotificationOptionsPanel(this);
		layoutPage = new LayoutPreferencesPanel(this);
		sessionPage = new SessionPreferencesPanel(this);
		tagsPage = new TagsPreferencesPanel(techui.getTagRepository(), this);
		toolsPage = new SessionSettingsPropertiesPanel(this, allSessionSettings);

		// Each page gets a normal icon and a copy overlaid with the small error icon.
		addPropertiesPage(Language.get("TECH_UI_ACCOUNT"),
				ImageLoader.getImageIcon(TechnicianIcons.TECH_PROFILE),
				ImageLoader.getOverlayedIcon(ImageLoader.getImageIcon(TechnicianIcons.TECH_PROFILE), ImageLoader.getImageIcon(ClientBaseIcons.ERROR_DIALOG_SMALL)),
				accountPage);
		// The trimmed UI hides the notifications, tags and tools pages; account and visual pages
		// are always added.
		if (!GroupAccessKeyset.useTrimmedUI()) {
			addPropertiesPage(Language.get("NOTIFICATIONS"),
					ImageLoader.getImageIcon(TechnicianIcons.NOTIFICATIONS),
					ImageLoader.getOverlayedIcon(ImageLoader.getImageIcon(TechnicianIcons.NOTIFICATIONS), ImageLoader.getImageIcon(ClientBaseIcons.ERROR_DIALOG_SMALL)),
					notificationPage);
		}
		addPropertiesPage(Language.get("TECH_UI_VISUAL_PROPERTIES"),
				ImageLoader.getImageIcon(TechnicianIcons.VISUAL_PROPERTIES),
				ImageLoader.getOverlayedIcon(ImageLoader.getImageIcon(TechnicianIcons.VISUAL_PROPERTIES), ImageLoader.getImageIcon(ClientBaseIcons.ERROR_DIALOG_SMALL)),
				layoutPage);
		if (!GroupAccessKeyset.useTrimmedUI()) {
			addPropertiesPage(Language.get("TAGS"),
					ImageLoader.getImageIcon(TechnicianIcons.TAGS_PROPERTIES),
					ImageLoader.getOverlayedIcon(ImageLoader.getImageIcon(TechnicianIcons.TAGS_PROPERTIES), ImageLoader.getImageIcon(ClientBaseIcons.ERROR_DIALOG_SMALL)),
					tagsPage);
		}
		if (!GroupAccessKeyset.useTrimmedUI()) {
			addPropertiesPage(Language.get("TECH_UI_TOOLS_PROPERTIES"),
					ImageLoader.getImageIcon(TechnicianIcons.TOOLS_PROPERTIES),
					ImageLoader.getOverlayedIcon(ImageLoader.getImageIcon(TechnicianIcons.TOOLS_PROPERTIES), ImageLoader.getImageIcon(ClientBaseIcons.ERROR_DIALOG_SMALL)),
					toolsPage);
		}

	}

	public void setTechClient(TechClient client) {
		// Runs while skipSave is still true, so the values reloaded here do not queue a save.
		reloadProperties();
		accountPage.setTechClient(client);
		sessionPage.setTechClient(client);
		tagsPage.setTechClient(client);
		skipSave = false;

		// Without tag-viewing permission the tags page is removed after it was given the client.
		if (!client.getPermissions().canViewTags()) {
			removePropertiesPage(tagsPage);
		}
	}

	@Override
	public void contentChanged(boolean confirmSaved) {
		requestSave();
	}

	public void requestSave() {
		if (!skipSave) {
			saveUtil.queueSave();
		}
	}

	@Override
	public void performSave() {
		System.out.println("[TechOptionsPanel] Saving technician properties");
		saveProperties();
	}

}
