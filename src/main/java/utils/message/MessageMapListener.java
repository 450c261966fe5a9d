package utils.message;

/**
 * Told after each change to a MessageMap.
 */
public interface MessageMapListener {

	void mapChanged();

}
