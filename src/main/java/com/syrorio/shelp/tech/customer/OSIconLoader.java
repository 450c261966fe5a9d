/*
 * Maps an OS base-type code to a platform SVG key and loads it through ImageLoader in plain,
 * lighter or disabled form. Every getOSIcon overload, and getOSIconDisabled, ends in the
 * six-argument version; unless a caller sets them, disabled, lighter and smaller all default to
 * false. getOSTag instead hands off to OSTag's shared cache.
 */
package com.syrorio.shelp.tech.customer;

import com.syrorio.shelp.proxy.types.Machine;

import javax.swing.Icon;

import utils.swing.images.ImageLoader;

public class OSIconLoader {

	private static Icon getImage(String key, boolean disabled, boolean lighter)
	{
		// Disabled is checked first, so it wins when both flags are set.
		if (disabled) {
			return ImageLoader.getImageIconDisabled(key);
		} else if (lighter) {
			return ImageLoader.getImageIconLighter(key);
		} else {
			return ImageLoader.getImageIcon(key);
		}
	}

    public static Icon getOSIcon(int osBaseType, int variant, String osSummary) {
        return getOSIcon(osBaseType, variant, false, osSummary, false);
    }

    public static Icon getOSIcon(int osBaseType, int variant, String osSummary, boolean lighter) {
        return getOSIcon(osBaseType, variant, false, osSummary, lighter);
    }

	public static Icon getOSIcon(int osBaseType, int variant, boolean disabled, String osSummary, boolean lighter)
	{
		return getOSIcon(osBaseType, variant, disabled, osSummary, lighter, false);
	}

	public static Icon getOSIcon(int osBaseType, int variant, boolean disabled, String osSummary, boolean lighter, boolean smaller)
	{
		// Codes 0, 1 and 2 pick the windows, mac and linux images; any other code falls through to
		// null, which callers must handle.
		switch (osBaseType) {
		case 0:
			// Only code 0 tells server from desktop, by a case-insensitive "server" in the
			// summary; a null summary counts as desktop.
			boolean isServer = (osSummary != null && osSummary.toLowerCase().contains("server"));
			if (!isServer) {
        		// The number after the comma in each key is 16 when smaller is set and 22
        		// otherwise.
        		if (smaller) {
        			return getImage("images/svg/os/windows-10.svg,16", disabled, lighter);
        		}
        		return getImage("images/svg/os/windows-10.svg,22", disabled, lighter);
			} else {
        		if (smaller) {
        			return getImage("images/svg/os/windows.svg,16", disabled, lighter);
        		}
        		return getImage("images/svg/os/windows.svg,22", disabled, lighter);
			}
		case 1:
    		if (smaller) {
    			return getImage("images/svg/os/mac.svg,16", disabled, lighter);
    		}
    		return getImage("images/svg/os/mac.svg,22", disabled, lighter);
		case 2:
    		if (smaller) {
    			return getImage("images/svg/os/linux.svg,16", disabled, lighter);
    		}
    		return getImage("images/svg/os/linux.svg,22", disabled, lighter);
		}
		return null;
	}
	
	public static Icon getOSTag(Machine m, boolean isSelected) {
		return OSTag.getOSTag(m, isSelected);
	}

	/**
	 * Same as the five-argument form with disabled set and lighter cleared.
	 */
	public static Icon getOSIconDisabled(int osBaseType, int osVariant, String osSummary)
	{
		return getOSIcon(osBaseType, osVariant, true, osSummary, false);
	}
}
