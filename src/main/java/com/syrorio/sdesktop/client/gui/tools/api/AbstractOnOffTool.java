/*
 * Base class for tools that are simply on or off: subclasses give the default and perform the
 * switch in toggleOnOffTool, while this class keeps currentState, the button, persistence and the
 * state message. currentState changes on a toggle only when toggleOnOffTool reports success, or
 * unconditionally in simulate mode. isOnByDefault is called from the constructor, so it runs
 * before any subclass field initialisers.
 */
package com.syrorio.sdesktop.client.gui.tools.api;

import com.syrorio.sdesktop.client.gui.tools.ui.AbstractToolButton;
import com.syrorio.sdesktop.client.gui.tools.ui.OnOffToolButton;
import com.syrorio.sdesktop.interfaces.ToolsInterface;
import com.syrorio.shelp.proxy.TechGroupPermissions;

import java.util.Properties;

import javax.swing.Icon;
import javax.swing.RootPaneContainer;
import javax.swing.event.ChangeListener;

import valriza.message.Message;

public abstract class AbstractOnOffTool extends Tool {
	
	protected boolean currentState;
	protected OnOffToolButton buttonUI = null;
	
	public abstract boolean isOnByDefault();
	protected abstract boolean toggleOnOffTool(boolean on);
	
	public AbstractOnOffTool(String title, String group, Icon icon) {
		super(title, group, null);
		currentState = isOnByDefault();
	}
	
	public boolean getCurrentState() {
		return currentState;
	}
	
	@Override
	protected RootPaneContainer getRpcForConfigurationUI() {
		// Needs initToolButtonUI to have run first, because buttonUI starts null.
		return (RootPaneContainer) buttonUI.getRootComponent().getRootPane().getParent();
	}
	
	public void setButtonUIEnabled(boolean enabled) {
		// Does nothing before the button exists.
		if (buttonUI != null) {
			buttonUI.setEnabled(enabled);
			buttonUI.getRootComponent().repaint();
		}
	}

	@Override
	public boolean configure() {
		//ALWAYS A SIMPLE ON-OFF FOR THIS TOOL
		return true;
	}
	
	@Override
	public boolean toolActioned() {
		boolean turnOn = !currentState;
		// configure is consulted only when turning on; false aborts with no state change, and a
		// failed toggleOnOffTool also leaves currentState as it was.
		if (turnOn && !configure()) {
			return false;
		} else {
			if (!isSimulate()) {
				boolean didWork = toggleOnOffTool(turnOn);
				if (didWork) {
					currentState = turnOn;
				}
				return didWork;
			} else {
				currentState = turnOn;
				return true;
			}
		}
	}
	
	@Override
	public AbstractToolButton initToolButtonUI(ChangeListener listener) {
		System.out.println("[ToolsPanel] " + title + " initToolButtonUI called");
		buttonUI = new OnOffToolButton(this, false, listener);

		if (currentState) {
			buttonUI.setOn();
		} else {
			buttonUI.setOff();
		}
		return buttonUI;
	}
	
	@Override
	public void loadFrom(Properties props, boolean applySettings) {
		boolean defaultSetting = isOnByDefault();
		String currentSetting = props.getProperty("TOOL_" + getUniqueID());
		boolean setting = defaultSetting;
		if (currentSetting != null) {
			// A missing key keeps the default; any value other than "on" (any case) reads as off.
			setting = currentSetting.equalsIgnoreCase("on");
		}
		if (buttonUI != null) {
			if (setting) {
				buttonUI.setOn();
			} else {
				buttonUI.setOff();
			}
		}
		
		// currentState takes the saved value before switching and the result of toggleOnOffTool is
		// ignored, so it reflects the setting even if the switch fails.
		currentState = setting;
		
		System.out.println("[AbstractOnOffTool] Loaded state for " + title + " [apply:" + applySettings + ", current:" + currentState + ", default:" + defaultSetting + "]");
		
		// Applies only a difference from the default, assuming the tool starts in its default
		// state. Example: default off, stored "on", apply true: currentState true, then
		// toggleOnOffTool(true).
		if (applySettings && currentState != defaultSetting) {
			toggleOnOffTool(currentState);
		}
	}
	
	@Override
	public void saveTo(Properties props) {
		String currentSetting = "on";
		if (!currentState) {
			currentSetting = "off";
		}
		props.setProperty("TOOL_" + getUniqueID(), currentSetting);
	}
	
	@Override
	public Message getDesiredStateAsMessage() {
		Message message = new Message(ToolsInterface.ONOFF_TOOL_TYPE);
		message.append(getUniqueID());
		message.append(currentState);
		return message;
	}
	
	@Override
	public boolean isPermitted(TechGroupPermissions permissions) {
		//override as necessary
		return true;
	}
}
