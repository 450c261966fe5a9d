/*
 * Base for actions whose scheduling is supplied as a function from the action to its
 * ScheduledFuture: start applies the function and stores the future, run skips the work once that
 * future is cancelled, and die cancels it. The object's own monitor guards the future and the
 * started flag, so an executor thread calling run while start is still inside the supplier blocks
 * until the future is stored.
 */
package utils.progtools.threads;

import java.util.concurrent.ScheduledFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

public abstract class KillableThreadedAction implements Runnable {
	public static final BooleanSupplier alwaysEnable = ()->true;
	//reschedule changes this, so it is not final
	private Function<KillableThreadedAction,ScheduledFuture<?>> futureSupplier;
	private ScheduledFuture<?> cancellableAction;
	private boolean started = false;
	private BooleanSupplier singleEnabler = alwaysEnable;
	
	public KillableThreadedAction(Function<KillableThreadedAction,ScheduledFuture<?>> futureSupplier) {
		this.futureSupplier = futureSupplier;
	}
	
	public void start() {
		synchronized (this) {
			cancellableAction = futureSupplier.apply(this);
			started = true;
			//cancellable task may be waited upon - so notify
			this.notifyAll();			
		}
	}
	
	public abstract void action();

	protected ScheduledFuture<?> getFuture() {
		synchronized (this) {
			if (!started) {
				System.out.println("[KillableThreadedAction] Call to getFuture() but task has not been scheduled yet ("+this.getClass().getSimpleName()+")?");
				return null;
			}
			while (cancellableAction == null) {
				System.out.println("["+this.getClass().getSimpleName()+"] Future is null, so waiting for it to appear");
				try {
					this.wait();
				} catch (InterruptedException e) {throw new RuntimeException(e);}
			}
			return cancellableAction;
		}
	}

	public final void die() {
		synchronized (this) {
			// Never started means nothing to cancel, and pastDeathAction is not run.
			if (!started) {return;}
			ScheduledFuture<?> future = getFuture();
			if (future != null) {
				// Passing false lets a run already in progress finish instead of interrupting it.
				future.cancel(false);
			}
			pastDeathAction();
		}
	}
	
	public final boolean isDead() {
		ScheduledFuture<?> future = getFuture();
		if (future != null) {
			return future.isCancelled();
		} else {
			return true;
		}
	}
	
	protected void pastDeathAction() {}
	protected void preActionTask() {}
	
	@Override
	public final void run() {//This satisfies the Runnable interface - so instances can be scheduled directly without a wrapping Runnable
		if (!isDead() && singleEnabler.getAsBoolean()) {
			preActionTask();
			action();
		}
	}

	protected final void reschedule(Function<KillableThreadedAction,ScheduledFuture<?>> futureSupplier) {
		synchronized (this) {
			if (started) {
				// The old schedule is cancelled before start installs the new one, so it fires no
				// more after this.
				ScheduledFuture<?> future = getFuture();
				if (future != null) {
					future.cancel(false);
				}
			}
			this.futureSupplier = futureSupplier;
			start();
		}
	}

	@Override
	protected final void finalize() {
		die();
	}

}
