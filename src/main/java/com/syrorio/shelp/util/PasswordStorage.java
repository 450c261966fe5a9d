package com.syrorio.shelp.util;

/**
 * The password a technician must give before a session with this machine starts, held as the
 * hash the technician side sends. With no password set none is required.
 */
public class PasswordStorage {
	public static String PASSWORD = null;
	public static boolean REQUIRED = false;
}
