/*
 * Static holder for the IPC interface, set by TechHelpUIIPCHandler's constructor and null before
 * that.
 */
package com.syrorio.shelp.tech;

public class TechHelpUIIPCInstance {
	public static TechHelpUIIPCInterface INSTANCE = null;
}
