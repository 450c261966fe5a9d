/*
 * Maps alert IDs to server URLs in a TypedMap held by the static INSTANCE, which is replaced
 * wholesale when loaded from a compressed Message or set directly.
 */
package com.syrorio.shelp.common.toolbox;

import com.syrorio.shelp.proxy.types.Alert;

import valriza.message.Message;
import utils.message.TypedMap;

public class ToolResourceLocator {
	TypedMap map = new TypedMap();
	/**
	 * Null until loadSingletonFrom or setSingleton runs.
	 */
	public static ToolResourceLocator INSTANCE;

	public static void loadSingletonFrom(Message m) {
		ToolResourceLocator locator = new ToolResourceLocator();
		locator.map = TypedMap.fromCompressedMessage(m);
		INSTANCE = locator;
	}

	public static void setSingleton(ToolResourceLocator locator) {
		INSTANCE = locator;
	}

	public Message toMessage() {
		return map.toCompressedMessage();
	}

	public void addMapping(Alert alert, final String serverUrl) {
		map.setString(alert.getID(), serverUrl);
	}

	public String getMapping(Alert alert) {
		// Returns null when the alert's ID has no mapping.
		if (map.contains(alert.getID())) {
			return map.getString(alert.getID());
		} else {
			return null;
		}
	}
}
