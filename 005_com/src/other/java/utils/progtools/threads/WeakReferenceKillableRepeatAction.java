/*
 * Repeating action that hands AbstractRepeatAction a callback, and the callback schedules each run
 * on a ThreadManager wrapped in WeakReferenceActionWrapper.
 */
package utils.progtools.threads;

import java.util.concurrent.TimeUnit;

public abstract class WeakReferenceKillableRepeatAction extends AbstractRepeatAction
  {
  //The scheduled action is wrapped in a WeakReferenceActionWrapper before being handed to the manager
  public WeakReferenceKillableRepeatAction(long delay, long period, TimeUnit unit, int recurrCount, ThreadManager manager)
    {
    super(action -> manager.runRepeatedly(new WeakReferenceActionWrapper(action), delay, period, unit), recurrCount);
    }

  public WeakReferenceKillableRepeatAction(long delay, long period, TimeUnit unit, ThreadManager manager)
    {
    this(delay, period, unit, -1, manager);
    }

  public WeakReferenceKillableRepeatAction(long recurrance, TimeUnit unit, ThreadManager manager)
    {
    this(recurrance, recurrance, unit, manager);
    }

  public void reschedule(long delay, long period, TimeUnit unit, ThreadManager manager)
    {
    reschedule(action -> manager.runRepeatedly(new WeakReferenceActionWrapper(action), delay, period, unit));
    // Cancelled tasks stay in the executor queue until purged, and isFull counts that queue, so
    // purging here stops them from counting against the manager's queue limit.
    manager.purgeCancelledTasks();
    }

  public void reschedule(long recurrance, TimeUnit unit, ThreadManager manager)
    {
    reschedule(recurrance, recurrance, unit, manager);
    }

  }
