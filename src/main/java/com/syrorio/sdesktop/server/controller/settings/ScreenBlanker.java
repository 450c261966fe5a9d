/*
 * Blanks the display by drawing the stored title, message and, when branding supplies one, the
 * splash image onto a dark grey bitmap in a temp file, then handing that file to a native
 * blank-screen thread. Switching off only stops that thread. Call setMessage before blanking, or
 * its text will not appear in the bitmap.
 */
package com.syrorio.sdesktop.server.controller.settings;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.sdesktop.util.BlankDisplayBMPGenerator;
import com.syrorio.shelp.util.FixedTimeSettingsRunner;
import com.syrorio.utils.NativeUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.ImageIcon;

/**
 * Handles the actual blanking of the screen.
 */
public class ScreenBlanker extends FixedTimeSettingsRunner {
	
	public static ScreenBlanker INSTANCE = new ScreenBlanker();
	
	private String title;
	private String message;
	
	public ScreenBlanker() {
		super("ScreenBlanker");
	}
	
	@Override
	protected void enableSetting() {
		setBlankScreen(true);
	}
	
	@Override
	protected void disableSetting() {
		setBlankScreen(false);
	}
	
	public void setBlankScreen(boolean state) {
		if (state) {
			File tempFile = null;
			try {
				tempFile = File.createTempFile("blankscreen", ".bmp");
				BufferedImage image = ClientBranding.get().getSplashImage(false);
				ImageIcon imageIcon = null;
				if (image!=null) imageIcon = new ImageIcon(image);
				// A failure here is only logged, and the native thread is still started. If
				// createTempFile itself threw, the thread gets null.
				BlankDisplayBMPGenerator.generateBitmapImage(tempFile, title, message, imageIcon, new Color(64,64,64));
			} catch (Throwable t) {
				System.out.println("[ScreenBlanker] Could not generate bmp for blank screen");
				t.printStackTrace();
			}
			NativeUtils.getInstance().startBlankScreenThread(tempFile);
		} else {
			NativeUtils.getInstance().stopBlankScreenThread();
		}
	}

	/**
	 * Reports the inherited enabled flag, not whether the native thread is running.
	 */
	public boolean isBlanked() {
		return isEnabled();
	}

	public void setMessage(String title, String message) {
		this.title = title;
		this.message = message;
	}
}
