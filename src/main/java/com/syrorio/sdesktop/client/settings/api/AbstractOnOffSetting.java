/*
 * Holds a setting with a boolean state that toolActioned flips and the subclass applies through
 * toggleOnOffTool. A successful real toggle stores the new state and notifies every registered
 * ToggleListener; configure is consulted only when turning on. loadFrom reads "on" or "off" once
 * per instance under "TOOL_" plus the unique ID and forces the state off when the setting is not
 * allowed. It then updates the UI and applies the state only if it differs from the default.
 * saveTo writes the same key back, and isPermitted reports the allowed flag.
 */
package com.syrorio.sdesktop.client.settings.api;

import com.syrorio.sdesktop.interfaces.ToolsInterface;
import com.syrorio.shelp.proxy.TechGroupPermissions;

import java.util.ArrayList;
import java.util.Properties;

import javax.swing.Icon;

import valriza.message.Message;

/**
 *
 * A setting that is either on or off.
 */
public abstract class AbstractOnOffSetting extends SessionSetting {

    /** current state of tool */
    protected boolean currentState;
    protected boolean loadedInitialState = false;
    /**
     * Called in the order they were added; a listener added twice is called twice.
     */
    private ArrayList<ToggleListener> listeners = new ArrayList<>();

    public abstract boolean isOnByDefault();

    protected abstract boolean toggleOnOffTool(boolean toggleTo);

    public AbstractOnOffSetting(String title, String group, Icon icon) {
        super(title, group, icon);
        // Runs from the superclass constructor, so isOnByDefault must not rely on subclass fields.
        currentState = isOnByDefault();
    }

    public boolean getCurrentState() {
        return currentState;
    }

    /**
     * Does nothing when no UI has been set.
     */
    public void setButtonUIEnabled(boolean enabled) {

        if (buttonUI != null)
            buttonUI.setEnabled(enabled);

    }

    /**
     * Add any required configuration for the setting here. This will be called when
     * the setting is toggled on. If it fails, the setting will not be applied.
     */
    public boolean configure() {
        return true;
    }

    @Override
    public boolean toolActioned() {

        // The target is always the opposite of the stored state; no value is read from the UI.
        boolean turnOn = !currentState;

        if (turnOn) // only configure when toggling on.
            if (!configure())
                return false;

        if (!isSimulate()) {

            // When toggleOnOffTool returns false, the state and listeners are left untouched.
            boolean didWork = toggleOnOffTool(turnOn);

            if (didWork) {
                currentState = turnOn;
                // Listeners hear only of successful real toggles; in simulate mode the state
                // changes without notifying them.
                fireToggleListeners();
            }

            return didWork;

        } else {

            currentState = turnOn;
            return true;

        }
    }

    // ---------------------------------------------------------------- //

    public void addToggleListener(ToggleListener listener) {
        listeners.add(listener);
    }

    protected void fireToggleListeners() {
        for (ToggleListener listener : listeners)
            listener.settingToggled();
    }

    public static interface ToggleListener {
        public void settingToggled();
    }

    // ---------------------------------------------------------------- //

    @Override
    public void loadFrom(Properties props, boolean applySettings) {

        if (loadedInitialState)
            return;

        loadedInitialState = true;

        boolean defaultSetting = isOnByDefault();

        String currentSetting = props.getProperty("TOOL_" + getUniqueID());

        boolean setting = defaultSetting;

        // Any value other than "on", ignoring case, loads as off; for example "off" or "yes" both
        // give false.
        if (currentSetting != null)
            setting = currentSetting.equalsIgnoreCase("on");

        // A blocked setting loads as off even if it was stored as on.
        if (!allowed)
            setting = false;

        currentState = setting;

        if (buttonUI != null)
            buttonUI.update();

        if (applySettings && (currentState != defaultSetting))
            System.out.println("[AbstractOnOffSettings] Loaded state for " + title + " [apply:" + applySettings + ", current:" + currentState + ", default:" + defaultSetting + "]");

        // Example: default off and stored "on" runs toggleOnOffTool(true) and fires the listeners;
        // if the stored state equals the default, nothing is applied.
        if (applySettings && (currentState != defaultSetting)) {

            // toggle on or off
            toggleOnOffTool(currentState);
            fireToggleListeners();

        }
    }

    @Override
    public void saveTo(Properties props) {
        // Writes only "on" or "off", which the case-insensitive check in loadFrom reads back
        // correctly.
        String currentSetting = "on";
        if (!currentState)
            currentSetting = "off";

        props.setProperty("TOOL_" + getUniqueID(), currentSetting);
    }

    @Override
    public Message getDesiredStateAsMessage() {
        Message message = new Message(ToolsInterface.ONOFF_TOOL_TYPE);
        message.append(getUniqueID());
        // Appends the boolean itself, the same layout as
        // SessionSetting.sendStateToRemote(boolean).
        message.append(currentState);
        return message;
    }

    /**
     * @return whether this setting is allowed
     */
    @Override
    public boolean isPermitted(TechGroupPermissions permissions) {
        // The permissions argument is ignored; only setAllowed changes the answer.
        return allowed;
    }
}
