/*
 * Shows the remote desktop image inside a scroll pane through the inner ImagePanel, and turns
 * local keyboard, mouse, wheel and file-drop events into requests sent through MultiController
 * when that switch is on and it is active, otherwise through the controller. Mouse positions are
 * converted from view coordinates to remote (customer) coordinates with techToCustLocation, then
 * pulled onto the nearest remote screen by snapMouseToEdge before they are sent. Change tracking
 * runs in three stages: a drag captures a rectangle, BuildTrackingThread samples frames for ten
 * seconds to keep only the pixels that stay stable, and setScreenImage then checks each later
 * frame and raises an alarm when one of them changes. Modifier flags, capture points,
 * show-all-screens mode and pointer state are written by the event handlers and setters and read
 * back by paintComponent. A daemon thread forwards lock-key states, and another thread builds the
 * background gradient for the screen picker.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.CentralDebugging;
import com.syrorio.SHPreloadUI;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.sdesktop.client.controller.MultiController;
import com.syrorio.sdesktop.client.gui.HintOverlayManager.Hint;
import com.syrorio.sdesktop.client.gui.HintOverlayManager.HintOverlayListener;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.util.GuiConstants;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.ScreenDimension;
import com.syrorio.shelp.util.progress.SHProgressIcons;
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
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import utils.ostools.OS;
import utils.progtools.Cleanable;
import utils.progtools.MemoryCleaner;
import utils.string.StringUtil;
import utils.swing.SafeJFileChooser;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.icons.InfiniteCircularProgressIcon;
import utils.swing.images.ImageLoader;
import utils.swing.utils.shadowlabel.Effects;
import utils.switches.LocalSwitches;
import utils.switches.Switches;
import utils.switches.oem.OEMSwitches;
import utils.udp.Acculog;

/**
 * Panel showing the remote screen image and forwarding local keyboard and mouse input to it.
 */
public class CentrePanel
    extends JPanel
    implements
    Cleanable,
    GuiConstants,
    KeyListener,
    MouseListener,
    MouseMotionListener,
    MouseWheelListener,
    DropTargetListener,
    NodeLinkStatusListener,
    HintOverlayListener {

  /**
   * Background shown behind the image and in place of it. It is also used by clearScreenImage and
   * as the ImagePanel background, and the dark theme picks the darker grey.
   */
  private static final Color CLEAR_COLOR = (OEMSwitches.DARK_THEME) ? new Color (60, 60, 60) : new Color (100, 100, 100);

  /**
   * Fill and border for overlay_r, the rectangle drawn while ALT and the left button are held. The
   * fill has a very low alpha so the image shows through, and the border is more opaque.
   */
  private static final Color OVERLAY_FILL   = new Color (255, 0, 255, 15);
  private static final Color OVERLAY_BORDER = new Color (255, 0, 255, 80);

  /**
   * Translucent fill painted over the rectangle being dragged out while capturing a tracking area.
   */
  private static final Color CAPTURE_COLOR = new Color (220, 220, 220, 120);

  /**
   * Faint line drawn from the real pointer position to its snapped point while dragging outside
   * every remote screen.
   */
  private static final Color SNAP_LINE_DARK = new Color (0, 0, 0, 50);

  /**
   * The mask builder currently running, if any. clearTracking raises its die flag and drops the
   * reference, so trackRect can start a fresh one.
   */
  private BuildTrackingThread trackingThread = null;
  /**
   * Created once on the first connect by setConnected. The thread sets this field back to null
   * when its loop ends.
   */
  private KeyStateMonitorThread keyStateMonitorThread;

  /**
   * Pulses over a 2000 ms cycle. The remainder 0..1999 is shifted to -1000..999 and divided by 50,
   * giving -20..about 20, so red and blue run from 200 to about 239 at alpha 80. For example, a
   * time ending in 1500 gives 500/50 = 10, which is the colour (230,0,230,80). The colour only
   * moves when something triggers a repaint.
   */
  private Color getTrackingColour() {
    double m = System.currentTimeMillis() % 2000;
    m -= 1000;
    m = m / 50.0;
    return new Color (220 + (int)m, 0, 220 + (int)m, 80);
  }

  /** prevent reentrant calling of a change in resolution */
  private boolean ignoreResolutionChange = false;

  /**
   * Set on every local press, drag and move. drawRemotePointer hides the remote pointer until 2000
   * ms have passed since this time.
   */
  private long lastMouseEventTime = 0;

  private final ClientController     controller;
  private final ClientUserInterface  uinterface;
  /**
   * When false, paintComponent skips drawing the image but still paints the background, pointer
   * and hints.
   */
  private boolean                    show_screen_image = true;
  /**
   * Latest remote frame, in remote resolution. It is read on the event thread, by the tracking
   * builder thread and by exportScreen.
   */
  private BufferedImage              screen_image      = null;
  /**
   * Fallback pointer images, used when no remote cursor image is known. The small one is used when
   * the panel's scaling factor is 0.5 or less.
   */
  private final Image                pointerImg        = ImageLoader.getAsImage ("images/pointer_large.png");
  private final Image                pointerImgSmall   = ImageLoader.getAsImage ("images/pointer_small.png");
  /**
   * Drawn around the local pointer while a mouse button forwarded to the remote is held down.
   */
  private final Image                haloImg           = ImageLoader.getAsImage ("images/halo.png");
  /**
   * Package-private so other classes in this package can reach the scaled view and its scroll pane
   * directly.
   */
  ImagePanel                         img_panel;
  JScrollPane                        img_scroll;

  private final Toolkit              toolkit;
  private final HintOverlayManager   hintManager;
  /**
   * Each modifier flag is set on the press of its key and cleared on its release. They decide the
   * copy and paste shortcuts, the ALT overlay and the remapping of CTRL-click, and
   * focusLostReleaseAllKeys sends the releases still owed.
   */
  private boolean                    meta_down         = false;
  private boolean                    control_down      = false;
  private boolean                    alt_down          = false;
  private boolean                    alt_gr_down       = false;

  /**
   * True from captureTrackingRect until the mouse release that completes the drag. While it is
   * true, press, drag and release fill capt_pt1 and capt_pt2 instead of reaching the remote.
   */
  private boolean                    capturing_rect    = false;
  private boolean                    shift_down        = false;
  /**
   * True while ALT plus the left button drives the scroll overlay. paintComponent draws overlay_r
   * only while this is set.
   */
  private boolean                    overlayIsActive   = false;
  // set to true when a paste is sent to the remote server so that the correct
  // release event is sent.
  private boolean                    clip_sent         = false;

  /**
   * Corners of the capture drag, in remote (customer) coordinates. They are converted back to view
   * coordinates each time they are painted.
   */
  private Point                      capt_pt1          = null;
  private Point                      capt_pt2          = null;
  /**
   * track_rect, in remote coordinates, is non-null once tracking has been requested. track_ints
   * holds the first sampled pixels of the clipped area row by row, and track_pts marks which of
   * those pixels are still watched.
   */
  private Rectangle                  track_rect        = null;
  private boolean[]                  track_pts         = null;
  private int[]                      track_ints        = null;

  /**
   * SafeClock time when mask building ends. Before it, frames are added to the mask; after it,
   * setScreenImage checks them for changes. Zero means no build is pending.
   */
  private long                       track_building_until = 0;
  // once tracking is asked for then we build rather than set off alarms
  // until 10 seconds have passed.

  // Set to true once monitoring of the tracked area has started.
  private boolean                    tracking_changes  = false;

  /** Min size of a tracking rectangle (in pixels) */
  private final int                  min_track_w_h     = 3;

  /**
   * Stops the KeyStateMonitorThread loop, which checks it on every 50 ms pass.
   */
  private boolean terminated = false;

  /**
   * Only raises the terminated flag; the monitor thread notices it on its next pass and then
   * clears its own field.
   */
  public void cleanupMemory() {
    terminated = true;
  }

  /**
   * Returns every tracking field to idle. With track_rect null and the build time at zero,
   * setScreenImage stops monitoring even though its time check passes.
   */
  private void clearTracking() {
    if (trackingThread != null) {
      // The builder checks die only at the top of its loop, so it can still finish one more pass
      // after this.
      trackingThread.die = true;
    }

    trackingThread = null;

    capturing_rect = false;
    tracking_changes = false;
    capt_pt1 = null;
    capt_pt2 = null;
    track_rect = null;
    track_pts = null;
    track_ints = null;
    track_building_until = 0;
  }

  /**
   * Clearing first makes sure no old rectangle or builder survives into the new capture. The
   * capturing message is then shown for 10000 ms.
   */
  private void captureTrackingRect() {
    clearTracking();

    if (Switches.SH_1543_changeTrackingDebugging) {
      System.out.println ("[SH-AutoTracking] Capturing tracking rectangle...");
    }

    uinterface.setTopLeftGreyOverlay (Language.get ("TRACKING_MSG_CAPTURING"), 10000L);
    this.capturing_rect = true;
  }

  /**
   * Converts both remote-coordinate corners to view coordinates and takes their bounding box, with
   * width and height raised to at least min_track_w_h. For example, corners (10,10) and (11,50) at
   * 1:1 give a 1 x 40 box, which is widened to 3 x 40.
   */
  private Rectangle getTrackingVisibleRectFrom (java.awt.Point p1, java.awt.Point p2) {
    Point vis1 = custToTechLocation (p1.x, p1.y);
    Point vis2 = custToTechLocation (p2.x, p2.y);

    // A Rectangle built from a Point starts with zero size at that point; add then stretches it to
    // include the second corner.
    Rectangle rect = new Rectangle (vis1);
    rect.add (vis2);

    if (rect.width < min_track_w_h) {
      rect.width = min_track_w_h;
    }

    if (rect.height < min_track_w_h) {
      rect.height = min_track_w_h;
    }

    return rect;
  }

  private Rectangle getCaptureRect() {
    // Non-null only during capture, and only once both corners exist, which means after the press
    // and at least one drag.
    if (capturing_rect && capt_pt1 != null && capt_pt2 != null) {
      return getTrackingVisibleRectFrom (capt_pt1, capt_pt2);
    }

    return null;
  }

  private Rectangle getTrackingRect() {
    // Non-null once trackRect has stored a rectangle. The painted area is rebuilt from the capture
    // corners, which stay set after the drag ends.
    if (track_rect != null)
      return getTrackingVisibleRectFrom (capt_pt1, capt_pt2);

    return null;
  }

  /**
   * Starts building the tracking mask for the given rectangle.
   *
   * @param rect
   */
  private void trackRect (Rectangle rect) {
    // Called from mouseReleased when a capture drag ends. It switches from capturing to building
    // and starts a background builder for the next ten seconds.
    System.out.println ("[SH-AutoTracking] Asked to track changes on rectangle " + rect + ", building first...");
    uinterface.setTopLeftGreyOverlay (Language.get ("TRACKING_MSG_BUILDING"), 10000L);
    // Ending capture here sends later mouse events back to their normal handling.
    capturing_rect   = false;
    track_rect       = rect;
    // Nulling the arrays makes the first buildTracking call take a fresh baseline snapshot.
    track_pts        = null;
    track_ints       = null;
    // The builder samples screen_image every 250 ms until this time, which gives at most about 40
    // samples.
    track_building_until = SafeClock.currentTimeMillis () + 10000;
    trackingThread = new BuildTrackingThread ();
    trackingThread.start ();
  }

  // Reusable rectangle for the overlay
  private final Rectangle overlay_r    = new Rectangle (0, 0, 1, 1);
  // If false then no drawn overlay can be used.
  private boolean         useOverlay   = true;
  // Set to false when in control-less viewing mode, so we don't wiggle the mouse.
  boolean control_enabled = true;
  private int             pointerx     = -1;
  private int             pointery     = -1;
  private BufferedImage   ditheredGradient;
  private final RootPaneContainer rpc;
  private ScreenDimension activeScreen = null;
  private int remoteScalingPercentage = 100;

  /**
   * Constructor.
   *
   * @param rpc container used to show dialogs.
   * @param c
   * @param ui
   * @param hintManager
   */
  public CentrePanel(RootPaneContainer rpc, ClientController c, ClientUserInterface ui, HintOverlayManager hintManager) {
    super();

    this.rpc = rpc;

    this.hintManager = hintManager;

    controller     = c;
    uinterface     = ui;

    // initGraphics must come first because initEventHandling attaches listeners to the scroll pane
    // and panel that it creates.
    initGraphics ();
    initEventHandling ();

    toolkit = Toolkit.getDefaultToolkit ();

    // In preload mode the gradient thread is never started, so ditheredGradient stays null.
    if (SHPreloadUI.PRELOADING) return;

    // Builds the show-all-screens background off the event thread. paintComponent tiles the result
    // once it is ready.
    new CreateDitheredImage().start();
  }

  /**
   * Dismiss without acting on tracking rectangle.
   */
  public void cancelTracking() {
    // The repaint removes the capture or tracking rectangle that was drawn.
    clearTracking();
    repaint();
  }

  /**
   * Launch an interface to select a tracking rectangle for observation.
   */
  public void captureRectAndTrack() {
    // Only enters capture mode. Tracking itself starts in mouseReleased, when the drag ends.
    captureTrackingRect();
  }

  public BufferedImage getScreenImage() {
    return screen_image;
  }

  /**
   * @return the ratio of the local scaling percentage to the remote scaling percentage.
   */
  public double getLocalRemoteScalingFactor() {
    // The local look-and-feel factor as a percentage, divided by the remote percentage. For
    // example, a local factor of 1.5 is 150, and 150 / 100 gives 1.5; a remote 200 with a local
    // 100 gives 0.5. A remote value of 0 would make this double division return Infinity.
    double localScalingPercentage = 100.0 * QuaneVikLookAndFeel.getScalingFactor();
    return localScalingPercentage / this.remoteScalingPercentage;
  }

  public void setConnected (boolean connected) {
    // Start monitoring the local lock key states
    if (connected && keyStateMonitorThread == null) {
      keyStateMonitorThread = new KeyStateMonitorThread ();
      keyStateMonitorThread.start();
    }
  }

  @Override
  public void updateHints(Hint centreHint, Hint topHint, Hint bottomHint) {
    // When the bottom hint has faded to alpha 0, its text and the echo buffer are dropped so the
    // next typing starts a new line. The lock is shared with the echo code in keyPressed.
    synchronized (typing_LOCK) {
      if (bottomHint != null && bottomHint.alpha == 0) {
        bottomHint.message = null;
        typed.setLength(0);
      }
    }

    repaint();
  }

  private void showScrollHint() {
    // Shown only while the ALT overlay is enabled, for 2000 ms.
    if (useOverlay) {
      hintManager.setTopHint (Language.get ("HOLD_ALT_AND_CLICK"), 2000);
    }
  }

  /**
   * Sets whether control is on and tells the server whether it may wiggle the mouse.
   *
   * @param controllingPermitted
   * @param viewingPermitted
   * @param controllingOn
   * @param viewingOn
   */
  public void setCanControlAndView (boolean controllingPermitted, boolean viewingPermitted, boolean controllingOn, boolean viewingOn) {
    // control_enabled decides whether mouse and key input is forwarded at all. Any exception from
    // telling the server is swallowed, so the local flag is still updated before a connection
    // exists.
    control_enabled = controllingOn;

    try {
      // Tell the server
      controller.sendAllowWiggle(controllingOn);
    } catch (Exception x) {
      // Probably not connected yet.
    }
  }

  public void setFullScreen (boolean b) {
    // Entering full screen saves the current scale settings, hides both scroll bars and fits the
    // whole image. Leaving full screen restores the saved scale settings.
    if (b) {
      img_panel.cacheResolutionSettings ();
      img_scroll.setHorizontalScrollBarPolicy (JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      img_scroll.setVerticalScrollBarPolicy (JScrollPane.VERTICAL_SCROLLBAR_NEVER);

      setFitAll ();
    } else {
      img_panel.restoreResolutionSettings();
    }
  }

  private void initGraphics() {
    // GridLayout(1,1) makes the scroll pane fill the whole panel. SIMPLE_SCROLL_MODE redraws the
    // full viewport on each scroll instead of copying pixels.
    img_scroll = new JScrollPane ();
    img_panel  = new ImagePanel ();
    img_scroll.setViewportView (img_panel);
    setLayout (new GridLayout (1, 1));

    add (img_scroll);

    img_scroll.getViewport ().setScrollMode (JViewport.SIMPLE_SCROLL_MODE);

    img_scroll.setBorder (null);
    setBorder (null);

    // Support dropping of files.
    new DropTarget (this, this);
    // Drop targets sit on all three layers, so a file dropped on any of them reaches drop().
    new DropTarget (img_scroll, this);
    new DropTarget (img_panel, this);
  }

  private void initEventHandling() {
    // Wheel events are always on
    img_scroll.addMouseWheelListener (this);
    // Wheel listeners sit on both the scroll pane and the panel, so wheel events are caught over
    // either one.
    img_panel.addMouseWheelListener (this);

    img_panel.addMouseListener (this);
    img_panel.addMouseMotionListener (this);

    // Scroll bar moves and panel resizes both tell the controller to fetch the newly visible
    // region.
    GrabRectNotifier grt = new GrabRectNotifier ();
    img_scroll.getHorizontalScrollBar ().addAdjustmentListener (grt);
    img_scroll.getVerticalScrollBar ().addAdjustmentListener (grt);
    addComponentListener (grt);
  }

  @Override
  public void cleanupNow() {
    // The panel cleans its own resources before MemoryCleaner clears its fields.
    img_panel.cleanupNow();
    MemoryCleaner.cleanAndNullifyAll(img_panel);
  }

  // Tells the controller whenever the visible area changes through
  // scrolling, resizing or showing the pane.
  private class GrabRectNotifier implements AdjustmentListener, ComponentListener {

    @Override
    public void adjustmentValueChanged (AdjustmentEvent e) {
      if (controller != null) {
        controller.notifyGrabRectangleHasChanged();
      }
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentResized(ComponentEvent e) {
      // A resize changes the viewport size, and with it the region getGrabRectangle returns.
      if (controller != null) {
        controller.notifyGrabRectangleHasChanged();
      }
    }

    @Override
    public void componentShown(ComponentEvent e) {
      if (controller != null) {
        controller.notifyGrabRectangleHasChanged();
      }
    }
  }
  
  /**
   * Remote desktop size used to detect size changes; 500 x 500 until the first setScreenSize call.
   * screens stays null until then, and snapMouseToEdge and toggleShowAllScreens do nothing without
   * it.
   */
  private int originalWidth   = 500;
  private int originalHeight  = 500;
  private ScreenDimension[] screens;

  /**
   * Images are drawn at the unscaled resolution.
   *
   * @param w
   * @param h
   * @param screens a collection of screen bounds information specifying the number of screens and
   *          their locations.
   * @param remoteScalingPercentage
   */
  public void setScreenSize(int w, int h, ScreenDimension[] screens, int remoteScalingPercentage) {
    // The scaling factor is pushed on every call, so a change only in remote scaling still
    // applies. Relayout happens only when the size changes, for example from 1920x1080 to
    // 2560x1440.
    boolean changed = originalWidth != w || originalHeight != h;

    this.originalWidth = w;
    this.originalHeight = h;
    this.screens = screens;
    this.remoteScalingPercentage = remoteScalingPercentage;

    img_panel.setFixedScalingFactor (getLocalRemoteScalingFactor());

    if (changed) {
      img_scroll.revalidate ();
      img_scroll.getViewport ().revalidate ();

      // The whole content pane is revalidated so the scroll bars and the frame follow the new
      // image size. This needs getParentFrame to return a frame.
      JFrame frame = uinterface.getParentFrame();
      frame.getContentPane().invalidate();
      frame.getContentPane().validate();
      frame.repaint();
    }
  }

  /**
   * Clears the current screen image to a checkerboard pattern.
   */
  public void clearScreenImage() {
    // Pointer coordinates of -1 stop paintComponent from drawing the remote pointer until a new
    // location arrives.
    pointerx = -1;
    pointery = -1;

    if (screen_image != null) {
      Graphics g = screen_image.getGraphics();
      if (g != null) {
        final int STEP = 32;
        final int STEP2 = STEP * 2;

        g.setColor (CLEAR_COLOR);
        // The fill covers four times the panel size, and the image's own bounds clip it.
        g.fillRect (0, 0, getWidth () * 4, getHeight () * 4);
        g.setColor (Color.black);

        // jump flips between 0 and 1 for each 32 px column. A column with jump 0 gets black
        // squares at y = 0, 64, 128 and so on, and the next column gets them at 32, 96 and so on,
        // which makes the checkerboard.
        int jump = 1;

        for (int x = 0; x < screen_image.getWidth (); x += STEP) {
          jump = 1 - jump;

          for (int y = jump * STEP; y < screen_image.getHeight (); y += STEP2)
            g.fillRect (x, y, STEP, STEP);
        }
      }
      // Don't remove the image, it is reused for later updates.
    }
  }

  public boolean getShowScreenImage () {
    return show_screen_image;
  }

  /**
   * Stop the image being rendered, or restart it. Cached image is kept until next screen grab is
   * done.
   * 
   * @param b
   */
  public void setShowScreenImage (boolean b) {
    // No repaint is made here, so the change shows on the next paint.
    show_screen_image = b;
  }

  /**
   * Throttles setSessionScreenshot to at most one call every 500 ms.
   */
  long lastUpdate = 0;

  public void setScreenImage(BufferedImage bimage, Rectangle[] updatedRegions) {

    if (CentralDebugging.SCR_SHOW_UPDATE_REGIONS) {
      System.out.println("[CentrePanel] Got " + updatedRegions.length + " updated regions");
      for (int i = 0; i < updatedRegions.length; i++)
        System.out.println("[CentrePanel]\tRegion" + i + " " + updatedRegions[i]);
    }
    
    // Replaced before monitoring, so the builder thread also samples the newest frame.
    screen_image = bimage;
    img_panel.setImage(bimage);

    // Once the tracking mask is built, monitor the new image for changes.
    if (Switches.SH_1543_autoTracking) {
      try {
        long SC = SafeClock.currentTimeMillis();
        // Monitoring starts only after the build window has ended and while a rectangle is set.
        // clearTracking resets both, so an alarm stops further checks.
        if (SC > track_building_until && track_rect != null) {
          monitorTracking (bimage);
        }
      } catch (Exception x) {
        x.printStackTrace();
      }
    }

    img_panel.repaint();

    if (Switches.SH_tabbedSessions) {
      if (System.currentTimeMillis() > lastUpdate + 500L) {
        lastUpdate = System.currentTimeMillis();
        uinterface.setSessionScreenshot(bimage);
      }
    }
  }

  /**
   * Wakes every 250 ms. Once the build time is reached it notifies the UI once and ends; until
   * then it feeds the current frame to buildTracking. Interrupts are ignored.
   */
  class BuildTrackingThread extends Thread {

    private boolean die = false;

    @Override
    public void run() {
      while (!die) {
        try {
          Thread.sleep (250);
        } catch (InterruptedException x) {
          // Ignore.
        }

        long SC = SafeClock.currentTimeMillis();

        if (SC >= track_building_until) {
          uinterface.notifyTrackingStarted();
          // Only set it once
          return;
        }

        if (screen_image != null) {
          buildTracking(screen_image);
        }
      }
    }
  }

  /**
   * The first call stores a baseline of the clipped area and marks every pixel as tracked. Each
   * later call unmarks the pixels that differ from that baseline, so only pixels stable through
   * the whole window are watched.
   */
  private void buildTracking(BufferedImage bimg) {
    try {

      if (Switches.SH_1543_changeTrackingDebugging) {
        System.out.println ("[SH-AutoTracking] Building tracking mask...");
      }

      if (track_rect != null) {
        // Clipping to the image keeps getRGB inside its bounds. For example, track_rect
        // (100,100,50,20) on a 1920x1080 frame gives 1000 ints, and a rectangle partly off the
        // image shrinks to the part that overlaps.
        Rectangle clipped = new Rectangle (0, 0, bimg.getWidth(), bimg.getHeight());

        clipped = clipped.intersection (track_rect);

        int[] tmp = bimg.getRGB (clipped.x, clipped.y, clipped.width, clipped.height, null, // newArray
            0, // offset
            clipped.width);

        if (track_ints == null) {
          track_ints = tmp;
          // Start with all pixels being tracked
          track_pts = new boolean[track_ints.length];
          Arrays.fill (track_pts, true);
        } else {
          // Pixels that change while building are not tracked
          for (int i = 0; i < tmp.length; i++) {
            if (track_ints[i] != tmp[i]) {
              track_pts[i] = false;
            }
          }
        }
      }
    } catch (Exception x) {
      x.printStackTrace();
    }
  }

  private long nextCheck = 0;

  /**
   * Runs for each frame, but at most once every 250 ms. The first tracked pixel whose packed ARGB
   * int differs from its baseline by 5 or more ends tracking and raises the alarm.
   */
  private void monitorTracking(BufferedImage bimg) {
    try {
      if (!tracking_changes) {
        tracking_changes = true;
      }

      long SC = SafeClock.currentTimeMillis();

      // Check occasionally since this is an expensive operation.
      if (SC > nextCheck) {
        if (Switches.SH_1543_changeTrackingDebugging) {
          System.out.println ("[SH-AutoTracking] Looking for changes in tracked area...");
        }

        // The next check time is set before scanning, so the throttle holds even if the scan
        // throws.
        nextCheck = SC + 250;

        Rectangle clipped = new Rectangle (0, 0, bimg.getWidth(), bimg.getHeight());

        clipped = clipped.intersection (track_rect);

        int[] tmp = bimg.getRGB (clipped.x, clipped.y, clipped.width, clipped.height, null, // newArray
            0, // offset
            clipped.width);

        for (int i = 0; i < tmp.length; i++) {
          if (track_pts[i]) {
            // The difference is taken between whole packed ints, so a change of 1 in green alone
            // is 256, and a change of 5 in the lowest 8 bits alone is also enough.
            if (Math.abs (track_ints[i] - tmp[i]) >= 5) {
              System.out.println ("[SH-AutoTracking] Changed detected");
              // Clearing before notifying stops the next frame from raising a second alarm.
              clearTracking();
              uinterface.notifyTrackingAlarmed();
              return;
            }
          }
        }
      }
    } catch (Exception x) {
      x.printStackTrace();
    }
  }

  /**
   * Save the current screen image to a JPEG or PNG image.
   */
  public void exportScreen() {
    // A local copy, so a frame arriving while the dialogs are open does not change what gets
    // saved.
    BufferedImage screen = screen_image;

    final File file = SafeJFileChooser.saveFile(this,
        new String[] { "png", "jpg", "jpeg" },
        "screenshot.png");
    // A null file means the chooser was cancelled.
    if (file == null) return;

    Color bg_col = Color.black;

    if (file.exists()) {
      if (!SHGlassOptionPane.showConfirmDialog (rpc, Language.get ("OVERWRITE_EXISTING_IMAGE"),
          Language.get ("FILE_EXISTS"), ImageLoader.getImageIcon ("images/svg/dialogs/warning.svg,48"), Language.get ("YES")))
        return;
    }

    int sx1,sy1,sx2,sy2;

    String lcfname = file.getName().toLowerCase();

    if (screen == null) {
      System.out.println ("[CentrePanel] unable to export (null) screen image");
      return;
    }

    // Filename okay, prepare image for export...
    BufferedImage tmp;

    // The crop area, in remote coordinates, selects the source region, and the export is made at
    // that size with no scaling. For example, crop (1920,0,1280,1024) gives a 1280x1024 image
    // copied from x 1920 to 3200.
    Rectangle cropArea = img_panel.getCropArea();

    if (img_panel.getCropArea() == null) {
      tmp = new BufferedImage (screen.getWidth(), screen.getHeight(), BufferedImage.TYPE_INT_RGB);
      sx1 = 0;
      sy1 = 0;
      sx2 = screen.getWidth() + sx1;
      sy2 = screen.getHeight() + sy1;
    } else {
      // bounds for copy
      tmp = new BufferedImage (cropArea.width, cropArea.height, BufferedImage.TYPE_INT_RGB);
      sx1 = cropArea.x;
      sy1 = cropArea.y;
      sx2 = cropArea.width + sx1;
      sy2 = cropArea.height + sy1;
    }

    // Black fill first; TYPE_INT_RGB has no alpha channel.
    Graphics2D graphics = (Graphics2D)tmp.getGraphics();
    graphics.setBackground (bg_col);
    graphics.setColor (bg_col);
    graphics.fillRect (0, 0, tmp.getWidth(), tmp.getHeight());
    graphics.drawImage (screen, 0, 0, tmp.getWidth(), tmp.getHeight(), sx1, sy1,
        sx2, sy2, null);
    graphics.dispose ();

    String path = file.getAbsolutePath();

    // Names ending in jpg or jpeg are written as JPEG; every other name is written as PNG, with
    // .png added when missing, so shot.bmp becomes shot.bmp.png.
    if (lcfname.endsWith (".jpeg") || lcfname.endsWith (".jpg")) {
      try {
        // If ImageIO cannot be loaded, the Throwable catch below shows the not-supported dialog.
        Class.forName("javax.imageio.ImageIO");
        ImageIO.write (tmp, "jpeg", new File(path));
      } catch (Throwable t) {
        t.printStackTrace();
        SHGlassOptionPane.showMessageDialog (rpc, Language.get ("NOSUPPORT_MSG"),
            Language.get ("NOSUPPORT_TITLE"), ImageLoader.getImageIcon ("images/svg/dialogs/error.svg,48"));
      }
    } else { // Assume PNG
      if (!lcfname.endsWith (".png")) {
        path = path + ".png";
      }
      try {
        Class.forName("javax.imageio.ImageIO");
        ImageIO.write (tmp, "png", new File(path));
      } catch (Throwable t) {
        t.printStackTrace();
        SHGlassOptionPane.showMessageDialog(rpc, Language.get ("NOSUPPORT_MSG"),
            Language.get ("NOSUPPORT_TITLE"), ImageLoader.getImageIcon ("images/svg/dialogs/error.svg,48"));
      }
    }
  }

  /**
   * We return an untranslated (original resolution scale) rectangle. This is the rectangle that the
   * client should capture the remote screen image for.
   * 
   * @return
   */
  public Rectangle getGrabRectangle() {
    // The viewport rectangle is in scaled view coordinates. It is mapped back to remote resolution
    // and then limited to the image, or to the crop area when one is set.
    Rectangle rect = img_scroll.getViewport ().getViewRect();
    // We need to convert from the scaled bounds to the original bounds
    rect = img_panel.scaledToOriginal(rect);
    return img_panel.restrictToImageOrCropArea (rect);
  }

  /**
   * Sets the location of the remote pointer and repaints if it moved.
   *
   * @param x
   * @param y
   */
  public void setPointerLocation(int x, int y) {
    // Coordinates are in remote resolution; paintComponent converts them. Only an actual move
    // triggers a repaint.
    if (x != pointerx || y != pointery) {
      pointerx = x;
      pointery = y;
      repaint();
    }
  }

  /**
   * Sends key releases for any modifier keys that are still held down, e.g. when focus is lost.
   */
  public void focusLostReleaseAllKeys() {
    // Each modifier still marked down gets a synthetic release through MultiController or the
    // controller, and its flag is cleared so it is not released twice.
    if (control_down) {
      KeyRequest kr = KeyRequest.getKeyRequestForCode (KeyEvent.VK_CONTROL, false);
      if (Switches.SH_multiControl && MultiController.on()) {
        MultiController.get().sendKeyRequest(kr);
      } else {
        controller.sendKeyRequest(kr);
      }
      control_down = false;
    }

    if (shift_down) {
      KeyRequest kr = KeyRequest.getKeyRequestForCode (KeyEvent.VK_SHIFT, false);
      if (Switches.SH_multiControl && MultiController.on()) {
        MultiController.get().sendKeyRequest (kr);
      } else {
        controller.sendKeyRequest (kr);
      }
      shift_down = false;
    }

    if (meta_down) {
      KeyRequest kr = KeyRequest.getKeyRequestForCode (KeyEvent.VK_META, false);
      if (Switches.SH_multiControl && MultiController.on()) {
        MultiController.get().sendKeyRequest (kr);
      } else {
        controller.sendKeyRequest (kr);
      }
      meta_down = false;
    }

    if (alt_down) {
      KeyRequest kr = KeyRequest.getKeyRequestForCode (KeyEvent.VK_ALT, false);
      if (Switches.SH_multiControl && MultiController.on()) {
        MultiController.get().sendKeyRequest (kr);
      } else {
        controller.sendKeyRequest (kr);
      }
      alt_down = false;
    }

    if (alt_gr_down) {
      KeyRequest kr = KeyRequest.getKeyRequestForCode (KeyEvent.VK_ALT_GRAPH, false);
      if (Switches.SH_multiControl && MultiController.on()) {
        MultiController.get().sendKeyRequest (kr);
      } else {
        controller.sendKeyRequest (kr);
      }
      alt_gr_down = false;
    }
  }

  /**
   * Its negation is passed to KeyRequest.getKeyRequest on every press and release, so switching it
   * changes how the following keys are encoded.
   */
  private boolean mapKeycodesToKeycodes = true;

  /**
   * By default we map to keycodes.
   */
  public void mapKeycodesToKeycodes() {
    System.out.println ("[Keymap] mapping keycodes to keycodes");
    mapKeycodesToKeycodes = true;
  }

  /**
   * Optionally swap over to the legacy mapping of characters to characters.
   */
  public void mapCharactersToCharacters() {
    System.out.println ("[Keymap] mapping chars to chars");
    mapKeycodesToKeycodes = false;
  }

  // Set to true if the cut or copy key is pressed so that when we get the key
  // release event we fetch the ClipboardInfo object. However we should flush
  // out all remaining buffered key events before we do this so that the Copy
  // action has occurred before we fetch the Clipboard contents.
  private boolean fetchClipOnReleaseOfCorX    = false;
  /**
   * Key code of the last forwarded or ignored press. It starts as a value no key code uses, and it
   * is used to drop repeated ALT presses. Releasing ALT resets it to that starting value.
   */
  private int     previous_down               = -99999999;

  public boolean isPrintableChar (char c) {
    Character.UnicodeBlock block = Character.UnicodeBlock.of (c);

    return (block != null && block != Character.UnicodeBlock.SPECIALS);
  }

  private boolean isIgnorableEvent (KeyEvent e) {
    // Caps lock and scroll lock states are sent by the key state monitor instead.
    boolean result = e.getKeyCode() == KeyEvent.VK_CAPS_LOCK || e.getKeyCode() == KeyEvent.VK_SCROLL_LOCK;
    if (CentralDebugging.SHOW_IGNORED_CODES && result) {
      System.out.println ("[CentrePanel] Ignoring key event " + e.getKeyCode());
    }
    return result;
  }

  @Override
  public void keyPressed (KeyEvent e) {
    // Lock keys never pass through here; KeyStateMonitorThread sends their state instead.
    if (isIgnorableEvent (e)) {
      return;
    }

    // Any new press cancels a pending clipboard fetch, so only the release of the C or X that
    // started it triggers the fetch.
    fetchClipOnReleaseOfCorX = false;

    KeyRequest keyRequest = KeyRequest.getKeyRequest (e, !mapKeycodesToKeycodes, true);

    char kchar = e.getKeyChar ();
    int  kcode = e.getKeyCode ();
    int mods   = e.getModifiersEx ();

    if (CentralDebugging.SHOW_KEY_INPUT_CODES) {
      System.out.println ("Key press: " + keyRequest);
    }

    if (kcode == KeyEvent.VK_CONTROL) {
      control_down = true;
    }

    if (kcode == KeyEvent.VK_META) {
      meta_down = true;
    }

    if (kcode == KeyEvent.VK_SHIFT) {
      shift_down = true;
    }

    if (kcode == KeyEvent.VK_ALT_GRAPH) {
      alt_gr_down = true;
    }

    if (kcode == KeyEvent.VK_ALT) {
      // Don't consume event in case other control keys are used.
      alt_down = true;

      // Ignore repeated ALT presses.
      if (previous_down == KeyEvent.VK_ALT) {
        return;
      }
    }

    // Reset on each press, so only the V press that triggered a paste suppresses its matching
    // release.
    clip_sent = false;

    if (controller != null && control_enabled) {
      // Prevent attempts to send control keys when no one is connected.

      // Fetch current clipboard info from our clipboard if control down and pressed 'X' or 'C'
      if ((kcode == KeyEvent.VK_X || kcode == KeyEvent.VK_C) && (control_down || meta_down) && (!alt_down && !alt_gr_down)) {
        System.out.println ("[CentrePanel] Copy/Cut detected: control:" + control_down + "  meta:" + meta_down);
        controller.ignoreCurrentClipboard();
        fetchClipOnReleaseOfCorX = true;
      }
      // If pasting then fetch+send clipboard info before sending paste command...
      else if (kcode == KeyEvent.VK_V && (control_down || meta_down) && (!alt_down && !alt_gr_down)) {
        System.out.println ("[CentrePanel] Paste detected: control:" + control_down + "  meta:" + meta_down);

        if (Switches.SH_multiControl && MultiController.on()) {
          if (MultiController.get().sendClipboardAndPaste()) {
            clip_sent = true;
            return; // don't send request:
          }
        } else if (controller.sendClipboardAndPaste()) {
          clip_sent = true;
          return; // don't send request:
        }
      }

      if (Switches.SH_multiControl && MultiController.on()) {
        MultiController.get().sendKeyRequest (keyRequest);
      } else {
        controller.sendKeyRequest (keyRequest);
      }

      // Send the release for the Windows and context menu keys straight after the press.
      if (kcode == KeyEvent.VK_WINDOWS || kcode == KeyEvent.VK_CONTEXT_MENU) {
        KeyRequest kr = KeyRequest.getKeyRequestForCode (kcode, false);
        if (Switches.SH_multiControl && MultiController.on()) {
          MultiController.get().sendKeyRequest (kr);
        } else {
          controller.sendKeyRequest (kr);
        }
      }
    }

    // Recorded even when control is off or no controller exists.
    previous_down = kcode;

    synchronized (typing_LOCK) {
      // Echo rules: Backspace removes the last character, Enter and Tab clear the buffer, and
      // characters from 32 to 126 or letters and digits are appended. The text is then pushed to
      // setTyping.
      if (echo) {
        if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
    if (typed.length() > 0)
      typed.setLength(typed.length() - 1);
        } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          typed.setLength(0);
        } else if (e.getKeyCode() == KeyEvent.VK_TAB) {
          typed.setLength(0);
        } else {
          char c = e.getKeyChar();
          if (Character.isLetterOrDigit(c) || (c >= 32 && c <= 126) ) {
            typed.append(kchar);
          }
        }

        // Characters are dropped from the front until 90 remain, so typing a 91st character drops
        // the first.
        while (typed.length() > 90)
    typed = new StringBuffer(typed.toString().substring(1));

        uinterface.setTyping (typed.toString());
      }
    }
  }

  @Override
  public void keyReleased (KeyEvent e) {
    if (isIgnorableEvent (e)) {
      return;
    }

    KeyRequest keyRequest = KeyRequest.getKeyRequest (e, !mapKeycodesToKeycodes, false);

    char kchar = e.getKeyChar ();
    int  kcode = e.getKeyCode ();
    int mods   = e.getModifiersEx ();

    if (CentralDebugging.SHOW_KEY_INPUT_CODES) {
      System.out.println ("Key release: " + keyRequest);
    }

    if (kcode == KeyEvent.VK_CONTROL) {
      control_down = false;
    }

    if (kcode == KeyEvent.VK_META) {
      meta_down = false;
    }

    if (kcode == KeyEvent.VK_ALT_GRAPH) {
      alt_gr_down = false;
    }

    // Resetting previous_down lets the next ALT press be forwarded again.
    if (kcode == KeyEvent.VK_ALT) {
      alt_down = false;
      previous_down = -99999999;
    }

    if (kcode == KeyEvent.VK_SHIFT) {
      shift_down = false;
    }

    if (controller != null && control_enabled) {
      // Prevent attempts to send control keys when no one is connected.

      // If pasting then don't send the 'V' release code!
      if (kcode == KeyEvent.VK_V && (control_down || meta_down) && (clip_sent)) {
        /* do nothing */
      } else {
        if (Switches.SH_multiControl && MultiController.on()) {
          MultiController.get().sendKeyRequest (keyRequest);
        } else {
          controller.sendKeyRequest (keyRequest);
        }
      }

      // Now do things depend on whether we copied something to the clipboard...
      if ((kcode == KeyEvent.VK_X || kcode == KeyEvent.VK_C) && (fetchClipOnReleaseOfCorX)) {
        // Runs after the C or X release has been forwarded, so the remote copy has the input it
        // needs before the clipboard is fetched and buffered keys are flushed.
        controller.fetchClipboardAfterInputSent();
        controller.flushAllBufferedKeys();
      }
    }
  }

  @Override
  public void keyTyped (KeyEvent e) {
    // Typed events are never forwarded; presses and releases carry all input. This one is only
    // logged for debugging.
    if (isIgnorableEvent (e)) {
      return;
    }

    if (CentralDebugging.SHOW_KEY_INPUT_CODES) {
      System.out.println ("Key typed (ignored): " + e.getKeyCode () + " / " + e.getKeyChar ());
    }
  }

  public void setTextEcho (boolean b) {
    echo = b;
  }

  /**
   * Polls the local CAPS LOCK and SCROLL LOCK states every 50 ms and sends each state on the first
   * pass and then on every change. Scroll lock is skipped on macOS.
   */
  class KeyStateMonitorThread extends Thread {

    private int errorCount = 0;

    public KeyStateMonitorThread() {
      super ("KeyStateMonitorThread");
      // A daemon thread, so it does not keep the JVM alive.
      setDaemon(true);
    }

    @Override
    public void run() {
      boolean first = true;
      boolean currentStateCapsLock = false;
      boolean currentStateScrollLock = false;

      while (!terminated) {
        try {
          boolean nextState;

          nextState = NativeUtils.getCapsLockState();
          if (CentralDebugging.DUMP_LOCK_KEY_STATES) {
            System.out.println ("[KeyStateMonitorThread] Caps Lock is " + nextState);
          }
          if (first || nextState != currentStateCapsLock) {
            currentStateCapsLock = nextState;
            System.out.println ("[KeyStateMonitorThread] Sending CAPS LOCK state (" + nextState + ")");
            if (controller != null) {
              controller.sendLockingKey (KeyEvent.VK_CAPS_LOCK, nextState);
            }
          }

          if (!OS.isMacOS()) {
            nextState = NativeUtils.getScrollLockState();
            if (CentralDebugging.DUMP_LOCK_KEY_STATES){
              System.out.println ("[KeyStateMonitorThread] Scroll Lock is " + nextState);
            }
            if (first || nextState != currentStateScrollLock) {
              currentStateScrollLock = nextState;
              System.out.println ("[KeyStateMonitorThread] Sending SCROLL LOCK state (" + nextState + ")");
              if (controller != null) {
                controller.sendLockingKey (KeyEvent.VK_SCROLL_LOCK, nextState);
              }
            }
          }

          // first is cleared only after a pass without errors, so a failed first pass still sends
          // both states next time.
          first = false;
        } catch (Throwable t) {
          // Only the first ten errors are logged. Later ones are silent, but the loop keeps
          // running until terminated is set.
          if (errorCount < 10) {
            System.out.println ("[KeyStateMonitorThread] Unexpected error monitoring key states: " + t.getMessage() + " (Error " + errorCount++ + " / 10)");
            t.printStackTrace();
          }
        }
        try {
          Thread.sleep (50);
        } catch (InterruptedException e) {
          e.printStackTrace ();
        }
      }

      // Clearing the outer field lets setConnected start a new monitor.
      keyStateMonitorThread= null;
    }
  }

  // Echo key presses
  private boolean      echo        = true;
  /**
   * Guards typed between the echo code in keyPressed and the fade reset in updateHints.
   */
  private final Object typing_LOCK = new Object ();
  private StringBuffer typed       = new StringBuffer ();
  /** Last drag point - x value. */
  private int          dragx;
  /** Last drag point - y value. */
  private int          dragy;

  private void overlayRepaint() {
    repaint();
  }

  public void mouseEntered (MouseEvent e) {
  }

  public void mouseExited (MouseEvent e) {}

  public void mouseClicked (MouseEvent e) {
  }

  public void mouseWheelMoved (MouseWheelEvent e) {
    // The wheel is inactive while the screen picker is shown.
    if (showingAllScreens) {
      return;
    }

    // Don't send the wheel while the overlay is in use.
    if ((!alt_down || !useOverlay) && control_enabled && controller != null) {
      int rotation = e.getWheelRotation();

      e.consume();

      if (Switches.SH_multiControl && MultiController.on()) {
        MultiController.get().sendMouseWheel (rotation);
      } else {
        controller.sendMouseWheel (rotation);
      }
    }
  }

  public void setUseOverlay(boolean useOverlay) {
    System.out.println ("[CentrePanel] Setting use of overlay to " + useOverlay);
    this.useOverlay = useOverlay;

    // Turning the overlay off also hides one that is currently showing, right away.
    if (!useOverlay) {
      if (overlayIsActive) {
        overlayIsActive = false;
        overlayRepaint();
      }
    }
  }

  private final int LEGAL_BUTTON_MASK = MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.BUTTON2_DOWN_MASK |
      MouseEvent.BUTTON3_DOWN_MASK | MouseEvent.BUTTON1_MASK | MouseEvent.BUTTON2_MASK | MouseEvent.BUTTON3_MASK;

  public void mousePressed (MouseEvent e) {
    if (LocalSwitches.DEV_acculogPipeline) {
      Acculog.log("[CentrePanel] MousePressed");
    }

    lastMouseEventTime = System.currentTimeMillis();

    if (showingAllScreens) {
      return;
    }

    // When tracking is in capturing mode, only save the first point.
    if (capturing_rect) {
      capt_pt1 = techToCustLocation (e.getX(), e.getY());
    }
    // Use the overlay if ALT is down.
    else if ((alt_down) && useOverlay) {
      // With ALT held, the left button recentres the view through the overlay. Any other button
      // only records where the drag began.
      if (SwingUtilities.isLeftMouseButton (e)) {
        overlayIsActive = true;
        recalculateOverlayFractional (e);
      } else {
        overlayIsActive = false;
        // Remember the mouse down so we can calculate how far they've dragged.
        this.dragx = e.getX();
        this.dragy = e.getY();
      }

      overlayRepaint();
    } else {
      // Set the pointer location beforehand so that the mouse gets down at the
      // correct position.
      if (control_enabled) {
        int x     = e.getX();
        int y     = e.getY();
        // Converted to remote coordinates and then snapped, so a click in a gap between monitors
        // lands on the nearest screen.
        Point techPt = techToCustLocation(x, y);
        x = techPt.x;
        y = techPt.y;
        Point snap = snapMouseToEdge(x, y);
        if (snap != null) {
          x = snap.x;
          y = snap.y;
        }

        // The location is set before the button-down is sent, so the press happens at the right
        // place.
        if (controller != null) {
          if (Switches.SH_multiControl && MultiController.on()) {
            MultiController.get().setCurrentMouseLocation (x, y);
          } else {
            controller.setCurrentMouseLocation (x, y);
          }
        }

        int nativeButton;

        // Native button numbers: 0 for left, 1 for middle, 2 for right. Any other button is sent
        // as 0.
        if (SwingUtilities.isLeftMouseButton (e)) {
          nativeButton = 0;
        } else if (SwingUtilities.isMiddleMouseButton (e)) {
          nativeButton = 1;
        } else if (SwingUtilities.isRightMouseButton (e)) {
          nativeButton = 2;
        } else {
          // We call this button 1 despite not being technically correct.
          nativeButton = 0;
        }

        // Control + first button is sent as the third button.
        if ((remoteOsBase == 1 || OS.isMacOS())) {
          if (nativeButton == 0) {
            if (control_down) {
              nativeButton = 2;
            }
          }
        }

        int buttonThatChangedState = getMaskForButton (e.getButton());
        int modifiers              = e.getModifiersEx();

        if (controller != null) {
          if (Switches.SH_multiControl && MultiController.on()) {
            MultiController.get().sendMouseDown (x, y, buttonThatChangedState, modifiers, nativeButton);
          } else {
            controller.sendMouseDown (x, y, buttonThatChangedState, modifiers, nativeButton);
          }
        }
        // Makes paintComponent draw the halo until the matching release.
        someMouseButtonDown = true;

        repaint();
      }
    }
  }

  /**
   * A null screen removes the crop and shows the whole remote desktop; otherwise the view is
   * limited to that screen's physical bounds. The controller is told so the grab region follows.
   */
  private void cropToScreen(ScreenDimension activeScreen) {
    if (activeScreen == null) {
      img_panel.setCropArea (null);
    } else {
      img_panel.setCropArea (activeScreen.getPhysicalBounds());
    }
    if (controller != null) {
      controller.notifyGrabRectangleHasChanged();
    }
    repaint();
  }

  /**
   * unscaledX and unscaledY are the last raw view coordinates from a move or drag. The halo and
   * isTechCursorNear use them.
   */
  private boolean someMouseButtonDown = false;
  private int     unscaledX;
  private int     unscaledY;

  public void mouseReleased (MouseEvent e) {
    if (LocalSwitches.DEV_acculogPipeline) {
      Acculog.log("[CentrePanel] MouseReleased");
    }

    // If we were capturing a tracking rectangle...
    if (Switches.SH_1543_autoTracking && capturing_rect) {
      // This branch runs before the show-all-screens check. The second corner completes a
      // rectangle of at least 2 x 2 in remote coordinates, which is handed to trackRect.
      capt_pt2 = techToCustLocation (e.getX(), e.getY());

      Rectangle rect = new Rectangle (capt_pt1);
      rect.add (capt_pt2);

      if (rect.width < 2) {
        rect.width = 2;
      }

      if (rect.height < 2) {
        rect.height = 2;
      }
      trackRect (rect);
      repaint();
      return;
    }

    // In the screen picker, a release leaves the picker and crops to the screen hovered at that
    // moment, or to the whole desktop if none was hovered.
    if (showingAllScreens) {
      toggleShowAllScreens();
      return;
    }

    if (overlayIsActive) {
      overlayIsActive = false;
      overlayRepaint();
    }

    // If the overlay is in use or not controlling, don't send mouse up events.
    if ((!alt_down) || !useOverlay) {
      if (control_enabled) {
        int x          = e.getX ();
        int y          = e.getY ();
        Point techPt = techToCustLocation(x, y);
        x              = techPt.x;
        y              = techPt.y;
        Point snap = snapMouseToEdge (x, y);
        if (snap != null) {
          x = snap.x;
          y = snap.y;
        }
        // Removes any snap line left from the drag.
        clearSnapLine();

        int button;
        if (SwingUtilities.isLeftMouseButton (e)) {
          button = 0;
        } else if (SwingUtilities.isMiddleMouseButton (e)) {
          button = 1;
        } else if (SwingUtilities.isRightMouseButton (e)) {
          button = 2;
        } else {
          button = 0;
        }

        // CTRL plus the first button is remapped on release as on the press, for remote OS base 1
        // or when running locally on macOS.
        if ((remoteOsBase == 1 || OS.isMacOS())) {
          if (button == 0) {
            if (control_down) {
              button = 2;
            }
          }
        }

        int buttonThatChangedState = getMaskForButton (e.getButton());
        int modifiers              = e.getModifiersEx();

        if (controller != null) {
          if (Switches.SH_multiControl && MultiController.on()) {
            MultiController.get().sendMouseUp (x, y, buttonThatChangedState, modifiers, button);
          } else {
            controller.sendMouseUp (x, y, buttonThatChangedState, modifiers, button);
          }
        }
        someMouseButtonDown = false;

        repaint();
      }
    }
  }

  /**
   * The map of mouse button indexes to corresponding BUTTON*_DOWN_MASK values.
   * 
   * This is provided because the button numbers are not contiguous.
   */
  private static final int[] BUTTON_DOWN_MASK = {
      1024, 2048, 4096, 16384, 32768, 65536, 131072, 262144, 524288,
      1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864, 134217728, 268435456, 536870912,
      1073741824 };

  /**
   * Legacy button masks for the first 3 buttons, used for some remote OS bases.
   */
  private static final int[] BUTTONS_DOWN = { InputEvent.BUTTON1_MASK, InputEvent.BUTTON2_MASK,
      InputEvent.BUTTON3_MASK };

  /**
   * Snap line ends, in view coordinates; paintComponent draws the line while snapStart is set.
   */
  private Point snapStart;
  private Point snapEnd;

  int px;
  int py;

  /**
   * Return the button mask that is sent to the remote, using the legacy masks for some remote OS
   * bases.
   * 
   * @param button {@link MouseEvent}.BUTTON1 or similar.
   * @return the button mask for the given button.
   */
  private int getMaskForButton(int button) {
    // Buttons run 1-based, so button 0 and anything past the table throw. Remote OS bases 1 and 2
    // use the three-entry legacy table for its buttons, all other cases the full down-mask table.
    if (button <= 0 || button > BUTTON_DOWN_MASK.length) {
      throw new IllegalArgumentException ("button doesn't exist " + button);
    }

    // For example, button 3 with base 1 returns BUTTONS_DOWN[2], while button 4 with base 1 falls
    // through to BUTTON_DOWN_MASK[3].
    if (((remoteOsBase == 2) || (remoteOsBase == 1)) && button <= BUTTONS_DOWN.length) {
      return BUTTONS_DOWN[button - 1];
    } else {
      return BUTTON_DOWN_MASK[button - 1];
    }
  }

  /**
   * Drawing the pointer is turned off when the mouse cursor isn't moved or any other mouse event
   * happens for a short time period
   */
  private boolean drawRemotePointer() {
    // For example, after a move at time t the remote pointer stays hidden until t + 2000 ms.
    // Nothing here schedules a repaint, so it reappears on the next repaint, such as the one a new
    // frame causes.
    return System.currentTimeMillis() - lastMouseEventTime > 2000;
  }

  public void mouseDragged (MouseEvent e) {
    if (LocalSwitches.DEV_acculogPipeline) {
      Acculog.log("[CentrePanel] MouseDragged");
    }

    lastMouseEventTime = System.currentTimeMillis();

    // Capturing a tracking rectangle overrides other cases...
    if (Switches.SH_1543_autoTracking && capturing_rect) {
      // Each drag during capture moves the second corner and repaints, so the rectangle follows
      // the pointer.
      capt_pt2 = techToCustLocation(e.getX(), e.getY());
      repaint();
      return;
    }

    // Only process mouse dragging if not in show all screens mode.
    if (showingAllScreens) {
      return;
    }

    // An ALT drag with the left button keeps recentring through the overlay; other buttons go to
    // recalculateOverlayDrag.
    if (alt_down && useOverlay) {
      if (SwingUtilities.isLeftMouseButton (e)) {
        overlayIsActive = true;
        recalculateOverlayFractional (e);
      } else {
        overlayIsActive = false;
        recalculateOverlayDrag (e);
      }
      overlayRepaint();
    } else if (control_enabled) {
      int x = e.getX();
      int y = e.getY();

      // Raw coordinates are kept for the halo and for the check on the local cursor's distance.
      unscaledX = x;
      unscaledY = y;

      Point techPt = techToCustLocation(x, y);
      x = techPt.x;
      y = techPt.y;
      // When the point is outside every screen, a line from the real position to the snapped one
      // is drawn, and the snapped point is what gets sent.
      Point snap = snapMouseToEdge(x, y);
      if (snap != null) {
        setSnapLine(custToTechLocation(x, y), custToTechLocation(snap.x, snap.y));
        x = snap.x;
        y = snap.y;
        img_panel.repaint();
      } else {
        clearSnapLine();
      }

      if (controller != null) {
        // With this debug flag the move is also sent explicitly; otherwise only the current
        // location is handed over.
        if (CentralDebugging.SCR_SEND_NOTHING_ON_NO_CHANGE) {
          if (Switches.SH_multiControl && MultiController.on()) {
            MultiController.get().setCurrentMouseLocation(x, y);
            MultiController.get().sendMouseMove(x, y);
          } else {
            controller.setCurrentMouseLocation(x, y);
            controller.sendMouseMove(x, y);
          }
        } else if (Switches.SH_multiControl && MultiController.on()) {
          MultiController.get().setCurrentMouseLocation(x, y);
        } else {
          controller.setCurrentMouseLocation(x, y);
        }
      }
    }
  }

  /**
   * Translate from the location in the visible (scaled) image back to the location at customer
   * resolution.
   *
   * @param mX x value in the technician ui.
   * @param mY y value in the technician UI.
   * @return equivalent location in customer resolution.
   */
  private Point techToCustLocation(int mX, int mY) {
    // With no frame yet there is no scale to undo, so the point is returned as it is.
    if (screen_image == null) {
      return new Point(mX, mY);
    }
    return img_panel.scaledToOriginal(new Point(mX, mY));
  }

  /**
   * Translate from the location at customer resolution to the location in the visible (scaled)
   * image.
   *
   * @param mX x value in the customer resolution
   * @param mY y value in the customer resolution
   * @return equivalent location at technician resolution.
   */
  private Point custToTechLocation(int mX, int mY) {
    if (screen_image == null) {
      return new Point(mX, mY);
    }
    return img_panel.originalToScaled(new Point(mX, mY));
  }

  private void setSnapLine(Point start, Point end) {
    snapStart  = start;
    snapEnd    = end;
  }

  private void clearSnapLine() {
    // A repaint happens only if a line was showing, so ordinary moves with no snap line cause no
    // extra repaint.
    boolean mustRepaint = false;
    if (snapStart != null) {
      mustRepaint = true;
    }
    snapStart  = null;
    snapEnd      = null;
    if (mustRepaint) {
      img_panel.repaint();
    }
  }

  /**
   * Clamps val to the range from min to max. For example, snapScalar(2000, 0, 1919) gives 1919,
   * and any value inside the range is returned as it is.
   */
  private int snapScalar(int val, double min, double max) {

    if (val < min) {
      return (int)min;
    }
    if (val > max) {
      return (int)max;
    }

    return val;
  }

  /**
   * Clamps the point into each screen's bounds, up to width-1 and height-1. If any clamp leaves it
   * unchanged, the point is on a screen and null is returned; otherwise the nearest clamp by
   * squared distance wins. For example, with screens (0,0,1920,1080) and (1920,0,1280,1024), the
   * point (2500,1050) gives 581 squared for the first and 27 squared for the second, so it snaps
   * to (2500,1023).
   */
  private Point snapMouseToEdge(int mX, int mY) {

    if (screens == null) {
      return null;
    }

    int snapDist = 999999999;
    Point snap = null;
    for (ScreenDimension sd : screens) {

      // Now find the nearest point
      Point scrSnap = new Point(snapScalar(mX, sd.getPhysicalBounds().getX(), sd.getPhysicalBounds().getX() + sd.getPhysicalBounds().getWidth()-1),
          snapScalar(mY, sd.getPhysicalBounds().getY(), sd.getPhysicalBounds().getY() + sd.getPhysicalBounds().getHeight()-1));

      if (scrSnap.x == mX && scrSnap.y == mY) {
        // Already inside a screen.
        snap = null;
        break;
      }

      int xDist = mX - scrSnap.x;
      int yDist = mY - scrSnap.y;
      int myDist = xDist * xDist + yDist * yDist;

      if (myDist < snapDist) {
        snapDist = myDist;
        snap = scrSnap;
      }
    }

    return snap;
  }

  public void mouseMoved (MouseEvent e) {
    if (LocalSwitches.DEV_acculogPipeline) {
      Acculog.log("[CentrePanel] MouseMoved");
    }

    lastMouseEventTime = System.currentTimeMillis();

    if (Switches.SH_1543_autoTracking && capturing_rect) {
      // Ignore movement while capturing
      return;
    }

    int mX = e.getX ();
    int mY = e.getY ();

    // The picker hit-tests against the rectangles that drawRelativeInformation stored on each
    // screen during the last paint. Until that first paint, no screen is found.
    if (showingAllScreens) {
      if (screens==null) {
        return;
      }
      activeScreen = null;
      for (ScreenDimension screen : screens) {
        Object o = screen.getUserObject();
        if (o != null) {
          Rectangle2D bounds = (Rectangle2D)o;
          if (bounds.contains (mX, mY)) {
            activeScreen = screen;
            break;
          }
        }
      }
      repaint();
    } else if (!alt_down || !useOverlay) {
      // Handled like a drag, but any snap line is cleared rather than drawn, because it appears
      // only while dragging.
      if (control_enabled) {
        unscaledX = mX;
        unscaledY = mY;

        Point techPt = techToCustLocation (mX, mY);
        mX = techPt.x;
        mY = techPt.y;

        Point snap = snapMouseToEdge (mX, mY);
        if (snap != null) {
          mX = snap.x;
          mY = snap.y;
        }
        clearSnapLine();


        if (controller != null) {
          if (CentralDebugging.SCR_SEND_NOTHING_ON_NO_CHANGE) {
            if (Switches.SH_multiControl && MultiController.on()) {
              MultiController.get().setCurrentMouseLocation (mX, mY);
              MultiController.get().sendMouseMove (mX, mY);
            } else {
              controller.setCurrentMouseLocation (mX, mY);
              controller.sendMouseMove (mX, mY);
            }
          } else {
            if (Switches.SH_multiControl && MultiController.on()) {
              MultiController.get().setCurrentMouseLocation (mX, mY);
            } else {
              controller.setCurrentMouseLocation (mX, mY);
            }
          }
        }
      }
    }
  }

  private void recalculateOverlayDrag(MouseEvent e) {
    // Dragging of the overlay is not supported.
  }

  /**
   * Maps the click's place in the viewport to the same fraction of the whole scroll range and
   * centres the view there. For example, with max 4000, visible 1000, value 0 and a click at x
   * 250, the ratio is 0.25, which gives 1000, minus 500 for a value of 500.
   */
  private void recalculateOverlayFractional(MouseEvent e) {
    JScrollBar h = img_scroll.getHorizontalScrollBar();
    JScrollBar v = img_scroll.getVerticalScrollBar();

    double pixel_indent = e.getX() - h.getValue();
    double vp_width = h.getVisibleAmount();
    double xratio = pixel_indent / vp_width;

    // Convert indent units to value units.
    double pixel_choose = xratio * h.getMaximum();
    int screenx = h.getVisibleAmount() / 2;
    int xval = (int)pixel_choose - screenx;

    // JScrollBar.setValue keeps the value within the scroll bar's range, so clicks near an edge do
    // not scroll past the image.
    h.setValue(xval);

    pixel_indent = e.getY() - v.getValue();
    vp_width = v.getVisibleAmount();
    double yratio = pixel_indent / vp_width;

    // Convert indent units to value units.
    pixel_choose = yratio * v.getMaximum();
    int screeny = v.getVisibleAmount() / 2;
    int yval = (int)pixel_choose - screeny;

    v.setValue(yval);

    // Now show the appropriate overlay window
    double xrat = h.getVisibleAmount() / h.getMaximum();
    double yrat = v.getVisibleAmount() / v.getMaximum();
    // overlay_r is a miniature of the viewport's place, offset by the scroll values. Continuing
    // the example, value 500 gives rx = 500/4000*1000 = 125 and rw = 1000/4000*1000 = 250, so the
    // box starts at view x 625.
    int rx = (int)((double)h.getValue() / h.getMaximum() * h.getVisibleAmount());
    int ry = (int)((double)v.getValue() / v.getMaximum() * v.getVisibleAmount());
    int rw = (int)((double)h.getVisibleAmount() / h.getMaximum() * h.getVisibleAmount());
    int rh = (int)((double)v.getVisibleAmount() / v.getMaximum() * v.getVisibleAmount());

    overlay_r.setRect(rx + h.getValue(), ry + v.getValue(), rw, rh);
  }

  class ImagePanel extends FasterScaledImagePanel {

    private CursorInfo remoteCursorImage;

    public ImagePanel() {
      // At construction screen_image is normally still null; frames arrive later through setImage.
      super(screen_image, img_scroll);
      this.setBackground(CLEAR_COLOR);
    }

    @Override
    protected void notifyScalingFactorChange(double inUseScalingFactor) {
      // While the UI shows the new percentage, setResolutionPercentage returns early, so the
      // callback does not set a custom scale in turn.
      ignoreResolutionChange = true;
      uinterface.setResolutionPercentage(inUseScalingFactor);
      ignoreResolutionChange = false;
    }

    /**
     * Draws the screen picker only. Each screen's scaled rectangle is stored as its user object so
     * mouseMoved hit-tests the same shapes that were painted; the hovered screen is shaded, and
     * the previously chosen one gets the highlighted label.
     */
    @Override
    protected void drawRelativeInformation(Graphics2D g, int xoffset, int yoffset) {

      if (showingAllScreens) {

        double width = 1;
        g.setStroke (new BasicStroke ((float)width));

        java.awt.Font oldFont = g.getFont();
        g.setFont (SHStyle.mediumFont);

        for (ScreenDimension screen : screens) {

          Rectangle rect = new Rectangle (screen.getPhysicalBounds());
          img_panel.originalToScaled (rect);

          g.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
          Rectangle2D r2d = new Rectangle2D.Double (rect.x, rect.y, rect.width, rect.height);
          screen.setUserObject(r2d);

          if (screen == activeScreen) {
            g.setColor(new Color (120, 120, 120, 120));
            g.fill(r2d);
          }

          double centrex = r2d.getCenterX();
          double centrey = r2d.getCenterY();

          String s = Language.get ("SCREEN") + " " + screen.getScreenNumber();
          renderScreenButton(s, g, centrex, centrey, 1, screen == previousActiveScreen);
        }

        if (Switches.SH_view_all_monitors_button) {
          // The view-all button is highlighted when no single screen is hovered.
          renderScreenButton(Language.get ("VIEW_ALL"), g, getWidth()/2, getHeight() - QuaneVikLookAndFeel.scale (20), 1, activeScreen==null);
        }

        g.setFont(oldFont);
      }
    }

    /**
     * A rounded box sized to the text plus 20 scaled pixels, centred on the given point. It is
     * blue when active and grey otherwise, with shadowed text and then white text drawn over it.
     */
    private void renderScreenButton(String s, Graphics2D g, double centrex, double centrey, int size, boolean isActive) {
      TextLayout tl;
      tl = new TextLayout(s, g.getFont (), g.getFontRenderContext());

      float textx = (float)(centrex - tl.getBounds().getWidth()/2);
      double height = tl.getDescent() + tl.getAscent();
      double textWidth = tl.getBounds().getWidth() + QuaneVikLookAndFeel.scale (20);

      RoundRectangle2D.Double roundRect = new java.awt.geom.RoundRectangle2D.Double(
          centrex - textWidth / 2, centrey - height / 2 - size - QuaneVikLookAndFeel.scale (7),
          textWidth, height + 2*size + QuaneVikLookAndFeel.scale (5), QuaneVikLookAndFeel.scale (10), QuaneVikLookAndFeel.scale (10));

      if (isActive) {
        g.setColor(new Color (102,136,186));
      } else {
        g.setColor(new Color (118,118,118));
      }

      g.fill(roundRect);
      g.setColor(new Color (118,118,118).darker());
      g.draw(roundRect);

      Effects.paintTextEffect(g, s, Color.DARK_GRAY, size, textx - size + 1, 2+centrey-size, true);
      g.setColor(Color.WHITE);
      tl.draw(g, textx, (float)centrey);
    }

    /**
     * Paint order: background (gradient tiles in the picker), remote image, halo, snap line,
     * remote pointer, then with the clip removed the overlay, the capture or tracking area and the
     * hints. The original clip is restored in finally.
     */
    @Override
    public void paintComponent(Graphics graphics) {
      long start = System.currentTimeMillis();

      Graphics2D g         = (Graphics2D) graphics;

      if (showingAllScreens) {

        g.setColor(Color.BLACK);
        g.fillRect(0, 0, getWidth(), getHeight());

        // The 50 px wide gradient is repeated across the full panel width.
        for (int i = 0; i < getWidth(); i += ditheredGradient.getWidth()) {
          g.drawImage(ditheredGradient, i, 0, null);
        }
      } else {
        g.setColor (CLEAR_COLOR);
        g.fillRect(0, 0, getWidth(), getHeight());
      }

      if (show_screen_image) {
        long tt = System.currentTimeMillis();

        super.paintComponent (g);

        if (CentralDebugging.TECH_UI_VERBOSE_PAINT) {
          System.out.println ("PaintComponent took " + (System.currentTimeMillis() - tt));
        }
      }

      if (someMouseButtonDown) {
        // Drawn 16 px up and left of the last raw pointer position.
        if (haloImg != null) g.drawImage (haloImg, unscaledX-16, unscaledY-16, null);
      }

      if (snapStart != null) {
        g.setColor (SNAP_LINE_DARK);
        g.drawLine (snapStart.x, snapStart.y, snapEnd.x, snapEnd.y);
      }

      if (pointerx != -1 && pointery != -1 && drawRemotePointer()) {

        Point point = custToTechLocation(pointerx, pointery);
        int x = point.x;
        int y = point.y;

        // Don't draw the remote pointer over our own cursor while controlling.
        if (!control_enabled || !isTechCursorNear(x, y)) {
          if (remoteCursorImage == null) {
            if (img_panel.getInUseScalingFactor() <= 0.5) {
              if (pointerImgSmall != null) g.drawImage (pointerImgSmall, x, y, null);
            } else {
              if (pointerImg != null) g.drawImage (pointerImg, x, y, null);
            }
          } else {
            // The remote cursor image is scaled by the panel scale, but not below 0.3. For
            // example, at 0.25 a 32 px cursor becomes 32*0.3 = 9.6, drawn 9 px wide.
            Image cursorImage = remoteCursorImage.getImage();

            double scaledWidth = cursorImage.getWidth(null);
            double scaledHeight = cursorImage.getHeight(null);
            double scaledHotspotX = remoteCursorImage.hotSpotX;
            double scaledHotspotY = remoteCursorImage.hotSpotY;

            double cursorFactor = getLocalRemoteScalingFactor();
            double minResolutionFactor = Math.max(0.3, img_panel.getInUseScalingFactor());

            scaledWidth *= minResolutionFactor;
            scaledHeight *= minResolutionFactor;
            scaledHotspotX *= minResolutionFactor;
            scaledHotspotY *= minResolutionFactor;

            // Calculate the pixel location at which we actually draw the mouse pointer:
            int targetX = x;
            int targetY = y;

            if (CentralDebugging.MOUSE_SCALING_GUI) {
              System.out.println ("[CentrePanel] Rendering remote user's cursor:");
              System.out.println ("[CentrePanel]    " + remoteCursorImage);
              System.out.println ("[CentrePanel]    scaledW:" + scaledWidth + " scaledH:" + scaledHeight + " minResolutionFactor:" + minResolutionFactor + " cursorFactor:" + cursorFactor);
              System.out.println ("[CentrePanel]    targetX:" + targetX + " targetY:" + targetY);
              System.out.println ("[CentrePanel] Scaled hotspot location: " + remoteCursorImage.hotSpotX + "," + remoteCursorImage.hotSpotY + " -> " + scaledHotspotX + "," + scaledHotspotY);
            }

            // Now decide where to draw:
            if (CentralDebugging.MOUSE_SCALING_DRAW_AT_HOTSPOT) {
              // The hotspot should align with the mouse location.
              targetX = (int)(x - scaledHotspotX);
              targetY = (int)(y - scaledHotspotY);
            }

            g.drawImage(cursorImage, targetX, targetY, targetX + (int)scaledWidth, targetY + (int)scaledHeight, 0, 0, cursorImage.getWidth(null),
                cursorImage.getHeight(null), null);
          }
        }
      }

      final Shape clip = g.getClip();

      try {
        // let's just paint outside of the viewport...
        g.setClip(null);

        if (overlayIsActive) {
          g.setColor (OVERLAY_FILL);
          g.fill (overlay_r);
          g.setColor (OVERLAY_BORDER);
          g.draw (overlay_r);
        }

        // Show capture/tracking rectangles.
        if (Switches.SH_1543_autoTracking) {

          Rectangle captureRect = getCaptureRect();
          Rectangle trackingRect = getTrackingRect();

          // The capture rectangle wins over the tracking rectangle while both exist.
          if (captureRect != null) {
            g.setColor (CAPTURE_COLOR);
            g.fill (captureRect);
          } else if (trackingRect != null) {
            g.setColor (getTrackingColour());
            g.fill (trackingRect);
          }
        }

        paintHints(g);
      } finally {
        g.setClip(clip);
      }

      if (CentralDebugging.TECH_UI_VERBOSE_PAINT) {
        System.out.println("CentrePanel entire paint took " + (System.currentTimeMillis() - start) + "ms");
      }
    }

    public void setCursor (CursorInfo cInfo){

      // No cursor, or a hidden one, restores the default cursor and clears the remote image, so
      // paintComponent falls back to the pointer images.
      if (cInfo == null || !cInfo.isVisible()) {
        setCursor(Cursor.getDefaultCursor());
        remoteCursorImage = null;
      } else {
        // The local cursor is built with the local/remote scaling ratio, and the same info is kept
        // for painting the remote pointer.
        double cursorFactor = getLocalRemoteScalingFactor();
        setCursor(cInfo.getJavaCursor(cursorFactor));
        remoteCursorImage = cInfo;
      }
    }
  } // End of ImagePanel definition

  /**
   * Translucent black background for hints with the given alpha.
   *
   * @param alpha
   * @return
   */
  private static Color getHintBackground(int alpha) {
    // Alpha is reduced by a factor of 1.5; for example, 255 becomes 170, which keeps the backdrop
    // lighter than its text.
    return new Color (0, 0, 0, (int)(alpha / 1.5f));
  }

  /**
   * White foreground for hints with the given alpha.
   *
   * @param alpha
   * @return
   */
  private static Color getHintForeground(int alpha) {
    return new Color (255, 255, 255, alpha);
  }

  /**
   * Shared spinner for the centre hint; paintCentreHit switches it on and off.
   */
  private InfiniteCircularProgressIcon icon = SHProgressIcons.getCircularInfiniteGrayscale(SHProgressIcons.SIZE_16);

  /**
   * Hints are positioned from the scroll values, so they stay fixed in the viewport while the
   * image scrolls underneath. The top-left and bottom hints draw only the first line of their
   * messages.
   */
  private void paintHints(final Graphics2D g) {
    g.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint (RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

    Hint topLeftHint = hintManager.getTopLeftHint();
    Hint centreHint  = hintManager.getCentreHint();
    Hint bottomHint  = hintManager.getBottomHint();

    int viewportWidth = img_scroll.getViewport().getViewRect().width;
    int viewportHeight = img_scroll.getViewport().getViewRect().height;
    int leftX = img_scroll.getHorizontalScrollBar().getValue();
    int topY = img_scroll.getVerticalScrollBar().getValue();

    paintCentreHit(this, centreHint, g, viewportWidth, viewportHeight, leftX, topY, icon);

    FontMetrics fm = g.getFontMetrics ();
    int hascent = fm.getAscent();
    int hdescent = fm.getDescent();

    if (topLeftHint != null && topLeftHint.message != null) {
      String hint = topLeftHint.message[0];
      int hwidth = fm.stringWidth (hint);
      int tx = QuaneVikLookAndFeel.scale (30) + leftX;
      int ty = QuaneVikLookAndFeel.scale (30) + topY;

      g.setColor (getHintBackground (topLeftHint.alpha));
      g.fillRoundRect (tx - QuaneVikLookAndFeel.scale (3), ty - hascent - QuaneVikLookAndFeel.scale (3), hwidth + QuaneVikLookAndFeel.scale (6), hascent + hdescent + QuaneVikLookAndFeel.scale (6), QuaneVikLookAndFeel.scale (10), QuaneVikLookAndFeel.scale (10));

      g.setColor (getHintForeground (topLeftHint.alpha));
      g.drawString (hint, tx, ty);
    }

    if (bottomHint != null && bottomHint.message != null) {
      String hint = bottomHint.message[0];

      int tx = leftX;
      int ty = topY + viewportHeight;
      int height = hascent + hdescent + QuaneVikLookAndFeel.scale (4);

      g.setColor (getHintBackground (bottomHint.alpha));
      // The bottom bar runs from x 0 across to the right edge of the viewport.
      g.fillRect (0, ty - height, tx + viewportWidth, height);

      g.setColor (getHintForeground (bottomHint.alpha));
      g.drawString (hint, tx + QuaneVikLookAndFeel.scale (2), ty - QuaneVikLookAndFeel.scale (4));
    }
  }

  /**
   * Static so other components can draw the same hint. The spinner is switched off whenever there
   * is no centre message or it needs no progress icon, and multi-line text is centred with a
   * backdrop across the full viewport width.
   */
  public static void paintCentreHit(JComponent parent, Hint centreHint, Graphics2D g, int viewportWidth, int viewportHeight, int leftX, int topY, InfiniteCircularProgressIcon icon) {
    if (icon.isOn() && (centreHint == null || centreHint.message == null || !centreHint.showProgressIcon)) {
      icon.switchOff();
    }

    if (centreHint != null && centreHint.message != null) {
      final Font f = g.getFont();
      String[] hints = centreHint.message;

      try {
        g.setFont(SHStyle.largeFont);
        FontMetrics fm = g.getFontMetrics();

        // Calculate text boundaries
        int hwidth = 0;
        for (String hint : hints)
          hwidth = Math.max(hwidth, fm.stringWidth(hint));
        int hascent  = fm.getAscent();
        int hdescent = fm.getDescent();
        int buffer = QuaneVikLookAndFeel.scale(4);	// buffer space
        int lineSpacing = QuaneVikLookAndFeel.scale(8);
        int lineHeight = hascent + hdescent + buffer;
        // With a scaling of 1 and a two-line hint (ascent 14, descent 4): lineHeight 22,
        // totalHeight 44 + 8 + 8 = 60, so ty sits 30 above the centre and the baselines fall at
        // ty+22 and ty+52.
        int totalHeight =  (hints.length * lineHeight) + (2 * buffer) + ((hints.length - 1) * lineSpacing);

        // Calculate x and y to display text
        int tx = leftX + (viewportWidth / 2) - (hwidth / 2);
        int ty = topY + (viewportHeight / 2) - (totalHeight / 2);

        // Drawing translucent black backdrop for text
        g.setColor (getHintBackground (centreHint.alpha));
        g.fillRect (leftX, ty, viewportWidth, totalHeight);

        if (centreHint.showProgressIcon) {
          if (!icon.isOn()) {
            icon.switchOn();
          }
          icon.setAlpha (centreHint.alpha);
          icon.setUpdateComponent(parent);
          icon.paintIcon(parent, g, tx - QuaneVikLookAndFeel.scale (30),
              ty + QuaneVikLookAndFeel.scale (5));
        }

        // Draw text
        g.setColor (getHintForeground (centreHint.alpha));
        int y = ty;
        for (int i = 0; i < hints.length; i++) {
          y += lineHeight;
          if (i > 0)
            y += lineSpacing;
          String hint = hints[i];
          g.drawString(hint, tx, y);
        }
      } finally {
        // The caller's font is restored even if drawing throws.
        g.setFont(f);
      }
    }
  }

  private boolean isTechCursorNear(int x, int y) {
    // A square test on raw view coordinates: both axes must be under 30 px apart.
    if (Math.abs (unscaledX - x) < 30 && Math.abs (unscaledY - y) < 30) return true;

    return false;
  }

  public void dragEnter (DropTargetDragEvent dtde) {}
  public void dragExit  (DropTargetEvent dte) {}
  public void dragOver  (DropTargetDragEvent dtde) {}

  @SuppressWarnings("unchecked")
  public void drop(DropTargetDropEvent dtde) {

    try {
      if ((dtde.getSourceActions() | DnDConstants.ACTION_LINK) > 0) {
        dtde.acceptDrop (DnDConstants.ACTION_LINK);
      } else if ((dtde.getSourceActions() | DnDConstants.ACTION_COPY) > 0) {
        dtde.acceptDrop (DnDConstants.ACTION_COPY);
      } else {
        dtde.acceptDrop (DnDConstants.ACTION_NONE);
      }

      // Get the dropped files and send them to the remote
      List files = (List) dtde.getTransferable().getTransferData (DataFlavor.javaFileListFlavor);

      if (Switches.SH_multiControl && MultiController.on()) {
        MultiController.get().sendFilesAndPaste (files);
      } else {
        controller.sendFilesAndPaste (files);
      }

      dtde.dropComplete (true);
    } catch (java.lang.ClassCastException e) {
      dtde.dropComplete (true);
    } catch (java.lang.NullPointerException e) {
      dtde.dropComplete (true);
    } catch (Throwable t) {
      dtde.dropComplete (true);
    }
  }

  public void dropActionChanged(DropTargetDragEvent dtde) {}

  public void setResolutionPercentage (double scale) {
    // Set by notifyScalingFactorChange, so the panel's own factor report does not come back here.
    if (ignoreResolutionChange) return;
    img_panel.setCustomScaleMode(scale);
  }

  public void setFitAll() {
    // setFullScreen calls this after hiding the scroll bars.
    img_panel.setScaleMode (2);
  }

  public void setFitHeight(){
    img_panel.setScaleMode (1);
  }

  public void setFitOneToOne(){
    img_panel.setScaleMode (0);
  }

  public void linkDead (NodeLink link, String reason) {
    // A dead or down link turns the image grey and drops the remote cursor. linkOK restores
    // colour, but the cursor waits for the next setCursor.
    img_panel.setGrayScale (true);
    img_panel.setCursor ((CursorInfo) null);
  }

  public void linkDown (NodeLink link, Throwable reason) {
    img_panel.setGrayScale (true);
    img_panel.setCursor ((CursorInfo) null);
  }

  public void linkOK (NodeLink link) {
    img_panel.setGrayScale (false);
  }

  @Override
  public void paintImmediately (int x, int y, int w, int h) {
    // Lay out the scroll pane before painting.
    Insets insets = getInsets ();
    // The scroll pane is laid out to the current inner size before an immediate paint, so it is
    // not painted with stale bounds.
    img_scroll.setBounds (insets.left, insets.top, getWidth () - insets.left - insets.right, getHeight () - insets.top - insets.bottom);
    img_scroll.doLayout ();
    super.paintImmediately (x, y, w, h);
  }

  public void componentShown (ComponentEvent event) {}

  /**
   * Shows the typed text as the bottom hint unless it is blank.
   *
   * @param text
   */
  public void setTyping(String text) {
    // Blank text is ignored, so clearing the echo buffer does not replace the hint; other text is
    // shown for 2500 ms.
    if (!StringUtil.isBlank (text))
      hintManager.setBottomHint (text, 2500);
  }

  /**
   * remoteOsBase is compared with 1 and 2 for button mapping and stays 0 until setRemoteOS is
   * called. previousActiveScreen marks the screen whose label is highlighted in the picker.
   */
  private boolean showingAllScreens = false;
  private ScreenDimension previousActiveScreen = null;
  private int remoteOsBase;

  public void toggleShowAllScreens() {
    // With no screen layout known, the picker cannot be shown.
    if (screens == null) {
      return;
    }

    showingAllScreens  = !showingAllScreens;

    // Entering the picker remembers the current screen, removes the crop, saves the scale settings
    // and passes -50 as a custom scale. Leaving it crops to whichever screen was hovered, or to
    // the whole desktop, and restores the saved scale settings.
    if (showingAllScreens) {
      this.previousActiveScreen = activeScreen;
      activeScreen = null;
      img_panel.cacheResolutionSettings ();
      cropToScreen(null);
      img_panel.setCustomScaleMode (-50);
    } else {
      cropToScreen(this.activeScreen);
      img_panel.restoreResolutionSettings();
    }
  }

  /**
   * Builds a 50 x 1200 grey-to-black gradient with per-pixel noise. The picker background tiles it
   * across the panel.
   */
  class CreateDitheredImage extends Thread {

    public CreateDitheredImage() {
      super ("CreateDitheredImage");
    }

    /**
     * For each pixel, a source row 0 to 2 rows lower is sampled and clamped to the last row. Each
     * channel, with a 50% chance, is then moved by 1 to 5 and clamped to 0..255, downward when x*y
     * is even; for example, x=3, y=5 gives 15, which is odd, so it moves up.
     */
    public void addSaltAndPepperNoise(BufferedImage gradient, Graphics2D g){

      Random pRandom = new Random();

      // Add random variation and salt-and-pepper noise to each pixel.
      for(int x = 0; x < gradient.getWidth(); x++){
        for(int y = 0; y < gradient.getHeight(); y++){

          int step = pRandom.nextInt(5) + 1;
          int choice = pRandom.nextInt(3);
          int yoffset = 0;

          switch (choice) {
            case 0: yoffset = 0; break;
            case 1: yoffset = 1; break;
            case 2: yoffset = 2; break;
          }

          // scan down behind rows by one or two.
          int offsetYPixel = y + yoffset;

          if (offsetYPixel < 0) {
            offsetYPixel = 0;
          }
          if (offsetYPixel >= gradient.getHeight()) {
            offsetYPixel = gradient.getHeight()-1;
          }

          // Within a column, rows are written from the top down, so the current row and the rows
          // below it still hold the plain gradient when they are read.
          int rgb = gradient.getRGB(x, offsetYPixel);

          Color orig = new Color(rgb);
          int factor = 1;

          if ((x*y) % 2 == 0) {
            factor = -1;
          }

          int rr = orig.getRed();
          int gg = orig.getGreen();
          int bb = orig.getBlue();

          if (pRandom.nextBoolean()) rr = orig.getRed() + (factor * step);
          if (pRandom.nextBoolean()) gg = orig.getGreen() + (factor * step);
          if (pRandom.nextBoolean()) bb = orig.getBlue() + (factor * step);

          if (rr < 0) rr = 0;
          if (rr > 255) rr = 255;

          if (gg < 0) gg = 0;
          if (gg > 255) gg = 255;

          if (bb < 0) bb = 0;
          if (bb > 255) bb = 255;

          step++;

          g.setColor(new Color(rr, gg, bb));
          g.fillRect(x, y, 1, 1);
        }
      }
    }

    @Override
    public void run() {
      final int width = 50;
      ditheredGradient = new BufferedImage(width, 1200, BufferedImage.TYPE_INT_ARGB);

      Graphics2D gg = ditheredGradient.createGraphics();
      // Vertical gradient from (100,100,100) at the top to black at row 1200, before the noise is
      // added.
      gg.setPaint (new GradientPaint (0, 0, new Color (100, 100, 100), 0, 1200, Color.BLACK));
      gg.fillRect (0, 0, width, 1200);

      // turn dithering on
      gg.setRenderingHint (RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
      gg.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      addSaltAndPepperNoise(ditheredGradient, gg);

      gg.dispose();
      gg.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    }
  }

  public void setRemoteOS(int remoteOsBase, int remoteOsVariant) {
    this.remoteOsBase = remoteOsBase;
  }
}
