package utils.ostools.debug;

/**
 * Prints the number of live threads, and the peak, at a fixed interval until die() is called.
 */
public class ThreadCountPrinter extends Thread {

    private static ThreadCountPrinter INSTANCE;

    private final long intervalMs;
    private volatile boolean dead = false;

    private ThreadCountPrinter(long intervalMs) {
        super("ThreadCountPrinter");
        setDaemon(true);
        this.intervalMs = intervalMs;
    }

    /**
     * Starts printing every intervalMs; a printer that is already running keeps its interval.
     */
    public static synchronized void countThreads(long intervalMs) {
        if (INSTANCE != null) return;
        INSTANCE = new ThreadCountPrinter(intervalMs);
        INSTANCE.start();
    }

    public static synchronized void die() {
        if (INSTANCE != null) {
            INSTANCE.dead = true;
            INSTANCE.interrupt();
            INSTANCE = null;
        }
    }

    @Override
    public void run() {
        java.lang.management.ThreadMXBean bean = java.lang.management.ManagementFactory.getThreadMXBean();
        while (!dead) {
            System.out.println("[ThreadCountPrinter] Threads: " + bean.getThreadCount() + " (peak " + bean.getPeakThreadCount() + ")");
            try {
                Thread.sleep(intervalMs);
            } catch (InterruptedException x) {
            }
        }
    }
}
