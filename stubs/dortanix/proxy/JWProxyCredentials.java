package dortanix.proxy;

/**
 * Stand-in for the launcher's proxy credentials holder.
 */
public class JWProxyCredentials {

	public static class Credentials {
		public final String username;
		public final String password;

		public Credentials(String username, String password) {
			this.username = username;
			this.password = password;
		}
	}
}
