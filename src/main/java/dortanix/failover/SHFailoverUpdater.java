package dortanix.failover;

import java.io.IOException;

/**
 * Stand-in for the launcher's failover updater: applies a failover check URL that the server sends
 * (see FailoverMonitor.overrideFailoverURL).
 */
public class SHFailoverUpdater
{
    /** @param url the new failover check URL, or "" for none */
    public static void overrideFailoverURL( String url )
    {
        try
        {
            FailoverMonitor.overrideFailoverURL(url);
        }
        catch (IOException x)
        {
            System.out.println("[HAF] Unable to override the failover URL: " + x);
        }
    }
}
