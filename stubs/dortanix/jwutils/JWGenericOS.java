package dortanix.jwutils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the launcher's OS API: OS facts from the JVM, file permissions through the file
 * system, processes through ProcessHandle. The calls of an OS's own API (JWWindowsOS, JWMacOS)
 * throw UnsatisfiedLinkError, as on a machine without that API's native library.
 */
public class JWGenericOS {

	public static class OSDescription {
		private final String fullName;

		OSDescription(String fullName) {
			this.fullName = fullName;
		}

		public String getFullName() {
			return fullName;
		}
	}

	private static JWGenericOS instance;

	public static synchronized JWGenericOS getInstance() {
		if (instance == null) {
			String os = System.getProperty("os.name").toLowerCase();
			instance = os.startsWith("windows") ? new JWWindowsOS() : os.startsWith("mac") ? new JWMacOS() : new JWLinuxOS();
		}
		return instance;
	}

	public boolean is64Bit() {
		return System.getProperty("os.arch").contains("64");
	}

	public String getOSName() {
		return System.getProperty("os.name") + " " + System.getProperty("os.version");
	}

	public String getOSNameWithBitness() {
		return getOSName() + (is64Bit() ? " 64-bit" : " 32-bit");
	}

	public OSDescription getOSDescription() {
		return new OSDescription(getOSName() + " (" + System.getProperty("os.arch") + ")");
	}

	public String getHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException x) {
			String env = System.getenv("HOSTNAME");
			return env != null ? env : "localhost";
		}
	}

	/** The users logged in (from who) */
	public String[] getAllConsoleUsers() {
		Set<String> users = new LinkedHashSet<String>();
		try {
			Process p = new ProcessBuilder("who").redirectErrorStream(true).start();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				for (String line = in.readLine(); line != null; line = in.readLine())
					if (line.trim().length() > 0)
						users.add(line.trim().split("\\s+")[0]);
			}
		} catch (IOException x) {
			x.printStackTrace();
		}
		return users.toArray(new String[0]);
	}

	static UnsatisfiedLinkError lacking(String call) {
		return new UnsatisfiedLinkError(call + ": the native OS library is not available on this machine");
	}

	public static boolean terminateProcess(int pid) {
		return ProcessHandle.of(pid).map(ProcessHandle::destroyForcibly).orElse(false);
	}

	private static void apply(File f, boolean recursive, boolean write) throws IOException {
		if (!f.exists())
			throw new IOException("No such file " + f);
		f.setReadable(true, false);
		if (write)
			f.setWritable(true, false);
		if (f.isDirectory()) {
			f.setExecutable(true, false);
			File[] children = f.listFiles();
			if (recursive && children != null)
				for (File child : children)
					apply(child, true, write);
		} else if (isScript(f)) {
			f.setExecutable(true, false);
		}
	}

	/** A script (a launcher, a service's start script) is run by the users who may read it */
	private static boolean isScript(File f) throws IOException {
		try (InputStream in = new FileInputStream(f)) {
			return in.read() == '#' && in.read() == '!';
		}
	}

	public static void setWritableForAllUsers(File f, boolean recursive) throws IOException {
		apply(f, recursive, true);
	}

	public static void setReadableForAllUsers(File f, boolean recursive) throws IOException {
		apply(f, recursive, false);
	}

	/** The same as setReadableForAllUsers: the change is made before this returns */
	public static void setReadableForAllUsersAndWait(File f, boolean recursive) throws IOException {
		apply(f, recursive, false);
	}

	/** rwxr-xr-x */
	public static void set755(File f, boolean recursive) throws IOException {
		Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rwxr-xr-x"));
		File[] children = f.listFiles();
		if (recursive && children != null)
			for (File child : children)
				set755(child, true);
	}
}
