package utils.progtools;

/**
 * A thread that keeps its work going: reInit then robustRun are called again after any failure,
 * until isShutdown says to stop.
 */
public abstract class RobustThread extends Thread {

	public abstract String getRobustName();

	public abstract boolean isShutdown();

	public abstract void reInit() throws Throwable;

	public abstract void robustRun() throws Throwable;

	@Override
	public void run() {
		while (!isShutdown()) {
			try {
				reInit();
				robustRun();
			} catch (Throwable t) {
				System.out.println("[RobustThread] " + getRobustName() + " failed, restarting: " + t);
				t.printStackTrace();
				try {
					Thread.sleep(5000);
				} catch (InterruptedException x) {
					return;
				}
			}
		}
	}
}
