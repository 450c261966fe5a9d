/*
 * Polls the Windows registry on each timePassed call and sets the alert's triggered state from
 * what it finds, in one of three modes: the key exists, a value whose name matches valueName
 * exists under it, or that value's data matches the value pattern. Each check runs only if the one
 * before it succeeded, so a missing key or value counts as no match. triggerIfExists decides
 * whether a match means triggered or untriggered.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.util.WReg;

import java.util.regex.Pattern;

import utils.message.Message;
import utils.string.SimpleRegex;

public class WindowsRegistryThreshold extends Alert {
	public final static Object ID = "RegistryTrigger";
	
	public final static int MODE_KEY_EXISTS = 0;
	public final static int MODE_VALUE_EXISTS = 1;
	public final static int MODE_VALUE_EQUALS = 2;
	/**
	 * Sets how far timePassed checks; any number other than MODE_KEY_EXISTS or MODE_VALUE_EXISTS
	 * is checked like MODE_VALUE_EQUALS.
	 */
	private int mode = MODE_KEY_EXISTS;
	private String registryKey;
	private String valueName = null;
	private String value = null;
	private boolean triggerIfExists = true;
	
	@Override
	public boolean canCreateCorollary() {
		return true;
	}
	
	@Override
	public Alert createCorollary() {
		WindowsRegistryThreshold clone = (WindowsRegistryThreshold) cloneWithNewID();
		clone.mode = mode;
		clone.registryKey = registryKey;
		clone.valueName = valueName;
		clone.value = value;
		// Copies every setting but inverts the trigger sense, so the corollary reports the
		// opposite state for the same registry contents.
		clone.triggerIfExists = !triggerIfExists;
		return clone;
	}
	
	@Override
	public String getTypeNameKey() {
		return "ALERT_EVENT_REGISTRY";
	}
	
	@Override
	public String getTypeDescKey() {
		return "ALERT_EVENT_REGISTRY_DESC";
	}
	
	@Override
	public String getTypeIconKey() {
		return "images/svg/files-folders/files.svg,48";
	}
	
	@Override
	public String getTypeOverlayKey() {
		return "images/svg/os/windows.svg,24";
	}
	
	@Override
	public String getDefaultName() {
		return Language.get("ALERT_EVENT_REGISTRY");
	}
	
	@Override
	public void toMessage(Message m) {
		super.toMessage(m);
		// The field order must match fromMessage, which reads the fields back by position.
		m.append(mode);
		m.append(registryKey);
		m.append(valueName);
		m.append(value);
		m.append(triggerIfExists);
	}
	
	@Override
	public void fromMessage(Message m) {
		super.fromMessage(m);
		mode = m.getNextInt();
		registryKey = m.getNextString();
		valueName = m.getNextString();
		value = m.getNextString();
		triggerIfExists = m.getNextBoolean();
	}
	
	@Override
	public boolean isServerSideOnly() {
		return false;
	}
	
	/**
	 * A match maps to triggerIfExists and no match maps to its opposite.
	 */
	private void setTriggerBasedOnIfKeyExists(boolean keyOrValueExists) {
		if(keyOrValueExists)
			setTriggeredState(triggerIfExists);
		else
			setTriggeredState(!triggerIfExists);
	}

	@Override
	public void timePassed() {
		boolean keyExists = WReg.keyExists(registryKey);
		// A missing key ends every mode here, e.g. MODE_VALUE_EQUALS with triggerIfExists true and
		// no key gives untriggered.
		if(mode == MODE_KEY_EXISTS || !keyExists) {
			setTriggerBasedOnIfKeyExists(keyExists);
			return;
		}
		
		String[][] children = WReg.getChildren(registryKey);
		// The second array from getChildren is searched for value names, and containsValue returns
		// the real name that matched, so a pattern in valueName reads the data of the first
		// matching value.
		String containedValue = containsValue(children[1], valueName);
		boolean containsValue = containedValue != null;
		if(mode == MODE_VALUE_EXISTS || !containsValue) {
			setTriggerBasedOnIfKeyExists(containsValue);
			return;
		}
		
		String result = WReg.getOrNull(registryKey, containedValue);
		boolean valueIsEqual = result != null && valueMatches(result);
		setTriggerBasedOnIfKeyExists(valueIsEqual);
	}

	private boolean valueMatches(String result) {
		if(result == null || value == null) return false;
		
		// Two empty strings match without building a pattern.
		if(result.length() == 0 && value.length() == 0) return true;
		
		// The data must match the whole pattern, not just a substring, because matches() is used.
		Pattern pattern = SimpleRegex.simpleToPattern(value, false);
		return pattern.matcher(result).matches();
	}
	
	private String containsValue(String[] values, String value) {
		if(value == null || values == null) return null;
		
		// An empty name is compared literally and returns the first empty entry in values, or null
		// if none.
		if(value.length() == 0) {
			for(String v : values)
				if(v.length() == 0) return v;
			return null;
		}
		
		Pattern pattern = SimpleRegex.simpleToPattern(value, false);
		for(String v : values)
			if(v != null && pattern.matcher(v).matches())
				return v;
		return null;
	}
	
	public boolean triggerIfMatchFound() {
		return triggerIfExists;
	}
	
	public void setTriggerIfMatch(boolean triggerIfExists) {
		this.triggerIfExists = triggerIfExists;
	}
	
	public void setKey(String key) {
		registryKey = key;
	}
	
	public void setValueName(String valueName) {
		this.valueName = valueName;
	}
	
	public void setValueData(String value) {
		this.value = value;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public int getMode() {
		return mode;
	}
	
	public String getRegistryKey() {
		return registryKey;
	}
	
	public String getValueName() {
		return valueName;
	}
	
	public String getValue() {
		return value;
	}
}
