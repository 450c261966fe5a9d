package valriza.progtools.functional;

/**
 * An action with no argument and no result.
 */
@FunctionalInterface
public interface Callback {
	void call();
}
