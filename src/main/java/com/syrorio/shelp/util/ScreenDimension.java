package com.syrorio.shelp.util;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

/**
 * One screen of a machine: its bounds in physical pixels and its number as shown to the user.
 * The user object holds whatever the viewer attaches to the screen (the scaled button area).
 */
public class ScreenDimension {
	private final Rectangle physicalBounds;
	private final int screenNumber;
	private final String name;
	private Object userObject;

	public ScreenDimension(int x, int y, int w, int h, int screenNumber, String name) {
		this.physicalBounds = new Rectangle(x, y, w, h);
		this.screenNumber = screenNumber;
		this.name = name;
	}

	public Rectangle getPhysicalBounds() {
		return physicalBounds;
	}

	public int getScreenNumber() {
		return screenNumber;
	}

	public String getName() {
		return name;
	}

	public Object getUserObject() {
		return userObject;
	}

	public void setUserObject(Object userObject) {
		this.userObject = userObject;
	}

	/**
	 * The bounds of local screen device i in physical pixels, undoing the desktop scaling that
	 * Java applies to the bounds it reports.
	 */
	public static Rectangle getOriginalScreenBoundsFor(int i) {
		GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[i].getDefaultConfiguration();
		Rectangle b = gc.getBounds();
		AffineTransform t = gc.getDefaultTransform();
		return new Rectangle(b.x, b.y, (int) Math.round(b.width * t.getScaleX()), (int) Math.round(b.height * t.getScaleY()));
	}

	/** The size of the union of all local screens, in physical pixels. */
	public static Dimension getPhysicalScreenSize() {
		Rectangle all = null;
		for (ScreenDimension sd : detectScreenDimensions()) {
			all = all == null ? new Rectangle(sd.physicalBounds) : all.union(sd.physicalBounds);
		}
		return all == null ? new Dimension(0, 0) : all.getSize();
	}

	public static ScreenDimension[] detectScreenDimensions() {
		GraphicsDevice[] devs = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		ScreenDimension[] screens = new ScreenDimension[devs.length];
		for (int i = 0; i < devs.length; i++) {
			Rectangle b = getOriginalScreenBoundsFor(i);
			screens[i] = new ScreenDimension(b.x, b.y, b.width, b.height, i + 1, devs[i].getIDstring());
		}
		return screens;
	}

	public String toString() {
		return "Screen " + screenNumber + " (" + name + ") " + physicalBounds.x + "," + physicalBounds.y + " " + physicalBounds.width + "x" + physicalBounds.height;
	}
}
