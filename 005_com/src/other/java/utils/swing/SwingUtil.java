package utils.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import utils.ostools.DesktopUtil;
import utils.ostools.OS;
import utils.ostools.osx.OSMac;

/**
 * Extends the general SwingUtil. setWidth(JComponent, int) and setSize come from the superclass.
 */
public class SwingUtil extends valriza.swing.SwingUtil {
    public static void centreFrame(JFrame frame) {
        frame.setLocationRelativeTo(null);
    }

    public static void frameToFront(RootPaneContainer rpc) {
        // Runs later on the event thread, so the frame is not yet raised when this method returns.
        EventQueue.invokeLater(() -> {
            if (rpc != null) {
                if (rpc instanceof Component) {
                    ((Component) rpc).setVisible(true);
                }
                if (rpc instanceof Frame) {
                    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                    Frame frame = (Frame) rpc;
                    if (OS.isWindows()) {
                        int state = frame.getExtendedState();
                        // Iconifying first and then restoring the saved state forces a real state
                        // change. The saved state keeps any maximized bits.
                        frame.setExtendedState(java.awt.Frame.ICONIFIED);
                        frame.setVisible(true);
                        // The test must come first: XOR on its own would set the bit if it were
                        // clear. For example, 7 (MAXIMIZED_BOTH 6 | ICONIFIED 1) becomes 6.
                        if ((state & java.awt.Frame.ICONIFIED) == java.awt.Frame.ICONIFIED) {
                            state ^= java.awt.Frame.ICONIFIED; // unset the iconified bit of state
                        }
                        frame.setExtendedState(state);
                    } else {
                        // Outside Windows this also drops any maximized state.
                        frame.setExtendedState(java.awt.Frame.NORMAL);
                        frame.setVisible(true);
                    }
                    frame.toFront();
                    frame.repaint();
                } else if (rpc instanceof Window) {
                    ((Window) rpc).setVisible(true);
                    ((Window) rpc).toFront();
                    ((Window) rpc).repaint();
                }
                if (OS.isMacOS()) {
                    DesktopUtil.requestForeground(true);
                }
            }
        });
    }

    /**
     * Find the parent frame going *up* the component hierarchy
     * @return the frame, or null
     */
    public static Frame getParentFrame(Component component) {
        if (component == null) return null;
        // A Frame passed in is returned as is. A window's parent is its owner, so a component in
        // an owned dialog resolves to the owning frame.
        if (component instanceof Frame) return (Frame)component;
        return getParentFrame(component.getParent());
    }

    /**
     * Get the root pane for the component. This also handles JMenus and JMenuItems which do not
     * seem to have root panes unless they are being displayed.
     * @return the root pane, or null
     */
    public static JRootPane getRootPane(Component component) {
        JRootPane rp = SwingUtilities.getRootPane(component);
        // Menu items have no root pane while hidden. Step to their popup, then to the invoker of
        // the outermost popup, e.g. a JMenu in the menu bar.
        if (rp == null) {
            // try to get a root pane from the menu component
            if (component instanceof JMenuItem) component = component.getParent();
            if (component instanceof JPopupMenu) {
                component = getTopLevelPopup((JPopupMenu) component).getInvoker();
            }
            rp = SwingUtilities.getRootPane(component);
        }
        return rp;
    }

    /**
     * Gets the root popup menu from a submenu item
     * @param popup the popup menu, usually the submenu, which might need to be tested
     * @return the root popup if found, or the original popup if not
     */
    public static JPopupMenu getTopLevelPopup(JPopupMenu popup) {
        Object o = popup.getInvoker();
        // Climbs while each invoker is a menu whose parent is a popup. The loop stops at a menu
        // bar or at a non-menu invoker.
        while (o instanceof JMenuItem) {
            // step up the chain
            Container p = ((Component) o).getParent();
            if (p instanceof JPopupMenu) {
                popup = (JPopupMenu) p;
                o = popup.getInvoker();
            } else {
                // so that we can still call it on a JMenu in a frame
                break;
            }
        }
        return popup;
    }
    /**
     * Delegates to the other method
     */
    public static RootPaneContainer getRootPaneContainer(Component c) {
        return getRootPaneContainer(c, true);
    }
    /**
     * Get the RootPaneContainer (typically a JFrame or JDialog) for this component.
     * If the container found is a JInternalFrame and internal frames are not allowed,
     * looks for the RootPaneContainer holding its desktop pane instead.
     * @param allowInternalFrame whether it could be a JInternalFrame rather than a containing RootPaneContainer
     * @return the RootPaneContainer, or null
     */
    public static RootPaneContainer getRootPaneContainer(Component c, boolean allowInternalFrame) {
        // A RootPaneContainer passed in is returned even when it is a JInternalFrame and
        // allowInternalFrame is false.
        if (c instanceof RootPaneContainer) {
            return (RootPaneContainer) c;
        } else {
            JRootPane rp = getRootPane(c);
            if (rp == null) return null;
            // Searches strictly above the root pane, which finds its own container.
            RootPaneContainer rpc = (RootPaneContainer) SwingUtilities.getAncestorOfClass(RootPaneContainer.class, rp);
            // if we don't mind whether it's a JIF, return it
            if (allowInternalFrame) return rpc;
            // it could be a JInternalFrame
            if (rpc == null) return rpc;
            if (rpc instanceof JInternalFrame) {
                // This lookup allows internal frames. An internal frame with no desktop pane gives
                // null, since a null component has no root pane.
                return getRootPaneContainer(((JInternalFrame) rpc).getDesktopPane());
            }
            // if we get here, it's not a JIF
            return rpc;
        }
    }



    /**
     * Sets all of the given components to the same width
     */

    public static void setWidth(int w, JComponent ... c) {
        for (JComponent component : c) setWidth(component, w);
    }

    /**
     * Keeps the preferred width and replaces only the height.
     */
    public static void setHeight(JComponent c, int h) {
        Dimension dim = c.getPreferredSize();
        setSize(c, dim.width, h);
    }

    /**
     * Sets all of the components specified to have the maximum width
     * @param c components, all of which will have their preferred and minimum widths set to the same, which will be the maximum
     */
    public static void setSizesToWidest(JComponent... c) {
        // Needs at least one component; an empty array throws ArrayIndexOutOfBoundsException.
        int w = c[0].getPreferredSize().width;
        for (int i = 1; i < c.length; i++) {
            w = Math.max(w, c[i].getPreferredSize().width);
        }
        for (JComponent component : c) {
            // Each component keeps its own preferred height. For example, 80x20 and 120x25 become
            // 120x20 and 120x25.
            Dimension d = component.getPreferredSize();
            d.width = w;
            component.setPreferredSize(d);
            component.setMinimumSize(d);
        }
    }

    /**
     * Sets all of the components in the list specified to the preferred size of the widest one
     * @param c a list of components, all of which will have their preferred and minimum sizes set to that size
     */
    public static void setSizesToWidest(ArrayList<JComponent> c) {
        if (c.size() == 0) return;
        // Unlike the array version, this copies the widest component's whole size, so heights
        // match too. On ties the first widest wins.
        Dimension d = c.get(0).getPreferredSize();
        for (int i = 1; i < c.size(); i++) {
            if (d.width < c.get(i).getPreferredSize().width) d = c.get(i).getPreferredSize();
        }
        for (JComponent component : c) {
            component.setPreferredSize(d);
            component.setMinimumSize(d);
        }
    }

    public static void setRenderingHints(Graphics2D g2d) {
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }

    private static final JLabel resizer = new JLabel();
    private static final JPanel panel = new JPanel();

    public static BufferedImage getButtonImage(String text, boolean enabled, int height) {
        JButton button = new JButton();
        button.setText(text);
        if (!enabled) {
            button.setEnabled(false);
        }
        Dimension size = button.getPreferredSize();
        // A height of zero or less keeps the button's preferred height.
        if (height > 0) {
            size.height = height;
        }
        button.setBounds(0, 0, size.width, size.height);
        button.setSize(size);
        BufferedImage buttonImg;
        // On Retina the pixel buffer is doubled and drawn at 2x, e.g. an 80x24 button gives a
        // 160x48 image. Draw it after prepareForRetina to get logical size.
        if (OSMac.isOSXRetina()) {
            buttonImg = new BufferedImage(size.width * 2, size.height * 2, BufferedImage.TYPE_INT_ARGB);
        } else {
            buttonImg = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
        }
        Graphics2D g = buttonImg.createGraphics();
        if (OSMac.isOSXRetina()) {
            g.scale(2, 2);
        }
        // The button is painted through the shared static panel, so every call reuses the same
        // container.
        SwingUtilities.paintComponent(g, button, panel, button.getBounds());
        g.dispose();
        return buttonImg;
    }

    /**
     * Change the scaling for the HiDPI display and return a copy of AffineTransform so that it can be restored for this Graphics2D
     * @return the transform before scaling
     */
    public static AffineTransform prepareForRetina(Graphics2D g) {
        // Pass the returned transform to setTransform to undo the halving.
        AffineTransform t = g.getTransform();
        if (OSMac.isOSXRetina()) {
            g.scale(0.5, 0.5);
        }
        return t;
    }

    public static boolean isReallyHeadless() {
        if (GraphicsEnvironment.isHeadless()) return true;
        else {
            try {
                GraphicsDevice devs[] =  GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
                // A non-headless environment with no screen devices also counts as headless.
                return (devs==null || devs.length == 0);
            } catch (HeadlessException e) {
                e.printStackTrace();
                // A HeadlessException here is also treated as headless.
                return true;
            }
        }
    }
}
