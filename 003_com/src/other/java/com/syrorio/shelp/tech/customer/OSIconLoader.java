/*
 * Maps a machine's OS base type (0, 1 or 2) and summary text to an SVG icon loaded through
 * ImageLoader, at one of three pixel sizes. The public overloads fill in defaults (not disabled,
 * not lighter, NORMAL size) and funnel into the six-argument getOSIcon. That method builds an
 * image key from a path plus a pixel size, and getImage uses the key to choose the plain, lighter
 * or disabled variant. getOSTag hands off to OSTag for the cached tag icon.
 */
package com.syrorio.shelp.tech.customer;

import com.syrorio.shelp.proxy.types.Machine;

import javax.swing.Icon;

import utils.swing.images.ImageLoader;

public class OSIconLoader {
	public enum OSIconSize {
		SMALL, NORMAL, LARGE
	};

	@SuppressWarnings("all")
	private static Icon getImage(String key, boolean disabled, boolean lighter) {

		// When both flags are set, the disabled variant wins over the lighter one.
		if (disabled) {
			return ImageLoader.getImageIconDisabled(key);
		}
		if (lighter) {
			return ImageLoader.getImageIconLighter(key);
		}

		return ImageLoader.getImageIcon(key);

	}

	public static Icon getOSIcon(int osBaseType, int variant, String osSummary) {
		return getOSIcon(osBaseType, variant, false, osSummary, false);
	}

	public static Icon getOSIcon(int osBaseType, int variant, String osSummary, boolean lighter) {
		return getOSIcon(osBaseType, variant, false, osSummary, lighter);
	}

	public static Icon getOSIcon(int osBaseType, int variant, boolean disabled, String osSummary, boolean lighter) {
		return getOSIcon(osBaseType, variant, disabled, osSummary, lighter, OSIconSize.NORMAL);
	}

	public static Icon getOSIcon(int osBaseType, int variant, boolean disabled, String osSummary, boolean lighter, OSIconSize size) {

		switch (osBaseType) {
		case 0: // windows
			// The match on "server" ignores case. A null summary counts as not a server and gets
			// the first icon.
			boolean isServer = osSummary != null && osSummary.toLowerCase().contains("server");
			if (!isServer) {
				// The key is the path, a comma, then pixels: for NORMAL it ends in ",22".
				return getImage("images/svg/os/windows-10.svg," + getSizeFor(size), disabled, lighter);
			} else {
				return getImage("images/svg/os/windows.svg," + getSizeFor(size), disabled, lighter);
			}
		case 1: // osx
			return getImage("images/svg/os/mac.svg," + getSizeFor(size), disabled, lighter);
		case 2: // linux
			return getImage("images/svg/os/linux.svg," + getSizeFor(size), disabled, lighter);
		// Unknown base types give a null icon, so callers must allow for no icon.
		default:
			return null;
		}
	}

	/**
	 * SMALL gives 16 pixels, LARGE 32, and anything else (NORMAL) falls to 22.
	 */
	public static int getSizeFor(OSIconSize size) {
		switch (size) {
		case SMALL:
			return 16;
		case LARGE:
			return 32;
		default:
			return 22;
		}

	}

	public static Icon getOSTag(Machine m, boolean isSelected) {

		return OSTag.getOSTag(m, isSelected);
	}

	public static Icon getOSIconDisabled(int osBaseType, int osVariant, String osSummary) {
		return getOSIcon(osBaseType, osVariant, true, osSummary, false);
	}

}
