/*
 * Shows a dialog inside an existing window instead of as a new window: a JInternalFrame sits in a
 * JDesktopPane overlay, which setVisible(true) adds to the source root pane's layered pane at
 * MODAL_LAYER and setVisible(false) removes again. The constructor builds both panes, init or
 * initAndPack configures the frame and puts it in the overlay, and setVisible shows or hides the
 * overlay, so callers fill getContentPane() and call init before showing. A static registry
 * guarded by glass_LOCK makes showing a dialog hide the one shown before it. Modal dialogs swallow
 * keys aimed at the rest of the window through a counted KeyEventDispatcher and, when asked to
 * block, keep the caller inside setVisible until the dialog is hidden.
 */
package utils.swing.dialog.glassdialog;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.MenuComponent;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import utils.swing.customlaf.SHInternalFrameUI;

public class GlassDialog {

    /**
     * Monitor held while setVisible reads and replaces currentlyShowingGlassDialog.
     */
    public static Object glass_LOCK = new Object();
    /**
     * Dialog most recently shown through setVisible(true); it is hidden when another dialog is
     * shown, and reset to null only when this same dialog is hidden.
     */
    public static GlassDialog currentlyShowingGlassDialog = null;

    /**
     * Window whose layered pane hosts the overlay and whose content pane gives the size used for
     * centering and is painted underneath the tint.
     */
    protected RootPaneContainer src_rootPane = null;

    /**
     * Decides whether showing installs key blocking and whether the caller may be made to wait;
     * setModal changes it only while the overlay is not in a layered pane.
     */
    private boolean modal = false;

    private boolean centerOnScreen = true;
    private boolean keepCentered = true;

    private String dialogTitle = "";

    /**
     * Pushed into the frame's UI only when that UI is an SHInternalFrameUI.
     */
    protected boolean showDecoration = true;

    /**
     * Overlay added to the layered pane; its visibility is what isVisible reports and what the
     * blocking loops poll.
     */
    protected JDesktopPane desktopPane;
    protected JInternalFrame internalFrame;

    public JInternalFrame getInternalFrame() {
        return internalFrame;
    }

    /**
     * Component that setFocus asks to take focus; while null, no focus request is made.
     */
    protected JComponent focusComponent = null;

    /**
     * Builds the overlay and the frame but does not add them to the root pane; a null rootPane
     * only prints a stack trace here, and w and h become the frame's initial size at (0, 0).
     */
    public GlassDialog(RootPaneContainer rootPane, int w, int h, boolean modal,
            final boolean makeVisible, boolean tint) {
        this.src_rootPane = rootPane;

        if (src_rootPane == null) {
            new Exception("GlassDialog Null Rootpane").printStackTrace();
        }

        this.modal = modal;

        // Only a root pane that is itself a Component gets the listener that re-centres the frame
        // when the content pane is resized.
        if (rootPane instanceof Component) {
            rootPane.getContentPane().addComponentListener(
                    new ResizeListener());
        }

        // isOpaque follows tint so that a non-tinted overlay lets Swing paint what lies below it;
        // paint draws the root's content pane first so that the translucent background is laid
        // over the window contents.
        desktopPane = new JDesktopPane() {
            public boolean isOpaque() {
                return tint;
            }

            public void paint(Graphics g) {
                src_rootPane.getContentPane().paint(g);
                super.paint(g);
            }
        };

        if (tint) {
            desktopPane.setOpaque(true);
            // Gray at alpha 30 out of 255 lightly dims the window behind the dialog.
            desktopPane.setBackground(new Color(100, 100, 100, 30));
        } else {
            desktopPane.setOpaque(false);
        }

        // Any mouse listener makes the overlay the target of mouse events over its area, so clicks
        // don't reach the content below; BlockMouse itself only logs.
        if (modal) {
            desktopPane.addMouseListener(blockMouse);
        }

        internalFrame = new JInternalFrame();

        // Applies the default decoration setting to a custom frame UI straight away.
        setShowDecoration(showDecoration);

        internalFrame.setBounds(0, 0, w, h);

        // init(false) only configures the frame and puts it in the overlay, without packing; the
        // overlay still joins the window only in setVisible(true).
        if (makeVisible) {
            init(false);
        }
    }

    public void repaint() {
        internalFrame.repaint();
    }

    /**
     * Stores the component for later setFocus calls and also requests focus once on a later
     * event-dispatch pass, after pending layout.
     */
    public void setFocusComponent(JComponent focusComponent) {
        this.focusComponent = focusComponent;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (focusComponent != null)
                    focusComponent.requestFocusInWindow();
            }
        });
    }

    /**
     * b enables centering in init, and re-centering on resize needs both flags; setVisible(true)
     * re-centres regardless of either flag.
     */
    public void setCenterOnScreen(boolean b, boolean keepCentered) {
        this.centerOnScreen = b;
        this.keepCentered = keepCentered;
    }

    protected boolean showDecoration() {
        return showDecoration;
    }

    public void setShowDecoration(boolean showDecoration) {
        this.showDecoration = showDecoration;

        // A frame UI other than SHInternalFrameUI throws ClassCastException, which is ignored, so
        // in that case only the flag changes.
        try {
            ((SHInternalFrameUI) internalFrame.getUI())
                    .setDecorated(showDecoration());
        } catch (ClassCastException e) {
        }

    }

    public String getTitle() {
        return dialogTitle;
    }

    public void setResizeable(boolean resize) {
        internalFrame.setResizable(resize);
    }

    public void initAndPack() {
        init(true);
    }

    /**
     * Exceptions from pack are swallowed, leaving the frame at its previous size.
     */
    public void pack() {
        try {
            internalFrame.pack();
        } catch (Exception e) {
        }
    }

    public int getWidth() {
        return internalFrame.getBounds().width;
    }

    public void setHeight(int height) {
        internalFrame.setSize(internalFrame.getWidth(), height);
    }

    public void setWidth(int width) {
        internalFrame.setSize(width, internalFrame.getHeight());
    }

    public void setSize(int width, int height) {
        internalFrame.setSize(width, height);
    }

    public int getHeight() {
        return internalFrame.getBounds().height;
    }

    public void setLocation(int x, int y) {
        internalFrame.setLocation(x, y);
    }

    public void setBounds(int x, int y, int w, int h) {
        internalFrame.setBounds(x, y, w, h);
    }

    /**
     * Hides the close and iconify controls, shows the frame within the overlay and selects it.
     * When pack is true it sizes the frame to its content with a minimum size. It then schedules
     * centering if that is enabled, and finally gives the content pane a one-cell GridLayout so
     * that content added later fills the frame.
     */
    public void init(boolean pack) {
        internalFrame.setClosable(false);
        internalFrame.setIconifiable(false);
        internalFrame.setFrameIcon(null);
        internalFrame.setVisible(true);
        internalFrame.setOpaque(false);
        try {
            internalFrame.setTitle(getTitle());
        } catch (Exception e) {
        }

        desktopPane.add(internalFrame);

        try {
            internalFrame.setSelected(true);
        } catch (Exception exc) {
        }

        if (pack) {
            try {
                internalFrame.pack();
                Rectangle r = internalFrame.getBounds();
                // A packed size of 200x100 at (0, 0) becomes 300x130 from the minimums; x minus 25
                // and width plus 50 then widen it to 350 about the same centre, and the negative x
                // is clamped to 0, giving (0, 0, 350, 130).
                if (r.width < 300) {
                    r.width = 300;
                }
                if (r.height < 130) {
                    r.height = 130;
                }
                r.x -= 25;
                r.width += 50;
                if (r.x < 0) {
                    r.x = 0;
                }
                if (r.y < 0) {
                    r.y = 0;
                }
                internalFrame.setBounds(r);
            } catch (Exception e) {
            }

        }

        // Centering itself runs later on the event thread; errors raised while scheduling it are
        // ignored.
        if (centerOnScreen) {
            try {
                updateBoundsForCenteredOnScreen();
            } catch (Exception e) {
            }
        }

        // Replaces the layout after packing, so a caller that wants another layout must set it
        // after init.
        internalFrame.getContentPane().setLayout(new GridLayout(1, 1));
    }

    /**
     * Deferred with invokeLater so it reads the frame and window sizes after pending layout. It
     * centres within the root's content pane, not the screen: a 350x130 frame over a 640x480
     * content pane lands at (145, 175). The overlay is also stretched to cover the whole layered
     * pane.
     */
    protected void updateBoundsForCenteredOnScreen() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Rectangle r = internalFrame.getBounds();
                Rectangle s = src_rootPane.getContentPane().getBounds();

                int wo2 = r.width / 2;
                int ho2 = r.height / 2;

                internalFrame.setBounds(new Rectangle(s.width / 2 - wo2,
                        s.height / 2 - ho2, r.width, r.height));

                desktopPane.setBounds(src_rootPane.getLayeredPane().getBounds());

                ((Component) src_rootPane).repaint();
            }
        });
    }

    public Container getContentPane() {
        return internalFrame.getContentPane();
    }

    public void setFrameIcon(Icon icon) {
        internalFrame.setFrameIcon(icon);
    }

    /**
     * Reports the overlay rather than the frame, because setVisible toggles only the overlay.
     */
    public boolean isVisible() {
        return desktopPane.isVisible();
    }

    /**
     * Ignored while the overlay has a parent: hiding calls block(false) only when modal, so
     * switching modal while the dialog is shown would leave the block count unbalanced.
     */
    public void setModal(boolean modal) {
        if (desktopPane.getParent() == null) {
            this.modal = modal;
        }
    }

    public void setTitle(String title) {
        this.dialogTitle = title;
        if (internalFrame != null) {
            internalFrame.setTitle(title);
        }
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * True only during the hide path; a nested setVisible call on this dialog then only sets the
     * overlay's visibility and returns before the registry, blocking and waiting logic.
     */
    boolean ignoreVis = false;

    /**
     * Monitor that threads held in setVisible or in EventThread wait on; hiding a modal dialog
     * calls notifyAll on it.
     */
    Object notifier = new Object();

    private boolean DEBUG = false;

    /**
     * Shows with blocking, so for a modal dialog this call doesn't return until the dialog is
     * hidden.
     */
    public void setVisible(boolean vis) {
        setVisible(vis, true);
    }

    /**
     * Hides the registered dialog, if there is one; any Throwable is swallowed.
     */
    public static void clearAllGlassDialogs() {
        try {
            if (currentlyShowingGlassDialog != null) {

                System.out
                        .println("[GlassDialog] Removing old glass dialog");
                currentlyShowingGlassDialog.setVisible(false);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Called off the event dispatch thread, it also schedules itself on that thread; it then asks
     * for focus both with requestFocusInWindow and with grabFocus, and ignores any exception.
     */
    public void setFocus() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setFocus();
                }
            });
        }
        try {
            if (focusComponent != null)
                focusComponent.requestFocusInWindow();
            if (focusComponent != null)
                focusComponent.grabFocus();
        } catch (Exception exc1) {
        }
    }

    /**
     * Showing schedules centering, shows the overlay, hides any other registered dialog, counts a
     * key block if modal, adds the overlay, sets focus and registers this dialog. Hiding
     * unregisters it, removes the overlay and undoes the key block. Both paths then select the
     * frame and repaint later. A modal hide wakes any waiters; a modal show with block waits until
     * the dialog is hidden, while block false hands the waiting to a new EventThread and returns.
     */
    public void setVisible(boolean isVisible, boolean block) {
        if (isVisible) {
            updateBoundsForCenteredOnScreen();
        }
      

        if (DEBUG) {
            System.out.println("GlassDialog: setting super visible");
        }

        // Done before the ignoreVis check, so even a nested call changes what isVisible reports.
        desktopPane.setVisible(isVisible);
        if (DEBUG) {
            System.out.println("GlassDialog: set super visible");
        }

        if (ignoreVis) {
            if (DEBUG) {
                System.out.println("GlassDialog: ignoring visible");
            }
            return;
        }

        if (isVisible) {
            synchronized (glass_LOCK) {
                // The other dialog is hidden while this thread holds glass_LOCK; its own
                // setVisible(false) takes the same monitor, which Java lets the holding thread
                // take again.
                if (currentlyShowingGlassDialog != null
                        && currentlyShowingGlassDialog != this) {
                    try {

                        currentlyShowingGlassDialog.setVisible(false);
                    } catch (Throwable t) {

                    }
                }

            }
            // Counted; the matching block(false) happens in the hide path.
            if (modal) {
                block(true);
            }

            // Only warns; the overlay still goes into the internal frame's layered pane.
            if (src_rootPane instanceof JInternalFrame) {
                new Exception(
                        "***WARNING*** GlassDialog being used on JInternalFrame, incorrect RPC being passed in?")
                        .printStackTrace();
            }

            JLayeredPane layeredPane = src_rootPane.getLayeredPane();
            // MODAL_LAYER sits above the default and palette layers, so the overlay covers the
            // window contents.
            layeredPane.add(desktopPane, JLayeredPane.MODAL_LAYER);
            setFocus();

            // Registered after the overlay is added; the hide path clears this only if it still
            // points at this dialog.
            currentlyShowingGlassDialog = this;
        } else {
            // Marks re-entry while the overlay is being removed.
            ignoreVis = true;
            synchronized (glass_LOCK) {
                if (currentlyShowingGlassDialog == this) {
                    currentlyShowingGlassDialog = null;
                }

            }
            JLayeredPane layeredPane = src_rootPane.getLayeredPane();
            layeredPane.remove(desktopPane);
            layeredPane.repaint();
            ignoreVis = false;
            // isBlocked prevents a block(false) when no block is outstanding.
            if (modal && isBlocked()) {
                block(false);
            }
        }
        try {
            internalFrame.setSelected(true);
        } catch (Exception exc) {
        }

        if (isVisible) {
            setFocus();
        }
            SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                    desktopPane.repaint();
                }
            });
            // Only modal dialogs make callers wait, so only a modal hide wakes them; they then
            // recheck isVisible, which is already false at this point.
            if (modal) {
                if (!isVisible) {
                    synchronized (notifier) {
                        notifier.notifyAll();
                    }
                }
            if (isVisible) {
                if (block) {
                    //	block here
                    if (SwingUtilities.isEventDispatchThread()) {
                        //	don't block and instead call some of the
                        //	AWT stuff to avoid non-responding apps
                        EventQueue theQueue = desktopPane.getToolkit()
                                .getSystemEventQueue();

                        // Nested event loop: this pulls and dispatches events itself until an
                        // event handler, such as a button calling setVisible(false), hides the
                        // overlay, and only then does the outer setVisible return.
                        int consecutiveInterrupts = 0;
                        while (isVisible()) {
                            try {
                                AWTEvent event = theQueue.getNextEvent();
                                Object src = event.getSource();
                                // ActiveEvents, such as invokeLater runnables, run themselves;
                                // other events go to their Component or MenuComponent source, as
                                // the event queue would send them.
                                if (event instanceof ActiveEvent) {
                                    ((ActiveEvent) event).dispatch();
                                } else if (src instanceof Component) {
                                    ((Component) src).dispatchEvent(event);
                                } else if (src instanceof MenuComponent) {
                                    ((MenuComponent) src).dispatchEvent(event);
                                } else {
                                    System.err
                                            .println("unable to dispatch event: "
                                                    + event);
                                }
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                                consecutiveInterrupts++;
                                try {
                                    Thread.sleep(50);
                                } catch (Exception exc) {
                                }
                                // After the tenth InterruptedException, each followed by a 50 ms
                                // pause, it stops waiting and returns even if the dialog is still
                                // shown.
                                if (consecutiveInterrupts == 10) {
                                    e1.printStackTrace();
                                    return;
                                }
                            }
                        }

                    } else {
                        // Off the event thread the caller sleeps on notifier. Checking isVisible
                        // while holding that monitor means a hide, which clears the overlay before
                        // its notifyAll, can't slip in between the check and the wait.
                        int consecutiveErrors = 0;

                        while (isVisible()) {
                            synchronized (notifier) {
                                try {
                                    if (isVisible())
                                        notifier.wait();
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                    consecutiveErrors++;
                                    try {
                                        Thread.sleep(50);
                                    } catch (Exception exc) {
                                    }
                                    if (consecutiveErrors == 10) {
                                        e2.printStackTrace();
                                        return;
                                    }
                                }
                            }
                        }

                    }

                } else {
                    // Non-blocking show: the waiting moves to a new thread and this call returns
                    // right away.
                    EventThread th = new EventThread();
                    th.start();
                }
            }
        }

    }

    /**
     * Started by setVisible when block is false; it is not the event dispatch thread, so it waits
     * on notifier until the dialog is hidden and then ends.
     */
    class EventThread extends Thread {
        public void run() {
            if (SwingUtilities.isEventDispatchThread()) {
                //	don't block and instead call some of the
                //	AWT stuff to avoid non-responding apps
                EventQueue theQueue = desktopPane.getToolkit()
                        .getSystemEventQueue();

                int consecutiveInterrupts = 0;
                while (isVisible()) {
                    try {
                        AWTEvent event = theQueue.getNextEvent();
                        Object src = event.getSource();
                        if (event instanceof ActiveEvent) {
                            ((ActiveEvent) event).dispatch();
                        } else if (src instanceof Component) {
                            ((Component) src).dispatchEvent(event);
                        } else if (src instanceof MenuComponent) {
                            ((MenuComponent) src).dispatchEvent(event);
                        } else {
                            System.err
                                    .println("unable to dispatch event: "
                                            + event);
                        }
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                        consecutiveInterrupts++;
                        try {
                            Thread.sleep(50);
                        } catch (Exception exc) {
                        }
                        if (consecutiveInterrupts == 10) {
                            e1.printStackTrace();
                            return;
                        }
                    }
                }

            } else {
                int consecutiveInterrupts = 0;
                while (isVisible()) {
                    synchronized (notifier) {
                        try {
                            if (isVisible())
                                notifier.wait();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            consecutiveInterrupts++;
                            try {
                                Thread.sleep(50);
                            } catch (Exception exc1) {
                            }
                            if (consecutiveInterrupts == 10) {
                                e2.printStackTrace();
                                return;
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Reference-counted: the first block(true) installs blockKeys and the block(false) that brings
     * the count back to zero removes it. Two block(true) calls followed by one block(false) leave
     * a count of 1, with keys still blocked.
     */
    public void block(boolean block) {
        if (block) {
            if (blockCount == 0) {
                FocusManager.getCurrentManager().addKeyEventDispatcher(
                        blockKeys);
            }
            blockCount++;
        } else {
            blockCount--;

            if (blockCount == 0) {
                FocusManager.getCurrentManager().removeKeyEventDispatcher(
                        blockKeys);
            }
        }
    }

    /**
     * Number of outstanding block(true) calls.
     */
    private int blockCount = 0;

    private BlockMouse blockMouse = new BlockMouse();

    private BlockKeys blockKeys = new BlockKeys();

    public boolean isBlocked() {
        return blockCount > 0;
    }

    /**
     * Swallows key events whose source lies in the same top-level window as the overlay but
     * outside it, so components elsewhere in that window can't take input. Returning true stops
     * further dispatch; keys inside the dialog, or in other windows, pass through.
     */
    private class BlockKeys implements KeyEventDispatcher {
        public boolean dispatchKeyEvent(KeyEvent ev) {
            Component source = ev.getComponent();
            Component parentSource = SwingUtilities.getRoot(source);
            Component parentDesktop = SwingUtilities.getRoot(desktopPane);
            if (source != null
					&& !SwingUtilities.isDescendingFrom(
							source, desktopPane)
					&& parentSource == parentDesktop) {

                System.out.println("[GlassDialog] Consume event from " + source);
                ev.consume();
				return true;
            } else
				return false;
		}
    }

    /**
     * Its handler only logs; the blocking comes from registering it on the overlay.
     */
    private class BlockMouse extends MouseAdapter {
        public void mouseClicked(MouseEvent ev) {
            System.out
                    .println("[GlassDialog] Modal dialog consumed mouse event.");
        }
    }

    /**
     * Demo: a blue content pane holds a field and a button that a tinted, modal 450x450 dialog
     * should cover, and the dialog holds a 3x3 grid with a combo box in the middle. The layout is
     * set after construction because makeVisible runs init, which installs a one-cell GridLayout.
     */
    public static void main(String[] args) throws Exception {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setBounds(0, 0, 640, 480);
        JPanel colory = new JPanel();
        colory.setBackground(Color.BLUE);
        colory.setLayout(new FlowLayout(FlowLayout.RIGHT));
        colory.add(new JTextField("THIS SHOULD BE BLOCKED"));
        colory.add(new JButton("THIS TOO"));

        frame.setContentPane(colory);
        frame.setVisible(true);
        GlassDialog gd = new GlassDialog(frame, 450, 450, true, true, true);

        JComboBox jComboBox = new JComboBox(new String[] {
                "A", "B", "C"});
        gd.getContentPane().setLayout(new GridLayout(3, 3));
        gd.getContentPane().add(new JPanel());

        gd.getContentPane().add(new JPanel());

        gd.getContentPane().add(new JPanel());

        gd.getContentPane().add(new JPanel());

        gd.getContentPane().add(jComboBox);

        gd.getContentPane().add(new JPanel());

        gd.getContentPane().add(new JPanel());

        gd.getContentPane().add(new JPanel());

        gd.getContentPane().add(new JPanel());

        frame.repaint();

        Thread.sleep(1 * 1000);
        gd.setTitle("TEST TITLE");

        System.out.println("Making glass dialog visible");
        // Called from the main thread, so for this modal dialog it waits on notifier until
        // something hides the dialog.
        gd.setVisible(true);
        Thread.sleep(6000);
        System.out.println("Making glass dialog visible");
        gd.setVisible(false);
    }

    /**
     * Re-centres the frame when the content pane it listens to changes size, provided both
     * centering flags are set.
     */
    class ResizeListener implements ComponentListener {

        public void componentHidden(ComponentEvent e) {
        }

        public void componentMoved(ComponentEvent e) {
        }

        public void componentResized(ComponentEvent e) {
            if (centerOnScreen && keepCentered) {
                try {
                    updateBoundsForCenteredOnScreen();
                    ((Component) src_rootPane).repaint();
                } catch (Exception exc) {
                }
            }
        }

        public void componentShown(ComponentEvent e) {
        }
    }
}
