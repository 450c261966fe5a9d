package utils.swing;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.function.BiFunction;

import javax.swing.JComponent;

/**
 * This global class allows you to find when a mouse is a certain distance away from a component
 */
public class GlobalEventListener implements AWTEventListener {

    /**
     * LOCK guards INSTANCE, the four handler lists and map. Registration may happen on any thread
     * while events arrive on the event dispatch thread.
     */
    private final static Object LOCK = new Object();
    private static GlobalEventListener INSTANCE;
    private static final LinkedList<SwingEventListener> mouseExitedHandlers = new LinkedList<>();
    private static final LinkedList<SwingEventListener> mouseEnteredHandlers = new LinkedList<>();
    private static final LinkedList<SwingEventListener> mouseNearHandler = new LinkedList<>();
    private static final LinkedList<SwingEventListener> mousePressedAwayFromHandler = new LinkedList<>();
    /**
     * This is used as a set of the event source and all its ancestors. It is rebuilt by
     * populateMap for each event and touched only under LOCK.
     */
    private final HashMap<Container,Container> map = new HashMap<>();

    @Override
    public void eventDispatched(AWTEvent event) {
        if (event instanceof MouseEvent) {
            if (event.getID() == MouseEvent.MOUSE_PRESSED) {
                synchronized (LOCK) {
                    // Returning here skips the hierarchy walk when nobody listens.
                    if (mousePressedAwayFromHandler.size() == 0) return;
                    populateMap(event);
                    // This fires when the listened component is neither the pressed source nor one
                    // of its ancestors. Only JComponent sources can fire it, and a handler
                    // returning true is removed.
                    processHandlers(mousePressedAwayFromHandler, (handler, comp) -> {
                        if (!map.containsKey(comp)) {
                            if ((event.getSource() instanceof JComponent) && handler.mousePressedAway((JComponent) event.getSource(), comp)) {
                                return true;
                            }
                        }
                        return false;
                    });
                }

            } else if (event.getID() == MouseEvent.MOUSE_MOVED) {
                // The mouse position is read before taking the lock.
                Point pScreen = ((MouseEvent) event).getLocationOnScreen();
                synchronized (LOCK) {
                    if (mouseNearHandler.size() == 0) return;
                    processHandlers(mouseNearHandler, (handler, comp) -> {
                        if (comp.isShowing()) {
                            // the component is located on the computer screen
                            //           p.x         p.y    |          _
                            // _________ ......         ... |           |
                            // .      .                .    |           | size.height
                            // .      . *              .    |           |
                            // ________...            ..    |          _
                            //    |--- + -(size.w/2)----|
                            //         to centre of comp is component_location.x + size.width/2, component_location.y + size.height/2
                            Point component_location = comp.getLocationOnScreen();
                            Dimension size = comp.getSize();
                            int centre_x = component_location.x + size.width / 2;
                            int centre_y = component_location.y + size.height / 2;
                            // get closest dist to edge of comp
                            // if in middle: dx,dy=0, if on edge dx or dy = 0, if outside component both could from zero then Pythag
                            float dx = Math.max(Math.abs(pScreen.x - centre_x) - ((float) size.width / 2), 0);
                            float dy = Math.max(Math.abs(pScreen.y - centre_y) - ((float) size.height / 2), 0);

                            // distance is the hypotenuse
                            int dist = (int) Math.sqrt(dx * dx + dy * dy);
                            handler.mouseNear(comp, dist);
                        }
                        // never return true, the mouseNear handler is always there
                        return false;
                    });
                }

            } else if (event.getID() == MouseEvent.MOUSE_EXITED) {
                synchronized (LOCK) {
                    if (mouseExitedHandlers.size() == 0) return;
                    populateMap(event);
                    processHandlers(mouseExitedHandlers, (handler, comp) -> {
                        // Leaving a child also notifies every listened ancestor, because the
                        // ancestors are in the map too.
                        if (map.containsKey(comp)) {
                            handler.mouseExited(comp);
                        }
                        return false;
                    });
                }

            } else if (event.getID() == MouseEvent.MOUSE_ENTERED) {
                synchronized (LOCK) {
                    // An enter event also drives the exit handlers. Every listened component
                    // outside the entered one's ancestry gets mouseExited, possibly repeatedly
                    // across successive enters.
                    if (mouseExitedHandlers.size() == 0 && mouseEnteredHandlers.size() == 0) return;
                    populateMap(event);
                    processHandlers(mouseExitedHandlers, (handler, comp) -> {
                        // the entered component is not inside this one, so the mouse has left it
                        if (!map.containsKey(comp)) {
                            handler.mouseExited(comp);
                        }
                        return false;
                    });
                    processHandlers(mouseEnteredHandlers, (handler, comp) -> {
                        if (map.containsKey(comp)) {
                            handler.mouseEntered(comp);
                        }
                        return false;
                    });
                }
            }
        }
    }

    /**
     * The loop runs backwards so that removing entry i does not shift the entries still to be
     * visited.
     */
    private void processHandlers(LinkedList<SwingEventListener> handlers, BiFunction<SwingEventHandler, JComponent, Boolean> action) {
        // loop backwards to allow removing
        for (int i = handlers.size() - 1; i >= 0; i--) {
            SwingEventListener listener = handlers.get(i);

            // They threw it away, fine
            SwingEventHandler handler = listener.handlerReference.get();
            JComponent comp = listener.componentReference.get();
            // Only weak references are held. A handler with no other strong reference, such as an
            // inline lambda, can be collected and silently stop firing. A collected entry is
            // pruned the next time its list is processed.
            if (comp == null || handler == null) {
                handlers.remove(i);
                continue;
            }

            Boolean b = action.apply(handler, comp);
            if (b != null && b) handlers.remove(listener);
        }
    }

    private void populateMap(AWTEvent event) {
        // The map is cleared first so ancestors from a previous event never leak in. A
        // non-Container source leaves it empty.
        map.clear();
        // find the parents of the things the mouse is over
        Object source = event.getSource();
        try {
            if (!(source instanceof Container)) return;
            Container comp = (Container) source;
            Container inf;
            do {
                if (comp == null) return;
                inf = comp;
                map.put(comp, comp);
                comp = comp.getParent();
            } while (comp != inf); // stop if a component is its own parent

        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Registrars call this while already holding LOCK; the lock is reentrant.
     */
    private static void startup() {
        synchronized (LOCK) {
            if (INSTANCE == null) {
                INSTANCE = new GlobalEventListener();
                // The instance is registered once and never removed. The motion mask is needed for
                // MOUSE_MOVED, and the mouse mask for press, enter and exit.
                Toolkit.getDefaultToolkit().addAWTEventListener(INSTANCE, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
            }
        }
    }

    public static void registerMouseExitListener(JComponent component, SwingEventHandler handler) {
        synchronized (LOCK) {
            startup();
            // Registering the same component twice creates two entries, and each one fires.
            mouseExitedHandlers.add(new SwingEventListener(component, handler));
        }
    }

    public static void registerMouseEnterListener(JComponent component, SwingEventHandler handler) {
        synchronized (LOCK) {
            startup();
            mouseEnteredHandlers.add(new SwingEventListener(component, handler));
        }
    }

    public static void registerMouseNearListener(JComponent component, SwingEventHandler handler) {
        synchronized (LOCK) {
            startup();
            mouseNearHandler.add(new SwingEventListener(component, handler));
        }
    }

    public static void registerMousePressedAwayListener(JComponent componentClickedAwayFrom, SwingEventHandler handler) {
        synchronized (LOCK) {
            startup();
            mousePressedAwayFromHandler.add(new SwingEventListener(componentClickedAwayFrom, handler));
        }
    }


    /**
     * mousePressedAway is not overridden, so the default of false keeps the listener registered.
     */
    public static class SwingEventAdapter implements SwingEventHandler {

        @Override
        public void mouseNear(    JComponent component, int distanceInPixels) {}

        @Override
        public void mouseEntered(JComponent component) { }

        @Override
        public void mouseExited( JComponent component) { }
    }

    public interface SwingEventHandler {
        /**
         * Called when the mouse moves, with its distance from the component's edge
         */
        public void mouseNear(JComponent component, int distanceInPixels);

        /**
         * Called when the mouse enters the component or one of its children
         */
        public void mouseEntered(JComponent component);

        /**
         * Called when the mouse leaves (!) a component
         */
        public void mouseExited(JComponent component);

        /**
         * Called when the mouse is pressed and the component is NOT beneath the listened component
         * @param componentClickedOn the TOP component that was depressed on
         * @param componentClickedAwayFrom the COMPONENT WE'RE LISTENING TO (not beneath)
         * @return true to stop listening
         */
        public default boolean mousePressedAway(JComponent componentClickedOn, JComponent componentClickedAwayFrom){
            // Returning false keeps this listener registered.
            return false;
        }
    }

    /** Holds a weak reference to the component and handler listening to events */
    private static class SwingEventListener {
        private final WeakReference<JComponent> componentReference;
        private final WeakReference<SwingEventHandler> handlerReference;

        public SwingEventListener(JComponent component, SwingEventHandler handler) {
            this.componentReference = new WeakReference<>(component);
            this.handlerReference = new WeakReference<>(handler);
        }
    }
}
