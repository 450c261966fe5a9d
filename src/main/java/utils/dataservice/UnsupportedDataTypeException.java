package utils.dataservice;

/**
 * No data list can hold values of the type asked for.
 */
public class UnsupportedDataTypeException extends Exception {

	public UnsupportedDataTypeException(String message) {
		super(message);
	}

	public UnsupportedDataTypeException(String message, Throwable cause) {
		super(message, cause);
	}

}
