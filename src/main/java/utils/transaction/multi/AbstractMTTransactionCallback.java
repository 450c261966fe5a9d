package utils.transaction.multi;

/**
 * Receives the outcome of a doCallbackTransaction on a callback pool thread.
 */
public interface AbstractMTTransactionCallback<T> {

	void mtTransactionResponseReceived(T response);

	void mtTransactionError(String errorLine, String errorTrace);

}
