package dortanix.jwutils;

/**
 * Stand-in for the launcher's JRE check app API: the app's exit code tells the launcher whether
 * this JRE can run the bundle (0 yes, 1 no).
 */
public class JWJreVerifierApp {

	public static void exitJvm_JreIsSupported() {
		System.exit(0);
	}

	public static void exitJvm_JreIsNotSupported() {
		System.out.println("[JWJreVerifierApp] This JRE (" + System.getProperty("java.version") + ") is not supported");
		System.exit(1);
	}
}
