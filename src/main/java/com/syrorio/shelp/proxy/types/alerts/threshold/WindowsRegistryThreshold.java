/*
 * An alert that checks the Windows registry on each timePassed call and sets its triggered state
 * from one of three checks chosen by mode: whether the key exists, whether a value name matching a
 * simple pattern exists under it, or whether that value's data matches a second pattern. Every
 * outcome goes through setTriggerBasedOnIfKeyExists, which maps found to triggerIfExists and not
 * found to its negation, so createCorollary builds the inverse alert by flipping only that flag.
 * The result is kept in reason and matched for getReason and getContext. toMessage and fromMessage
 * write and read the five settings in one order, after the base class fields.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.util.WReg;

import java.util.ArrayList;
import java.util.regex.Pattern;

import valriza.message.Message;
import utils.message.TypedMap;
import utils.string.SimpleRegex;

public class WindowsRegistryThreshold extends Alert {
	public static final Object ID = "RegistryTrigger";

	/**
	 * The modes build on each other in timePassed: a higher mode first needs each lower check to
	 * succeed, and a failure at any level decides the state.
	 */
	public static final int MODE_KEY_EXISTS = 0;
	public static final int MODE_VALUE_EXISTS = 1;
	public static final int MODE_VALUE_EQUALS = 2;

	private int mode = MODE_KEY_EXISTS;

	private String registryKey;
	private String valueName = null;
	private String value = null;

	/**
	 * True makes a found match trigger the alert; false makes a missing match trigger it.
	 */
	private boolean triggerIfExists = true;

	/**
	 * Name of the value that was compared in MODE_VALUE_EQUALS; set to null after the other
	 * outcomes, and exposed by getContext under KEY_SUMMARY.
	 */
	String matched;
	String reason;

	public static final String KEY_SUMMARY = "${CONTEXT_KEY_REGISTRY_VALUE}";

	@Override
	public boolean canCreateCorollary() {
		return true;
	}

	@Override
	public Alert createCorollary() {
		// Copies every setting but triggerIfExists, which is negated, so for the same registry
		// state the corollary is triggered exactly when this alert is not.
		WindowsRegistryThreshold clone = (WindowsRegistryThreshold) cloneWithNewID();
		clone.mode = mode;
		clone.registryKey = registryKey;
		clone.valueName = valueName;
		clone.value = value;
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
		// fromMessage reads these back in the same order right after the base fields, so a new
		// field must be added at the same position in both methods.
		super.toMessage(m);
		m.append(mode);
		m.append(registryKey);
		m.append(valueName);
		m.append(value);
		m.append(triggerIfExists);
	}

	@Override
	public void fromMessage(Message m) {
		super.fromMessage(m);
		this.mode = m.getNextInt();
		this.registryKey = m.getNextString();
		this.valueName = m.getNextString();
		this.value = m.getNextString();
		this.triggerIfExists = m.getNextBoolean();
	}

	@Override
	public boolean isServerSideOnly() {
		return false;
	}

	/**
	 * Example: with triggerIfExists false, an existing key or value gives triggered false and a
	 * missing one gives true.
	 */
	private void setTriggerBasedOnIfKeyExists(boolean keyOrValueExists) {
		if (keyOrValueExists) {
			setTriggeredState(triggerIfExists);
		} else {
			setTriggeredState(!triggerIfExists);
		}
	}

	@Override
	public String getReason() {
		return reason;
	}

	@Override
	public ArrayList<String> getContextKeys() {
		ArrayList<String> keys = new ArrayList<>();
		keys.add(KEY_SUMMARY);
		return keys;
	}

	@Override
	public TypedMap getContext() {
		TypedMap map = new TypedMap();
		map.setString(KEY_SUMMARY, matched);
		return map;
	}

	@Override
	public void timePassed() {
		boolean keyExists = WReg.keyExists(registryKey);
		// A missing key ends evaluation in every mode, since nothing can be read under it.
		if (mode == MODE_KEY_EXISTS || !keyExists) {
			if (keyExists) {
				reason = "${REGISTRY_REASON_FOUND}";
			} else {
				reason = "${REGISTRY_REASON_NOT_FOUND}";
			}
			matched = null;
			setTriggerBasedOnIfKeyExists(keyExists);
			return;
		}
		// Element 1 of the returned array is the list searched for the configured value name.
		String[] values = WReg.getChildren(registryKey)[1];
		String containedValue = containsValue(values, this.valueName);
		boolean containsValue = (containedValue != null);
		// A missing value name ends evaluation in either remaining mode; only MODE_VALUE_EQUALS
		// goes on to read data.
		if (mode == MODE_VALUE_EXISTS || !containsValue) {
			if (containsValue) {
				reason = "${REGISTRY_REASON_HAS_VALUE} (" + containedValue + ")";
			} else {
				reason = "${REGISTRY_REASON_NO_VALUE}";
			}
			matched = null;
			setTriggerBasedOnIfKeyExists(containsValue);
			return;
		}
		// The data is read under, and reason and matched use, the first name that matched in
		// containsValue.
		String result = WReg.getOrNull(registryKey, containedValue);
		// A null read counts as not equal, so the alert falls to the not-found side of
		// triggerIfExists.
		boolean valueIsEqual = (result != null && valueMatches(result));
		if (valueIsEqual) {
			reason = "${REGISTRY_REASON_HAS_VALUE} (" + containedValue + ")";
		} else {
			reason = "${REGISTRY_REASON_BAD_VALUE} (" + containedValue + ")";
		}
		matched = containedValue;
		setTriggerBasedOnIfKeyExists(valueIsEqual);
	}

	/**
	 * Two empty strings match without a pattern; otherwise the whole data string must match the
	 * pattern SimpleRegex builds from this.value, because matches is used rather than find.
	 */
	private boolean valueMatches(String result) {
		if (result == null || this.value == null) {
			return false;
		}
		if (result.length() == 0 && this.value.length() == 0) {
			return true;
		}
		Pattern pattern = SimpleRegex.simpleToPattern(this.value, false);
		return pattern.matcher(result).matches();
	}

	/**
	 * Returns the first entry of values that the name pattern fully matches, or null when none
	 * does or either argument is null. An empty name is handled separately and matches only an
	 * empty entry.
	 */
	private String containsValue(String[] values, String value) {
		if (value == null || values == null) {
			return null;
		}
		if (value.length() == 0) {
			for (String v : values) {
				if (v.length() == 0) {
					return v;
				}
			}
			return null;
		}
		Pattern pattern = SimpleRegex.simpleToPattern(value, false);
		for (String v : values) {
			// Null entries are skipped in the pattern loop instead of being matched.
			if (v == null) {
				continue;
			}
			if (pattern.matcher(v).matches()) {
				return v;
			}
		}
		return null;
	}

	public boolean triggerIfMatchFound() {
		return this.triggerIfExists;
	}

	public void setTriggerIfMatch(boolean triggerIfExists) {
		this.triggerIfExists = triggerIfExists;
	}

	public void setKey(String key) {
		this.registryKey = key;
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
		return this.registryKey;
	}

	public String getValueName() {
		return valueName;
	}

	public String getValue() {
		return value;
	}

}
