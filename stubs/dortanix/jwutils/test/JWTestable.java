package dortanix.jwutils.test;

import java.io.IOException;

import valriza.message.Message;

/**
 * Stand-in for the launcher test framework's app under test control: it runs the commands a
 * test controller sends (see JWTestControl).
 */
public interface JWTestable {

	String getTestableAppName();

	void call(String command, Message message) throws IOException;

	/** The connection to the controller was lost */
	void testControlConnectionFailed();
}
