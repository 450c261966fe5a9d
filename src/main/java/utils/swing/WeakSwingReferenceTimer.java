/*
 * Runs a Swing timer that hands each tick to a listener held only through a weak reference, so the
 * timer by itself does not keep that listener reachable. When a tick finds the listener already
 * collected, the timer is stopped and dropped instead of forwarding the event.
 */
package utils.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

import javax.swing.Timer;

public class WeakSwingReferenceTimer implements ActionListener {

    private final WeakReference<ActionListener> ref;
    private Timer timer;

    public WeakSwingReferenceTimer(ActionListener listener, int delay) {
        ref = new WeakReference<>(listener);
        timer = new Timer(delay, this);
    }

    public void start(){
        timer.start();
    }

    public void stop(){
        timer.stop();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ActionListener listener = ref.get();
        if (listener == null) {
            if (timer != null) {
                timer.stop();
                timer = null;
            }
        } else {
            listener.actionPerformed(e);
        }
    }

    public void restart() {
        timer.restart();
    }
}
