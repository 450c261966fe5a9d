package dortanix.jwutils;

/**
 * Stand-in for the launcher's listener on an IPC connection.
 */
public interface JWSockIPCListener {

	void ipcClosed();
}
