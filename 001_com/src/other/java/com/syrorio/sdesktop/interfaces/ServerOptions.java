/*
 * Holds server session options in public fields that start as false or null until they are
 * assigned.
 */
package com.syrorio.sdesktop.interfaces;

/**
 * Encapsulates server session options.
 */
public class ServerOptions {

	public boolean showTechPresenceDialog;
	public String endOfSessionOption;
	public String endOfSessionURL;
	public boolean endOfSessionURLSupport;
	public boolean endOfSessionURLAccess;
	
}
