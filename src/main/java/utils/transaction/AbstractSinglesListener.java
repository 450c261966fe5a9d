package utils.transaction;

/**
 * Takes the one-way messages a transaction server reads; no reply is sent.
 */
public interface AbstractSinglesListener<T> {

	void doMessage(T m);

}
