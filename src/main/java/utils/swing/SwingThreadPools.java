package utils.swing;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Background threads for user interface work that must not run on the event thread. Tasks that
 * touch components hand that part back with SwingUtilities.invokeLater.
 */
public class SwingThreadPools {

    public static final ThreadPool UI_THREAD_POOL = new ThreadPool("UI", 4);

    public static class ThreadPool {
        private final ScheduledThreadPoolExecutor executor;

        ThreadPool(String name, int threads) {
            AtomicInteger count = new AtomicInteger();
            executor = new ScheduledThreadPoolExecutor(threads, r -> {
                Thread t = new Thread(r, "[SwingThreadPools] " + name + "-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
        }

        public ScheduledFuture<?> runImmediately(Runnable task) {
            return executor.schedule(task, 0, TimeUnit.MILLISECONDS);
        }

        public ScheduledFuture<?> runAfterOneSecond(Runnable task) {
            return runAfterMillisecondsDelay(task, 1000);
        }

        public ScheduledFuture<?> runAfterMillisecondsDelay(Runnable task, long delay) {
            return executor.schedule(task, delay, TimeUnit.MILLISECONDS);
        }
    }
}
