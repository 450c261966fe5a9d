/*
 * Counts the class-file versions found in a single class file, a jar, or jars nested inside a jar,
 * and reports the highest Java version seen. check chooses a path by file name; jar entries are
 * walked and, for nested jars, read recursively through the outer entry stream. Each class file's
 * header is read once in checkClass, which adds one to the counter for its Java version.
 * getRequiredJavaVersion and getStatsString then read those shared counters.
 */
package utils.jarbuilder.utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

public class JarClassVersionChecker {

	/**
	 * Counters indexed by Java version number (class-file major version minus 44). A class with
	 * major version 52 adds one to index 8.
	 */
	private int[] versionCount = new int[100];

	public void check(File file) throws IOException {
		// The name is only matched by suffix, and files with any other ending are ignored
		// silently.
		if (file.getName().endsWith("jar")) {
			checkJar(file);
		} else if (file.getName().endsWith("class")) {
			checkClass(file);
		}
	}

	private void checkJar(File jarFile) throws IOException {
		JarFile jf = new JarFile(jarFile);
		try {
			Enumeration<JarEntry> entries = jf.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				InputStream in = jf.getInputStream(entry);
				try {
					processJarEntry(entry, in);
				} finally {
					in.close();
				}
			}
		} finally {
			jf.close();
		}
	}

	private void processJarEntry(JarEntry entry, InputStream in) throws IOException {
		if (entry.getName().endsWith(".class")) {
			checkClass(entry.getName(), in);
		} else if (entry.getName().endsWith(".jar")) {
			System.out.println("[JarClassVersionChecker] Processing jar " + entry.getName());
			// The nested jar is read straight from the outer entry's stream. The wrapper's no-op
			// close lets jin.close() below release the JarInputStream without closing the caller's
			// stream, which checkJar closes itself.
			JarInputStream jin = new JarInputStream(new FilterInputStream(in) {
				@Override
				public void close() {
					// The enclosing stream is owned and closed by the caller.
				}
			});
			try {
				JarEntry internalEntry = jin.getNextJarEntry();
				while (internalEntry != null) {
					// jin is passed as the stream because, after getNextJarEntry, reading it
					// returns the current inner entry's bytes. This lets jars nested at any depth
					// recurse.
					processJarEntry(internalEntry, jin);
					internalEntry = jin.getNextJarEntry();
				}
			} finally {
				jin.close();
			}
		}
	}

	private void checkClass(File file) throws IOException {
		InputStream inputStream = new FileInputStream(file);
		try {
			checkClass(file.getName(), inputStream);
		} finally {
			inputStream.close();
		}
	}

	private void checkClass(String className, InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		// Every class file starts with the magic number 0xCAFEBABE. Entries without it are
		// reported and not counted.
		if (din.readInt() != 0xCAFEBABE) {
			System.out.println("[JarVersionChecker] Not a class file: " + className);
			return;
		}
		@SuppressWarnings("unused")
		int minor = din.readShort(), major = din.readShort();
		// Subtracting 44 maps major 52 to 8, 55 to 11 and 45 to 1.
		int javaVersion = major - 44;

		versionCount[javaVersion]++;
		System.out.println(className + " - " + javaVersion);
	}

	public int getRequiredJavaVersion() {
		// Scans from the top index down and returns the first non-zero slot, so it gives the
		// highest version seen. With counts at indices 6 and 8 it returns 8, and with no classes
		// counted it returns 0.
		for (int index = versionCount.length - 1; index >= 0; index--) {
			if (versionCount[index] > 0) {
				return index;
			} else if (index == 0) {
				return 0;
			}
		}
		return 0;
	}

	public static void main(String[] args) throws IOException {
		
		args = new String[] {
			"/Users/someuser/Desktop/jwstandalone.jar"
		};
		
		String jarName = args[0];
		File file = new File(jarName);

		JarClassVersionChecker checker = new JarClassVersionChecker();
		checker.check(file);

		for (int i = 0; i < 10; i++) {
			System.out.println("Java " + i + " = " + checker.versionCount[i]);
		}

		System.out.println(checker.getRequiredJavaVersion());
	}

	public String getStatsString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[JarClassVersionChecker] ");
		// Starts at index 1 and lists only non-zero counts as "version) count" pairs separated by
		// tabs, for example "8) 12\t".
		for (int i = 1; i < versionCount.length; i++) {
			if (versionCount[i] > 0) {
				buffer.append(i).append(") ").append(versionCount[i]).append("\t");
			}
		}
		return buffer.toString();
	}

}
