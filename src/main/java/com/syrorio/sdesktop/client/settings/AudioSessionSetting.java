/*
 * Acts as the on/off session setting that turns remote audio capture on or off from the technician
 * side. isPlaying holds the state; toolActioned flips it and, unless simulating, tells the current
 * ToolsInterface, while loadFrom and saveTo store it as "on"/"off" under the key TOOL_ plus the
 * unique ID. It is offered only for Windows Vista or later remotes and needs the capture-audio
 * permission.
 */
package com.syrorio.sdesktop.client.settings;

import com.syrorio.sdesktop.client.settings.api.SessionSetting;
import com.syrorio.sdesktop.interfaces.ToolsInterface;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.proxy.TechGroupPermissions;

import java.util.Properties;

import javax.sound.sampled.Mixer;

import valriza.message.Message;

import utils.ostools.OS;
import utils.ostools.win32.OSWin;
import utils.swing.images.ImageLoader;

public class AudioSessionSetting extends SessionSetting {
	protected boolean isPlaying;
	
	protected boolean loadedInitialState = false;

	public AudioSessionSetting() {
		super(Language.get("TOOLS_AUDIO"),CAPTURE_GROUP,ImageLoader.getImageIcon(ClientBaseIcons.GLYPH_SOUND));
		isPlaying = isOnByDefault();
	}

	@Override
	public int getUniqueID() {
		return ToolsInterface.CAPTURE_AUDIO_ID;
	}
	
	@Override
	public boolean toolActioned() {
		// Both branches flip the state; only the non-simulated branch sends the new value to the
		// remote side.
		if (!isSimulate()) {
			isPlaying = !isPlaying;
			setCaptureAudio(isPlaying);
		} else {
			isPlaying = !isPlaying;
		}
		
		updateUI();
		
		return true;
	}

	@Override
	public boolean isAdvanced() {
		return false;
	}
	
	public boolean isOnByDefault() {
		return false;
	}
	
	private void updateUI() {
		if (buttonUI != null) {
			buttonUI.update();
		}
	}

	@Override
	public void loadFrom(Properties props,boolean applySettings) {
		// Only the first call loads anything; later calls return at once, so the stored state is
		// applied once per instance.
		if (loadedInitialState) return;
		
		loadedInitialState = true;
		
		boolean defaultSetting = isOnByDefault();
		String currentSetting = props.getProperty("TOOL_" + getUniqueID());
		
		boolean setting = defaultSetting;
		
		if (currentSetting!=null) {
			setting = currentSetting.equalsIgnoreCase("on");
		}
		
		this.isPlaying=setting;
		updateUI();
		
		if (applySettings && this.isPlaying!=defaultSetting) {
			System.out.println("[AbstractOnOffSettings] Loaded state for " + title + " [apply:" + applySettings + ", current:" + this.isPlaying + ", default:" + defaultSetting + "]");
		}
		
		// The state is inverted first so that toolActioned flips it back to the loaded value and
		// sends it. Example: loaded "on", default off, so isPlaying true becomes false, then
		// toolActioned sets true and calls setCaptureAudio(true).
		if (applySettings && this.isPlaying!=defaultSetting) {
			this.isPlaying = !this.isPlaying;
			toolActioned();
		}
	}
	
	@Override
	public void saveTo(Properties props) {
		String currentSetting = "on";
		
		// Anything other than playing is saved as "off", which loadFrom reads back as false
		// because only "on" matches.
		if (!isPlaying) {
			currentSetting = "off"; 
		}
		
		props.setProperty("TOOL_" + getUniqueID(), currentSetting);
	}


	@Override
	public Message getDesiredStateAsMessage() {
		Message message = new Message(ToolsInterface.ONOFF_TOOL_TYPE);
		message.append(getUniqueID());
		message.append(isPlaying);
		
		return message;
	}


	@Override
	public boolean showForThisRemoteOS(OS remoteOS) {
		return remoteOS instanceof OSWin && ((OSWin)remoteOS).isVistaOrAbove();
	}


	@Override
	public boolean isTechnicianSideOnly() {
		return true;
	}


	@Override
	public boolean isPermitted(TechGroupPermissions permissions) {
		return permissions.canCaptureAudio();
	}

	public void setCaptureAudio(boolean isPlaying) {
		ToolsInterface toolsInterface = getCurrentToolsInterface();
		if (toolsInterface != null) {
			toolsInterface.setCaptureAudio(isPlaying);
		}
	}
	
	public boolean isPlaying() {
		return isPlaying;
	}

	public void setSourceDataLineMixer(Mixer sourceDataLineMixer) {
		// In simulation mode the mixer is ignored.
		if (!isSimulate()) {
			ui.setAudioMixer(sourceDataLineMixer);
		}
	}

}
