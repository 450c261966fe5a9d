package dortanix.jwutils;

import java.io.IOException;

/**
 * Stand-in for the launcher's Linux API.
 */
public class JWLinuxOS extends JWGenericOS {

	/** @return whether this process runs as root */
	public static boolean haveSudoPermissions() {
		try {
			Process p = new ProcessBuilder("id", "-u").start();
			return new String(p.getInputStream().readAllBytes()).trim().equals("0");
		} catch (IOException x) {
			x.printStackTrace();
			return false;
		}
	}
}
