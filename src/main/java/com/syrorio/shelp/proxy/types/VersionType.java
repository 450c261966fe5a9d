package com.syrorio.shelp.proxy.types;

/**
 * Base type carrying the communication version.
 */
public abstract class VersionType {
	/**
	 * Communication version.
	 */
	protected static final byte VERSION = 11;
	
	/**
	 * The version for THIS object.
	 */
	protected byte version = VERSION;
}
