package valriza.message;

/**
 * A Message entry that carries no data of its own. Message.EQUIVALENCE is the shared instance.
 */
public class EquivalenceValue {
}
