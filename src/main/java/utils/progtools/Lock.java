package utils.progtools;

/**
 * An object to synchronize on, with a flag that stays on until a holder switches it off.
 */
public class Lock {
	public volatile boolean on = true;
}
