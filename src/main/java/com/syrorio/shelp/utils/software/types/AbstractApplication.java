package com.syrorio.shelp.utils.software.types;

/**
 * An application installed on a machine, as its name, vendor and version.
 */
public abstract class AbstractApplication implements Application {
	public String applicationName = "";
	public String vendor = "";
	public String appVersion = "";
}
