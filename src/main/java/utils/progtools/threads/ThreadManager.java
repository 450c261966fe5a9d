package utils.progtools.threads;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/**
 * A class to contain a ScheduledThreadPoolExecutor (extends ThreadPoolExecutor).  Benefit
 * of ThreadPoolExecutor is that when the maxThreads is reached, they can be queued for a later
 * point in time, rather than being ignored.
 * Additionally:
 * <p>
 * Allows delaying the execution (in separate threads) of successive lines of code until some point in the future.
 * <p>
 * Allows running the same action repeatedly over and over with a specified time pause between executions.
 * <p>
 * Each instance of this class should be assigned some name to reference it - for debugging.
 * <p>
 * No sensible minimum set for keepAliveDuration - if set to 0 then after each task complete can be rapidly stopped and (re-)opened.
 * <p>
 */
public class ThreadManager {
	
	private final ScheduledThreadPoolExecutor delayingExecutor;
	private final String name;
	private int maxQueueLength = -1;
	private ThreadGroup targetThreadGroup = null;
	
	public ThreadManager(String name, int maxPoolSize) {
		// maxPoolSize becomes the core size; a ScheduledThreadPoolExecutor never grows beyond it
		// and queues the rest.
		delayingExecutor = new ScheduledThreadPoolExecutor(maxPoolSize,(r)->{
			Thread t;
			// Read when each thread is created, so inThreadGroup() only affects threads made after
			// the call.
			if (targetThreadGroup == null) {
				t = new Thread(r);
			} else {
				t = new Thread(targetThreadGroup,r);
			}
	        t.setName(name+"-WorkerThread");
	        // Daemon workers do not keep the JVM alive.
	        t.setDaemon(true);
	        return t;
		});
		this.name = name;
	}
	
	
	public ThreadManager(String name, int maxPoolSize, long keepAliveDuration, TimeUnit keepAliveUnits) {
		this(name,maxPoolSize);
		// Order matters: allowCoreThreadTimeOut(true) throws IllegalArgumentException unless the
		// keep-alive time is already above zero.
		delayingExecutor.setKeepAliveTime(keepAliveDuration, keepAliveUnits);
		delayingExecutor.allowCoreThreadTimeOut(true);
	}
	
	public ThreadManager inThreadGroup(ThreadGroup group) {
		this.targetThreadGroup = group;
		return this;
	}
	
	public void shutdownNow() {
		delayingExecutor.shutdownNow();
	}

	/**
	 * Removes cancelled tasks from the queue now instead of when their time comes.
	 */
	public void purgeCancelledTasks() {
		delayingExecutor.purge();
	}
	
	/**
	 * Only runImmediately wraps with this; a scheduled delay would otherwise count as a pause.
	 */
	private class TimedRunnable implements Runnable {
		private Runnable inner;
		/**
		 * Set when the wrapper is built, i.e. at submission.
		 */
		private long requested = System.currentTimeMillis();

		public TimedRunnable(Runnable inner) {
			this.inner = inner;
		}

		@Override
		public void run() {
			long T = System.currentTimeMillis()-requested;
			if (T > 50) {
				System.out.println("[TM-"+name+"] WARNING: ThreadManager caused a pause of "+T+"ms in execution of runnable "+inner.getClass().getSimpleName() + " "+getStatus());
			}
			inner.run();
		}
	}
	
	public String getStatus() {
		return "Threads "+delayingExecutor.getPoolSize()+"/"+delayingExecutor.getCorePoolSize()+", Queued: "+delayingExecutor.getQueue().size();
	}
	
	/**
	 * A maxQueueLength of zero or below means no limit.
	 */
	private boolean isFull(Runnable proposedAction) {
		if (maxQueueLength>0 && delayingExecutor.getQueue().size() >= maxQueueLength) {
			// The default handler throws RejectedExecutionException, so null is returned only with
			// a handler that does not throw.
			delayingExecutor.getRejectedExecutionHandler().rejectedExecution(proposedAction,delayingExecutor);
			return true;
		} else {
			return false;
		}
	}
	
	public Future<?> runImmediately(Runnable action) {
		if (isFull(action)) {return null;}
		return delayingExecutor.submit(new TimedRunnable(action));
	}
	
	public ScheduledFuture<?> runAfterDelay(Runnable action, long delay, TimeUnit unit) {
		if (isFull(action)) {return null;}
		return delayingExecutor.schedule(action,delay,unit);
	}
	
	public ScheduledFuture<?> runOnEDTAfterDelay(Runnable action, long delay, TimeUnit unit) {
		if (isFull(action)) {return null;}
		// The returned future completes once the action is queued on the EDT; cancelling after
		// that does not stop it.
		return delayingExecutor.schedule(()->{SwingUtilities.invokeLater(action);},delay,unit);
	}
	
	public ScheduledFuture<?> runAfterSecondsDelay(Runnable action, long delaySeconds) {
		return runAfterDelay(action, delaySeconds, TimeUnit.SECONDS);
	}
	
	public ScheduledFuture<?> runAfterOneSecond(Runnable action) {
		return runAfterSecondsDelay(action, 1);
	}
	
	public ScheduledFuture<?> runAfterMillisecondsDelay(Runnable action, long delayMs) {
		return runAfterDelay(action, delayMs, TimeUnit.MILLISECONDS);
	}

	public ScheduledFuture<?> runRepeatedly(Runnable action, long initialDelay, long period, TimeUnit unit) {
		if (isFull(action)) {return null;}
		// Fixed-rate runs never overlap; a late run is followed at once by the next. A period of
		// zero or below throws IllegalArgumentException, and a throwing run stops all later runs.
		return delayingExecutor.scheduleAtFixedRate(action, initialDelay, period, unit);
	}
	
	public ScheduledFuture<?> runRepeatedlySeconds(Runnable action, long initialDelaySeconds, long periodSeconds) {
		return runRepeatedly(action, initialDelaySeconds, periodSeconds, TimeUnit.SECONDS);
	}
	
	public ScheduledFuture<?> runRepeatedlySeconds(Runnable action, long recurranceSeconds) {
		return runRepeatedlySeconds(action, recurranceSeconds, recurranceSeconds);
	}
	
	public ScheduledFuture<?> runRepeatedly(Runnable action, long recurrance, TimeUnit unit) {
		return runRepeatedly(action, recurrance, recurrance, unit);
	}

	public void runRepeatedly(Runnable action, BooleanSupplier runAgain, Runnable doneAction, long initialDelay, long period, TimeUnit unit) {
		// The one-element array lets the task reach its own future, which only exists after
		// scheduling returns.
		@SuppressWarnings("unchecked")
		ScheduledFuture<?>[] cancellable = new ScheduledFuture[1];
		synchronized (cancellable) {
		cancellable[0] = runRepeatedly(()->{
			if (runAgain.getAsBoolean()) {
				action.run();
			} else {
				// Cancelling stops further runs, so doneAction runs at most once; it may be null.
				synchronized (cancellable) {
					cancellable[0].cancel(false);
				}
				if (doneAction != null) {
					doneAction.run();
				}
			}
		}, initialDelay, period, unit);
		}
		
	}
	
	public void runRepeatedlySeconds(Runnable action, BooleanSupplier runAgain, Runnable doneAction, long recurranceSeconds) {
		runRepeatedly(action, runAgain, doneAction, recurranceSeconds, recurranceSeconds, TimeUnit.SECONDS);
	}
	
	public String toString() {
		return "ThreadManager-"+name+"/"+Integer.toHexString(this.hashCode());
	}
	
}
