/*
 * Fixed set of alert categories, each pairing an icon string with a name key, kept as shared
 * constants so callers compare categories by reference.
 */
package com.syrorio.shelp.proxy.alerts;

public class AlertCategory
{
	public static final AlertCategory MACHINE_RESOURCES = new AlertCategory( "images/svg/technology/screen.svg,48", "ALERT_CAT_RESOURCES" );
	public static final AlertCategory MACHINE_PROCESSES = new AlertCategory( "images/svg/computing/window.svg,48", "ALERT_CAT_PROCESSES" );
	public static final AlertCategory NETWORK = new AlertCategory( "images/svg/computing/network.svg,48", "ALERT_CAT_NETWORK" );
	public static final AlertCategory FILE = new AlertCategory( "images/svg/files-folders/files.svg,48", "ALERT_CAT_FILE" );
	public static final AlertCategory CUSTOM = new AlertCategory( "images/svg/users/runner.svg,48", "ALERT_CAT_CUSTOM" );
	public static final AlertCategory SCHEDULE = new AlertCategory( "images/svg/general/clock-simple.svg,48", "ALERT_CAT_SCHEDULE" );
	/**
	 * NONE is a null reference, so code holding a category must check for null before calling its
	 * getters.
	 */
	public static final AlertCategory NONE = null;

	/**
	 * Holds five of the constants in the order written here; NONE is not included.
	 */
	public static AlertCategory[] ALL = new AlertCategory[] {
		AlertCategory.MACHINE_RESOURCES,
		AlertCategory.MACHINE_PROCESSES,
		AlertCategory.FILE,
		AlertCategory.NETWORK,
		AlertCategory.CUSTOM,
	};

	String name;
	String icon;

	public AlertCategory( String icon, String name )
	{
		this.name = name;
		this.icon = icon;
	}

	public String getName()
	{
		return name;
	}

	public String getIcon()
	{
		return icon;
	}
};
