package utils.swing.mouse;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.ScheduledFuture;

import utils.swing.SwingThreadPools;

/**
 * A mouse adapter which passes clicks on immediately and handles mouse
 * releases on the UI thread pool after a 30ms delay.
 *
 */
public abstract class SafeMouseAdapter extends MouseAdapter {

    private ScheduledFuture<?> handleMousePressedTask;

    public abstract void safeMouseReleased(MouseEvent e);

    public abstract void safeMouseClicked(MouseEvent e);

    /**
     * Translate mouseClicked(mouseEvent)
     *
     * @param e The event
     */
    @Override
    public final void mouseClicked(final MouseEvent e) {
        if (handleMousePressedTask != null) {
            // Mouse clicked event arrives before the delayed task, so cancel
            // the task and clear our reference
            handleMousePressedTask.cancel(false);
            handleMousePressedTask = null;
        }
        // Clicks are passed on at once, on the calling thread.
        safeMouseClicked(e);
    }
    
    /**
     * Translate mouseReleased(mouseEvent)
     *
     * @param e The event
     */
    @Override
    public final void mouseReleased(final MouseEvent e) {
        // Release handling is deferred 30 ms onto UI_THREAD_POOL. The captured event is handed to
        // safeMouseReleased unchanged.
        handleMousePressedTask = SwingThreadPools.UI_THREAD_POOL.runAfterMillisecondsDelay(() -> {
            safeMouseReleased(e);
            handleMousePressedTask = null;
        }, 30L);
    }
}
