/*
 * Installs the QuaneVik look and feel at most once per JVM and provides a JFrame subclass that
 * scales the sizes it is given. The static initializer installs the look and feel as soon as the
 * class is first used. It also registers a global AWT listener that hands mouse-wheel events from
 * scroll panes inside heavyweight popup windows straight to that pane's wheel listeners. Each
 * constructor runs initFrame, which turns on font anti-aliasing and dynamic layout, and measures
 * the title-bar height on the first frame only. The static flags are shared by every frame and by
 * the static helpers.
 */
package utils.swing.customlaf;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.Border;

import utils.ostools.OS;
import utils.swing.SafeLookAndFeel;
import utils.swing.aa.AntiAliasingEnforcer;

/**
 * A {@link JFrame}-implementation that sets the QuaneVik LnF.
 * 
 */
public class QuaneVikFrame extends JFrame {

	/**
	 * Set to true before the install is attempted, so a failed attempt is never retried;
	 * failedToLoad() reads it together with failedToLoad.
	 */
	static boolean hasBeenSet = false;
	public static boolean failedToLoad = false;
	private static boolean checkedWindowHeight = false;
	/**
	 * Stays -1 until the first frame runs checkTitleBarHeight; after that it is at least 25.
	 */
	public static int EMPTY_WINDOW_DECORATIONS_HEIGHT = -1;

	// the LnF is set once, when this class is loaded
	static {
		// Because this runs at class initialization, any static access such as createFrame or
		// failedToLoad() has already attempted the install.
		setLnf();

		// Make mouse wheel work inside scroll panes of heavyweight popups
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent event) {
				if (event instanceof MouseWheelEvent) {
					Object source = event.getSource();
					if ((source != null) && (source instanceof JScrollPane)) {
						JScrollPane scroll = (JScrollPane) source;
						for (Container c = scroll.getParent(); c != null; c = c.getParent()) {
							// The walk goes up every ancestor of the scroll pane and matches the
							// popup window by class name, stopping at the first match.
							if (c.getClass().getName().contains("Popup$HeavyWeightWindow")) {
								MouseWheelEvent sourceEvent = (MouseWheelEvent) event;
								for (MouseWheelListener listener : scroll.getListeners(MouseWheelListener.class)) {
									listener.mouseWheelMoved(sourceEvent);
								}
								// The event is marked consumed only after all of the pane's own
								// wheel listeners have received it directly.
								sourceEvent.consume();
								return;
							}
						}
					}
				}
			}
		}, AWTEvent.MOUSE_WHEEL_EVENT_MASK);
	}

	@Override
	public void setIconImage(Image image) {
		// On macOS the icon is ignored and the call returns without effect.
		if (OS.isMacOS()) {
			return;
		}
		super.setIconImage(image);
	}

	/**
	 * Sets the look and feel (if not set yet) and returns a new frame.
	 */
	public static QuaneVikFrame createFrame() {
		// The static initializer has already run setLnf before this method can execute, so this
		// call does nothing after the first attempt.
		setLnf();
		return new QuaneVikFrame();
	}

	public static QuaneVikFrame getTestFrame() {
		return getTestFrame(false);
	}

	/**
	 * Wraps another border, keeps its insets and opacity, and paints a translucent blue 10-pixel
	 * rectangle over it to show which component is hovered.
	 */
	static class TestBorder implements Border {
		private Border original;
		private Color transparentBlue = new Color(0, 0, 255, 150);
		private Stroke basicStroke = new BasicStroke(10f);

		public void setBorder(Border original) {
			this.original = original;
			if (original == null) {
				// A null border is replaced with an empty one, so the delegating methods below
				// always have a target.
				this.original = SHBorderFactory.createEmptyBorder();
			}
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			original.paintBorder(c, g, x, y, width, height);
			Graphics2D g2d = (Graphics2D) g;
			Stroke originalStroke = g2d.getStroke();
			try {
				g2d.setStroke(basicStroke);
				g2d.setColor(transparentBlue);
				g2d.drawRect(x, y, width, height);
			} finally {
				g2d.setStroke(originalStroke);
			}
		}

		@Override
		public Insets getBorderInsets(Component c) {
			return original.getBorderInsets(c);
		}

		@Override
		public boolean isBorderOpaque() {
			return original.isBorderOpaque();
		}

	}

	/**
	 * This bypasses the scaling override below, so the width and height are used as raw pixels.
	 */
	public void setSizeUnscaled(int width, int height) {
		super.setSize(width, height);
	}
	
	public void setSize(int width, int height) {
		// Every size set through this method, including the one in getTestFrame, passes through
		// QuaneVikLookAndFeel.scale first.
		super.setSize(QuaneVikLookAndFeel.scale(width), QuaneVikLookAndFeel.scale(height));
	}

	public static QuaneVikFrame getTestFrame(boolean debug) {

		TestBorder border = new TestBorder();

		QuaneVikFrame frame = new QuaneVikFrame();
		frame.setSize(800, 600);
		frame.setLocationRelativeTo(null);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		if (debug) {
			Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {

				// These fields hold the hovered component and its own border, so the border can be
				// put back when the pointer moves to another component.
				Border lastBorder = null;
				JComponent lastComponent = null;

				@Override
				public void eventDispatched(AWTEvent event) {
					if (event instanceof MouseEvent) {
						MouseEvent mouseEvent = (MouseEvent) event;
						if (mouseEvent.getID() == MouseEvent.MOUSE_MOVED) {
							Object source = event.getSource();
							// Further moves inside the same component are ignored, so its border
							// is not wrapped twice.
							if ((lastComponent != null) && lastComponent.equals(source)) {
								return;
							}
							if (source instanceof JComponent) {
								JComponent c = (JComponent) source;
								if (lastComponent != null) {
									lastComponent.setBorder(lastBorder);
									lastComponent.repaint();
								}
								lastComponent = c;
								lastBorder = c.getBorder();
								// One TestBorder instance is reused and rewrapped around the
								// border of each newly hovered component.
								border.setBorder(lastBorder);
								c.setBorder(border);
								c.repaint();
							} else {
								System.out.println("Unknown source " + source);
							}
						}
					}
				}
			}, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		}
		return frame;
	}

	public QuaneVikFrame() {
		super();
		initFrame();
	}

	public QuaneVikFrame(String title) {
		super(title);
		initFrame();
	}

	private void initFrame() {
		AntiAliasingEnforcer.tryToSetAllFontsAntialiased();
		System.out.println("[QuaneVikFrame] Active layout support is " + Toolkit.getDefaultToolkit().getDesktopProperty("awt.dynamicLayoutSupported"));
		// Dynamic layout makes the content lay itself out again while the window is being resized.
		Toolkit.getDefaultToolkit().setDynamicLayout(true);
		checkTitleBarHeight(this);
	}

	public static void setLnf() {
		setLnf(-1);
	}

	/**
	 * Set the LnF with the given scaling percentage. If scalingPercentage is not positive it is auto detected.
	 * 
	 * @param scalingPercentage
	 *            the percentage.
	 */
	public static void setLnf(int scalingPercentage) {
		try {
			if (!hasBeenSet) {
				System.out.println("[QuaneVikFrame] Setting LNF as it has not been set before.");
				hasBeenSet = true;
				System.out.println("[QuaneVikFrame] Setting LNF");
				try {
					Class shClass = Class.forName("utils.swing.customlaf.QuaneVikLookAndFeel");
					// A positive argument replaces the detected value; for example setLnf(150)
					// uses 150 even if detection returns 100.
					int scaling = ScalingUtil.detectScalingPercetange();
					if (scalingPercentage > 0) {
						scaling = scalingPercentage;
					}
					// The scaling is stored before the instance is created, so code that runs
					// during construction and installation reads the chosen value.
					QuaneVikLookAndFeel.setScaling(scaling);

					QuaneVikLookAndFeel instance = (QuaneVikLookAndFeel) shClass.newInstance();
					SafeLookAndFeel.setLookAndFeel(instance);

					QuaneVikLookAndFeel.setScaling(scaling);

					System.out.println("[QuaneVikFrame] Set LnF succesfully.");

					// Swing's UIDefaults looks up UI delegate classes through the "ClassLoader"
					// entry, so both tables are pointed at the loader of this class.
					UIManager.getLookAndFeelDefaults().put("ClassLoader", QuaneVikFrame.class.getClassLoader());
					UIManager.getDefaults().put("ClassLoader", QuaneVikFrame.class.getClassLoader());

					instance.postSetupPickIcons();

					System.out.println("[QuaneVikFrame] Setting the LnF UI ClassLoader done");

				} catch (Exception e) {
					e.printStackTrace();
					failedToLoad = true;
				}
			}
		} catch (Throwable e) {
			// The outer catch also takes Errors, such as linkage failures; both catch paths set
			// failedToLoad.
			e.printStackTrace();
			failedToLoad = true;
		}
	}

	public static boolean failedToLoad() {
		// Returns true only when an install was attempted and that attempt failed.
		return failedToLoad && hasBeenSet;
	}

	public static void checkTitleBarHeight(JFrame frame) {
		if (!checkedWindowHeight) {
			checkedWindowHeight = true;
			// When it is called from initFrame, pack runs before any content is added, so the
			// height is the window decorations alone; a packed height of 22 is reported as 25.
			frame.pack();
			EMPTY_WINDOW_DECORATIONS_HEIGHT = Math.max(25, frame.getSize().height);
			System.out.println("[QuaneVikFrame] Toolbar height is " + EMPTY_WINDOW_DECORATIONS_HEIGHT);
		}
	}

}
