/*
 * On/off tool that toggles remote audio capture. toolActioned flips isPlaying, forwards the new
 * state to toolsInterface unless simulating, and switches the button between recording and paused.
 * The state is saved in Properties as "on" or "off" under "TOOL_" plus the tool ID, and
 * getDesiredStateAsMessage sends the ID and state. The tool is shown only when the remote OS base
 * is 0 and the variant is Vista or above, and only with permissions that allow audio capture.
 */
package com.syrorio.sdesktop.client.gui.tools;

import com.syrorio.sdesktop.client.gui.tools.api.Tool;
import com.syrorio.sdesktop.client.gui.tools.ui.AbstractToolButton;
import com.syrorio.sdesktop.client.gui.tools.ui.AudioToolButton;
import com.syrorio.sdesktop.interfaces.ToolsInterface;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechGroupPermissions;

import java.util.Properties;

import javax.sound.sampled.Mixer;
import javax.swing.RootPaneContainer;
import javax.swing.event.ChangeListener;

import valriza.message.Message;
import utils.ostools.OS;

public class AudioTool extends Tool {
	protected boolean isPlaying;
	private boolean captureAudio;

	public AudioTool() {
		super(Language.get("TOOLS_AUDIO"), CAPTURE_GROUP, null);
		// Starts from the default, which is off.
		isPlaying = isOnByDefault();
	}

	protected AudioToolButton buttonUI = null;

	public int getUniqueID() {
		return ToolsInterface.CAPTURE_AUDIO_ID;
	}

	@Override
	protected RootPaneContainer getRpcForConfigurationUI() {
		// Needs initToolButtonUI to have run first; with buttonUI still null this call throws.
		return (RootPaneContainer) buttonUI.getRootComponent().getRootPane().getParent();
	}

	public boolean toolActioned() {
		if(!isSimulate()) {
			isPlaying = !isPlaying;
			setCaptureAudio(isPlaying);
		} else {
			isPlaying = !isPlaying;
		}
		updateUI(isPlaying);
		return true;
	}

	@Override
	public boolean isAdvanced() {
		return false;
	}

	@Override
	public boolean configure() {
		return false;
	}
	
	public AbstractToolButton initToolButtonUI(ChangeListener listener) {
		System.out.println("[ToolsPanel] "+title+" initToolButtonUI called");
		// The new button is set straight away to match isPlaying, so a state loaded earlier shows
		// correctly.
		buttonUI = new AudioToolButton(this, false, listener);
		if (!isPlaying) {
			buttonUI.setPaused();
		} else {
			buttonUI.setRecording();
		}
		return buttonUI;
	}

	public boolean isOnByDefault() {
		return false;
	}

	private void updateUI(boolean isPlaying) {
		if (buttonUI != null) {
			if (isPlaying) {
				buttonUI.setRecording();
			} else {
				buttonUI.setPaused();
			}
		}
	}

	public void loadFrom(Properties props, boolean applySettings) {
		boolean defaultSetting = isOnByDefault();
		String currentSetting = props.getProperty("TOOL_" + getUniqueID());
		boolean setting = defaultSetting;
		if (currentSetting != null) {
			// A missing key keeps the default; any stored value other than "on", ignoring case,
			// means off.
			setting = currentSetting.equalsIgnoreCase("on");
		}
		updateUI(setting);
		isPlaying = setting;
		System.out.println("[AbstractOnOffTool] Loaded state for " + title +" ["+applySettings+","+isPlaying+","+defaultSetting+"]");
		if (applySettings) {
			// The state is applied only when it differs from the default. Example: a stored "ON"
			// with default off sets isPlaying back to false, then toolActioned flips it to true
			// and calls setCaptureAudio(true).
			if (isPlaying != defaultSetting) {
				// toolActioned toggles the state back and applies it
				isPlaying = !isPlaying;
				toolActioned();
			}
		}
	}

	public void saveTo(Properties props) {
		String currentSetting = "on";
		if (!isPlaying) {
			currentSetting = "off";
		}
		props.setProperty("TOOL_" + getUniqueID(), currentSetting);
	}

	public Message getDesiredStateAsMessage() {
		// The on/off tool message carries the tool ID, then the on/off state.
		Message m = new Message(ToolsInterface.ONOFF_TOOL_TYPE);
		m.append(getUniqueID());
		m.append(isPlaying);
		return m;
	}

	@Override
	public boolean showForThisRemoteOS(int remoteOSBase, int remoteOSVariant) {
		return ((remoteOSBase == 0) && (OS.isVariantVistaOrAbove(remoteOSVariant)));
	}

	public boolean isTechnicianSideOnly() {
		return true;
	}

	@Override
	public boolean isPermitted(TechGroupPermissions p) {
		return p.canCaptureAudio();
	}
	
	public void setCaptureAudio(boolean captureAudio) {
		// Does nothing until toolsInterface has been set.
		if (toolsInterface != null) {
			toolsInterface.setCaptureAudio(captureAudio);
		}
	}
	
	public void setSourceDataLineMixer(Mixer sourceDataLineMixer) {
		// Skipped when simulating.
		if (!isSimulate()) {
			ui.setAudioMixer(sourceDataLineMixer);
		}
	}

}
