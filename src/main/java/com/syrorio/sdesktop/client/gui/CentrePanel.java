/*
 * Shows the remote screen image inside a scroll pane and forwards local keyboard, mouse, wheel and
 * file-drop input to a ClientController. Panel coordinates are mapped to remote-image coordinates
 * through the inner ImagePanel's scaling, and they are snapped onto the nearest remote monitor
 * when a point falls outside all of them. Background threads fade three hint overlays in and out,
 * clear the typing echo after idle time, poll lock-key state once connected, and build a dithered
 * gradient for the all-screens view. An optional change-tracking mode lets the user drag a
 * rectangle, samples it for ten seconds to find stable pixels, then raises an alarm when any of
 * them changes. The modifier flags set by key events also change mouse handling: with Alt held and
 * the overlay enabled, clicks pan the view instead of reaching the remote side.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.CentralDebugging;
import com.syrorio.SHPreloadUI;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.util.GuiConstants;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.ScreenDimension;
import com.syrorio.utils.CursorInfo;
import com.syrorio.utils.NativeUtils;
import com.syrorio.utils.keyhandling.KeyRequest;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import utils.ostools.OS;
import utils.swing.SafeJFileChooser;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.utils.shadowlabel.Effects;
import utils.switches.Switches;

/**
 * Registered by initGraphics and initEventHandling as the mouse, mouse-motion, wheel and drop
 * listener for its own child components, and receives link status callbacks as a
 * NodeLinkStatusListener.
 */
public class CentrePanel extends JPanel implements GuiConstants,
		 					  KeyListener, MouseListener, MouseMotionListener, MouseWheelListener, DropTargetListener, NodeLinkStatusListener {


	/**
	 * Grey used for the cleared frame, the panel background outside the all-screens view, and the
	 * top of the dithered gradient.
	 */
	private static final Color CLEAR_COLOR = new Color(100, 100, 100);




	private static final Color OVERLAY_COLOR = new Color(255, 0, 255);
	/**
	 * Translucent fill (alpha 80) for the Alt-overlay rectangle computed by
	 * recalculateOverlayFractional.
	 */
	private static final Color OVERLAY_FILL  = new Color(255, 0, 255, 80);



	/**
	 * Fill for the rectangle the user is dragging out while capturing a tracking area.
	 */
	private static final Color CAPTURE_COLOR = new Color(220, 220, 220, 120);

	/**
	 * Colour of the line drawn from the real pointer to the point it was snapped to during a drag.
	 */
	private static final Color SNAP_LINE_DARK = new Color(0, 0, 0, 50);

	/**
	 * Build thread for the current tracking rectangle; clearTracking stops it by setting its die
	 * flag rather than interrupting it.
	 */
	private BuildTrackingThread trackingThread = null;

	// make this oscillate
	private Color getTrackingColour() {
		// Produces a sawtooth pulse with a two-second period. At a millisecond remainder of 0, mod
		// is (0 - 1000) / 50 = -20, so red and blue are 200. At 1999 it is 19.98, which truncates
		// to 19, giving 239. Brightness then drops back to 200, and alpha stays at 80.
		double mod = System.currentTimeMillis() % 2000;
		mod -= 1000;
		mod /= 50;
		return new Color(220 + (int) mod, 0, 220 + (int) mod, 80);
	}

	/**
	 * Raised while ImagePanel reports its own scaling change to the UI, so that
	 * setResolutionPercentage does not push the same value back into the panel.
	 */
	private boolean ignoreResolutionChange = false;

	/**
	 * Updated on every press, drag and move; drawRemotePointer compares against it to hide the
	 * remote pointer while the local mouse is active.
	 */
	private long lastMouseEventTime = 0L;

	private final ClientController   controller;
	private final ClientUserInterface uinterface;

	private boolean         show_screen_image  = true;
	/**
	 * Latest frame from setScreenImage; also serves as the "a frame exists" test in the
	 * coordinate-mapping helpers.
	 */
	private BufferedImage   screen_image       = null;

	/**
	 * These colours are replaced by the fade threads on every step; each foreground alpha is twice
	 * its background alpha.
	 */
	private Color tlHintBg = new Color(0, 0, 0, 128);

	private Color tlHintFg = Color.white;

	private Color ceHintBg = new Color(0, 0, 0, 128);

	private Color ceHintFg = Color.white;

	private Color bottomHintBg = new Color(0, 0, 0, 128);

	private Color bottomHintFg = Color.white;


	/**
	 * Any of these may be null if loading fails, so every paint use checks for null first.
	 */
	private final Image pointerImg        = ImageLoader.getAsImage("images/pointer_large.png");
	private final Image pointerImgSmall   = ImageLoader.getAsImage("images/pointer_small.png");
	private final Image haloImg           = ImageLoader.getAsImage("images/halo.png");

	ImagePanel img_panel;
	JScrollPane img_scroll;

	private final Toolkit toolkit;

	/**
	 * The modifier flags track local key state from keyPressed and keyReleased. They drive copy,
	 * cut and paste detection, Alt overlay mode and the control-click mapping, and
	 * focusLostReleaseAllKeys releases them.
	 */
	private boolean meta_down  = false;
	private boolean control_down = false;
	private boolean alt_down   = false;
	private boolean alt_gr_down   = false;

	/**
	 * True from captureTrackingRect until mouseReleased hands the finished rectangle to trackRect.
	 */
	private boolean capturing_rect = false;


	private boolean shift_down = false;

	/**
	 * True while Alt and the left button pan the view; the overlay rectangle is painted only then.
	 */
	private boolean overlayIsActive = false;
	/**
	 * Set when a Ctrl or Meta+V press was handled by sendClipboardAndPaste, so the matching V
	 * release is not forwarded.
	 */
	private boolean clip_sent = false;

	/**
	 * Corners of the tracking rectangle in remote-image coordinates, since techToCustLocation
	 * converts them from panel coordinates.
	 */
	private Point capt_pt1 = null;
	private Point capt_pt2 = null;

	/**
	 * Tracked area in image coordinates; non-null from trackRect until clearTracking.
	 */
	private Rectangle track_rect = null;
	/**
	 * Mask over the clipped area, row-major. An entry stays true only for pixels that never
	 * differed from the reference sample during the build window.
	 */
	private boolean[] track_pts  = null;
	/**
	 * Reference pixels taken on the first build sample, in the same layout as track_pts.
	 */
	private int[] track_ints = null;
	/**
	 * End of the build window; setScreenImage does not monitor before this time.
	 */
	private long track_building_until = 0L;
	private boolean tracking_changes = false;

	private final int min_track_w_h = 3;

	/**
	 * Resets every piece of capture and tracking state. The build thread sees die only after its
	 * current 250 ms sleep, so it can still run one more iteration.
	 */
	private void clearTracking() {
		if(trackingThread!=null) trackingThread.die=true;
		trackingThread = null;
		capturing_rect = false;
		tracking_changes = false;
		capt_pt1 = null;
		capt_pt2 = null;
		track_rect = null;
		track_pts  = null;
		track_ints = null;
		track_building_until = 0;
	}

	/**
	 * Starts a fresh capture. Any earlier tracking is discarded, and the next press and release
	 * define the rectangle.
	 */
	private void captureTrackingRect() {
		clearTracking();
		if(Switches.SH_1543_changeTrackingDebugging) System.out.println("[SH-AutoTracking] Capturing tracking rectangle...");
		uinterface.setTopLeftGreyOverlay(Language.get("TRACKING_MSG_CAPTURING"), 10000L);
		capturing_rect = true;
	}

	/**
	 * Projects two image points into panel coordinates and spans them, with a minimum of 3 by 3.
	 * For example, points (10,10) and (11,10) at scale 1 give a 1 by 0 rectangle, which is widened
	 * to 3 by 3 at (10,10).
	 */
	private Rectangle getTrackingVisibleRectFrom(Point p1, Point p2) {
		Point vis1 = custToTechLocation(p1.x, p1.y);
		Point vis2 = custToTechLocation(p2.x, p2.y);
		Rectangle r = new Rectangle(vis1);
		r.add(vis2);

		if(r.width  < min_track_w_h) r.width  = min_track_w_h;
		if(r.height < min_track_w_h) r.height = min_track_w_h;
		return r;
	}

	/**
	 * Null until both corners exist, so nothing is drawn after only a press.
	 */
	private Rectangle getCaptureRect() {
		if (capturing_rect) {
			if (capt_pt1 == null || capt_pt2 == null) return null;
			return getTrackingVisibleRectFrom(capt_pt1, capt_pt2);
		}
		return null;
	}

	/**
	 * Returns the panel-space rectangle spanned by the capture corners, but only while a tracked
	 * rectangle is set.
	 */
	private Rectangle getTrackingRect() {
		if (track_rect != null) {
			return getTrackingVisibleRectFrom(capt_pt1, capt_pt2);
		}
		return null;
	}

	/**
	 * Ends capture mode and opens a ten-second build window. The build thread samples the image
	 * every 250 ms, and setScreenImage stays silent until the window has passed.
	 */
	private void trackRect(Rectangle rect) {
		System.out.println("[SH-AutoTracking] Asked to track changes on rectangle "+rect+", building first...");

		uinterface.setTopLeftGreyOverlay(Language.get("TRACKING_MSG_BUILDING"), 10000L);

		capturing_rect = false;
		track_rect = rect;
		track_pts  = null;
		track_ints = null;
		track_building_until = SafeClock.currentTimeMillis() + 10000L;
		trackingThread = new BuildTrackingThread();
		trackingThread.start();
	}

	/**
	 * Reused instance, rewritten in place on every Alt-left press or drag.
	 */
	private final Rectangle overlay_r      = new Rectangle(0, 0, 1, 1);
	/**
	 * When false, Alt has no special meaning, and mouse and wheel events are forwarded even with
	 * Alt held.
	 */
	private boolean                 useOverlay = true;
	/**
	 * Gates every forwarded key, button, wheel and move event, and also decides whether the remote
	 * pointer is hidden near the local one.
	 */
	boolean                 control_enabled     = true;
	/**
	 * Remote pointer position in image coordinates; -1 in either field means no pointer is drawn.
	 */
	private int                     pointerx	    = -1;
	private int                     pointery	    = -1;

	/**
	 * Filled asynchronously by CreateDitheredImage and tiled across the background in the
	 * all-screens view.
	 */
	private BufferedImage ditheredGradient;

	private final RootPaneContainer rpc;


	/**
	 * initGraphics must run before initEventHandling, because the latter attaches listeners to the
	 * scroll pane and image panel that the former creates.
	 */
	public CentrePanel( RootPaneContainer rpc,
			            ClientController    c,
			            ClientUserInterface ui ) {
		this.rpc = rpc;

		this.controller       = c;
		this.uinterface       = ui;


		initGraphics();
		initEventHandling();
		toolkit = Toolkit.getDefaultToolkit();

		// In preload mode the panel is built but starts no typing or gradient thread.
		if (SHPreloadUI.PRELOADING) {
			return;
		}

		// destination for typed characters

		TypingThread ttd = new TypingThread();

		ttd.start();

		// Create gradient

		CreateDitheredImage cd = new CreateDitheredImage();
		cd.start();

	}


	/**
	 * Drops any capture or tracking and repaints so the coloured rectangle disappears.
	 */
	public void cancelTracking() {
		clearTracking();
		repaint();
	}

	public void captureRectAndTrack() {
		captureTrackingRect();
	}

	public BufferedImage getScreenImage() {
		return screen_image;
	}

	private String topLeftGreyOverlayHint = null;

	private String centreGreyOverlayHint = null;

	private String bottomGreyOverlayHint = null;

	/**
	 * The scaling factor of the local screen compared to the remote screen.
	 *
	 * @return the ratio of the local scaling percentage to the remote scaling percentage
	 */
	public double getLocalRemoteScalingFactor() {
		// Example: a local factor of 1.5 gives 150, and against a remote value of 100 the ratio is
		// 1.5. The remote value comes from setScreenSize and defaults to 100.
		double localScalingPercentage = 100D * QuaneVikLookAndFeel.getScalingFactor();
		return localScalingPercentage / remoteScalingPercentage;
	}

	/**
	 * Starts the lock-key monitor on the first call only; later reconnects keep the same thread
	 * running.
	 */
	public void connected() {
		// If this is our first time connecting then start monitoring
		// key states
		if(keyStateMonitorThread == null){
			keyStateMonitorThread = new KeyStateMonitorThread();
			keyStateMonitorThread.start();
		}
	}

	/**
	 * Fades the top-left hint in over 12 steps of 50 ms, holds it at alpha 127 for 2.5 s, then
	 * waits while tlHintUntil is in the future. Afterwards it clears tlHint and fades out over 13
	 * steps. Later calls can push tlHintUntil forward while the thread waits.
	 */
	class TopLeftHint extends Thread {


		private void setAlphaAndWait(int alpha, int wait) {
			tlHintBg = new Color(0, 0, 0, alpha);
			// At the hold value of 127 the foreground alpha is 254, which is still inside the 0 to
			// 255 range that Color accepts.
			tlHintFg = new Color(255, 255, 255, alpha * 2);
			repaint();
			try {
				Thread.sleep(wait);
			} catch (Exception e) {}

		}

		@Override
		public void run() {

			// tlHint is cleared inside this same lock before the fade-out. A hint thread started
			// during a fade-out therefore blocks here until the old thread has finished fading.
			synchronized (tlHint_LOCK) {

				for (int alpha = 0; alpha < 120; alpha += 10) {
					setAlphaAndWait(alpha, 50);
				}
			}


			// The 2.5 s hold always runs, so a hint stays visible for about that long even when a
			// shorter delay was requested.
			setAlphaAndWait(127, 2500);
			while (System.currentTimeMillis() < tlHintUntil) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {}
			}

			synchronized (tlHint_LOCK) {
				tlHint = null;
				for (int alpha = 120; alpha >= 0; alpha -= 10) {
					setAlphaAndWait(alpha, 50);
				}
				repaint();
			}

		}

	}

	/**
	 * Same fade cycle as TopLeftHint. A deadline of -1 marks a hide request, which skips the wait
	 * loop and the gradual fade-out.
	 */
	class CentreHint extends Thread {



		private void setAlphaAndWait(int alpha, int wait) {
			ceHintBg = new Color(0, 0, 0, alpha);
			ceHintFg = new Color(255, 255, 255, alpha * 2);
			repaint();
			try {
				Thread.sleep(wait);
			} catch (Exception e) {}

		}

		@Override
		public void run() {

			synchronized (ceHint_LOCK) {

				for (int alpha = 0; alpha < 120; alpha += 10) {
					setAlphaAndWait(alpha, 50);
				}
			}


			setAlphaAndWait(127, 2500);
			while (System.currentTimeMillis() < ceHintUntil) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {}
			}

			synchronized (ceHint_LOCK) {

				ceHint = null;
				// For a hide request the alpha drops straight to zero in a single step.
				if (ceHintUntil != -1) {
					for (int alpha = 120; alpha >= 0; alpha -= 10) {
						setAlphaAndWait(alpha, 50);
					}
				} else {
					setAlphaAndWait(0, 0);
				}
				repaint();
			}

		}

	}

	class BottomHint extends Thread {



		private void setAlphaAndWait(int alpha, int wait) {
			bottomHintBg = new Color(0, 0, 0, alpha);
			bottomHintFg = new Color(255, 255, 255, alpha * 2);
			repaint();
			try {
				Thread.sleep(wait);
			} catch (Exception e) {}

		}

		@Override
		public void run() {

			synchronized (bottomHint_LOCK) {

				for (int alpha = 0; alpha < 120; alpha += 10) {
					setAlphaAndWait(alpha, 50);
				}
			}


			setAlphaAndWait(127, 2500);
			while (System.currentTimeMillis() < bottomHintUntil) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {}
			}

			synchronized (bottomHint_LOCK) {

				bottomHint = null;
				if (bottomHintUntil != -1) {
					for (int alpha = 120; alpha >= 0; alpha -= 10) {
						setAlphaAndWait(alpha, 50);
					}
				} else {
					setAlphaAndWait(0, 0);
				}
				repaint();
			}

		}

	}

	private final Object tlHint_LOCK = new Object();
	/**
	 * Deadline for the top-left hint, which the running thread re-reads on every 100 ms poll.
	 */
	private long tlHintUntil = 0L;
	/**
	 * Running fade thread, or null once it has begun fading out.
	 */
	private TopLeftHint tlHint = null;


	/**
	 * Two-second Alt-click hint, shown only when Alt overlay mode is enabled.
	 */
	private void showScrollHint() {
		if (useOverlay) {

			showTopLeftGreyOverlayHint(Language.get("HOLD_ALT_AND_CLICK"), 2000);

		}
	}


	public void showTopLeftGreyOverlayHint(String message) {
		showTopLeftGreyOverlayHint(message, 3000);
	}

	/**
	 * If a fade thread is alive, only the text and deadline change and the visible hint is
	 * repainted. Otherwise a new thread starts the fade-in.
	 */
	public void showTopLeftGreyOverlayHint(String message, long delay) {


		tlHintUntil = System.currentTimeMillis() + delay;
		if (tlHint == null) {
			topLeftGreyOverlayHint = message;

			tlHint = new TopLeftHint();
			tlHint.start();
		} else {
			topLeftGreyOverlayHint = message;
			repaint();
		}
	}

	private final Object ceHint_LOCK = new Object();
	private long ceHintUntil = 0L;
	private CentreHint ceHint = null;

	public void showCentreGreyOverlayHint(String message) {
		showCentreGreyOverlayHint(message, 3000);
	}

	/**
	 * A null or empty message hides the hint by setting the deadline to -1. The call returns at
	 * once when there is nothing to hide. For example, a message "Ready" with delay 3000 keeps the
	 * hint up until now+3000, or for about 2.5 s if that is longer.
	 */
	public void showCentreGreyOverlayHint(String message, long delay) {

		if (message == null && centreGreyOverlayHint == null) {
			return;
		}


		if (message != null && message.length() == 0)
			message = null;

		if (message != null && message.length() != 0)
			ceHintUntil = System.currentTimeMillis() + delay;
		else
			ceHintUntil = -1;

		if (ceHint == null) {
			centreGreyOverlayHint = message;
			ceHint = new CentreHint();
			ceHint.start();
		} else {
			centreGreyOverlayHint = message;
			repaint();
		}
	}

	/**
	 * Lock, deadline and thread for the bottom hint, which mirror the centre hint fields.
	 */
	private final Object bottomHint_LOCK = new Object();
	private long bottomHintUntil = 0L;
	private BottomHint bottomHint = null;

	private void showBottomGreyOverlayHint(String message) {
		showBottomGreyOverlayHint(message, 3000);
	}


	/**
	 * Same rules as the centre hint. setTyping feeds it, so an empty or null typing string hides
	 * the strip.
	 */
	private void showBottomGreyOverlayHint(String message, long delay) {

		if (message == null && bottomGreyOverlayHint == null) {
			return;
		}

		if (message != null && message.length() == 0)
			message = null;

		if (message != null && message.length() != 0)
			bottomHintUntil = System.currentTimeMillis() + delay;
		else
			bottomHintUntil = -1;

		if (bottomHint == null) {
			bottomGreyOverlayHint = message;
			bottomHint = new BottomHint();
			bottomHint.start();
		} else {
			bottomGreyOverlayHint = message;
			repaint();
		}

	}


	/**
	 * The local flag is updated even if sendAllowWiggle throws, because the exception is
	 * swallowed.
	 */
	public void setCanControlAndView(boolean canControl, boolean canView) {

		this.control_enabled = canControl;

		try {
			controller.sendAllowWiggle(canControl);
		} catch (Exception e) {}


	}


	/**
	 * Screen under the pointer in the all-screens view, set by mouseMoved. On leaving that view it
	 * becomes the crop area.
	 */
	private ScreenDimension activeScreen = null;

	private int    remoteScalingPercentage = 100;

	/**
	 * Entering full screen caches the resolution settings, hides both scroll bars and fits the
	 * whole image. Leaving restores only the cached resolution settings.
	 */
	public void setFullScreen( boolean b ) {
		if ( b ) {
			img_panel.cacheResolutionSettings();
			img_scroll.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
			img_scroll.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_NEVER );
			setFitAll();
		}
		else {
			img_panel.restoreResolutionSettings();
		}
	}


	/**
	 * GridLayout(1,1) makes the scroll pane fill this panel. Registering drop targets on the
	 * panel, the scroll pane and the image panel routes a drop anywhere over them to drop().
	 */
	private void initGraphics() {
		img_scroll = new JScrollPane();
		img_panel      = new ImagePanel();
		img_scroll.setViewportView( img_panel );
		setLayout( new GridLayout( 1, 1 ) );
		add( img_scroll );
		img_scroll.getViewport().setScrollMode( JViewport.SIMPLE_SCROLL_MODE );
		img_scroll.setBorder( null );
		setBorder( null );

		new DropTarget( this, (DropTargetListener)this );
		new DropTarget( img_scroll, (DropTargetListener)this );
		new DropTarget( img_panel, (DropTargetListener)this );

	}

	/**
	 * Mouse and motion listeners go on the image panel, so event coordinates are in its scaled
	 * space. Scroll or resize events tell the controller that the grabbed region moved.
	 */
	private void initEventHandling() {

		img_scroll.addMouseWheelListener(this);
		img_panel.addMouseWheelListener(this);

		img_panel.addMouseListener( (MouseListener)this );
		img_panel.addMouseMotionListener( this );

		GrabRectNotifier grt = new GrabRectNotifier();
		img_scroll.getHorizontalScrollBar().addAdjustmentListener( grt );
		img_scroll.getVerticalScrollBar().addAdjustmentListener( grt );
		addComponentListener( grt );
	}

	/**
	 * Notifies the controller on any scroll bar change, resize or show; getGrabRectangle supplies
	 * the new visible region.
	 */
	private class GrabRectNotifier implements AdjustmentListener, ComponentListener {

		public void adjustmentValueChanged( AdjustmentEvent e ) {
			if ( CentrePanel.this.controller != null ) {
				CentrePanel.this.controller.notifyGrabRectangleHasChanged();
			}
		}
		public void componentHidden(ComponentEvent e) {}
		public void componentMoved(ComponentEvent e) {}

		public void componentResized( ComponentEvent e ) {
			if ( CentrePanel.this.controller != null ) {
				CentrePanel.this.controller.notifyGrabRectangleHasChanged();
			}
		}

		public void componentShown( ComponentEvent e ) {
			if ( CentrePanel.this.controller != null ) {
				CentrePanel.this.controller.notifyGrabRectangleHasChanged();
			}
		}

	}

	/**
	 * Last remote screen size; a relayout happens only when a new size differs from it.
	 */
	private int originalWidth = 500;
	private int originalHeight = 500;

	/**
	 * Remote monitor layout in image coordinates; null disables edge snapping and the all-screens
	 * toggle.
	 */
	private ScreenDimension[] screens;


	/**
	 * The scaling factor is refreshed on every call. The scroll pane, viewport and parent frame
	 * content pane are revalidated only when the width or height actually changed.
	 */
	public void setScreenSize(int w, int h, ScreenDimension[] screens, int remoteScalingPercentage) {
		boolean changed = (originalWidth != w   || originalHeight != h);

		originalWidth   = w;
		originalHeight  = h;
		this.screens = screens;
		this.remoteScalingPercentage = remoteScalingPercentage;

		img_panel.setFixedScalingFactor( getLocalRemoteScalingFactor());


		if ( changed ) {
			// revalidate what's inside this scroller
			img_scroll.revalidate();
			img_scroll.getViewport().revalidate();

			// but also revalidate all the rest of our hierarchy
			JFrame frame = uinterface.getParentFrame();
			frame.getContentPane().invalidate();
			frame.getContentPane().validate();
			frame.repaint();
		}

	}


	/**
	 * Hides the remote pointer and paints grey with a black 32-pixel checkerboard. The column at
	 * x=0 flips jump to 0 and fills y = 0, 64, 128 and so on. The column at x=32 flips it back to
	 * 1 and starts at y=32, so squares alternate.
	 */
	public void clearScreenImage() {
		pointerx = -1;
		pointery = -1;
		if (screen_image != null) {
			Graphics g = screen_image.getGraphics();
			if (g != null) {
				int STEP  = 32;
				int STEP2 = STEP * 2;

				g.setColor(CLEAR_COLOR);
				g.fillRect(0, 0, getWidth() * 4,
						getHeight() * 4);
				// Draw a black checkerboard over the cleared image
				g.setColor(Color.black);
				int jump = 1;
				for (int x = 0; x < screen_image.getWidth(); x += STEP) {
					jump = 1 - jump;
					for (int y = jump * STEP; y < screen_image.getHeight(); y += STEP2) {
						g.fillRect(x, y, STEP, STEP);
					}
				}
			}
		}
	}

	public boolean getShowScreenImage() {
		return show_screen_image;
	}

	public void setShowScreenImage( boolean b ) {
		show_screen_image = b;
	}

	/**
	 * Tracking is monitored only after the build window ends and while a rectangle is set.
	 * Exceptions are printed so that a tracking error never stops the frame from being shown.
	 */
	public void setScreenImage( BufferedImage bimage, Rectangle[] updatedRegions ) {
		if (CentralDebugging.SCR_SHOW_UPDATE_REGIONS) {
			System.out.println( "[CentrePanel] Got " + updatedRegions.length +" updated regions" );
			for (int i=0; i<updatedRegions.length; i++) {
				System.out.println( "[CentrePanel]\tRegion" + i +" " + updatedRegions[ i ] );
			}
		}
		screen_image = bimage;
		img_panel.setImage(bimage);
		if(Switches.SH_1543_autoTracking) {
			try {
				long now = SafeClock.currentTimeMillis();
				if (now > track_building_until) {
					if(track_rect!=null) monitorTracking(bimage);
				}
			}
			catch (Exception x) {
				x.printStackTrace();
			}
		}
		img_panel.repaint();	}

	/**
	 * Polls every 250 ms, feeding the latest frame to buildTracking until the window ends. It then
	 * notifies the UI that tracking started and exits; die ends it early.
	 */
	class BuildTrackingThread extends Thread {
		private boolean die = false;

		public void run() {
			while (!die) {
				try {
					Thread.sleep(250);
				}
				catch (InterruptedException e) {}
				long now = SafeClock.currentTimeMillis();
				if (now >= track_building_until) {
					CentrePanel.this.uinterface.notifyTrackingStarted();
					return;
				}
				if (CentrePanel.this.screen_image!=null) CentrePanel.this.buildTracking(screen_image);
			}
		}
	}

	/**
	 * The area is clipped to the image bounds. The first sample becomes the reference with every
	 * mask entry true, and later samples clear entries whose pixel differs from the reference.
	 * Only pixels stable across the whole window remain watched.
	 */
	private void buildTracking(BufferedImage bimg) {
		try {
			if(Switches.SH_1543_changeTrackingDebugging) 	System.out.println("[SH-AutoTracking] Building tracking mask...");
			if(track_rect!=null) {
				Rectangle clipped = new Rectangle(0, 0, bimg.getWidth(), bimg.getHeight());
				clipped = clipped.intersection(track_rect);

				int[] tmp = bimg.getRGB(clipped.x, clipped.y, clipped.width, clipped.height, null, 0, clipped.width);
				if (track_ints==null) {
					track_ints = tmp;
					track_pts  = new boolean[track_ints.length];
					Arrays.fill(track_pts, true);
				}
				else {
					for (int i=0; i<tmp.length; i++) {
						if (track_ints[i] != tmp[i]) {
							track_pts[i] = false;
						}
					}
				}
			}
		}
		catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Throttles monitorTracking to one comparison per 250 ms, however often frames arrive.
	 */
	private long nextCheck = 0L;
	/**
	 * Compares masked pixels as packed ARGB ints and alarms when the difference is 5 or more. A
	 * change of 1 in red or green moves the int by at least 256, while blue alone must change by
	 * 5. The first hit clears tracking and notifies the UI once.
	 */
	private void monitorTracking(BufferedImage bimg) {
		try {
			if (!tracking_changes) {
				tracking_changes = true;
			}
			long now = SafeClock.currentTimeMillis();
			if (now > nextCheck) {
				if(Switches.SH_1543_changeTrackingDebugging) 	System.out.println("[SH-AutoTracking] Looking for changes in tracked area...");
				nextCheck = now + 250;

				Rectangle clipped = new Rectangle(0, 0, bimg.getWidth(), bimg.getHeight());
				clipped = clipped.intersection(track_rect);

				int[] tmp = bimg.getRGB(clipped.x, clipped.y, clipped.width, clipped.height, null, 0, clipped.width);
				for (int i = 0; i < tmp.length; i++) {
					if (track_pts[i]  && Math.abs(track_ints[i] - tmp[i]) >=  5) {

						System.out.println("[SH-AutoTracking] Changed detected");

						clearTracking();

						uinterface.notifyTrackingAlarmed();

						return;
					}
				}
			}
		}
		catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * The frame is captured at the start, so frames arriving during the file dialog do not alter
	 * the export. The crop area is used if set, and the result is drawn onto black in an RGB
	 * image.
	 */
	public void exportScreen() {
		BufferedImage screen = this.screen_image;
		File            file   = SafeJFileChooser.saveFile( this, new String[] { "png", "jpg", "jpeg" }, "screenshot.png");
		if ( file == null ) return;

		Color bg_col = Color.black;

		if ( file.exists() ) {
			boolean proceed = SHGlassOptionPane.showConfirmDialog( this.rpc, Language.get("OVERWRITE_EXISTING_IMAGE") ,Language.get("FILE_EXISTS"), ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"), Language.get("YES") );
			if ( !proceed ) file = null;
		}
		if ( file == null ) return;

		String lcfname = file.getName().toLowerCase();


		if (screen == null) {
			System.out.println("[CentrePanel] unable to export (null) screen image");
			return;
		}

		BufferedImage tmp;
		int            sx1;
		int            sy1;
		int            sx2;
		int            sy2;
		Rectangle      cropArea = img_panel.getCropArea();

		if ( img_panel.getCropArea() == null ) {
			tmp = new BufferedImage(screen.getWidth(), screen.getHeight(), BufferedImage.TYPE_INT_RGB);
			sx1 = 0;
			sy1 = 0;
			sx2 = screen.getWidth() + sx1;
			sy2 = screen.getHeight() + sy1;
		}
		else {
			tmp = new BufferedImage( cropArea.width, cropArea.height, BufferedImage.TYPE_INT_RGB );
			sx1 = cropArea.x;
			sy1 = cropArea.y;
			sx2 = cropArea.width + sx1;
			sy2 = cropArea.height + sy1;
		}

		Graphics2D  graphics =  (Graphics2D)tmp.getGraphics();
		graphics.setBackground(bg_col);
		graphics.setColor(bg_col);
		graphics.fillRect(0,0,tmp.getWidth(),tmp.getHeight());

		graphics.drawImage( screen, 0, 0, tmp.getWidth(), tmp.getHeight(), sx1, sy1, sx2, sy2, null);
		graphics.dispose();

		String path = file.getAbsolutePath();
		// Names ending .jpg or .jpeg are written as JPEG. Any other name is written as PNG, with
		// ".png" appended if missing, so "shot.bmp" becomes "shot.bmp.png".
		if ( lcfname.endsWith( ".jpeg" ) || lcfname.endsWith( ".jpg" ) ) {
			try {
				Class.forName( "javax.imageio.ImageIO" );
				ImageIO.write( tmp, "jpeg", new File( path ) );
			} catch ( Throwable t ) {
				t.printStackTrace();
				SHGlassOptionPane.showMessageDialog( this.rpc, Language.get("NOSUPPORT_MSG") ,Language.get("NOSUPPORT_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48") );
			}
		} else {
			if ( !lcfname.endsWith(".png") )
				path += ".png";
			try {
				Class.forName( "javax.imageio.ImageIO" );
				ImageIO.write( tmp, "png", new File( path ) );
			} catch ( Throwable t ) {
				t.printStackTrace();
				SHGlassOptionPane.showMessageDialog( this.rpc, Language.get("NOSUPPORT_MSG"),Language.get("NOSUPPORT_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48") );
			}
		}
	}

	/**
	 * Converts the viewport's visible rectangle to image coordinates, then limits it to the image
	 * or the current crop area.
	 */
	public Rectangle getGrabRectangle() {
		Rectangle rect = img_scroll.getViewport().getViewRect();
		rect = img_panel.scaledToOriginal( rect );
		return img_panel.restrictToImageOrCropArea(rect);
	}

	/**
	 * Repaints only when the position actually changes, so repeated identical updates cost
	 * nothing.
	 */
	public void setPointerLocation( int x,
									int y ) {
		if ( x != this.pointerx || y != this.pointery ) {
			this.pointerx = x;
			this.pointery = y;
			repaint();
		}
	}


	/**
	 * Sends a release for each modifier still marked down and clears its flag. This keeps the
	 * remote side from holding a key whose local release was never seen.
	 */
	public void focusLostReleaseAllKeys(){
		if (control_down) {
			controller.sendKeyRequest( KeyRequest.getKeyRequestForCode(KeyEvent.VK_CONTROL, false));
			control_down = false;
		}


        if (shift_down) {
            controller.sendKeyRequest(KeyRequest.getKeyRequestForCode( KeyEvent.VK_SHIFT, false));
            shift_down = false;
        }

		if (meta_down) {
			controller.sendKeyRequest( KeyRequest.getKeyRequestForCode(KeyEvent.VK_META, false));
			meta_down = false;
		}

		if (alt_down) {
			controller.sendKeyRequest( KeyRequest.getKeyRequestForCode(KeyEvent.VK_ALT, false));
			alt_down = false;
		}

		if (alt_gr_down) {
			controller.sendKeyRequest( KeyRequest.getKeyRequestForCode(KeyEvent.VK_ALT_GRAPH, false));
			alt_gr_down = false;
		}
	}


	/**
	 * Passed inverted as the second argument of KeyRequest.getKeyRequest in both key handlers.
	 */
	private boolean mapKeycodesToKeycodes = true;

	public void mapKeycodesToKeycodes() {
		System.out.println( "[Keymap] mapping keycodes to keycodes");
		mapKeycodesToKeycodes = true;
	}

	public void mapCharactersToCharacters() {
		System.out.println( "[Keymap] mapping chars to chars");
		mapKeycodesToKeycodes = false;
	}


	/**
	 * Set on a Ctrl or Meta+C or X press. The matching release then fetches the remote clipboard
	 * after the input has gone out.
	 */
	private boolean fetchClipOnReleaseOfCorX = false;


	/**
	 * Last pressed key code, with -99999999 as the "none" value. It lets repeated Alt presses be
	 * dropped until Alt is released.
	 */
	private int previous_down      = -99999999;



	/**
	 * True for any character in a known Unicode block other than Specials.
	 */
	public boolean isPrintableChar( char c ) {
		Character.UnicodeBlock block = Character.UnicodeBlock.of( c );
		return block != null &&
				block != Character.UnicodeBlock.SPECIALS;
	}

	/**
	 * Caps Lock and Scroll Lock are not forwarded as key events; KeyStateMonitorThread sends their
	 * state instead.
	 */
	private boolean isIgnorableEvent( KeyEvent e) {
		boolean result = e.getKeyCode() == KeyEvent.VK_CAPS_LOCK || e.getKeyCode() == KeyEvent.VK_SCROLL_LOCK;
		if ( CentralDebugging.SHOW_IGNORED_CODES && result ) {
			System.out.println( "[CentrePanel] Ignoring key event " + e.getKeyCode());
		}
		return result;
	}

	/**
	 * Modifier flags are set before the shortcut checks so those checks see the current press.
	 * Copy and cut mark the clipboard to be ignored, and paste may be replaced by a clipboard
	 * transfer. The echo buffer is updated even when control is disabled.
	 */
	@Override
	public void keyPressed( KeyEvent e ) {
		if ( isIgnorableEvent(e)) return;

		this.fetchClipOnReleaseOfCorX = false;
		KeyRequest keyRequest = KeyRequest.getKeyRequest( e, !mapKeycodesToKeycodes, true );
		char      kchar      = e.getKeyChar();
		int      kcode      = e.getKeyCode();
		e.getModifiersEx();

		if ( CentralDebugging.SHOW_KEY_INPUT_CODES ) {
			System.out.println("Key press: " + keyRequest );
		}

		if(kcode == KeyEvent.VK_CONTROL){
			this.control_down = true;
		}

		if (kcode == KeyEvent.VK_META) {
			this.meta_down = true;
		}

        if(kcode ==  KeyEvent.VK_SHIFT){
            this.shift_down = true;
        }

		if ( kcode == KeyEvent.VK_ALT_GRAPH) {
			this.alt_gr_down = true;
		}

		if(kcode == KeyEvent.VK_ALT){
			this.alt_down = true;

			// A repeated Alt press, as from auto-repeat, returns before anything is sent or
			// echoed.
			if ( this.previous_down == KeyEvent.VK_ALT ) {
				return;
			}
		}

		this.clip_sent = false;

		if ( this.controller != null && this.control_enabled ) {
			// Copy or cut needs Ctrl or Meta without Alt or AltGr. The key itself is still
			// forwarded below.
			if ( (kcode == KeyEvent.VK_X || kcode == KeyEvent.VK_C) && (this.control_down || this.meta_down) && !this.alt_down && !this.alt_gr_down ) {
				System.out.println( "[CentrePanel] Copy/Cut detected: control:" + this.control_down + "  meta:" + this.meta_down);

				this.controller.ignoreCurrentClipboard();

				this.fetchClipOnReleaseOfCorX = true;

			} else if ( kcode == KeyEvent.VK_V && (this.control_down || this.meta_down) && !this.alt_down && !this.alt_gr_down) {
				System.out.println( "[CentrePanel] Paste detected: control:" + this.control_down + "  meta:" + this.meta_down);
				// When the controller handles the paste itself, the V press is not forwarded and
				// its release is later suppressed.
				if ( this.controller.sendClipboardAndPaste() ) {
					this.clip_sent = true;
					return;
				}
			}
			this.controller.sendKeyRequest( keyRequest );

			// Each press of these two keys is followed at once by a release request for the same
			// code.
			if(kcode == KeyEvent.VK_WINDOWS || kcode == KeyEvent.VK_CONTEXT_MENU){
				this.controller.sendKeyRequest( KeyRequest.getKeyRequestForCode(kcode, false) );
			}
		}

		this.previous_down = kcode;

		// Echo rules: Backspace removes one character, Enter and Tab clear the buffer, and
		// letters, digits or ASCII 32 to 126 are appended. Every change resets the idle timer used
		// by TypingThread.
		synchronized ( this.typing_LOCK ) {
			if ( echo ) {
				lastTyped = System.currentTimeMillis();
				if ( e.getKeyCode() == KeyEvent.VK_BACK_SPACE ) {
					if ( typed.length() > 0 ) {
						typed.setLength( typed.length() - 1 );
					}
				} else if ( e.getKeyCode() == KeyEvent.VK_ENTER ) {
					typed.setLength( 0 );
				} else if ( e.getKeyCode() == KeyEvent.VK_TAB ) {
					typed.setLength( 0 );
				} else {
					char c = e.getKeyChar();
					if ( Character.isLetterOrDigit( c )
							|| (((int) (c)) >= 32 && ((int) (c)) <= 126) ) {
						typed.append( kchar );
					}
				}
				// Keeps only the last 90 characters; for example, a 91-character buffer loses its
				// first character.
				while ( typed.length() > 90 ) {
					typed = new StringBuffer( typed.toString().substring( 1 ) );
				}
				this.uinterface.setTyping( typed.toString() );
			}
		}
	}




	/**
	 * Modifier flags are cleared first. The V suppression test therefore succeeds only while Ctrl
	 * or Meta is still held when V is released.
	 */
	@Override
	public void keyReleased( KeyEvent e ) {
		if ( isIgnorableEvent(e)) return;

		KeyRequest keyRequest = KeyRequest.getKeyRequest( e, !mapKeycodesToKeycodes, false );
		e.getKeyChar();
		int      kcode      = e.getKeyCode();
		e.getModifiersEx();

		if ( CentralDebugging.SHOW_KEY_INPUT_CODES ) {
			System.out.println("Key release: " + keyRequest );
		}


		if(kcode == KeyEvent.VK_CONTROL){
			this.control_down = false;
		}

		if (kcode == KeyEvent.VK_META) {
			this.meta_down = false;
		}

		if ( kcode == KeyEvent.VK_ALT_GRAPH ) {
			this.alt_gr_down = false;
		}

		if(kcode ==  KeyEvent.VK_ALT){
			this.alt_down = false;
			// Clearing previous_down lets the next Alt press be forwarded again.
			this.previous_down = -99999999;
		}

        if(kcode == KeyEvent.VK_SHIFT){
            this.shift_down = false;
        }

		if ( this.controller != null && this.control_enabled) {
			if ( kcode == KeyEvent.VK_V && (control_down || meta_down) && this.clip_sent ) {
				return;
			}
			this.controller.sendKeyRequest( keyRequest );
			// After a copy or cut key is released, the remote clipboard is fetched and buffered
			// keys are flushed.
			if ( (kcode == KeyEvent.VK_X || kcode == KeyEvent.VK_C) && this.fetchClipOnReleaseOfCorX) {
				this.controller.fetchClipboardAfterInputSent();
				this.controller.flushAllBufferedKeys();
			}
		}

	}

	/**
	 * Typed events are never forwarded; characters reach the remote side through pressed and
	 * released events.
	 */
	@Override
	public void keyTyped( KeyEvent e ) {
		if ( isIgnorableEvent(e)) return;
		if ( CentralDebugging.SHOW_KEY_INPUT_CODES ) {
			System.out.println("Key typed (ignored): " + e.getKeyCode() +" / "+ e.getKeyChar());
		}
	}

	public void setTextEcho( boolean b ) {
		echo = b;
	}

    private KeyStateMonitorThread keyStateMonitorThread = null;

    /**
     * Daemon thread polling native lock-key state every 500 ms. It sends both states on the first
     * pass and afterwards only on a change, and never reads Scroll Lock on macOS. Errors are
     * printed and polling continues.
     */
    class KeyStateMonitorThread extends Thread {
        public KeyStateMonitorThread() {
            super( "KeyStateMonitorThread" );
            setDaemon( true );
        }

        @Override
        public void run() {
            boolean first = true;
            boolean currentStateCapsLock = false;
            boolean currentStateScrollLock = false;
            while ( true ) {
                try {
                    // Process caps lock
                    boolean nextState = NativeUtils.getCapsLockState();
                    if ( CentralDebugging.DUMP_LOCK_KEY_STATES ) {
                        System.out.println( "[KeyStateMonitorThread] Caps Lock is " + nextState );
                    }
                    if ( first || ( nextState != currentStateCapsLock ) ) {
                        currentStateCapsLock = nextState;
                        System.out.println( "[KeyStateMonitorThread] Sending CAPS LOCK state (" + nextState + ")" );
                        if ( controller != null ) {
                            controller.sendLockingKey( KeyEvent.VK_CAPS_LOCK, nextState );
                        }
                    }

                    // Scroll lock state is not read on macOS
                    if ( !OS.isMacOS() ) {
                        nextState = NativeUtils.getScrollLockState();
                        if ( CentralDebugging.DUMP_LOCK_KEY_STATES ) {
                            System.out.println( "[KeyStateMonitorThread] Scroll Lock is " + nextState );
                        }
                        if ( first || ( nextState != currentStateScrollLock ) ) {
                            currentStateScrollLock = nextState;
                            System.out.println( "[KeyStateMonitorThread] Sending SCROLL LOCK state (" + nextState + ")" );
                            if ( controller != null ) {
                                controller.sendLockingKey( KeyEvent.VK_SCROLL_LOCK, nextState );
                            }
                        }
                    }

                    first = false;
                } catch (Throwable t) {
                    System.out.println( "[KeyStateMonitorThread] Unexpected error monitoring key states: " + t.getMessage() );
                }

                try {
                    Thread.sleep( 500L );
                } catch ( InterruptedException e ) {
                    e.printStackTrace();
                }
            }
        }
    }

	/**
	 * Daemon thread that every 250 ms checks for 3 s without typing. It then empties the echo
	 * buffer and clears the UI display on the event thread, which repeats each poll while idle.
	 */
	class TypingThread extends Thread {

		public TypingThread() {
			super( "TypingThread" );
			setDaemon( true );
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void run() {
			while ( true ) {
				try {
					Thread.sleep( 250 );

					synchronized ( typing_LOCK ) {
						if ( (System.currentTimeMillis() - lastTyped) > 3000 ) {
							typed.setLength( 0 );
							SwingUtilities.invokeLater( new Runnable() {
								@Override
								public void run() {
									uinterface.setTyping( null );
								}
							} );
						}
					}
				} catch ( Throwable e ) {
				}
			}
		}

	}
	/**
	 * Echo state shared by keyPressed and TypingThread under typing_LOCK.
	 */
	private              boolean       echo       = true;
	private final Object        typing_LOCK = new Object();
	private long                lastTyped   = System.currentTimeMillis();
	private       StringBuffer  typed       = new StringBuffer();




	/**
	 * Press position recorded for non-left Alt presses.
	 */
	private int    dragx;
	private int    dragy;

	private void overlayRepaint() {
		repaint();
	}


	@Override public void mouseEntered( MouseEvent e ) {
	}

	@Override public void mouseExited( MouseEvent e ) {
	}

	@Override public void mouseClicked( MouseEvent e ) {
	}

	/**
	 * With Alt held and the overlay enabled, nothing is forwarded. Otherwise the wheel rotation is
	 * sent only when control is enabled.
	 */
	@Override
	public void mouseWheelMoved( MouseWheelEvent e ) {
		if (showingAllScreens) return; // Don't allow mouse move while showing all

		if ( !(this.alt_down && this.useOverlay) ) {
			if ( this.control_enabled && this.controller != null ) {
				int rotation = e.getWheelRotation();
				e.consume();
				this.controller.sendMouseWheel( rotation );

			}
		}
	}

	/**
	 * Turning the overlay off while it is active also hides the overlay rectangle at once.
	 */
	public void setUseOverlay( boolean useOverlay ) {
		System.out.println( "[CentrePanel] Setting use of overlay to " + useOverlay );
		this.useOverlay = useOverlay;
		if ( !useOverlay && overlayIsActive ) {
			overlayIsActive = false;
			overlayRepaint();
		}
	}


	/**
	 * Union of the extended and legacy masks for the first three buttons.
	 */
	private final int LEGAL_BUTTON_MASK = MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.BUTTON2_DOWN_MASK | MouseEvent.BUTTON3_DOWN_MASK | InputEvent.BUTTON1_MASK | InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK;

	/**
	 * In capture mode only the first corner is recorded. Alt with the overlay either starts
	 * left-button panning or records the drag start. Otherwise the point is mapped to image
	 * coordinates, snapped onto a screen, and sent as a mouse down that also turns on the halo.
	 */
	@Override
	public void mousePressed( MouseEvent e ) {
		lastMouseEventTime = System.currentTimeMillis();

		if (showingAllScreens) return; // Don't allow mouse move while showing all

		if (capturing_rect) {
			capt_pt1 = techToCustLocation(e.getX(), e.getY());
		}
		else{
			
		if ( this.alt_down && this.useOverlay ) {
			if ( SwingUtilities.isLeftMouseButton( e ) ) {
				overlayIsActive = true;
				recalculateOverlayFractional( e );
			} else {
				overlayIsActive = false;
				this.dragx      = e.getX();
				this.dragy      = e.getY();
			}
			overlayRepaint();
		} else if ( this.control_enabled ) {

			int mX = e.getX();
			int mY = e.getY();
			
			Point point = techToCustLocation(mX,mY);
			mX = point.x;
			mY = point.y;
			
			Point snap = snapMouseToEdge( mX, mY );
			if ( snap != null ) {
				mX = snap.x;
				mY = snap.y;
			}

			if ( this.controller != null ) {
				controller.setCurrentMouseLocation(mX, mY);
			}

			int nativeButton;
			// Button index for the controller: 0 left, 1 middle, 2 right; any other button is sent
			// as 0.
			if ( SwingUtilities.isLeftMouseButton( e ) ) {
				nativeButton = 0;
			} else if ( SwingUtilities.isMiddleMouseButton( e ) ) {
				nativeButton = 1;
			} else if ( SwingUtilities.isRightMouseButton( e ) ) {
				nativeButton = 2;
			} else {
				nativeButton = 0;
			}

			// A left click with control held is sent as a right click
			if ( (remoteOsBase == 1 || OS.isMacOS()) && nativeButton == 0 && control_down ) {
				nativeButton =  2;
			}

			int buttonThatChangedState = getMaskForButton( e.getButton() );
			int modifiers = e.getModifiersEx();
			if ( this.controller != null ) {
				this.controller.sendMouseDown( mX, mY, buttonThatChangedState, modifiers, nativeButton );
			}
			someMouseButtonDown = true;
			repaint();

		}
	}
	}



	/**
	 * A null screen removes cropping so the whole desktop shows. Either way the controller is told
	 * the grabbed region changed.
	 */
	private void cropToScreen( ScreenDimension activeScreen ) {
		if ( activeScreen == null ) {
			img_panel.setCropArea(null);
		} else {
			img_panel.setCropArea( activeScreen.getPhysicalBounds());
		}
		if ( this.controller != null ) {
			this.controller.notifyGrabRectangleHasChanged();
		}
		repaint();

	}

	/**
	 * While true, paintComponent draws the halo image at the last local pointer position.
	 */
	private boolean someMouseButtonDown = false;

	/**
	 * Finishing a capture builds a rectangle of at least 2 by 2 in image coordinates and starts
	 * tracking. In the all-screens view any release leaves that view. Otherwise the press logic is
	 * mirrored and the snap line is cleared before the mouse up is sent.
	 */
	@Override
	public void mouseReleased( MouseEvent e ) {
		
		// here we first check whether cursor capture or drag is in progress !
		
		if(Switches.SH_1543_autoTracking&&capturing_rect) {
			capt_pt2 = techToCustLocation(e.getX(), e.getY());
			Rectangle rect = new Rectangle(capt_pt1);
			rect.add(capt_pt2);
			if(rect.width<2)  rect.width =2;
			if(rect.height<2) rect.height=2;
			trackRect(rect);
			repaint();
		}
		
		else {
			// The release returns before anything is sent, and toggling crops to whichever screen
			// the pointer was hovering.
			if ( showingAllScreens ) {
				toggleShowAllScreens();
				return;
			}
	
			if ( this.overlayIsActive ) {
				this.overlayIsActive = false;
				overlayRepaint();
			}
	
			if ( !(this.alt_down && this.useOverlay) ) {
				if ( this.control_enabled ) {
	
					int mX = e.getX();
					int mY = e.getY();
					
					Point point = techToCustLocation(mX,mY);
					mX = point.x;
					mY = point.y;
	
					Point snap = snapMouseToEdge( mX, mY );
					if ( snap != null ) {
						mX = snap.x;
						mY = snap.y;
					}
	
					clearSnapLine();
	
					int button;
					if ( SwingUtilities.isLeftMouseButton( e ) ) {
						button = 0;
					} else if ( SwingUtilities.isMiddleMouseButton( e ) ) {
						button = 1;
					} else if ( SwingUtilities.isRightMouseButton( e ) ) {
						button = 2;
					} else {
						button = 0;
					}
	
					// A left release with control held is sent as a right release, matching the press.
					if ( (this.remoteOsBase == 1 || OS.isMacOS()) && button == 0 && control_down ) {
						button = 2;
					}
	
					int buttonThatChangedState = getMaskForButton( e.getButton() );
					int modifiers = e.getModifiersEx();
					if ( this.controller != null ) {
						this.controller.sendMouseUp( mX, mY, buttonThatChangedState, modifiers, button );
					}
	
					someMouseButtonDown = false;
					repaint();
	
				}
			}
		}
	}

	/**
	 * Extended down masks for buttons 1 to 3, followed by bits 14 to 30 for buttons 4 to 20, so
	 * the array has 20 entries.
	 */
	private static final int[]  BUTTON_DOWN_MASK = { MouseEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON2_DOWN_MASK, MouseEvent.BUTTON3_DOWN_MASK, 1 << 14, 1 << 15, 1 << 16, 1 << 17, 1 << 18, 1 << 19, 1 << 20, 1 << 21, 1 << 22, 1 << 23, 1 << 24, 1 << 25, 1 << 26, 1 << 27, 1 << 28, 1 << 29, 1 << 30 };
	/**
	 * Legacy masks for buttons 1 to 3, used for remote bases 1 and 2.
	 */
	private static final int[]  BUTTONS_DOWN    = { InputEvent.BUTTON1_MASK, InputEvent.BUTTON2_MASK, InputEvent.BUTTON3_MASK };


	int px;
	int py;

	private Point snapStart;
	private Point snapEnd;

	/**
	 * button is the 1-based value from MouseEvent.getButton. Remote bases 1 and 2 get the legacy
	 * InputEvent masks for buttons 1 to 3, and all other cases get the extended down masks. 0
	 * (NOBUTTON) or anything above 20 throws.
	 */
	private int getMaskForButton( int button ) {


		// Example: button 2 with remote base 2 returns InputEvent.BUTTON2_MASK, while button 4
		// with base 1 returns 1 << 14 because it exceeds the legacy table.
		if ( button > 0 && button <= BUTTON_DOWN_MASK.length ) {
			if ( (remoteOsBase == 1 || remoteOsBase == 2) && button <= BUTTONS_DOWN.length ) {
				return BUTTONS_DOWN[ button - 1 ];
			} else {
				return BUTTON_DOWN_MASK[ button - 1 ];
			}
		} else {
			throw new IllegalArgumentException("button doesn't exist " + button );
		}

	}

	/**
	 * True once no local mouse event has been seen for two seconds, so that the
	 * remote pointer should be drawn.
	 */
	private boolean drawRemotePointer() {
		return System.currentTimeMillis() - lastMouseEventTime> 2000;
	}

	/**
	 * During capture only the second corner moves. The Alt overlay pans the view with the left
	 * button. Normal drags record the panel position for the halo, snap to a screen with a visible
	 * line when snapping happens, and update the controller.
	 */
	@Override
	public void mouseDragged( MouseEvent e ) {
		lastMouseEventTime = System.currentTimeMillis();
		
		
		
		if(Switches.SH_1543_autoTracking && capturing_rect) {
			// Do nothing except update the local drawing of the tracking rectangle
			capt_pt2 = techToCustLocation(e.getX(), e.getY());
			repaint();
			return;
		}


		if (showingAllScreens) return; // Don't allow mouse move while showing all

		if ( this.alt_down && this.useOverlay ) {
			if ( SwingUtilities.isLeftMouseButton( e ) ) {
				this.overlayIsActive = true;
				recalculateOverlayFractional( e );
			} else {
				this.overlayIsActive = false;
				recalculateOverlayDrag( e );
			}
			overlayRepaint();
		} else if ( control_enabled ) {
			int mX = e.getX();
			int mY = e.getY();

			this.unscaledX = mX;
			this.unscaledY = mY;

			Point point = techToCustLocation(mX,mY);

			mX = point.x;
			mY = point.y;

			Point snap = snapMouseToEdge( mX, mY );
			if ( snap != null ) {
				setSnapLine( custToTechLocation( mX, mY ), custToTechLocation(snap.x, snap.y));
				mX = snap.x;
				mY = snap.y;
				img_panel.repaint();
			} else {
				clearSnapLine();
			}

			if ( controller != null ) {
				// With this debug flag set, a move is sent on every drag event. Otherwise only the
				// controller's current location is updated.
				if ( CentralDebugging.SCR_SEND_NOTHING_ON_NO_CHANGE ) {
					controller.setCurrentMouseLocation(mX, mY);
					controller.sendMouseMove(mX, mY);
				} else {
					controller.setCurrentMouseLocation(mX, mY);
				}
			}

		}
	}
		
	/**
	 * Panel to image coordinates; the point is passed through unchanged when no frame has arrived.
	 */
	private Point techToCustLocation(int mX, int mY) {
		if(screen_image == null) { 
			return new Point(mX,mY);
		}
		return img_panel.scaledToOriginal(new Point(mX,mY));
	}

	/**
	 * Image to panel coordinates, the inverse of techToCustLocation, with the same pass-through
	 * before any frame.
	 */
	private Point custToTechLocation(int mX, int mY) {
		if(screen_image == null) { 
			return new Point(mX,mY);
		}
		return img_panel.originalToScaled(new Point(mX,mY));
	}
	
	
	private void setSnapLine( Point start, Point end ) {
		this.snapStart = start;
		this.snapEnd   = end;
	}

	/**
	 * Repaints only if a line was showing, so ordinary moves do not trigger extra repaints.
	 */
	private void clearSnapLine() {
		boolean mustRepaint = false;
		if ( snapStart != null ) {
			mustRepaint = true;
		}
		snapStart = null;
		snapEnd   = null;
		if ( mustRepaint ) {
			img_panel.repaint();
		}
	}

	/**
	 * Clamps val into the range min to max inclusive, truncating the double bounds to int.
	 */
	private int snapScalar( int val, double min, double max ) {
		if ( val < min ) {
			return (int)min;
		} else if ( val > max ) {
			return (int)max;
		} else {
			return val;
		}
	}


	/**
	 * Last local pointer position in panel coordinates, used for the halo and for
	 * isTechCursorNear.
	 */
	private int unscaledX;
	private int unscaledY;

	/**
	 * Returns null when the point lies inside any screen, or when there are no screens. Otherwise
	 * it returns the nearest clamped point by squared distance. Example: screens at
	 * (0,0,1920,1080) and (1920,0,1280,1024) with point (2500,1050) give (1919,1050) at distance
	 * 337561 and (2500,1023) at distance 729, so the point snaps to (2500,1023).
	 */
	private Point snapMouseToEdge( int mX, int mY ) {
		if ( screens == null ) return null;
		int snapDist = 999999999;
		Point snap = null;
		for ( ScreenDimension sd : screens ) {
			Point scrSnap = new Point( snapScalar( mX, sd.getPhysicalBounds().getX(), sd.getPhysicalBounds().getX() + sd.getPhysicalBounds().getWidth() - 1 ),
					snapScalar( mY, sd.getPhysicalBounds().getY(), sd.getPhysicalBounds().getY() + sd.getPhysicalBounds().getHeight() - 1 ) );
			if (scrSnap.x == mX && scrSnap.y == mY ) {
				snap = null;
				break;
			}
			int xDist = mX - scrSnap.x;
			int yDist = mY - scrSnap.y;
			int myDist = xDist * xDist + yDist * yDist;
			if (myDist < snapDist ) {
				snapDist = myDist;
				snap = scrSnap;
			}
		}

		return snap;
	}

	/**
	 * In the all-screens view, hit-tests the screen bounds that drawRelativeInformation stored as
	 * user objects and repaints the highlight. In capture mode or Alt overlay mode nothing is
	 * sent. Otherwise it behaves like a drag without the snap line.
	 */
	@Override
	public void mouseMoved( MouseEvent e ) {
		lastMouseEventTime = System.currentTimeMillis();


		if (Switches.SH_1543_autoTracking && capturing_rect) {
			return;
		}
		
		if (showingAllScreens) {
			int mX = e.getX();
			int mY = e.getY();


			if (screens != null) {
				activeScreen = null;
				for (ScreenDimension screen : screens) {

					Object userObject = screen.getUserObject();
					if (userObject != null) {

						Rectangle2D bounds = (Rectangle2D) userObject;
						if (bounds.contains(mX, mY)) {
							activeScreen = screen;
							break;
						}
					}
				}
				repaint();
				return;
			}
		}

		else if ( !(this.alt_down && this.useOverlay) ) {
			int mX = e.getX();
			int mY = e.getY();
			
			if ( control_enabled ) {
		
				this.unscaledX = mX;
				this.unscaledY = mY;

				Point point = techToCustLocation(mX,mY);

				mX = point.x;
				mY = point.y;
		
				Point snap = snapMouseToEdge( mX, mY );
				if ( snap != null ) {
					mX = snap.x;
					mY = snap.y;
				}

				clearSnapLine();

				if ( controller != null ) {
					if ( CentralDebugging.SCR_SEND_NOTHING_ON_NO_CHANGE ) {
						controller.setCurrentMouseLocation(mX, mY);
						controller.sendMouseMove(mX, mY);
					} else {
						controller.setCurrentMouseLocation(mX, mY);
					}
				}
		
			}
		}

	}

	private void recalculateOverlayDrag( MouseEvent e ) {
	}

	/**
	 * Treats the pointer's position within the visible area as a fraction of the full scroll range
	 * and centres the view there. Example: value 0, visible 500, maximum 2000, x=250 gives ratio
	 * 0.5, so the view scrolls to 1000-250 = 750. The overlay is then x = 750/2000*500+750 = 937,
	 * width 500/2000*500 = 125: a scaled map of the visible part.
	 */
	private void recalculateOverlayFractional( MouseEvent e ) {

		JScrollBar h  = img_scroll.getHorizontalScrollBar();
		JScrollBar v  = img_scroll.getVerticalScrollBar();

		double pixel_indent = e.getX() - h.getValue();
		double vp_width     = h.getVisibleAmount();
		double xratio       = pixel_indent / vp_width;
		double pixel_choose = xratio * h.getMaximum();
		int    screenx      = h.getVisibleAmount() / 2;
		int    xval         = (int)pixel_choose - screenx;
		h.setValue( xval );

		pixel_indent = e.getY() - v.getValue();
		vp_width     = v.getVisibleAmount();
		double yratio       = pixel_indent / vp_width;
		pixel_choose = yratio * v.getMaximum();
		int    screeny      = v.getVisibleAmount() / 2;
		int    yval         = (int)pixel_choose - screeny;
		v.setValue( yval );

		double xrat = (h.getVisibleAmount()/h.getMaximum());
		double yrat = (v.getVisibleAmount()/v.getMaximum());
		int    rx   = (int)(((double)h.getValue()/h.getMaximum())*h.getVisibleAmount());
		int    ry   = (int)(((double)v.getValue()/v.getMaximum())*v.getVisibleAmount());

		int rw = (int)(((double)h.getVisibleAmount()/h.getMaximum())*h.getVisibleAmount());
		int rh = (int)(((double)v.getVisibleAmount()/v.getMaximum())*v.getVisibleAmount());
		overlay_r.setRect( rx + h.getValue(), ry + v.getValue(), rw, rh );

	}

	/**
	 * Scaled image view that adds the all-screens labels, the halo, the snap line, the remote
	 * pointer and the overlays on top of the frame painted by its superclass.
	 */
	class ImagePanel extends FasterScaledImagePanel {

		private CursorInfo remoteCursorImage;

		public ImagePanel() {
			// img_scroll already exists here because initGraphics creates it first; screen_image
			// is still null at this point.
			super(screen_image, img_scroll);

			setBackground( CLEAR_COLOR );
		}

		@Override
		protected void notifyScalingFactorChange( double inUseScalingFactor ) {
			// The guard makes CentrePanel.setResolutionPercentage ignore the value the UI echoes
			// back during this call.
			ignoreResolutionChange = true;
			uinterface.setResolutionPercentage( inUseScalingFactor );
			ignoreResolutionChange = false;
		}

		// NB: Always gets called after Image but before overlays?
		@Override
		protected void drawRelativeInformation( Graphics2D g, int xoffset, int yoffset ) {
			if ( showingAllScreens ) {
				double width = 1;
				g.setStroke( new BasicStroke((float)width) );
				Font oldFont = g.getFont();
				g.setFont(SHStyle.mediumFont);
				for ( ScreenDimension screen : screens ) {

					Rectangle rect = new Rectangle(screen.getPhysicalBounds());


					img_panel.originalToScaled(rect);

					g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

					Rectangle2D r2d = new Rectangle2D.Double( rect.x, rect.y, rect.width, rect.height );
					screen.setUserObject( r2d );

					if ( screen == activeScreen ) {
						g.setColor( new Color(120, 120, 120, 120) );
						g.fill( r2d );
					}

					double centrex = r2d.getCenterX();
					double centrey = r2d.getCenterY();

					String s = Language.get("SCREEN")+" "+ screen.getScreenNumber();
					renderScreenButton(s, g, centrex, centrey, 1, screen == previousActiveScreen);
				}

				// Draw the view-all button
				if (Switches.SH_view_all_monitors_button) {
					renderScreenButton(Language.get("VIEW_ALL"), g, getWidth()/2, getHeight() - QuaneVikLookAndFeel.scale(20),  1, activeScreen == null);
				}

				g.setFont( oldFont );
			}
		}

		/**
		 * Draws a rounded pill centred on the point, 20 scaled pixels wider than the text: blue
		 * when active, grey otherwise. A shadow effect goes under the white text, whose baseline
		 * sits at centrey.
		 */
		private void renderScreenButton( String s, Graphics2D g, double centrex, double centrey, int size, boolean isActive ) {
			TextLayout    tl        = new TextLayout(s, g.getFont(), g.getFontRenderContext());
			float         textx     = (float)(centrex - (tl.getBounds().getWidth() / 2));
			double        texty     = centrey;
			double        height    = tl.getDescent() + tl.getAscent();
			double        textWidth = tl.getBounds().getWidth() + QuaneVikLookAndFeel.scale(20);
			RoundRectangle2D.Double roundRect = new RoundRectangle2D.Double( centrex - (textWidth / 2), centrey - (height / 2) - size - QuaneVikLookAndFeel.scale(7), textWidth, height + (2 * size) + QuaneVikLookAndFeel.scale(5), QuaneVikLookAndFeel.scale(10), QuaneVikLookAndFeel.scale(10));
			if ( isActive ) {
				g.setColor( new Color(102, 136, 186) );
			} else {
				g.setColor( new Color(118, 118, 118) );
			}
			g.fill( roundRect );
			g.setColor( (new Color(118, 118, 118)).darker() );
			g.draw( roundRect );
					Effects.paintTextEffect( g, s, Color.DARK_GRAY, size, textx - size + 1, texty - size + 2, true );
			g.setColor( Color.WHITE );
			tl.draw(g, textx, (float)texty );
		}

		/**
		 * Painting order: background (the tiled gradient in the all-screens view, flat grey
		 * otherwise), the frame, the halo, the snap line, the remote pointer, then the overlays
		 * and hints with the clip removed.
		 */
		@Override
		public void paintComponent( Graphics g ) {
			long start = System.currentTimeMillis();
			Graphics2D g2d = (Graphics2D)g;



			if ( showingAllScreens ) {
				g2d.setColor( Color.BLACK );
				g2d.fillRect( 0, 0, getWidth(), getHeight() );

				// Tiles the 50-pixel-wide gradient strip horizontally across the panel.
				for ( int i=0; i < getWidth(); i += ditheredGradient.getWidth() ) {
					g2d.drawImage( ditheredGradient, i, 0, null );
				}
			} else {
				g2d.setColor( CLEAR_COLOR );
				g2d.fillRect( 0, 0, getWidth(), getHeight() );
			}


			if ( show_screen_image ) {
				long tt = System.currentTimeMillis();
				super.paintComponent( g );
				if ( CentralDebugging.TECH_UI_VERBOSE_PAINT ) {
					System.out.println("PaintComponent took " + (System.currentTimeMillis() - tt) );
				}
			}

			if ( someMouseButtonDown && haloImg != null) {
				g2d.drawImage( haloImg, unscaledX - 16, unscaledY - 16, null );
			}

			if ( snapStart != null ) {
				g2d.setColor( SNAP_LINE_DARK );
				g2d.drawLine( snapStart.x, snapStart.y, snapEnd.x, snapEnd.y );
			}

			// The remote pointer appears only after two seconds without local mouse events. When
			// control is enabled it is also hidden while the local pointer is within 30 pixels of
			// it.
			if ( pointerx != -1 && pointery != -1 ) {
				if ( drawRemotePointer()) {
					Point point = custToTechLocation(pointerx,pointery);
					int x = point.x;
					int y = point.y;

					if ( !control_enabled || !isTechCursorNear( x, y )) {
						if ( remoteCursorImage == null ) {
							// Without a remote cursor image, the small built-in pointer is used
							// when the view is scaled to half size or below.
							if ( img_panel.getInUseScalingFactor() <= 0.5) {
								if ( pointerImgSmall != null ) {
									g2d.drawImage( pointerImgSmall, x, y, null);
								}
							} else {
								if ( pointerImg != null ) {
									g2d.drawImage( pointerImg, x, y, null);
								}
							}
						} else {
							Image cursorImage = remoteCursorImage.getImage();

							double scaledWidth       	= cursorImage.getWidth(null);
							double scaledHeight      	= cursorImage.getHeight(null);
							double scaledHotspotX    	= remoteCursorImage.hotSpotX;
							double scaledHotspotY    	= remoteCursorImage.hotSpotY;

							double cursorFactor 		= getLocalRemoteScalingFactor();

							// Make sure that scaling factor does not go too small
							double minResolutionFactor = Math.max(0.3D, img_panel.getInUseScalingFactor());

							scaledWidth 				= scaledWidth  * minResolutionFactor;
							scaledHeight 				= scaledHeight * minResolutionFactor;

							scaledHotspotX 				= scaledHotspotX * minResolutionFactor;
							scaledHotspotY 				= scaledHotspotY * minResolutionFactor;

							int targetX = x;
							int targetY = y;

							if ( CentralDebugging.MOUSE_SCALING_GUI ) {
								System.out.println("[CentrePanel] Rendering remote user's cursor:");
								System.out.println("[CentrePanel]    " + remoteCursorImage  );
								System.out.println("[CentrePanel]    scaledW:" + scaledWidth + " scaledH:"+ scaledHeight +" minResolutionFactor:"+ minResolutionFactor +" cursorFactor:"+ cursorFactor  +"" );
								System.out.println("[CentrePanel]    targetX:"+ targetX + " targetY:"+ targetY);

								System.out.println("[CentrePanel] Scaled hotspot location: " + remoteCursorImage.hotSpotX + "," + remoteCursorImage.hotSpotY +" -> "+ scaledHotspotX +","+ scaledHotspotY);
							}

							if(CentralDebugging.MOUSE_SCALING_DRAW_AT_HOTSPOT){
								// Draw the cursor so that its hotspot is at the pointer location
								 targetX = (int) (x - scaledHotspotX);
								 targetY = (int) (y - scaledHotspotY);
							}

							g2d.drawImage( cursorImage, targetX, targetY, targetX + (int)scaledWidth, targetY + (int)scaledHeight, 0, 0, cursorImage.getWidth(null), cursorImage.getHeight(null), null );
						}
					}
				}
			}



			// Removing the clip lets overlays cover the whole panel even when only part of it is
			// being repainted; the original clip is restored in finally.
			Shape clip = g2d.getClip();
			try {
				g2d.setClip( null );


				if ( overlayIsActive ) {
					g2d.setColor( OVERLAY_FILL );
					g2d.fill( overlay_r );
				}



				// tracking rectangle while capturing or tracking

				if(Switches.SH_1543_autoTracking) {


					Rectangle captureRect  = getCaptureRect();
					Rectangle trackingRect = getTrackingRect();

					if (captureRect != null) {
						g2d.setColor(CAPTURE_COLOR);
						g2d.fill(captureRect);
					}

					else if (trackingRect != null) {
						g2d.setColor(getTrackingColour());
						g2d.fill(trackingRect);
					}
				}

				g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING,        RenderingHints.VALUE_ANTIALIAS_ON      );
				g2d.setRenderingHint( RenderingHints.KEY_RENDERING,           RenderingHints.VALUE_RENDER_QUALITY    );

				FontMetrics fm = g2d.getFontMetrics();
				if(topLeftGreyOverlayHint != null) {

					String hint = topLeftGreyOverlayHint;

					int hwidth = fm.stringWidth(hint);
					int hascent = fm.getAscent();
					int hdescent = fm.getDescent();

					// Adding the scroll bar values keeps the hint 30 pixels from the visible
					// corner, because painting happens in the scrolled panel's coordinates.
					int tx = 30 + img_scroll.getHorizontalScrollBar().getValue();
					int ty = 30 + img_scroll.getVerticalScrollBar().getValue();

					g2d.setColor(tlHintBg);
					g2d.fillRoundRect(tx - 3, ty - hascent - 3, hwidth + 6, hascent + hdescent + 6, 10, 10);

					g2d.setColor(tlHintFg);
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
					g2d.drawString(hint, tx, ty);


				}

				if(centreGreyOverlayHint != null) {

					String hint = centreGreyOverlayHint;

					int hwidth = fm.stringWidth(hint);
					int hascent = fm.getAscent();
					int hdescent = fm.getDescent();

					// Centres the hint on the visible area using the outer panel's size plus the
					// current scroll offsets.
					int tx = img_scroll.getHorizontalScrollBar().getValue() + CentrePanel.this.getWidth() / 2 - hwidth / 2;
					int ty = img_scroll.getVerticalScrollBar().getValue() + CentrePanel.this.getHeight() / 2 - hascent / 2;

					g2d.setColor(ceHintBg);
					g2d.fillRoundRect(tx - 3, ty - hascent - 3, hwidth + 6, hascent + hdescent + 6, 10, 10);

					g2d.setColor(ceHintFg);
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
					g2d.drawString(hint, tx, ty);

				}

				if (bottomGreyOverlayHint != null) {
					String hint = bottomGreyOverlayHint;

					int hascent = fm.getAscent();
					int hdescent = fm.getDescent();

					// A full-width strip at the bottom of the visible area, raised by the
					// horizontal scroll bar's height when that bar is shown.
					int tx = 4+img_scroll.getHorizontalScrollBar().getValue();
					int width = CentrePanel.this.getWidth();

					int ty = img_scroll.getVerticalScrollBar().getValue() + CentrePanel.this.getHeight() - (hascent / 2);

					if (img_scroll.getHorizontalScrollBar().isVisible())
						ty -= img_scroll.getHorizontalScrollBar().getHeight();

					g2d.setColor(bottomHintBg);
					g2d.fillRoundRect(0, ty - hascent, tx + width, hascent + hdescent + 6, 0, 0);

					g2d.setColor(bottomHintFg);

					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
					g2d.drawString(hint, tx, ty);

				}
			} finally {
				g2d.setClip( clip );
			}

			if ( CentralDebugging.TECH_UI_VERBOSE_PAINT  ) System.out.println( "CentrePanel entire paint took "+ (System.currentTimeMillis()-start) +"ms" );
		}

		/**
		 * A visible remote cursor becomes the local Java cursor scaled by the local-to-remote
		 * factor and is kept for pointer painting. A null or hidden cursor restores the default
		 * cursor and the built-in pointer images.
		 */
		public void setCursor( CursorInfo cInfo ) {
			if ( cInfo != null && cInfo.isVisible() ) {
				double cursorFactor = getLocalRemoteScalingFactor();
				this.setCursor( cInfo.getJavaCursor( cursorFactor ));
				remoteCursorImage = cInfo;
			} else {
				this.setCursor( Cursor.getDefaultCursor() );
				remoteCursorImage = null;
			}
		}

	}



	/**
	 * Both axes must be within 29 pixels; for example, (100,100) against a local pointer at
	 * (129,70) counts as near.
	 */
	private boolean isTechCursorNear( int x, int y ) {
		if ( Math.abs(unscaledX - x) < 30 && Math.abs(unscaledY - y) < 30 ) {
			return true;
		}
		return false;
	}

	//*** Drop target


	@Override
	public void dragEnter( DropTargetDragEvent dtde ) {
	}

	@Override
	public void dragExit( DropTargetEvent dte ) {
	}

	@Override
	public void dragOver( DropTargetDragEvent dtde ) {
	}




	/**
	 * Reads the dropped file list and passes it to the controller to send and paste. Every failure
	 * path still calls dropComplete(true).
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void drop( DropTargetDropEvent dtde ) {
		try {
			if ( (dtde.getSourceActions() | DnDConstants.ACTION_LINK) > 0 )
				dtde.acceptDrop(DnDConstants.ACTION_LINK);
			else if ( (dtde.getSourceActions() | DnDConstants.ACTION_COPY) > 0 )
				dtde.acceptDrop(DnDConstants.ACTION_COPY);
			else
				dtde.acceptDrop( DnDConstants.ACTION_NONE );
			Transferable t     = dtde.getTransferable();
			List files = (List)t.getTransferData(DataFlavor.javaFileListFlavor);
			controller.sendFilesAndPaste(files);
			dtde.dropComplete(true);
		} catch (ClassCastException cce) {
			dtde.dropComplete(true);
		} catch (NullPointerException npe) {
			dtde.dropComplete(true);
		} catch (Throwable t) {
			dtde.dropComplete(true);
		}
	}

	@Override
	public void dropActionChanged( DropTargetDragEvent dtde ) {
	}


	/**
	 * Ignored while ImagePanel is reporting its own change, which prevents a feedback loop.
	 */
	public void setResolutionPercentage(double scale) {
		if ( ignoreResolutionChange ) return;
		img_panel.setCustomScaleMode(scale);
	}

	/**
	 * These three setters select scale modes 2, 1 and 0 on the image panel.
	 */
	public void setFitAll() {
		img_panel.setScaleMode( 2 );
	}

	public void setFitHeight() {
		img_panel.setScaleMode( 1 );
	}

	public void setFitOneToOne() {
		img_panel.setScaleMode( 0 );
	}

	/**
	 * A dead or down link greys the image and clears the remote cursor. linkOK restores colour
	 * only, so the cursor stays default until setCursor is called again.
	 */
	@Override
	public void linkDead( NodeLink link, String reason ) {
		img_panel.setGrayScale( true );
		img_panel.setCursor( (CursorInfo)null );
	}

	@Override
	public void linkDown( NodeLink link, Throwable reason ) {
		img_panel.setGrayScale( true );
		img_panel.setCursor( (CursorInfo)null );
	}

	@Override
	public void linkOK( NodeLink link ) {
		img_panel.setGrayScale( false );
	}


	@Override
	public void paintImmediately(int x, int y, int w, int h) {
		Insets insets = this.getInsets();

		// The scroller is laid out to the panel's size before painting, so an immediate paint
		// does not use a stale layout.
		img_scroll.setBounds( insets.left, insets.top , getWidth()-insets.left -insets.right, getHeight()-insets.top -insets.bottom  );
		img_scroll.doLayout();

		super.paintImmediately( x, y, w, h);
	}

	public void componentShown(ComponentEvent e) {}


	/**
	 * Null or empty text hides the bottom strip.
	 */
	public void setTyping(String text) {
		showBottomGreyOverlayHint(text);
	}


	/**
	 * While true, mouse press, drag and wheel input is not forwarded, and any release leaves the
	 * view.
	 */
	private boolean showingAllScreens = false;

	/**
	 * Crop screen in use before the all-screens view opened; its label button is drawn
	 * highlighted.
	 */
	private ScreenDimension previousActiveScreen = null;

	/**
	 * Compared with 1 and 2 in the mouse code to pick control-click mapping and button masks.
	 */
	private int remoteOsBase;

	/**
	 * Does nothing without a screen layout. Entering remembers the crop, shows the whole desktop,
	 * caches the resolution settings and applies custom scale -50. Leaving crops to the hovered
	 * screen, or to the whole desktop if none was hovered, and restores the cached settings.
	 */
	public void toggleShowAllScreens() {
		if ( screens == null ) return;

		this.showingAllScreens = !this.showingAllScreens;

		if ( showingAllScreens ) {
			previousActiveScreen = activeScreen;
			activeScreen = null;
			this.img_panel.cacheResolutionSettings();
			cropToScreen( activeScreen );
			img_panel.setCustomScaleMode(-50);
		} else {
			cropToScreen( activeScreen );
			img_panel.restoreResolutionSettings();
		}
	}



	/**
	 * A worker that produces the dithered background gradient.
	 */
	class CreateDitheredImage extends Thread {

		/**
		 * Not marked daemon, unlike the typing and lock-key threads.
		 */
		public CreateDitheredImage() {
			super( "CreateDitheredImage" );
		}

		/**
		 * For each pixel it reads the colour 0 to 2 rows below, clamped at the bottom edge, and
		 * nudges random channels by 1 to 5. The nudge is negative when x*y is even, otherwise
		 * positive. Example: at (3,5) the product 15 is odd, so grey (80,80,80) with step 3
		 * becomes 83 in each chosen channel, clamped to 0 to 255.
		 */
		public void addSaltAndPepperNoise(BufferedImage gradient, Graphics2D g) {

			Random pRandom = new Random();

			for( int x = 0; x < gradient.getWidth(); x++ ) {
				for( int y = 0; y < gradient.getHeight(); y++ ) {

					// Randomisation factor
					int step        = pRandom.nextInt( 5 ) + 1;
					int choice      = pRandom.nextInt( 3 );
					int yoffset     = 0;
					switch (choice) {
						case 0:
							yoffset = 0;
							break;
						case 1:
							yoffset = 1;
							break;
						case 2:
							yoffset = 2;
							break;
					}

					int offsetYPixel = y + yoffset;
					if ( offsetYPixel < 0 ) offsetYPixel = 0;
					if ( offsetYPixel >= gradient.getHeight() ) offsetYPixel = gradient.getHeight() - 1;

					int rgb  = gradient.getRGB( x, offsetYPixel );
					Color orig = new Color(rgb);
					int   factor = 1;

					if ( (x * y) % 2 == 0 ) {
						factor = -1;
					}

					int rr = orig.getRed();
					int gg = orig.getGreen();
					int bb = orig.getBlue();

					if ( pRandom.nextBoolean() ) {
						rr = orig.getRed() + (factor * step);
					}
					if ( pRandom.nextBoolean() ) {
						gg = orig.getGreen() + (factor * step);
					}
					if ( pRandom.nextBoolean() ) {
						bb = orig.getBlue() + (factor * step);
					}

					if ( rr < 0 ) rr = 0;
					if ( rr > 255 ) rr = 255;
					if ( gg < 0 ) gg = 0;
					if ( gg > 255 ) gg = 255;
					if ( bb < 0 ) bb = 0;
					if ( bb > 255 ) bb = 255;

					step++;
					
					Color pCol = new Color( rr, gg, bb );

					g.setColor( pCol  );
					g.fillRect( x, y, 1, 1);
				}
			}

		}

		/**
		 * Builds a 50 by 1200 vertical gradient from the clear grey to black, then adds noise so
		 * the tiled strip shows less banding.
		 */
		@Override
		public void run() {
			int width = 50;
			ditheredGradient = new BufferedImage( width, 1200, BufferedImage.TYPE_INT_ARGB);
			Graphics2D gg =  ditheredGradient.createGraphics();

			gg.setPaint( new GradientPaint(0, 0, CLEAR_COLOR, 0, 1200, Color.black ) );
			gg.fillRect( 0, 0, width, 1200 );
			gg.setRenderingHint( RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE  );
			gg.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON  );

			addSaltAndPepperNoise( ditheredGradient, gg );

			gg.dispose();

			gg.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF  );
		}

	}

	/**
	 * Stores only the base value used by the mouse handling.
	 */
	public void setRemoteOS(int remoteOsBase, int remoteOsVariant) {
		this.remoteOsBase = remoteOsBase;
	}


}
