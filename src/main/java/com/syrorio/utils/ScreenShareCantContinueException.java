package com.syrorio.utils;

/**
 * Screen sharing has hit a condition it cannot carry on through, so sharing should be switched off.
 */
public class ScreenShareCantContinueException extends Exception {
	public ScreenShareCantContinueException(String message) {
		super(message);
	}
}
