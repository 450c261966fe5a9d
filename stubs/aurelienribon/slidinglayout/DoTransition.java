// Stand-in for the Sliding Layout library (aurelienribon.slidinglayout, no registry serves it): plays a transition from its
// own thread, retrying every 100 ms for up to a second while the panel is still busy with another.
package aurelienribon.slidinglayout;

public class DoTransition extends Thread {
	final SLTransition trans;

	public DoTransition(SLTransition trans) {
		this.trans = trans;
	}

	public void run() {
		long until = System.currentTimeMillis() + 1000;
		while (!trans.play() && System.currentTimeMillis() < until) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException x) {
				return;
			}
		}
	}
}
