package utils.progtools.threads;

import java.util.concurrent.ScheduledFuture;
import java.util.function.Function;

/**
 * A class which encapsulates sending the same action into a ScheduledThreadPoolExecutor
 * repeatedly, so that the same action is periodically waken.  The way in which the
 * action is submitted is not fixed - so is to allow extensions to define their own
 * means of submitting the same action repeatedly.
 * <p>
 * @see KillableRepeatAction
 * <p>
 */
public abstract class AbstractRepeatAction extends KillableThreadedAction {
	/**
	 * Not tied to this class.
	 */
	protected static final Runnable doNothing = ()->{};
	int recurrCount;
	final Runnable manageRecurrance;

	public AbstractRepeatAction(Function<KillableThreadedAction,ScheduledFuture<?>> futureSupplier, int recurrCount) {
		super(futureSupplier);
		this.recurrCount = recurrCount;
		// The choice is made once: a count of zero or below never decrements and runs until die().
		manageRecurrance = (recurrCount > 0)?this::recurrCountUpdater:doNothing;
	}
	
	/**
	 * With recurrCount 2, runs one and two leave it at 1 and 0; the third run drops it to -1 and
	 * calls die().
	 */
	void recurrCountUpdater() {
		recurrCount--;
		if (recurrCount < 0) {
			die();
		}
	}

	@Override
	protected void preActionTask() {
		// Counting happens here, so a run that isDead() or the enabler skips is not counted.
		super.preActionTask();
		manageRecurrance.run();
	}
}
