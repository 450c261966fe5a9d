package utils.transaction;

/**
 * Told when a transaction server stops reading.
 */
public interface AbstractTransactionServerListener<T> {

	void serverEnding(TransactionServer<T> server, AbstractTransactionListener<T> tl);

}
