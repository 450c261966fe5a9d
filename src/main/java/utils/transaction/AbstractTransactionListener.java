package utils.transaction;

/**
 * Answers the requests a transaction server reads.
 */
public interface AbstractTransactionListener<T> {

	T doTransaction(T m) throws Exception;

}
