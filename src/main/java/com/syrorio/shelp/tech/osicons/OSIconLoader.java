/*
 * Maps an OS and its summary text to a logo icon of 16, 22 or 32 pixels, optionally in a disabled
 * or lighter variant, loaded through ImageLoader; the tag methods just forward to OSTag.
 */
package com.syrorio.shelp.tech.osicons;

import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.proxy.types.Machine;

import javax.swing.Icon;

import utils.ostools.OS;
import utils.swing.images.ImageLoader;
import utils.swing.images.transofmspecs.ImageSpec;
import utils.swing.images.transofmspecs.TransformedImage;

public class OSIconLoader
{
	/**
	 * disabled wins over lighter when both are set.
	 */
	private static Icon getImage(TransformedImage key, boolean disabled, boolean lighter)
	{
		if (disabled)
		{
			return ImageLoader.getImageIconDisabled(key);
		}
		if (lighter)
		{
			return ImageLoader.getImageIconLighter(key);
		}
		return ImageLoader.getImageIcon(key);
	}

	public static Icon getOSIcon(OS os, String osSummary)
	{
		return getOSIcon(os, false, osSummary, false);
	}

	public static Icon getOSIcon(OS os, boolean disabled, String osSummary, boolean lighter)
	{
		return getOSIcon(os, disabled, osSummary, lighter, OSIconSize.NORMAL);
	}

	public static Icon getOSIcon(OS os, boolean disabled, String osSummary, boolean lighter, OSIconSize size)
	{
		switch (os.getType())
		{
			case WINDOWS:
				// Case-insensitive, so "Windows Server 2019" or "windows server" picks the server
				// logo; a null summary gives the desktop logo.
				boolean isServer = osSummary != null && osSummary.toLowerCase().contains("server");
				if (!isServer)
				{
					return getImage(new ImageSpec(ClientBaseIcons.WINDOWS_NOSIZE, getSizeFor(size)), disabled, lighter);
				}
				else
				{
					return getImage(new ImageSpec(ClientBaseIcons.WINDOWS_SERVER_NOSIZE, getSizeFor(size)), disabled, lighter);
				}

			case MACOS:
				return getImage(new ImageSpec(ClientBaseIcons.MACOS_NOSIZE, getSizeFor(size)), disabled, lighter);
			case LINUX:
				return getImage(new ImageSpec(ClientBaseIcons.LINUX_NOSIZE, getSizeFor(size)), disabled, lighter);
			case IOS:
				return getImage(new ImageSpec(ClientBaseIcons.IOS_NOSIZE, getSizeFor(size)), disabled, lighter);
			case ANDROID:
				return getImage(new ImageSpec(ClientBaseIcons.ANDROID_NOSIZE, getSizeFor(size)), disabled, lighter);
			// Other OS types get no icon, so callers must accept null.
			default:
		}
		return null;
	}

	public static int getSizeFor(OSIconSize size)
	{
		// NORMAL and any other value map to 22.
		switch (size)
		{
			case SMALL:
				return 16;
			case LARGE:
				return 32;
			case NORMAL:
			default:
				return 22;
		}
	}

	public static Icon getOSTag(Machine m, boolean isSelected)
	{
		return OSTag.getOSTag(m, isSelected);
	}
	
	public static Icon getOSTag(OS os, boolean isSelected)
	{
		return OSTag.getOSTag(os, isSelected);
	}

	/**
	 * Disabled variant at NORMAL size, never lighter.
	 */
	public static Icon getOSIconDisabled(OS os, String osSummary)
	{
		return getOSIcon(os, true, osSummary, false);
	}
}
