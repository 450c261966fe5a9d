package com.syrorio.shelp.common;

/**
 * An exception thrown when an error is raised by the server, this gives back info about 
 * the server's error.
 */
public class ServerErrorException extends Exception {
	
	public ServerError error;
	
	public ServerErrorException(ServerError error) {
		// The message is the most specific error text available, and may be null.
		super(error.getInternalErrorMessage());
		this.error = error;
	}

}
