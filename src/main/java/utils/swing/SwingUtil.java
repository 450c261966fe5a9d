package utils.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import utils.ostools.DesktopUtil;
import utils.ostools.OS;
import utils.ostools.osx.OSMac;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;

/**
 * Swing helpers added on top of the inherited valriza SwingUtil, whose setSize is used by
 * setHeight.
 */
public class SwingUtil extends valriza.swing.SwingUtil {


    public static void makeButtonBlue(JButton button) {
        SHButtonUI.makeButtonBlue(button);
    }

    /**
     * Replaces any existing border with an empty one of the same thickness on all four sides.
     */
    public static void padWithEmptyBorder(JComponent comp, int size){
        comp.setBorder(SHBorderFactory.createEmptyBorder(size, size, size, size));
    }

    /**
     * Positions the frame at the center of the screen
     */
    public static void centreFrame(JFrame frame) {

        frame.setLocationRelativeTo(null);

    }

    /**
     * Iterates over the array returned by getActionListeners, so removing listeners inside the
     * loop does not disturb the iteration.
     */
    public static void removeAllActionListeners(AbstractButton button) {
        ActionListener[] list = button.getActionListeners();
        for (ActionListener actionListener : list) {
            button.removeActionListener(actionListener);
        }
    }

    /**
     * Brings a frame or window to the front, in a cross-platform friendly way. Try to get
     * a reference to the frame, JWindow or Window first, and then call this to display it.
     */
    public static void frameToFront(RootPaneContainer rpc) {

        // Runs later on the event dispatch thread, so this returns before the window is shown. A
        // null argument does nothing.
        EventQueue.invokeLater(() -> {

            if (rpc != null) {
                if (rpc instanceof Component)
                    ((Component) rpc).setVisible(true);
                // frame method
                if (rpc instanceof Frame) {

                    Toolkit.getDefaultToolkit().getScreenSize();
                    Frame frame = (Frame) rpc;

                    // On Windows, iconify and then restore the previous state (without the iconified bit)
                    if (OS.isWindows()) {
                        // Iconifying first and then restoring the saved state helps the frame come
                        // to the front. The iconified bit is cleared so the restore does not leave
                        // it minimised. For example, a saved state of MAXIMIZED_BOTH | ICONIFIED
                        // (6 | 1 = 7) is restored as 6.
                        int extendedState = frame.getExtendedState();
                        frame.setExtendedState(Frame.ICONIFIED);
                        frame.setVisible(true);
                        if ((extendedState & Frame.ICONIFIED) == Frame.ICONIFIED)
                            extendedState ^= Frame.ICONIFIED;
                        frame.setExtendedState(extendedState);

                    } else {
                        // Outside Windows, the frame is reset to NORMAL, which also drops any
                        // maximised state.
                        frame.setExtendedState(JFrame.NORMAL);
                        frame.setVisible(true);

                    }

                    frame.toFront();
                    frame.repaint();

                }
                // window method
                else if (rpc instanceof Window) {
                    ((Window) rpc).setVisible(true);
                    ((Window) rpc).toFront();
                    ((Window) rpc).repaint();
                }

                // On Mac OS, also request that the application comes to the foreground
                if (OS.isMacOS())
                    DesktopUtil.requestForeground(true);

            }
        });
    }

    /**
     * Returns the component itself if it is a layered pane, otherwise the nearest ancestor that is
     * one. Returns null if there is none.
     */
    public static JLayeredPane getParentLayeredPane(Component component) {
        if (component == null)
            return null;
        if (component instanceof JLayeredPane)
            return (JLayeredPane) component;
        return getParentLayeredPane(component.getParent());
    }

    /**
     * Returns the component itself if it is a Frame, otherwise the nearest Frame among its
     * getParent ancestors. Returns null if there is none.
     */
    public static Frame getParentFrame(Component component) {
        if (component == null)
            return null;
        if (component instanceof Frame)
            return (Frame) component;
        return getParentFrame(component.getParent());
    }

    /**
     * Tries a direct root pane lookup first. If that returns null, it retries from the component
     * that opened the menu. A menu item steps once to its parent; a popup steps to the invoker of
     * its outermost popup.
     */
    public static JRootPane getRootPane(Component component) {

        JRootPane rootPane = SwingUtilities.getRootPane(component);
        if (rootPane == null) {

            // Walk back from a menu item or popup to the component that invoked it
            if (component instanceof JMenuItem) {
                Component parent = ((JMenuItem) component).getParent();
                component = parent;
            }

            if (component instanceof JPopupMenu) {
                JPopupMenu basePopup = getTopLevelPopup((JPopupMenu) component);
                Component invoker = basePopup.getInvoker();
                component = invoker;
            }

            rootPane = SwingUtilities.getRootPane(component);
        }

        return rootPane;
    }

    // Get the topmost popup menu in a chain of popup menus
    public static JPopupMenu getTopLevelPopup(JPopupMenu popup) {

        // Find the JPopupMenu to which the parameter belongs
        for (;;) {
            Component invoker = popup.getInvoker();
            if (!(invoker instanceof JMenuItem))
                break;
            Component parent = invoker.getParent();
            if (!(parent instanceof JPopupMenu))
                break;
            popup = (JPopupMenu) parent;
        }

        return popup;
    }

    public static RootPaneContainer getRootPaneContainer(Component c) {
        return getRootPaneContainer(c, true);
    }

    /**
     * With allowInternalFrame false, an internal frame is replaced by the container holding its
     * desktop pane. That lookup allows internal frames, so a desktop nested inside another
     * internal frame yields that internal frame.
     */
    public static RootPaneContainer getRootPaneContainer(Component c, boolean allowInternalFrame) {

        // A component that is itself a root pane container is returned directly
        if (c instanceof RootPaneContainer)
            return (RootPaneContainer) c;

        JRootPane rootPane = SwingUtil.getRootPane(c);
        if (rootPane == null)
            return null;

        RootPaneContainer rpc = (RootPaneContainer) SwingUtilities.getAncestorOfClass(RootPaneContainer.class, rootPane);

        if (allowInternalFrame)
            return rpc;

        if (rpc == null) {
            return rpc;
        }
        else if (rpc instanceof JInternalFrame) {
            JInternalFrame internalParent = (JInternalFrame) rpc;
            JDesktopPane desktopPane = internalParent.getDesktopPane();
            RootPaneContainer parent = getRootPaneContainer(desktopPane);
            return parent;  // this could be null
        }
        else {
            return rpc;
        }
    }

    public static void setHeight(JComponent c, int height) {

        Dimension dim = c.getPreferredSize();
        SwingUtil.setSize(c, dim.width, height);


    }

    /**
     * Needs at least one component. Only the preferred and minimum widths change, and each
     * component keeps its own height. For example, widths 80, 120 and 95 all become 120.
     */
    public static void setSizesToWidest(JComponent... components) {

        int width = components[0].getPreferredSize().width;
        for (int i = 1; i < components.length; i++)
            width = Math.max(width, components[i].getPreferredSize().width);

        for (JComponent component : components) {
            Dimension dim = component.getPreferredSize();
            dim.width = width;
            component.setPreferredSize(dim);
            component.setMinimumSize(dim);
        }
    }

    /**
     * An empty list does nothing. Unlike the varargs form, the whole Dimension of the widest
     * component is applied, so heights change too. On a tie, the first widest wins.
     */
    public static void setSizesToWidest(ArrayList<JComponent> components) {

        if (components.size() == 0)
            return;

        // All components share the preferred size of the widest one
        Dimension dim = components.get(0).getPreferredSize();
        for (int i = 1; i < components.size(); i++)
            if (dim.width < components.get(i).getPreferredSize().width)
                dim = components.get(i).getPreferredSize();

        for (JComponent component : components) {
            component.setPreferredSize(dim);
            component.setMinimumSize(dim);
        }
    }

    /**
     * Null or empty input does nothing. Widths are kept, and both preferred and minimum heights
     * become the tallest height.
     */
    public static void setHeightToTallest(JComponent... components) {

        if (components == null || components.length == 0)
            return;

        int height = components[0].getPreferredSize().height;

        for (int i = 1; i < components.length; i++)
            height = Math.max(height, components[i].getPreferredSize().height);

        for (JComponent component : components) {
            Dimension d = new Dimension(component.getPreferredSize().width, height);
            component.setPreferredSize(d);
            component.setMinimumSize(d);
        }
    }

    /**
     * Sets maximum rather than minimum size, so layouts cannot stretch the taller components past
     * the shortest height.
     */
    public static void setHeightToShortest(JComponent... components) {

        if (components == null || components.length == 0)
            return;

        int height = components[0].getPreferredSize().height;

        for (int i = 1; i < components.length; i++)
            height = Math.min(height, components[i].getPreferredSize().height);

        for (JComponent component : components) {
            Dimension d = new Dimension(component.getPreferredSize().width, height);
            component.setPreferredSize(d);
            component.setMaximumSize(d);
        }
    }

    /**
     * Pins the current, maximum and minimum sizes to the preferred size.
     */
    public static void fixSizeToPreferredSize(JComponent component) {
        component.setSize(component.getPreferredSize());
        component.setMaximumSize(component.getPreferredSize());
        component.setMinimumSize(component.getPreferredSize());
    }

    public static void setRenderingHints(Graphics2D g2d) {
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }



    private static final JLabel resizer = new JLabel();

    /**
     * Generates a snapshot of a button as an image. Useful for having the button in more than one place.
     * @param text What the button displays, including a valid mnemonic (e.g. "&amp;Sign In")
     * @param coloured true if the button is loaded, otherwise false (and it will be greyed out).
     */
    public static BufferedImage getButtonImage(String text, boolean coloured) {
        return getButtonImage(text, coloured, -1);
    }
    /**
     * Shared by every snapshot as the container argument to SwingUtilities.paintComponent.
     */
    private static final JPanel panel = new JPanel();

    /**
     * Generates a snapshot of a button as an image. Useful for having the button in more than one place
     *
     * @param text What the button displays, including a valid mnemonic (e.g. "&amp;Sign In")
     * @param coloured true if the button is loaded, otherwise false (and it will be greyed out).
     * @param buttonHeight fixed height of the button, or a value of zero or less for its preferred height
     */
    public static BufferedImage getButtonImage(String text, boolean coloured, int buttonHeight) {

        JButton button = new JButton();
        button.setText(text);

        if (!coloured)
            button.setEnabled(false);

        Dimension buttonSize = button.getPreferredSize();
        // A height of zero or less keeps the preferred height.
        if(buttonHeight>0)
            buttonSize.height = buttonHeight;
        button.setBounds(0,0, buttonSize.width, buttonSize.height);
        button.setSize(buttonSize);

        // On retina displays the image is rendered at double resolution
        BufferedImage result;
        // The image is twice the logical size, and the graphics are scaled by 2 so the button
        // still paints in logical coordinates. An 80x24 button gives a 160x48 image.
        if(OSMac.isOSXRetina())
            result = new BufferedImage(buttonSize.width * 2, buttonSize.height * 2, BufferedImage.TYPE_INT_ARGB);
        else
            result = new BufferedImage(buttonSize.width, buttonSize.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = result.createGraphics();
        if(OSMac.isOSXRetina())
            g2d.scale(2,2);

        // Draw the button on the image
        SwingUtilities.paintComponent(g2d, button, panel, button.getBounds());

        g2d.dispose();

        return result;
    }

    /**
     * Changes the enabled state and bounds of the component passed in, and these changes remain
     * after the call. validate and doLayout position the children at the new size before painting.
     */
    public static BufferedImage getComponentImage(JComponent component, int fixedHeight, boolean enabled) {

        component.setEnabled(enabled);
        Dimension buttonSize = component.getPreferredSize();
        if(fixedHeight>0)
            buttonSize.height = fixedHeight;

        // Lay out the component at its size before painting it
        component.setBounds(0,0, buttonSize.width, buttonSize.height);
        component.setSize(buttonSize);
        component.validate();
        component.doLayout();

        // On retina displays the image is rendered at double resolution
        BufferedImage result;
        if(OSMac.isOSXRetina())
            result = new BufferedImage(buttonSize.width * 2, buttonSize.height * 2, BufferedImage.TYPE_INT_ARGB);
        else
            result = new BufferedImage(buttonSize.width, buttonSize.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = result.createGraphics();
        if(OSMac.isOSXRetina()){
            g2d.scale(2,2);
        }

        // Draw the component on the image, painting it in place if it already has a container
        if (component.getParent() != null)
            component.paint(g2d);
        else
            SwingUtilities.paintComponent(g2d, component, panel, component.getBounds());

        g2d.dispose();

        return result;
    }

    /**
     * Returns the transform from before scaling so the caller can restore it with setTransform.
     * Halving lets a double-resolution snapshot draw at its logical size, so a 160x48 image covers
     * 80x24.
     */
    public static AffineTransform prepareForRetina(Graphics2D g) {
        AffineTransform t = g.getTransform();
        if(OSMac.isOSXRetina())
            g.scale(0.5,0.5);
        return t;
    }

    /**
     * Checks direct children only, not deeper descendants.
     */
    public static boolean containsComponent(JComponent parent, JComponent child) {
        for(Component c: parent.getComponents()){
            if(c.equals(child))
                return true;
        }
        return false;
    }

    public static Point getGlobalPosition(JFrame mainFrame) {
        return mainFrame.getLocationOnScreen();
    }

    /**
     * Modifies the Dimension passed in and returns that same object.
     */
    public static Dimension adjustedDimensionWidth(Dimension d, int width) {
        d.width = width;
        return d;
    }

    /**
     * Each component keeps its own preferred width, and only the height is matched.
     */
    public static void setHeightToPreferredSizeOf(JComponent componentToMatch, JComponent... componentsToSet) {
        int height = componentToMatch.getPreferredSize().height;
        for (JComponent component : componentsToSet)
            setHeight(component, height);
    }

    public static void setPreferredSizeNarrow(JComponent component) {
        // width of one will enable the layout to use the full width, except for any border
        component.setPreferredSize(new Dimension(1, component.getPreferredSize().height));
    }
}
