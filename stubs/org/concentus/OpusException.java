// Stand-in for the concentus Opus codec under its old package name (org.concentus): hands on to
// io.github.jaredmdobson:concentus, which serves the same codec under io.github.jaredmdobson.concentus.
package org.concentus;

public class OpusException extends Exception {

	public OpusException(String message, Throwable cause) {
		super(message, cause);
	}
}
