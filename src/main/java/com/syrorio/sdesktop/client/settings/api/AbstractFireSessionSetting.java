/*
 * Holds a setting whose value has type T, chosen in a UI and applied by the subclass through
 * fireTool. toolActioned reads the value from the button UI, which must implement
 * FireSessionSettingUI, and runs configure. It then applies the value and keeps it as currentState
 * only if fireTool succeeds; in simulate mode it stores the value without applying it. loadFrom
 * reads the value once per instance under "TOOL_" plus the unique ID and applies it only when
 * asked to and when it differs from the default. saveTo and getDesiredStateAsMessage write the
 * value back through serialiseToString.
 */
package com.syrorio.sdesktop.client.settings.api;

import com.syrorio.shelp.proxy.TechGroupPermissions;

import java.util.Objects;
import java.util.Properties;

import javax.swing.Icon;

import valriza.message.Message;

/**
 *
 * A tool
 */
public abstract class AbstractFireSessionSetting<T> extends SessionSetting {

    /** current state of tool */
    protected T currentState;
    /**
     * Set by the first loadFrom call, so every later call returns at once and the stored value is
     * read only once per instance.
     */
    protected boolean loadedInitialState = false;

    /**
     * Default value for this setting.
     */
    public abstract T getDefaultValue();

    /**
     * Applies desiredState; when it returns false, toolActioned leaves currentState unchanged.
     */
    protected abstract boolean fireTool(T desiredState);

    public AbstractFireSessionSetting(String title, String group, Icon icon) {
        super(title, group, icon);
        // This runs from the superclass constructor, before subclass fields are initialised, so
        // getDefaultValue must not rely on them.
        currentState = getDefaultValue();
    }

    public T getCurrentValue() {
        return currentState;
    }

    /**
     * Add any required configuration for the setting here. This will be called
     * before the new value is applied; returning false cancels the action.
     */
    public boolean configure() {
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean toolActioned() {

        // With no UI there is no value to read, so nothing is applied and false is returned.
        if (buttonUI == null)
            return false;

        T currentValue = currentState;

        // A UI that does not implement FireSessionSettingUI throws ClassCastException here.
        FireSessionSettingUI<T> ui = (FireSessionSettingUI<T>) buttonUI;

        T newValue = ui.getValue();

        // configure runs after the new value is read and before it is applied; false leaves
        // currentState as it was.
        if (!configure())
            return false;

        if (!isSimulate()) {

            boolean didWork = fireTool(newValue);

            if (didWork)
                currentState = newValue;

            return didWork;

        } else {

            currentState = newValue;
            return true;

        }
    }

    // ---------------------------------------------------------------- //

    protected abstract T deserialiseFromString(String object);

    protected abstract String serialiseToString(T value);

    @Override
    public void loadFrom(Properties props, boolean applySettings) {

        if (loadedInitialState)
            return;

        loadedInitialState = true;

        T defaultSetting = getDefaultValue();

        String currentSetting = props.getProperty("TOOL_" + getUniqueID());

        T setting = defaultSetting;

        // A missing key keeps the default; otherwise the stored string goes through
        // deserialiseFromString.
        if (currentSetting != null)
            setting = deserialiseFromString(currentSetting);

        currentState = setting;

        // Lets the UI show the loaded value before anything is applied.
        if (buttonUI != null)
            buttonUI.update();

        if (applySettings && !Objects.equals(currentState, defaultSetting))
            System.out.println("[AbstractFireTool] Loaded state for " + title + " [apply:" + applySettings + ", current:" + currentState + ", default:" + defaultSetting + "]");

        // A loaded value equal to the default is not fired, so loading a default never calls the
        // tool.
        if (applySettings && !Objects.equals(currentState, defaultSetting)) {

            // apply the loaded value
            fireTool(currentState);

        }
    }

    @Override
    public void saveTo(Properties props) {
        // Writes under the same key that loadFrom reads, e.g. unique ID 7 gives the key TOOL_7.
        props.setProperty("TOOL_" + getUniqueID(), serialiseToString(currentState));
    }

    @Override
    public Message getDesiredStateAsMessage() {
        // Same layout as SessionSetting.sendStateToRemote(String): the unique ID, then the
        // serialised value.
        Message message = new Message(2);
        message.append(getUniqueID());
        message.append(serialiseToString(currentState));
        return message;
    }

    @Override
    public boolean isPermitted(TechGroupPermissions permissions) {
        // Permissions are ignored, so every typed setting is permitted.
        return true;
    }
}
