package com.syrorio.utils;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;

import valriza.message.Message;

/**
 * The remote pointer's shape: an ARGB image with its hot spot, identified by a signature so that
 * a shape seen before can be sent as its signature alone.
 * <p>
 * Message layout: signature (long), visible (boolean), hotSpotX, hotSpotY, width, height (int),
 * then the width*height ARGB pixels (int[]) unless only the signature is sent.
 */
public class CursorInfo {
	public long signature;
	public boolean visible = true;
	public int hotSpotX, hotSpotY, width, height;
	/** The number of pixels in data; 0 with data null when only the signature came. */
	public int dataLength;
	public int[] data;
	private BufferedImage image;

	public static CursorInfo fromMessage(Message m) {
		CursorInfo c = new CursorInfo();
		c.signature = m.getAsLong(0);
		c.visible = m.getAsBoolean(1);
		c.hotSpotX = m.getAsInt(2);
		c.hotSpotY = m.getAsInt(3);
		c.width = m.getAsInt(4);
		c.height = m.getAsInt(5);
		if (m.length() > 6) {
			c.data = (int[]) m.get(6);
			c.dataLength = c.data.length;
		}
		return c;
	}

	public Message toMessage() {
		Message m = new Message();
		m.append(signature);
		m.append(visible);
		m.append(hotSpotX);
		m.append(hotSpotY);
		m.append(width);
		m.append(height);
		if (data != null) m.append(data);
		return m;
	}

	public boolean isVisible() {
		return visible;
	}

	/** The shape as an image, or null when its pixels are not known. */
	public synchronized BufferedImage getImage() {
		if (image == null && data != null && width > 0 && height > 0 && data.length >= width * height) {
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			image.setRGB(0, 0, width, height, data, 0, width);
		}
		return image;
	}

	/** A local cursor of this shape, scaled by factor. */
	public Cursor getJavaCursor(double factor) {
		BufferedImage img = getImage();
		if (img == null) return Cursor.getDefaultCursor();
		int w = Math.max(1, (int) Math.round(width * factor));
		int h = Math.max(1, (int) Math.round(height * factor));
		Image scaled = factor == 1.0 ? img : img.getScaledInstance(w, h, Image.SCALE_SMOOTH);
		Point hot = new Point(Math.min(w - 1, (int) (hotSpotX * factor)), Math.min(h - 1, (int) (hotSpotY * factor)));
		return Toolkit.getDefaultToolkit().createCustomCursor(scaled, hot, "remote-" + signature);
	}

	@Override
	public String toString() {
		return "CursorInfo[" + signature + " " + width + "x" + height + " hot " + hotSpotX + "," + hotSpotY + (visible ? "" : " hidden") + "]";
	}

	/** The most recently used cursor shapes, by signature. */
	public static class CursorInfoCache {
		private static final int MAX = 64;
		private final Map<Long, CursorInfo> cache = new LinkedHashMap<Long, CursorInfo>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<Long, CursorInfo> e) {
				return size() > MAX;
			}
		};

		public synchronized void addToCache(CursorInfo c) {
			cache.put(c.signature, c);
		}

		/** The shape with this signature, or null if it is not cached. */
		public synchronized CursorInfo getFromCache(long signature) {
			return cache.get(signature);
		}
	}
}
