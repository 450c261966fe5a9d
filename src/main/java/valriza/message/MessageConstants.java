package valriza.message;

/**
 * Constants shared by Message and its users.
 */
public interface MessageConstants {

	/**
	 * The equivalence entry: getType gives 15 for this instance only.
	 */
	EquivalenceValue EQUIVALENCE = new EquivalenceValue();

}
