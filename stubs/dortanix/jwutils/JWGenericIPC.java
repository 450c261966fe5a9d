package dortanix.jwutils;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the launcher's IPC connection between two apps: numbered channels, each a stream.
 */
public interface JWGenericIPC {

	OutputStream getOutChannel(short channel);

	InputStream getInChannel(short channel);

	void close();
}
