package com.syrorio.shelp.proxy.types;

public abstract class VersionType
{
	// these fields record version information - they must be late bound on
	// reading.
	protected final static byte VERSION=14;
	/**
	 * Each instance starts at the current format. Readers gate later fields on this value.
	 */
	protected byte version=VERSION;
}
