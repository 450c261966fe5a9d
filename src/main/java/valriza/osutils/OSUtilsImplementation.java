/*
 * Declares platform-specific process killing, by pid or by listening port.
 */
package valriza.osutils;

public interface OSUtilsImplementation {

  public void killProcessListeningOn(int port, boolean tcp, boolean udp);

  public String killProcess(String pid);

}
