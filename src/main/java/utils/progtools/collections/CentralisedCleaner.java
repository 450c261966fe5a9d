package utils.progtools.collections;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * One daemon thread that runs the cleanup of every registered TimeoutMap once a second, used in
 * place of a repeat action per map. Maps are held weakly, so unused maps drop out.
 */
public class CentralisedCleaner {
	private static final ArrayList<WeakReference<TimeoutMap<?, ?>>> maps = new ArrayList<>();
	private static Thread thread = null;

	public static void addToCentralCleanup(TimeoutMap<?, ?> map) {
		synchronized (maps) {
			maps.add(new WeakReference<TimeoutMap<?, ?>>(map));
			if (thread == null) {
				thread = new Thread("TimeoutMap-CentralisedCleaner") {
					@Override
					public void run() {
						cleanLoop();
					}
				};
				thread.setDaemon(true);
				thread.start();
			}
		}
	}

	public static void removeFromCentralCleanup(TimeoutMap<?, ?> map) {
		synchronized (maps) {
			maps.removeIf(ref -> ref.get() == null || ref.get() == map);
		}
	}

	private static void cleanLoop() {
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException x) {
				return;
			}
			// The cleanups run outside the lock, so a listener may register or remove maps.
			ArrayList<TimeoutMap<?, ?>> live = new ArrayList<>();
			synchronized (maps) {
				maps.removeIf(ref -> ref.get() == null);
				for (WeakReference<TimeoutMap<?, ?>> ref : maps) {
					TimeoutMap<?, ?> map = ref.get();
					if (map != null) live.add(map);
				}
			}
			for (TimeoutMap<?, ?> map : live) {
				map.action();
			}
		}
	}
}
