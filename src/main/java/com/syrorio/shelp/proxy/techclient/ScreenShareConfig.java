package com.syrorio.shelp.proxy.techclient;

/**
 * One screen share a technician runs as a presentation: the name and password attendees join
 * with, whether it is listed, and the id it was registered under (set once it is running).
 */
public class ScreenShareConfig {
	public String id;
	public String demoName;
	public String demoPass;
	public boolean isPrivate;
}
