/*
 * Exposes a fixed version string through a static interface method.
 */
package com.syrorio.sdesktop.interfaces;

public interface GC
{

	public static String getVersionString()
	{
		return "5.5.16";
	}

}
