package utils.progtools;

/**
 * The feature version of the running Java (8 for "1.8.0_x", 17 for "17.0.2").
 */
public class JavaVersionUtil {
	public static int getJavaVersion() {
		String v = System.getProperty("java.specification.version", "1.0");
		if (v.startsWith("1.")) {
			v = v.substring(2);
		}
		return Integer.parseInt(v);
	}

	public static boolean isJavaVersionOrLater(int version) {
		return getJavaVersion() >= version;
	}
}
