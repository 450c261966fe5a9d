package com.syrorio.sdesktop.server.controller.grab;

import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.server.controller.GrabSpec;
import com.syrorio.sdesktop.server.controller.MultiScreenMapper;
import com.syrorio.sdesktop.server.controller.ScreenChunkProcessor;
import com.syrorio.sdesktop.server.controller.screenserver.AbstractScreenServer;
import com.syrorio.utils.NonNativeLogicalArray;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;

/**
 * Grabs the screen (through java.awt.Robot on every screen, see MultiScreenMapper) and hands the
 * chunks that changed since the last grab to a ScreenChunkProcessor. One instance serves the
 * whole machine; the screen server that started capture is the one responsible for it.
 */
public class PlatformSpecificGrab implements GC {

	private static PlatformSpecificGrab instance;

	public static synchronized PlatformSpecificGrab getInstance() {
		if (instance == null)
			instance = new PlatformSpecificGrab();
		return instance;
	}

	private final MultiScreenMapper screens = new MultiScreenMapper();
	private AbstractScreenServer responsible;
	private int[] previous;
	private Rectangle previousRect;

	public MultiScreenMapper getScreens() {
		return screens;
	}

	public Dimension getPhysicalScreenSize() {
		return screens.getScreenSize();
	}

	public synchronized boolean isCaptureReady() {
		return responsible != null;
	}

	public synchronized void startResponsibleCapture(AbstractScreenServer screenServer) {
		responsible = screenServer;
		previous = null;
	}

	public synchronized void stopResponsibleCapture(AbstractScreenServer screenServer) {
		if (responsible == screenServer)
			responsible = null;
	}

	/** The next grab sends every chunk. */
	public synchronized void clearScreen() {
		previous = null;
	}

	public synchronized void processChanges(GrabSpec spec, ScreenChunkProcessor proc) throws IOException {
		Dimension size = getPhysicalScreenSize();
		Rectangle r = spec.getGrabRect().intersection(new Rectangle(0, 0, size.width, size.height));
		if (r.isEmpty())
			return;
		proc.immediatelyBeforeGrab();
		int[] now = screens.getRGBPixels(r, false).clone();
		boolean all = previous == null || !r.equals(previousRect);
		int chunk = spec.fil == FIL_PIX ? 32 : spec.fil == FIL_LARGE ? 128 : spec.fil == FIL_VLARGE ? 256 : 64;

		proc.beginProcessingPixels(spec);
		for (int cy = 0; cy < r.height; cy += chunk) {
			for (int cx = 0; cx < r.width; cx += chunk) {
				int w = Math.min(chunk, r.width - cx), h = Math.min(chunk, r.height - cy);
				NonNativeLogicalArray current = new NonNativeLogicalArray(w, h, now, r.width, cx, cy);
				NonNativeLogicalArray before = all ? null : new NonNativeLogicalArray(w, h, previous, r.width, cx, cy);
				if (before == null || changed(current, before))
					proc.processPixels(spec, current, before, r.x + cx, r.y + cy, false, false);
			}
		}
		previous = now;
		previousRect = r;
		proc.endProcessingPixels(spec);
	}

	private static boolean changed(NonNativeLogicalArray a, NonNativeLogicalArray b) {
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				if (a.getXY(x, y) != b.getXY(x, y))
					return true;
		return false;
	}
}
