package utils.swing.dialog;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Gives focus to a component once it is showing, for components put in a dialog that is shown
 * (and blocks) straight after this call. Gives up after five seconds.
 */
public class AsyncFocusGrabber extends Thread {
    private final JComponent component;

    private AsyncFocusGrabber(JComponent component) {
        this.component = component;
        setDaemon(true);
    }

    public static void grabFor(JComponent component) {
        if (component != null) new AsyncFocusGrabber(component).start();
    }

    @Override
    public void run() {
        long until = System.currentTimeMillis() + 5000;
        try {
            while (!component.isShowing()) {
                if (System.currentTimeMillis() > until) return;
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            return;
        }
        SwingUtilities.invokeLater(component::requestFocusInWindow);
    }
}
