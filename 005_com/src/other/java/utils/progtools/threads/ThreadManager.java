/*
 * Wraps one ScheduledThreadPoolExecutor whose worker threads are daemons named after the manager,
 * so they never keep the JVM alive. Immediate, delayed and fixed-rate scheduling all go through
 * isFull first and return null instead of a future when it reports the queue full. Only
 * runImmediately wraps its action in TimedRunnable, which warns when a task waited more than 50 ms
 * to start. The factory reads targetThreadGroup each time it creates a worker, so inThreadGroup
 * only affects threads created after the call.
 */
package utils.progtools.threads;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadManager
  {
  private final ScheduledThreadPoolExecutor delayingExecutor;
  private final String name;
  /**
   * A value of zero or below turns the queue-length check in isFull off.
   */
  private int maxQueueLength = -1;
  private ThreadGroup targetThreadGroup = null;

  public ThreadManager(String name, int maxPoolSize)
    {
    delayingExecutor = new ScheduledThreadPoolExecutor(maxPoolSize, runnable ->
      {
      Thread t;
      if (targetThreadGroup == null)
        t = new Thread(runnable);
      else t = new Thread(targetThreadGroup, runnable);
      t.setName(name + "-WorkerThread");
      t.setDaemon(true);
      return t;
      });
    this.name = name;
    }

  public ThreadManager(String name, int maxPoolSize, long keepAliveDuration, TimeUnit keepAliveUnits)
    {
    this(name, maxPoolSize);
    // The keep-alive time is set before core-thread timeout is allowed because the executor throws
    // IllegalArgumentException if timeout is allowed while the keep-alive time is not positive;
    // with timeout on, an idle pool can shrink to no threads.
    delayingExecutor.setKeepAliveTime(keepAliveDuration, keepAliveUnits);
    delayingExecutor.allowCoreThreadTimeOut(true);
    }
  
  public ThreadManager inThreadGroup(ThreadGroup group)
    {
    targetThreadGroup = group;
    return this;
    }
  
  public void shutdownNow()
    {
    delayingExecutor.shutdownNow();
    }
  
  public void purgeCancelledTasks()
    {
    delayingExecutor.purge();
    }

  private class TimedRunnable implements Runnable
    {
    private Runnable inner;
    /**
     * Captured when runImmediately builds the wrapper, so run measures time spent queued:
     * submitted at 1000 ms and started at 1080 ms gives 80 ms and a warning.
     */
    private long requested = System.currentTimeMillis();

    public TimedRunnable(Runnable inner)
      {
      this.inner = inner;
      }

    public void run()
      {
      long T = System.currentTimeMillis() - requested;
      if (T > 50)
        {
        System.out
                .println("[TM-" + name + "] WARNING: ThreadManager caused a "
                                 + "pause of " + T + "ms in execution of runnable "
                                 + inner.getClass().getSimpleName() + " " + getStatus());
        }
      inner.run();
      }
    }

  public String getStatus()
    {
    return "Threads " + delayingExecutor.getPoolSize() + "/" + delayingExecutor.getCorePoolSize()
                   + ", Queued: " + delayingExecutor.getQueue().size();
    }

  private boolean isFull(Runnable proposedAction)
    {
    // With maxQueueLength 100, once 100 tasks are queued every further action goes to the
    // executor's rejection handler and is not scheduled.
    if (maxQueueLength > 0 && delayingExecutor.getQueue().size() >= maxQueueLength)
      {
      delayingExecutor.getRejectedExecutionHandler().rejectedExecution(proposedAction, delayingExecutor);
      return true;
      }
    return false;
    }
  
  public boolean removeTask(Runnable task) { return delayingExecutor.remove(task); }

  public Future<?> runImmediately(Runnable action)
    {
    if (isFull(action))
      return null;
    Future<?> future = delayingExecutor.submit(new TimedRunnable(action));
    return future;
    }

  public ScheduledFuture<?> runAfterDelay(Runnable action, long delay, TimeUnit unit)
    {
    if (isFull(action))
      return null;
    return delayingExecutor.schedule(action, delay, unit);
    }

  public ScheduledFuture<?> runAfterSecondsDelay(Runnable action, long delaySeconds)
    {
    return runAfterDelay(action, delaySeconds, TimeUnit.SECONDS);
    }

  public ScheduledFuture<?> runAfterOneSecond(Runnable action)
    {
    return runAfterSecondsDelay(action, 1);
    }

  public ScheduledFuture<?> runAfterMillisecondsDelay(Runnable action, long delayMs)
    {
    return runAfterDelay(action, delayMs, TimeUnit.MILLISECONDS);
    }

  public ScheduledFuture<?> runRepeatedly(Runnable action, long initialDelay, long period, TimeUnit unit)
    {
    if (isFull(action))
      return null;
    // Runs are timed from the initial delay rather than from the end of the previous run, and an
    // overrunning run delays the next instead of overlapping it.
    return delayingExecutor.scheduleAtFixedRate(action, initialDelay, period, unit);
    }

  public ScheduledFuture<?> runRepeatedlySeconds(Runnable action, long initialDelaySeconds, long periodSeconds)
    {
    return runRepeatedly(action, initialDelaySeconds, periodSeconds, TimeUnit.SECONDS);
    }

  public ScheduledFuture<?> runRepeatedlySeconds(Runnable action, long recurranceSeconds)
    {
    // One value is both the initial delay and the period, so 5 means a first run after 5 s and
    // then every 5 s.
    return runRepeatedlySeconds(action, recurranceSeconds, recurranceSeconds);
    }

  public ScheduledFuture<?> runRepeatedly(Runnable action, long recurrance, TimeUnit unit)
    {
    return runRepeatedly(action, recurrance, recurrance, unit);
    }

  @Override
  public String toString()
    {
    return "ThreadManager-"+name+"/"+Integer.toHexString(hashCode());
    }
  }
