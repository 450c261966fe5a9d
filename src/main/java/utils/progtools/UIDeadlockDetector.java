package utils.progtools;

import java.awt.EventQueue;

/**
 * Watches the Swing event thread: if a posted check has not run within 10 s, the action is taken
 * once for that stall.
 */
public class UIDeadlockDetector {
	/** Print all thread stacks. */
	public static final int STACKDUMP_ACTION = 1;
	private static Thread thread = null;

	public static synchronized void start(final int action) {
		if (thread != null) return;
		thread = new Thread("UIDeadlockDetector") {
			@Override
			public void run() {
				while (true) {
					final boolean[] ran = new boolean[1];
					EventQueue.invokeLater(() -> {
						synchronized (ran) {
							ran[0] = true;
							ran.notifyAll();
						}
					});
					synchronized (ran) {
						long until = System.currentTimeMillis() + 10000;
						boolean reported = false;
						while (!ran[0]) {
							long wait = until - System.currentTimeMillis();
							if (wait <= 0 && !reported) {
								reported = true;
								System.out.println("[UIDeadlockDetector] Swing event thread has not responded for 10s");
								if (action == STACKDUMP_ACTION) StackDumper.dumpCondensedCompleteThreadStacks();
							}
							try {
								ran.wait(wait > 0 ? wait : 1000);
							} catch (InterruptedException x) {
								return;
							}
						}
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException x) {
						return;
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}
}
