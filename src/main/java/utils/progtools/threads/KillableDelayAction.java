/*
 * Base for an action run once after a delay on the given ThreadManager's executor, cancellable
 * with die.
 */
package utils.progtools.threads;

import java.util.concurrent.TimeUnit;

	public abstract class KillableDelayAction extends KillableThreadedAction {
		
		public KillableDelayAction(long delay, TimeUnit unit, ThreadManager threadManager) {
			super((KillableThreadedAction action)->threadManager.runAfterDelay(action, delay, unit));
		}
	}
