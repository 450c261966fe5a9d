package utils.progtools;

import utils.progtools.threads.KillableRepeatAction;
import utils.progtools.threads.ThreadManager;

/**
 * Periodically runs System.gc() on its own single-thread manager. 
 *
 */
public class ConstantGc extends KillableRepeatAction {
	private static ConstantGc instance; //Just need a single static thread to run this.
	private static ThreadManager manager = new ThreadManager("ConstantGc", 1);
	
	private ConstantGc() {
		// 30 is the repeat interval given to KillableRepeatAction, run on the single-thread
		// manager shared by the class.
		super(30, manager);
		start();
	}
	/**
	 * Only the first call creates and starts the action; later calls do nothing.
	 */
	public static void begin() {
		if (instance==null) instance = new ConstantGc(); 
	}
	@Override
	public void action() {
		System.gc();
	}
}
