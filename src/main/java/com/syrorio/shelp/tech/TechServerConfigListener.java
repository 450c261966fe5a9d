/*
 * Callbacks for server-config events. Every method has an empty default, and configMismatch
 * returns null, so implementers override only the events they handle.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.proxy.LicenseSet;
import com.syrorio.shelp.proxy.config.ServerConfig;

public interface TechServerConfigListener {
	default void loadedNewConfig(final ServerConfig newConfig) {
	}

	default void serverConfigFetched() {
	}

	default void localServerConfigChanged(String techInstanceID) {
	}

	default ServerConfigMismatchHandler configMismatch(String msg) {
		return null;
	}

	default void configMismatchHandled() {
	}

	default void failedToBind(String[] unboundIPs) {
	}

	default void loadedNewLicense(LicenseSet newLicense) {
	}
}
