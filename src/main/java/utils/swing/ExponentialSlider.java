/*
 * Runs a slide animation on a Swing Timer, calling the paint listener once per tick with
 * consecutive indices from 0 until the superclass's getPositionCount() is reached.
 */
package utils.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class ExponentialSlider extends valriza.swing.ExponentialSlider {

	private boolean die = false;

	public ExponentialSlider(double distance, boolean opening){
		this(distance, 400L, 4.0, opening);
	}

	public ExponentialSlider(double distance, long msecAt25fps, double acceleration, boolean startFast){
		this(distance, (int)msecAt25fps, acceleration, startFast);
	}

	public ExponentialSlider(double distance, int millis, double acceleration, boolean startFast){
		super(distance, millis, acceleration, startFast);
	}

	public void runAsSwingTimer(final ExponentialSlider.ExponentialPainListener listener, int sleepMS){
		runAsSwingTimer(listener, sleepMS, true);
	}

	public void runAsSwingTimer(final ExponentialSlider.ExponentialPainListener listener, int sleepMS, boolean initialDelay){
		final Timer timer = new Timer(sleepMS, null);
		// Without this, the first paint waits a full sleepMS, because a Timer's initial delay
		// defaults to its delay.
		if (!initialDelay) timer.setInitialDelay(0);
		timer.addActionListener(new ActionListener() {

			int swingTimerIndex = 0;
			@Override
			public void actionPerformed(ActionEvent e) {
				if (die){
					timer.stop();
					return;
				}
				// The index is painted before it is incremented, so with 5 positions the listener
				// sees 0 to 4 and the timer stops after the fifth tick.
				listener.paint(swingTimerIndex);
				swingTimerIndex++;
				if (swingTimerIndex == getPositionCount() || die) {
					timer.stop();
				}
			}
		});

		timer.start();
	}

	public static interface ExponentialPainListener{
		void paint(int exponential_index);
	}
}
