/*
 * Builds the main session window around a FullFrame and lays out north, west, centre and east
 * panels inside main_panel, with the east panel held in a horizontal split pane beside the centre.
 * When Switches.SH_tabbedSessions is on, the first instance creates a static frame that later
 * instances share, and each instance registers its main_panel as a screen in the static
 * ScreenShotView. Selecting a screen swaps that panel into the static AnimCardPanel. Only the
 * instance that created its frame (amIniter) sizes it, sets icons and attaches window listeners.
 * Panels can be hidden or shown through flipPanel, and the north panel can be moved into the
 * layered pane and slid by a background thread.
 */
package com.syrorio.sdesktop.util;

import aurelienribon.slidinglayout.SLSide;

import com.syrorio.ClientManagement;
import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.NativeEventUtil;
import com.syrorio.utils.gui.FullFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import dortanix.hidden.JWNativeAPI;

import utils.ostools.OS;
import utils.progtools.JavaVersionUtil;
import utils.swing.ExponentialSlider;
import utils.swing.aa.AntiAliasingEnforcer;
import utils.swing.components.SHSplitPane;
import utils.swing.components.tabs.ScreenShotView;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.AnimCardPanel;
import utils.swing.layout.BorderPanel;
import utils.switches.Switches;

/**
 * Session window; with tabbed sessions enabled all instances share one frame
 * and each instance's main panel is shown as a tab.
 */
public class TabbedWindow implements GuiConstants, WindowListener, MainPanel,
		WindowFocusListener, NativeEventUtil.NativeEventListener, ScreenShotView.ScreenshotSelectionListener {

	/**
	 * Frame shared by every instance while tabbed sessions are on; the first constructor call sets
	 * it, and this class never clears it.
	 */
	static FullFrame staticFrame;

	FullFrame fullFrame;
	/**
	 * True when this instance created its frame, either because tabbing is off or because it came
	 * first; it gates one-time frame setup in the constructor, initGraphics and initEventHandling.
	 */
	boolean amIniter=true;

	public void setBackColor(Color c){
	}

	public JPanel main_panel = new JPanel();
	public JPanel north_panel = new JPanel();
	public JPanel east_panel = new JPanel();
	public JPanel south_panel = new JPanel();
	public JPanel west_panel = new JPanel();
	public JPanel centre_panel = new JPanel();

	@Override
	public JPanel main_panel() {
		return main_panel;
	}

	@Override
	public JPanel north_panel() {
		return north_panel;
	}

	@Override
	public JPanel east_panel() {
		return east_panel;
	}

	@Override
	public JPanel south_panel() {
		return south_panel;
	}

	@Override
	public JPanel west_panel() {
		return west_panel;
	}

	@Override
	public JPanel centre_panel() {
		return centre_panel;
	}

	@Override
	public boolean hasFocus() {
		return fullFrame.hasFocus();
	}

	@Override
	public boolean isFullScreenCapable() {
		return fullFrame.isFullScreenCapable();
	}

	/**
	 * Filled by aflip, which maps each added component to its container, and to its layout
	 * constraint string when one was given.
	 */
	HashMap flip_containers = new HashMap();
	HashMap flip_options = new HashMap();

	private JSplitPane splitPane;

	/**
	 * Width of the east side of the split pane (pane width minus divider location), saved when the
	 * east panel is hidden and reapplied when it is shown; 0 means no width is restored.
	 */
	private int oldLocation;
	/**
	 * Shared by all instances: tabby holds the screenshot list on the west and the card panel in
	 * the centre, and metadataSelected is the main_panel of the tab currently shown, or null.
	 */
	static BorderPanel tabby;
	static AnimCardPanel anim;
	static ScreenShotView tabs;
	static Object metadataSelected;

	static {
		// Runs once, when the class loads and before any frame exists, so the look and feel and
		// font settings are in place when the first FullFrame is built.
		QuaneVikFrame.setLnf();
		AntiAliasingEnforcer.tryToSetAllFontsAntialiased();

		System.out.println("[QuaneVikFrame] Active layout support is "
				+ Toolkit.getDefaultToolkit().getDesktopProperty(
						"awt.dynamicLayoutSupported"));
		// Asks the toolkit to lay out the frame continuously while it is being resized, not only
		// after the resize ends.
		Toolkit.getDefaultToolkit().setDynamicLayout(true);

		tabby = new BorderPanel();
		anim = new AnimCardPanel();
		tabs = new ScreenShotView();
		metadataSelected = null;
	}

	/**
	 * Initialise the UI.
	 */
	public TabbedWindow(String title) {
		if (!Switches.SH_tabbedSessions) {
			amIniter = true;
			fullFrame = new FullFrame(title, 2, false);
			System.out.println("[TabbedWindow] New FullFrame - "
					+ fullFrame.hashCode());
		} else {
			System.out.println("[TabbedWindow] New Frame Tab");
			// A later instance reuses the shared frame and only contributes its main_panel as a
			// new tab.
			if (staticFrame != null) {
				amIniter = false;
			} else {
				// Only the first instance creates and sets up the shared frame.
				amIniter = true;
				staticFrame = new FullFrame(title, 2, false);
			}
			fullFrame = staticFrame;
		}

		if (amIniter)
			QuaneVikFrame.checkTitleBarHeight(fullFrame);

		// Don't support resizing less than acceptable dimensions
		if (amIniter) {
			// Clamps the frame to at least 100x100 after each resize; for example, dragging to
			// 80x300 resets it to 100x300. Only the frame owner adds this, so the shared frame
			// gets one listener.
			fullFrame.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					JFrame tmp = (JFrame) e.getSource();

					if (tmp.getWidth() < 100)
						tmp.setSize(100, tmp.getHeight());
					if (tmp.getHeight() < 100)
						tmp.setSize(tmp.getWidth(), 100);
				}
			});
		}

		/**
		 * Do the actual setup.
		 */
		initGraphics(title);

		// Listeners are attached after the layout exists; for instances that did not create the
		// frame, initEventHandling adds nothing.
		initEventHandling();

	}

	/**
	 * Sets the window icons, calling setIconImages through reflection.
	 */
	public static void setImageListUsingReflection(JFrame w) {
		if (OS.isMacOS())
			return;

		// Collects whichever of the 256, 48, 32 and 16 pixel logos exist, in that order, and
		// passes the list to Window.setIconImages through reflection. A successful call returns
		// here, and any Throwable falls through to the single-icon path below.
		if (JavaVersionUtil.isJavaVersionOrLater(6)) {
			try {
				final ArrayList<Image> icons = new ArrayList<Image>();

				if (ClientBranding.get().getLogo256(
						ClientManagement.isQuaneVik()) != null)
					icons.add(ClientBranding.get().getLogo256(
							ClientManagement.isQuaneVik()).getImage());
				if (ClientBranding.get().getLogo48(
						ClientManagement.isQuaneVik()) != null)
					icons.add(ClientBranding.get().getLogo48(
							ClientManagement.isQuaneVik()).getImage());
				if (ClientBranding.get().getLogo32(
						ClientManagement.isQuaneVik()) != null)
					icons.add(ClientBranding.get().getLogo32(
							ClientManagement.isQuaneVik()).getImage());
				if (ClientBranding.get().getLogo16(
						ClientManagement.isQuaneVik()) != null)
					icons.add(ClientBranding.get().getLogo16(
							ClientManagement.isQuaneVik()).getImage());

				// Builds a log line of index and size per icon, such as 0:256x256 1:48x48;
				// getWidth(null) gives -1 for an image whose size is not yet known.
				StringBuffer buffer = new StringBuffer();
				buffer.append("[MainWindow][!5] Setting icons to ");
				for (int i = 0; i < icons.size(); i++) {
					Image image = icons.get(i);

					if (image != null) {
						int width = image.getWidth(null);
						int height = image.getHeight(null);

						buffer.append(i);
						buffer.append(":");
						buffer.append(width);
						buffer.append("x");
						buffer.append(height);
						buffer.append(" ");
					}
				}
				System.out.println(buffer);

				final Method method = Window.class.getMethod("setIconImages",
						new Class[] { java.util.List.class });
				method.invoke(w, new Object[] { icons });
				return;
			} catch (final Throwable t) {
				t.printStackTrace();
			}
		}

		// Single-icon path: the 32 pixel logo on Windows XP or 2003, otherwise the 256 pixel one;
		// a missing logo throws inside the try and is only printed.
		try {
			if (OS.isWindowsXpOr2003()) {
				System.out.println("[MainWindow][5] Setting icons to 32x32");

				w.setIconImage(ClientBranding.get()
						.getLogo32(ClientManagement.isQuaneVik()).getImage());
			} else {
				System.out.println("[MainWindow][5] Setting icons to 256x256");

				w.setIconImage(ClientBranding.get()
						.getLogo256(ClientManagement.isQuaneVik()).getImage());
			}
		} catch (final Throwable t) {
			t.printStackTrace();
		}
	}

	public FullFrame getFrame() {
		return fullFrame;
	}

	/**
	 * This and the next two methods find their tab by this instance's main_panel, the same object
	 * given to tabs.addScreen in initGraphics; with tabbing off they do nothing.
	 */
	public void setSessionTitle(String title) {
		if (Switches.SH_tabbedSessions)
			tabs.updateScreenTitle(main_panel, title);
	}

	public void setSessionScreenshot(BufferedImage bimg) {
		if (Switches.SH_tabbedSessions)
			tabs.updateScreenshot(main_panel, bimg);
	}

	public void closeTab() {
		if (Switches.SH_tabbedSessions)
			tabs.removeScreen(main_panel);
	}

	@Override
	public void screenshotSelected(String title, Object metadata) {
		// Null metadata shows an empty label; otherwise the metadata is the main_panel of the
		// chosen instance.
		if (metadata == null) {
			anim.showInstantCard(new JLabel(""));
		} else {
			JPanel main_panel = (JPanel) metadata;

			System.out.println("[TabbedWindow] Selected: " + title);

			// Reselecting the tab already shown returns before any card change, and since
			// metadataSelected is static, only the first instance notified of a selection swaps
			// the card.
			if (metadata == metadataSelected) {
				return;
			}

			final SLSide side;
			if (tabs.getIndexFor(metadata) < tabs.getIndexFor(metadataSelected))
				side = SLSide.LEFT;
			else
				side = SLSide.RIGHT;

			// The static selection is updated before the card swap, so later selections compare
			// against this one.
			metadataSelected = metadata;
			anim.showInstantCard(main_panel);
		}

	}

	/**
	 * Init all the GUI elements.
	 */
	private void initGraphics(String windowTitle) {
		/**
		 * Main panel.
		 */
		if (amIniter) {
			// Default bounds are x 10, y 10, width 900 and height 600, each passed through the
			// look and feel's scale.
			fullFrame.setBounds(QuaneVikLookAndFeel.scale(10),
					QuaneVikLookAndFeel.scale(10),
					QuaneVikLookAndFeel.scale(900),
					QuaneVikLookAndFeel.scale(600));

			// In tabbed mode the screenshot list scrolls in the west of tabby and the card panel
			// fills its centre; otherwise main_panel goes straight into the content pane.
			if (Switches.SH_tabbedSessions) {
				final JScrollPane pane = new JScrollPane(tabs.getRootComponent());
				pane.setHorizontalScrollBarPolicy(31);
				tabby.addWest(pane);
				tabby.addCenter(anim);
				fullFrame.getContentPane().add(tabby);
			} else {
				fullFrame.getContentPane().add(main_panel);
			}
		}

		if (Switches.SH_tabbedSessions) {
			// Every instance, owner or not, listens to the shared list and adds its main_panel as
			// a tab with a blank 600x300 placeholder image, then selects that tab.
			tabs.addScreenshotSelectionListener(this);
			tabs.addScreen(new BufferedImage(600, 300, BufferedImage.TYPE_INT_ARGB),
					windowTitle, main_panel);
			tabs.selectScreen(main_panel);
		}

		if (amIniter) {
			setImageListUsingReflection(fullFrame);
		}

		// north and west panels go straight into main_panel's BorderLayout, while centre and east
		// share the Center slot through a split pane; this method does not place south_panel.
		main_panel.setLayout(new BorderLayout(0, 0));
		aflip(main_panel, "North", north_panel);
		aflip(main_panel, "West", west_panel);

		splitPane = new SHSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		splitPane.setLeftComponent(centre_panel);
		splitPane.setRightComponent(east_panel);
		splitPane.setOneTouchExpandable(false);
		// Resize weight 1 gives all extra width to the centre panel, so the east panel keeps its
		// width when the frame grows.
		splitPane.setResizeWeight(1);
		splitPane.setBorder(null);
		aflip(main_panel, "Center", splitPane);
	}

	/**
	 * East goes through the split-pane rebuild in flipPanel; the other three only have their
	 * visibility toggled.
	 */
	public void flipAllButCenter(boolean flipState) {
		flipPanel(north_panel, flipState);
		flipPanel(east_panel, flipState);
		flipPanel(south_panel, flipState);
		flipPanel(west_panel, flipState);
	}

	private void initEventHandling() {
		// Add general event listeners to main window.
		if (amIniter) {
			// Only the frame owner listens, so closing the shared frame and changes in focus are
			// handled by that one instance.
			fullFrame.addWindowListener(this);
			fullFrame.addWindowFocusListener(this);
		}

	}

	@Override
	public void aflip(Container box, String options, Component item) {
		if (options == null) {
			box.add(item);
		} else {
			System.out.println("[TabbedWindow] Adding panel with options "
					+ options);

			box.add(item, options);
			flip_options.put(item, options);
		}

		flip_containers.put(item, box);
	}

	/**
	 * Dynamically Hide/Show panels in the MainWindow configuration (such as
	 * applet mode).
	 */
	@Override
	public void flipPanel(final JPanel item, boolean on) {
		// The east panel sits inside the split pane, so hiding it means
		// replacing the split pane with the centre panel and vice versa.
		if (item.equals(east_panel)) {
			if (!on) {
				// 1. remember pos
				if ((splitPane.getDividerLocation() > 0)
						&& (splitPane.getWidth() > 0)) {
					oldLocation = splitPane.getWidth()
							- splitPane.getDividerLocation();
				} else {
					oldLocation = 0;
				}

				// 2. Bin it
				splitPane.removeAll();

				// 3. Bin that too
				main_panel.remove(splitPane);

				// 4. Add base main panel
				main_panel.add(centre_panel, "Center");

			} else {
				// Removes whichever of the two is present, so showing works from either state,
				// then builds a fresh split pane with the same settings as initGraphics.
				main_panel.remove(centre_panel);
				main_panel.remove(splitPane);

				splitPane = new SHSplitPane(JSplitPane.HORIZONTAL_SPLIT);

				splitPane.setLeftComponent(centre_panel);
				splitPane.setRightComponent(east_panel);
				splitPane.setOneTouchExpandable(false);
				splitPane.setResizeWeight(1);
				splitPane.setBorder(null);

				// Restores the east width, e.g. centre width 1000 minus 200 puts the divider at 800.
				if (oldLocation > 0) {
					splitPane.setDividerLocation(centre_panel.getWidth()
							- oldLocation);
				}

				main_panel.add(splitPane, "Center");
			}
		} else {
			item.setVisible(on);
		}

		// Revalidation makes the layout pick up the swapped component or the visibility change,
		// and repaint redraws the area.
		main_panel.revalidate();
		main_panel.repaint();
	}

	/**
	 * Throw an exception to test error handling.
	 */
	public void crash() throws Throwable {
		// A null item throws at item.equals, so the later calls are not reached.
		flipPanel((JPanel) null, true);
		flipPanel((JPanel) null, false);
		flipPanel((JPanel) new JPanel(), true);
		flipPanel((JPanel) new JPanel(), false);
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent e) {
		// Releases the native keyboard hook on Windows before System.exit ends the whole process,
		// including every tab sharing this frame.
		if (OS.isWindows() && (JWNativeAPI.getInstance() != null)) {
			System.out.println("[MainWindow] Uninstalling Keyboard Hook.");
			JWNativeAPI.getInstance().uninstallHook();
		}

		Debugger.warning("Window closed");
		System.exit(0);
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	@Override
	public void windowGainedFocus(WindowEvent e) {
		windowGainedFocus();
	}

	private void windowGainedFocus() {
		// Windows to hook remote keyboard,
		// force keyboard focus if MainWindow has focus
		if (OS.isWindows() && (JWNativeAPI.getInstance() != null)) {
			System.out.println("[MainWindow] Enabling Keyboard Hook [Gained Focus].");

			JWNativeAPI.getInstance().setUIHasFocus(true);
		}
	}

	@Override
	public void windowLostFocus(WindowEvent e) {
		windowLostFocus();
	}

	private void windowLostFocus() {
		// Release the keyboard hook focus when the window loses focus
		if (OS.isWindows() && (JWNativeAPI.getInstance() != null)) {
			System.out.println("[MainWindow] Disabling Keyboard Hook [Lost Focus].");

			JWNativeAPI.getInstance().setUIHasFocus(false);
		}
	}

	public void setVisible(boolean b) {
		fullFrame.setVisible(b);
	}

	/**
	 * Opens three windows, or three tabs in one frame when tabbing is on, with coloured borders
	 * marking each panel's area and a red block filling the east panel.
	 */
	public static void main(String[] args) throws InterruptedException {
		for (int i = 0; i < 3; i++) {
			final TabbedWindow window = new TabbedWindow("Hello");

			window.centre_panel.setBorder(SHBorderFactory.createLineBorder(Color.red));
			window.north_panel.setBorder(SHBorderFactory.createLineBorder(Color.blue));
			window.east_panel.setBorder(SHBorderFactory.createLineBorder(Color.green));
			window.west_panel.setBorder(SHBorderFactory.createLineBorder(Color.CYAN));

			window.north_panel.setPreferredSize(QuaneVikLookAndFeel.scale(new Dimension(100, 50)));

			// Place blob
			final JPanel redBlob = new JPanel();
			redBlob.setBackground(Color.red);
			redBlob.setBorder(SHBorderFactory
					.createLineBorder(Color.BLACK));
			window.east_panel().setLayout(new GridLayout(1, 1));
			window.east_panel().add(redBlob);

			window.setVisible(true);
		}
	}

	@Override
	public void sessionDeactivated() {
		// A native session deactivation is treated like loss of focus, releasing the keyboard hook
		// focus.
		windowLostFocus();
	}

	@Override
	public void sessionActivated() {

	}

	@Override
	public void powerOrLogoff() {

	}

	@Override
	public void willSleep() {

	}

	@Override
	public void didWake() {

	}

	/**
	 * isCurrentlyDroppedDown tracks the direction of the last slide started, and setToDropDown
	 * tracks whether north_panel lives in the layered pane.
	 */
	boolean isCurrentlyDroppedDown = false;
	boolean setToDropDown = false;

	public void dropDownNorthPanel(final boolean down) {
		// A repeat request in the current direction returns, so only a change of direction starts
		// a slide. The slide sets north_panel's bounds directly, so it relies on the panel sitting
		// outside main_panel's layout, as set up by setDropDownNorthPanel(true).
		if (down && isCurrentlyDroppedDown)
			return;

		if ((!down) && (!isCurrentlyDroppedDown))
			return;

		isCurrentlyDroppedDown = down;
		// The animation runs on its own thread, so the caller does not wait through the sleeps.
		new DropDownNorthPanelThread(down).start();
	}

	public JRootPane getRootPane() {
		return fullFrame.getRootPane();
	}

	public void setDropDownNorthPanel(final boolean dropDown) {

		JLayeredPane pane = getRootPane().getLayeredPane();

		// Repeating the current mode returns early; because setToDropDown starts false, a first
		// call with false also returns.
		if (dropDown == setToDropDown)
			return;

		setToDropDown = dropDown;

		if (dropDown) {
			// Resets the slide state to up, matching the hidden start position set below.
			isCurrentlyDroppedDown = false;

			main_panel.remove(north_panel);

			Dimension northPanelSize = north_panel.getPreferredSize();

			// Set north panel position, hidden above the top edge
			north_panel.setBounds(100, -northPanelSize.height, northPanelSize.width,
					northPanelSize.height);
			north_panel.setSize(northPanelSize);

			// PALETTE_LAYER lies above the default layer, so the panel overlays the session
			// content instead of taking layout space.
			pane.add(north_panel, JLayeredPane.PALETTE_LAYER);

			main_panel.invalidate();
			main_panel.revalidate();
		} else {
			pane.remove(north_panel);
			// Puts the panel back into main_panel's North slot, where BorderLayout sizes it again.
			main_panel.add("North", north_panel);

			main_panel.invalidate();
			main_panel.revalidate();
		}
	}

	public void setFullScreen(final boolean isFullScreen) {
		if (isFullScreen)
			fullFrame.setMode(0);
		else
			fullFrame.setMode(2);
	}

	/**
	 * Moves north_panel vertically in steps taken from an ExponentialSlider built on the panel's
	 * height, sleeping between steps; x is set each step from the widths read when the run starts.
	 */
	class DropDownNorthPanelThread extends Thread {
		private boolean down;

		public DropDownNorthPanelThread(boolean down) {
			this.down = down;
		}

		@Override
		public void run() {
			Rectangle bounds = north_panel.getBounds();
			int mainPanelWidth = main_panel.getWidth();
			// Centres the panel horizontally; for example, a main width of 900 and a panel width
			// of 300 give x = 300, and a panel wider than main gives 0.
			int northPanelX = Math
					.max((mainPanelWidth - north_panel.getWidth()) / 2, 0);

			if (this.down) {
				ExponentialSlider ex = new ExponentialSlider(
						north_panel.getHeight(), 250, 2, true);

				for (int i = 0; i < ex.getPositionCount(); i++) {
					try {
						Thread.sleep(ex.get25fpsSleep());
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					bounds.x = northPanelX;
					// y is the step position minus the panel height, so a position equal to the
					// height puts the panel's top edge at 0.
					bounds.y = -bounds.height + ex.getPositionForStepRounded(i);

					north_panel.setBounds(bounds);
				}
			} else {
				ExponentialSlider ex = new ExponentialSlider(
						north_panel.getHeight(), 250, 2, true);

				for (int i = 0; i < ex.getPositionCount(); i++) {
					try {
						Thread.sleep(ex.get25fpsSleep());
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					bounds.x = northPanelX;
					// y is minus the step position, so a position equal to the height puts the
					// panel just above the top edge.
					bounds.y = 0 - ex.getPositionForStepRounded(i);

					north_panel.setBounds(bounds);
				}
			}
		}
	}

	/**
	 * True exactly when the frame is in the mode that setFullScreen(true) sets.
	 */
	public boolean isFullScreen() {
		return fullFrame.getMode() == 0;
	}

	public boolean isVisible() {
		return fullFrame.isVisible();
	}

	public void dispose() {
		fullFrame.dispose();
	}

}
