/*
 * Repeating action whose executor holds only a WeakReferenceActionWrapper, so the action itself
 * may be garbage collected while still scheduled; once it is collected, the wrapper throws, which
 * stops further periodic runs of that task.
 */
package utils.progtools.threads;

import java.util.concurrent.TimeUnit;

	public abstract class WeakReferenceKillableRepeatAction extends AbstractRepeatAction {
		
		public WeakReferenceKillableRepeatAction(long delay, long period, TimeUnit unit, int recurrCount, ThreadManager manager) {
			super(action->manager.runRepeatedly(new WeakReferenceActionWrapper(action), delay, period, unit),recurrCount);
		}
	
		/**
		 * A count of -1 leaves the number of repeats unlimited.
		 */
		public WeakReferenceKillableRepeatAction(long delay, long period, TimeUnit unit, ThreadManager manager) {
			this(delay, period, unit, -1, manager);
		}
		
		public WeakReferenceKillableRepeatAction(long recurrance, TimeUnit unit, ThreadManager manager) {
			this(recurrance, recurrance, unit, manager);
		}
		
		public WeakReferenceKillableRepeatAction(long recurranceSeconds, ThreadManager manager) {
			this(recurranceSeconds, recurranceSeconds, TimeUnit.SECONDS, manager);
		}
		
		public void reschedule(long delay, long period, TimeUnit unit, ThreadManager manager) {
			reschedule(action->manager.runRepeatedly(new WeakReferenceActionWrapper(action), delay, period, unit));
			// Removes the just-cancelled wrapper from the executor queue so it is not kept there
			// until its next due time.
			manager.purgeCancelledTasks();
		}
		
		public void reschedule(long recurrance, TimeUnit unit, ThreadManager manager ) {
			reschedule(recurrance, recurrance, unit, manager);
		}
	}
