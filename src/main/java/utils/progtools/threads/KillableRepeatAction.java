/*
 * Base for an action run periodically at a fixed rate through ThreadManager.runRepeatedly;
 * reschedule cancels the current schedule and starts a new one with fresh timing.
 */
package utils.progtools.threads;

import java.util.concurrent.TimeUnit;

	public abstract class KillableRepeatAction extends AbstractRepeatAction {
		
		public KillableRepeatAction(long delay, long period, TimeUnit unit, int recurrCount, ThreadManager manager) {
			super(killableThreadedAction->manager.runRepeatedly(killableThreadedAction, delay, period, unit),recurrCount);
		}

		/**
		 * A count of -1 turns off recurrence counting, so the action repeats until die is called.
		 */
		public KillableRepeatAction(long delay, long period, TimeUnit unit, ThreadManager manager) {
			this(delay, period, unit, -1, manager);
		}
		
		/**
		 * The same value serves as both initial delay and period.
		 */
		public KillableRepeatAction(long recurrance, TimeUnit unit, ThreadManager manager) {
			this(recurrance, recurrance, unit, manager);
		}
		
		public KillableRepeatAction(long recurranceSeconds, ThreadManager manager) {
			this(recurranceSeconds, recurranceSeconds, TimeUnit.SECONDS, manager);
		}
		
		public void reschedule(long delay, long period, TimeUnit unit, ThreadManager manager) {
			reschedule(action->manager.runRepeatedly(action, delay, period, unit));
		}
		
		public void reschedule(long recurrance, TimeUnit unit, ThreadManager manager ) {
			reschedule(recurrance, recurrance, unit, manager);
		}

		
		/**
		 * Seconds form that uses the value for both delay and period.
		 */
		public void reschedule(long recurranceSeconds, ThreadManager manager) {
			reschedule(recurranceSeconds, recurranceSeconds, TimeUnit.SECONDS, manager);
		}
		
	}
