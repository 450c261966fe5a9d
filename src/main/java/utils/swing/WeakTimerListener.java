package utils.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

import javax.swing.Timer;

/**
 * Holds the timer's listener weakly, so the timer does not keep it reachable. Once it has been
 * collected the ticks do nothing, and with stopTimer the timer that fires is stopped.
 */
public class WeakTimerListener implements ActionListener {

    private final WeakReference<ActionListener> ref;
    private final boolean stopTimer;

    public WeakTimerListener(ActionListener listener, boolean stopTimer) {
        this.ref = new WeakReference<>(listener);
        this.stopTimer = stopTimer;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ActionListener listener = ref.get();
        if (listener != null) {
            listener.actionPerformed(e);
        } else if (stopTimer && e.getSource() instanceof Timer) {
            ((Timer) e.getSource()).stop();
        }
    }
}
