package dortanix.failover;

/**
 * Told by the FailoverMonitor when the app must switch to another server.
 */
public interface FailoverListener
{
    /**
     * @param newURL           the update URL to switch to
     * @param maxDelay         the time by which the switch must happen, or -1
     * @param autoSwitchTimeMS after how long the switch happens by itself, or -1
     * @return how many ms to postpone the switch (0 to switch now)
     */
    long mustFailoverTo( String newURL, long maxDelay, long autoSwitchTimeMS );

    /** Called just before the app is relaunched with the new update URL */
    void prepareForRelaunch( String newURL );
}
