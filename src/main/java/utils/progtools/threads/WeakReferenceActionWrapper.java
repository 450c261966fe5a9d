package utils.progtools.threads;

import java.lang.ref.WeakReference;

	/**
	 * The executor holds only this wrapper, so the action can be collected once no one else
	 * references it.
	 */
	public class WeakReferenceActionWrapper implements Runnable {
		private WeakReference<KillableThreadedAction> wrapperRunnable;
		
		public WeakReferenceActionWrapper(KillableThreadedAction action) {
			this.wrapperRunnable = new WeakReference<>(action);
		}

		@Override
		public void run() {
			KillableThreadedAction runnable = wrapperRunnable.get();
			if (runnable != null) {
				runnable.run();
			} else {
				// Ends the periodic execution of this wrapper once the action has been collected.
				throw new IllegalStateException("Wrapped action is no longer referenced");
			}
		}
		
	}
