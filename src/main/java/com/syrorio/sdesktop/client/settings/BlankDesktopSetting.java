/*
 * Acts as the on/off setting that blanks the remote screen and shows a title and message there in
 * its place. The text comes from SessionProperties, defaults to the technician's name plus a
 * localized line, and can be edited in BlankMonitorGlassDialog through configure. When group
 * permissions require blanking, isPermitted forces the tool on and swaps in the group's own title
 * and message. On the technician side, turning it on also forces PreventControl on and locks its
 * button, restoring the earlier state when turned off.
 */
package com.syrorio.sdesktop.client.settings;

import com.syrorio.sdesktop.client.settings.api.AbstractOnOffSetting;
import com.syrorio.sdesktop.client.settings.api.SessionSettingCache;
import com.syrorio.sdesktop.interfaces.ToolsInterface;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.SessionProperties;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.config.TransientTechUser;

import valriza.message.Message;

import utils.ostools.OS;
import utils.swing.images.ImageLoader;

public class BlankDesktopSetting extends AbstractOnOffSetting {

	private final SessionSettingCache sessionSettingCache;

	@Override
	public int getUniqueID() {
		return ToolsInterface.BLANK_DESKTOP_ID;
	}

	public BlankDesktopSetting(SessionSettingCache sessionSettingCache) {
		super(Language.get("TOOLS_BLANK_DESKTOP"),SECURITY_GROUP, ImageLoader.getImageIcon(ClientBaseIcons.GLYPH_BLANK));
		this.sessionSettingCache = sessionSettingCache;
	}

	private String technicianName;
	private TransientTechUser user;

	/**
	 * Set once permissions require blanking; from then on configure skips the dialog and
	 * toggleOnOffTool uses the group's text.
	 */
	private boolean forceOn;

	@Override
	public void setTechUser(TransientTechUser user) {
		this.user = user;
		if (user != null) {
			if (user.isQuaneVikAdminUserSpecifically()) {
				technicianName = OemBranding.OEM_ADMIN_USERNAME;
			} else {
				technicianName = user.displayName;
				if (technicianName == null) technicianName = "";
			}
		}
	}

	@Override
	public boolean configure() {
		if (forceOn) {
			return true;
		}

		String title = SessionProperties.INSTANCE.getProp(SessionProperties.PROP_BLANK_DISPLAY_TITLE, Language.get("BLANK_DISPLAY_DEFAULT_TITLE"));
		String message = SessionProperties.INSTANCE.getProp(SessionProperties.PROP_BLANK_DISPLAY_MESSAGE, technicianName + " " + Language.get("BLANK_DISPLAY_DEFAULT_MESSAGE"));
		
		// Concatenating a null technicianName gives a message starting with "null"; substring(4)
		// keeps the rest, including the space, after the replacement name.
		if (message != null && message.startsWith("null")) {
			message = OemBranding.OEM_ADMIN_USERNAME + message.substring(4);
		}
		
		BlankMonitorGlassDialog gd = new BlankMonitorGlassDialog(
				getRpcForConfigurationUI(),
				title,
				message,
				null);
		
		message = gd.getReturnMessage();
		title = gd.getReturnTitle();
		
		// The dialog returns null for both fields on cancel, so only an OK saves the text and
		// reports success.
		if (title != null && message != null) {
			SessionProperties.INSTANCE.setPropNoSave(SessionProperties.PROP_BLANK_DISPLAY_TITLE,title);
			SessionProperties.INSTANCE.setPropNoSave(SessionProperties.PROP_BLANK_DISPLAY_MESSAGE,message);
			SessionProperties.INSTANCE.save();
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean isPermitted(TechGroupPermissions permissions) {
		boolean mustBlank = permissions.mustBlankScreen();
		
		if (mustBlank) {
			System.out.println("[BlankTool] Technician has a permission forcing screen blanking"); 

			try {
				// Turned on only if currently off, so a forced blank does not toggle an already
				// blank screen off.
				if (!currentState) {
					forceOn = true;
					toolActioned();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		// Returns the opposite of the mustBlankScreen permission.
		return !mustBlank;
	}
	
	private boolean oldControlSetting = false;
	
	@Override
	protected boolean toggleOnOffTool(boolean turningOn) {
		String title = SessionProperties.INSTANCE.getProp(SessionProperties.PROP_BLANK_DISPLAY_TITLE, Language.get("BLANK_DISPLAY_DEFAULT_TITLE"));
		String message = SessionProperties.INSTANCE.getProp(SessionProperties.PROP_BLANK_DISPLAY_MESSAGE, technicianName + " " + Language.get("BLANK_DISPLAY_DEFAULT_MESSAGE"));

		if (technicianName != null) {
			if (message.startsWith("null ")) {
				message = technicianName + message.substring(4);
			}
		}

		// Needs user to be set, since the group's title and message are read from its permissions;
		// ${Technician} in them is replaced by the technician name when known.
		if (forceOn) {
			String groupTitle = user.getPermissions().blankMessageTitle;
			String groupMessage = user.getPermissions().blankMessageMessage;

			if (groupTitle != null) {
				if (technicianName != null) groupTitle = groupTitle.replace("${Technician}", technicianName);
				title = groupTitle;
			}

			if (groupMessage != null) {
				if (technicianName != null) groupMessage = groupMessage.replace("${Technician}", technicianName);
				message = groupMessage;
			}
		}
		
		ToolsInterface toolsInterface = getCurrentToolsInterface();
		
		toolsInterface.setBlankScreenState(turningOn, title, message);
		
		// We must disable the desktop controller if this is the technician version of the blank screen tool:
		if (toolsInterface.isTechnicianSide()) {
			PreventControl controlTool = (PreventControl) sessionSettingCache.getSettingByClass(PreventControl.class);
			if (controlTool != null) {
				if (turningOn) {
					// The earlier PreventControl state is saved so that turning blanking off
					// restores it rather than always re-enabling control.
					oldControlSetting = controlTool.getCurrentState();
					controlTool.toggleOnOffTool(true);
					controlTool.setButtonUIEnabled(false);
				} else {
					controlTool.toggleOnOffTool(oldControlSetting);
					controlTool.setButtonUIEnabled(true);
				}
				fireToggleListeners();
			}
		}
		
		return true;
	}

	@Override
	public boolean isOnByDefault() {
		return false;
	}

	@Override
	public boolean showForThisRemoteOS(OS remoteOS) {
		return remoteOS.isWindowsInstance(); 
	}

	@Override
	public boolean isAdvanced() {
		return false;
	}

	@Override
	public Message getDesiredStateAsMessage() {
		String defaultMessage;
		
		// With no technician set, the localized word for technician stands in for the name, both
		// in the default message and when replacing a leading "null ".
		if (technicianName == null) {
			defaultMessage = Language.get("TECHNICIAN") + " " + Language.get("BLANK_DISPLAY_DEFAULT_MESSAGE");
		} else {
			defaultMessage = technicianName + " " + Language.get("BLANK_DISPLAY_DEFAULT_MESSAGE");
		}

		String title = SessionProperties.INSTANCE.getProp(SessionProperties.PROP_BLANK_DISPLAY_TITLE, Language.get("BLANK_DISPLAY_DEFAULT_TITLE"));
		String msg = SessionProperties.INSTANCE.getProp(SessionProperties.PROP_BLANK_DISPLAY_MESSAGE, defaultMessage);
		
		if (msg.startsWith("null ")) {
			if (technicianName != null) {
				msg = technicianName + msg.substring(4);
			} else {
				msg = Language.get("TECHNICIAN") + msg.substring(4);
			}
		}

		Message message = new Message(ToolsInterface.ONOFF_TOOL_TYPE);
		message.append(getUniqueID());
		message.append(currentState);
		message.append(title);
		message.append(msg);

		return message;
	}


	@Override
	public boolean isTechnicianSideOnly() {
		return false;
	}
	
	
}
