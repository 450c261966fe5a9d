package com.syrorio.utils.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JFrame;

import utils.swing.SwingUtil;

/**
 * A class to represent a 'full screen' frame in a cleaner manner
 *
 */
public class FullFrame extends JFrame {

    /**
     * Full screen mode without title bar or menu bar
     */
    public static final int EXCLUSIVE = 0;

    /**
     * Full screen mode ignoring decorations (title bar)
     */
    public static final int FULL = 1;

    /**
     * The frame is shown decorated
     */
    public static final int DECORATED = 2;

    /**
     * The default graphics device for this frame
     */
    private GraphicsDevice defaultDevice = null;
    /**
     * The current mode for the device
     */
    private int mode = EXCLUSIVE;

    /**
     * Create a new full screen frame with no title
     */
    public FullFrame() {
        // Defaults to exclusive mode and a visible frame.
        this("");
    }

    /**
     * Create a full screen frame with the supplied title
     *
     * @param title The frame title
     */
    public FullFrame(String title) {
        this(title, EXCLUSIVE, true);
    }

    /**
     * Create a full screen frame with the supplied title, and mode
     *
     * @param title      The frame title
     * @param mode       The mode
     * @param setVisible Whether to make the component visible or not
     */
    public FullFrame(String title, int mode, boolean setVisible) {
        // The title must go to super before setup, because setMode may show the frame.
        super(title);
        fullframe_setup(mode, setVisible);
        setBackColor(Color.black);
    }

    /**
     * Create a new full screen frame with no title, within the specified graphics configuration
     *
     * @param gc The graphics configuration
     */
    public FullFrame(GraphicsConfiguration gc) {
        this("", gc);
    }

    /**
     * Create a full screen frame with the supplied title
     *
     * @param title The frame title
     */
    public FullFrame(String title, GraphicsConfiguration gc) {
        this(title, EXCLUSIVE, gc);
    }

    /**
     * Create a full screen frame with the supplied title and mode
     *
     * @param title The frame title
     * @param mode  The mode
     */
    public FullFrame(String title, int mode, GraphicsConfiguration gc) {
        super(title, gc);
        // Constructors taking a GraphicsConfiguration always make the frame visible.
        fullframe_setup(mode, true);
        setBackColor(Color.black);
    }

    /**
     * A common setup for the different constructors
     */
    private void fullframe_setup(int mode, boolean setVisible) {
        // Closing this frame ends the whole JVM.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // Only isFullScreenCapable uses this device. Exclusive mode asks SwingUtil for the device
        // this frame is on.
        this.defaultDevice = env.getDefaultScreenDevice();
        setMode(mode, setVisible);
    }

    /**
     * Set the background colour
     *
     * @param c The colour
     */
    public void setBackColor(Color c) {
        getContentPane().setBackground(c);
        setBackground(c);
    }

    /**
     * Determine if full screen mode is supported by the default screen device
     *
     * @return True if the device may support exclusive full screen mode
     */
    public boolean isFullScreenCapable() {
        // Any Throwable, including one from a headless environment, is reported as "not capable".
        try {
            return defaultDevice.isFullScreenSupported();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Set the mode of the frame
     *
     * @param mode One of EXCLUSIVE, FULL, or DECORATED
     */
    public void setMode(int mode) {
        setMode(mode, true);
    }

    /**
     * Remembered so that DECORATED mode can release the full-screen window again.
     */
    GraphicsDevice fullScreenDevice = null;

    /**
     * Set the mode of the frame
     *
     * @param mode       One of EXCLUSIVE, FULL, or DECORATED
     * @param setVisible Whether to make this frame visible or not after changing the mode
     */
    public void setMode(int mode, boolean setVisible) {
        try {
            // Captured before the dispose calls below, so it records whether the frame was
            // displayable on entry.
            boolean isDisp = isDisplayable();
            // Stored before the switch, so getMode reports the requested mode even when FULL falls
            // back to decorated or any branch fails.
            this.mode = mode;

            switch (mode) {
                case EXCLUSIVE:
                    // For full screen exclusive
                    if (isDisp)
                        dispose();
                    try {
                        // Where full screen is supported, setFullScreenWindow shows the window
                        // itself.
                        fullScreenDevice = SwingUtil.getGraphicsDeviceFor(this);
                        if (fullScreenDevice != null) {
                            if (fullScreenDevice.isFullScreenSupported()) {
                                setUndecorated(true);
                                setResizable(false);
                                System.out.println("[FullFrame] Setting " + this + " to be full screen on " + fullScreenDevice + " / " + fullScreenDevice.getDefaultConfiguration());
                                fullScreenDevice.setFullScreenWindow(this);
                            } else {
                                System.out.println("[FullFrame] Full screen is NOT SUPPORTED on " + fullScreenDevice + " / " + fullScreenDevice.getDefaultConfiguration());
                                if (setVisible)
                                    setVisible(true);
                            }
                        } else {
                            System.out.println("[FullFrame] GraphicsDevice returned from SwingUtil was NULL");
                        }
                    } catch (Throwable t2) {
                        System.out.println("full screen mode failed " + t2);
                    }
                    break;
                case FULL:
                    // For the max screen size minus insets (taskbar, etc)
                    if (isDisp)
                        dispose();
                    try {
                        setUndecorated(true);
                        setResizable(false);
                        // The insets and the screen bounds both come from this frame's configuration.
                        // For example, a 1920x1080 screen at the origin with a 40-pixel
                        // bottom taskbar gives location (0,0) and size 1920x1040.
                        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration());
                        Rectangle screenBounds = this.getGraphicsConfiguration().getBounds();
                        setLocation(screenBounds.x + screenInsets.left, screenBounds.y + screenInsets.top);
                        setSize(new Dimension(screenBounds.width - screenInsets.left - screenInsets.right,
                                screenBounds.height - screenInsets.top - screenInsets.bottom));
                        if (setVisible)
                            setVisible(true);
                        this.mode = FULL;
                        // The break is inside the try, so only an exception falls through to
                        // DECORATED.
                        break;
                    } catch (Throwable t2) {
                        System.out.println("fake full screen mode failed " + t2);
                    }
                    // on failure, fall back to the decorated mode
                case DECORATED:
                    try {
                        // Leaves exclusive full screen before restoring the frame's decorations.
                        if (fullScreenDevice != null)
                            fullScreenDevice.setFullScreenWindow(null);

                        if (isDisp)
                            dispose();
                        setUndecorated(false);
                        if (setVisible)
                            setVisible(true);
                    } catch (Throwable t2) {
                        System.out.println("decorated mode failed " + t2);
                    }
                    // The frame is made resizable again even if the decorated setup failed.
                    setResizable(true);
                    break;
                // Unknown modes change nothing except the stored mode value.
                default:
                    break;

            }
            // Validation runs only if the frame was displayable on entry.
            if (isDisp)
                validate();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Get the current mode this frame is in
     *
     * @return The mode, either EXCLUSIVE, FULL, or DECORATED
     */
    public int getMode() {
        return this.mode;
    }
}
