package utils.message;

/**
 * Told when a Message transaction server stops reading.
 */
public interface TransactionServerListener {

	void serverEnding(MTTransactionServer server, TransactionListener tl);

}
