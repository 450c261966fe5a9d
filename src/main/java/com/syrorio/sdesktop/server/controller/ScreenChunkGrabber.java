/*
 * Manages platform screen capture for a screen server. The platform grab singleton is fetched
 * once, at construction. updateCaptureStatus stops capture when sends are blocked. Otherwise it
 * starts capture and then runs spinUp, which makes one whole-screen pass whose changes go to an
 * EmptyChunkProcessor, so the grabber runs once without anything being sent. Errors during that
 * pass are printed, not thrown.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.server.controller.grab.PlatformSpecificGrab;
import com.syrorio.sdesktop.server.controller.screenserver.AbstractScreenServer;
import com.syrorio.sdesktop.util.HumanInputTracker;
import com.syrorio.utils.nativeutils.mouse.NativeMouseObservation;

import java.awt.Dimension;
import java.awt.Point;

public class ScreenChunkGrabber implements GC {

	final HumanInputTracker inputTracker;
	public final PlatformSpecificGrab psgrabSingleton;

	public ScreenChunkGrabber(HumanInputTracker inputTracker) {
		this.inputTracker = inputTracker;

		psgrabSingleton = PlatformSpecificGrab.getInstance();
	}

	public static Point getPointer() {
		return NativeMouseObservation.getInstance().getPointer();
	}

	public void spinUp(Point lastPos) {

		try {
			// The spec's width and height come from the physical screen size, and the origin is
			// 0,0, so the pass covers the whole physical screen; lastPos is handed through as the
			// pointer position.
			Dimension size = psgrabSingleton.getPhysicalScreenSize();

			// We create a grab specification, pretending we want the whole
			// screen
			ServerGrabSpec spec = new ServerGrabSpec(0, 0, //
					size.width, size.height, //
					3, 51, 101, 256, //
					0L, lastPos);

			// The changes go to an empty chunk processor
			psgrabSingleton.processChanges(spec, new EmptyChunkProcessor());

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void updateCaptureStatus(AbstractScreenServer screenServer, boolean blockSends, Point lastPos) {

		System.out.println("[ScreenChunkGrabber] Updating capture blocking to " + blockSends + " (capture ready is " + psgrabSingleton.isCaptureReady() + ")");

		if (blockSends) {
			// Stop is only called when capture reports ready, so blocking an idle grabber does
			// nothing.
			if (psgrabSingleton.isCaptureReady()) {
				System.out.println("[ScreenChunkGrabber] Stopping capture");
				psgrabSingleton.stopResponsibleCapture(screenServer);
			}

		} else {
			System.out.println("[ScreenChunkGrabber] Starting capture");
			// Capture must be started before spinUp, so the warm-up pass runs against an active
			// responsible capture.
			psgrabSingleton.startResponsibleCapture(screenServer);

			System.out.println("[ScreenChunkGrabber] Spinning up grabber now");
			spinUp(lastPos);
			System.out.println("[ScreenChunkGrabber] Spun up");
		}
	}

}
