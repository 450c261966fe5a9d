// Stand-in for the Sliding Layout library (aurelienribon.slidinglayout, no registry serves it): makes the tween managers
// and drives them from a Swing timer while they have tweens running.
package aurelienribon.slidinglayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Timer;

import aurelienribon.tweenengine.TweenManager;

public class SLAnimator {
	private static final List<TweenManager> managers = new CopyOnWriteArrayList<>();
	private static long last;
	private static final Timer timer = new Timer(15, e -> {
		long now = System.nanoTime();
		float delta = (now - last) / 1e9f;
		last = now;
		int running = 0;
		for (TweenManager m : managers) {
			m.update(delta);
			running += m.getRunningTweensCount();
		}
		if (running == 0) ((Timer) e.getSource()).stop();
	});

	public static TweenManager createTweenManager() {
		TweenManager m = new TweenManager();
		managers.add(m);
		return m;
	}

	static void start() {
		if (!timer.isRunning()) {
			last = System.nanoTime();
			timer.start();
		}
	}
}
