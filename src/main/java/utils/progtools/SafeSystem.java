package utils.progtools;

/**
 * Ends the JVM, saying who asked. If shutdown hooks keep System.exit from finishing within 30 s,
 * the JVM is halted.
 */
public class SafeSystem {
	/** Who asked for the exit, for the log. */
	public enum SafeSystemIDs {
		UNKNOWN, COMMON_HELP_UTIL, TESTING
	}

	public static void exit(int code) {
		exit(code, SafeSystemIDs.UNKNOWN);
	}

	public static void exit(final int code, SafeSystemIDs id) {
		System.out.println("[SafeSystem] Exit " + code + " requested by " + id + " on thread " + Thread.currentThread().getName());
		Thread watchdog = new Thread("SafeSystem-ExitWatchdog") {
			@Override
			public void run() {
				try {
					Thread.sleep(30000);
				} catch (InterruptedException x) {
				}
				System.out.println("[SafeSystem] Exit did not complete, halting");
				Runtime.getRuntime().halt(code);
			}
		};
		watchdog.setDaemon(true);
		watchdog.start();
		System.exit(code);
	}
}
