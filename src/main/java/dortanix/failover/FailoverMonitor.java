/*
 * Polls a failover check URL for a properties document that names which server level clients
 * should use. When this client's update server is not in that level, it relaunches the app against
 * the matching server. checkSetup reads the check URL from launch properties or an override file,
 * runs one immediate check through doCheckNow, and can start a single background thread whose run
 * loop repeats that check. Each check goes through getMyTargetURL, then optional listener
 * confirmation and postponement, then relaunchToFailoverURL, which rewrites update_url, forks the
 * virtual app and exits the JVM. The static INSTANCE, the static listener and the instance url are
 * shared between callers and the polling thread.
 */
package dortanix.failover;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import dortanix.jwutils.JWSystem;
import dortanix.updater.GenericUpdater;
import dortanix.updater.JWApp;
import dortanix.updater.JWLaunchProperties;

import utils.files.FileUtil;
import utils.string.CharStack;
import utils.switches.Switches;

/**
 * This object should be started if you want the application to perform a high
 * availability failover check.
 */
public class FailoverMonitor extends Thread
{
    /**
     * The one polling thread, created by setup on its first call; overrideFailoverURL also reaches
     * through it to swap the URL being polled.
     */
    static FailoverMonitor INSTANCE;
    /**
     * Listener the polling thread passes to doCheckNow on every pass; when it is null, a required
     * switch relaunches with no confirmation.
     */
    static FailoverListener listener;

    // use this to shutdown failover checks
    public static boolean DEBUG_DISABLE = false;
    /**
     * URL the run loop polls; while it is null the loop only sleeps DEFAULT_POLLING_DELAY between
     * passes.
     */
    private URL url;

    // check once every 10 seconds
    private static final long DEFAULT_POLLING_DELAY = 10000L;

    /**
     * creates a monitor - this should only be called once
     */
    private FailoverMonitor( URL url )
    {
        // Created only by setup, which guards creation with the INSTANCE null check.
        super("FailoverMonitor");
        this.url = url;
    }

    /**
     * Finds the split point used by getFirst and getLast: after three popUntil('/') calls,
     * getIndex marks where the server part ends and the path begins.
     */
    private static int getPathIndex( String url )
    {
        CharStack cs = new CharStack(url);
        cs.popUntil('/', false);
        cs.popUntil('/', false);
        cs.popUntil('/', false);
        return cs.getIndex();
    }

    private static String getFirst( String url )
    {
        return url.substring(0, getPathIndex(url));
    }

    private static String getLast( String url )
    {
        return url.substring(getPathIndex(url));
    }

    /**
     * builds a url from the server part of next and the path of old
     *
     * @param old  the original target update url
     * @param next the destination url
     * @return the server of next combined with the path of old
     */
    public static String make( String old, String next )
    {
        // The server part comes from next and the path from old, so each target listed in the
        // server properties is resolved against this client's current update path.
        String first = getFirst(next);
        // Ensures a slash separates the server part from the appended path.
        if (!first.endsWith("/"))
            first += "/";
        return first + getLast(old);
    }

    /**
     * @param args launch args
     */
    public static void main( String[] args ) throws Exception
    {
        // Manual run against a local check page with a listener that always asks for another
        // minute, so when a switch is needed and no max-wait-mins is set, the postponement loop in
        // doCheckNow never ends.
        doCheckNow(new URL("http://localhost/shtarget.txt"), new FailoverListener() {
            // you can ask to not failover for as long as you need
            public long mustFailoverTo( String newURL, long maxDelay, long autoSwitchTimeMS )
            {
                return 60000;
            }

            public void prepareForRelaunch( String newURL )
            {
            }
        });
    }

    /**
     * The override file sits in the JW apps folder of the master folder, which callers take as the
     * parent of the app folder; overrideFailoverURL writes it and getCheckURL reads it.
     */
    private static File getFailoverUrlOverrideFile( File master )
    {
        File jwdir = JWApp.getJWAppsFolder(master);
        File override = new File(jwdir, GenericUpdater.getFailoverUrlOverrideFileName());
        return override;
    }

    /**
     * this lets you force an override on the failover check url - this URL will be used until it's
     * changed by doing another override.
     * <p/>
     * NOTE: THIS DOESN'T DISABLE FUTURE FAILOVER CHECKS, it just changes the check url.
     * <p/>
     * Does nothing if Switches.SH_allowFailoverUrlOverride is not true
     * <p/>
     * This will override what was in the launch properties
     *
     * @param urlstr if this is an empty string then no failover will occur, otherwise this is the URL used
     * @throws IOException
     */
    public static void overrideFailoverURL( String urlstr ) throws IOException
    {
        // With the switch off the call does nothing, and getCheckURL likewise ignores any existing
        // override file.
        if (!Switches.SH_allowFailoverUrlOverride)
            return;

        urlstr = urlstr.trim();
        java.net.URL url;
        // An empty string means removal: an empty override file makes getCheckURL find a blank
        // value and return null, so no checks run.
        if (urlstr.length() == 0)
        {
            url = null;
            System.out.println("[HAF] Override set to remove failover URL");
        }
        else
        {
            try
            {
                url = new URL(urlstr);
            }
            catch (IOException x)
            {
                // MalformedURLException is an IOException, so an unparsable string lands here and
                // is stored as a removal, the same as an empty one.
                System.out.println("[HAF] Unable to parse specified Failover URL (for override): [" + urlstr + "]");
                url = null;
            }
        }

        File appdir = JWSystem.getAppFolder();
        File master = appdir.getParentFile();

        File override = getFailoverUrlOverrideFile(master);
        System.out.println("[HAF] Overriding failover URL to [" + url + "]");
        // Both the override file and the launch property are written, so the new value replaces
        // what launch properties held.
        if (url == null)
        {
            FileUtil.writeFileAsStringUTF8(override.getAbsolutePath(), "");
            JWLaunchProperties.overrideProperty("failover_update_url", "");
        }
        else
        {
            FileUtil.writeFileAsStringUTF8(override.getAbsolutePath(), url.toString());
            JWLaunchProperties.overrideProperty("failover_update_url", url.toString());
        }

        // if we've set up failover checks, make sure that we stop with the current url and
        // swap the check url to the new one
        if (INSTANCE != null)
            INSTANCE.url = url;
    }

    /**
     * gets the failover check url. if there is a failover override in play it will be used instead of the original
     *
     * @return null if there isn't a usable check url
     */
    private static URL getCheckURL()
    {
        // Starts from the launch property; an existing override file replaces it whenever
        // overrides are allowed, even if the file holds an empty string.
        String check = JWLaunchProperties.getProperty("failover_update_url");
        boolean overriden = false;
        if (Switches.SH_allowFailoverUrlOverride)
        {
            try
            {
                File appdir = JWSystem.getAppFolder();
                File master = appdir.getParentFile();
                File override = getFailoverUrlOverrideFile(master);
                if (override.exists())
                {
                    check = FileUtil.readFileAsStringUTF8(override);
                    overriden = true;
                }
            }
            catch (Exception x)
            {
                // Any failure locating or reading the override keeps the launch-property value;
                // the failure is logged, not thrown.
                System.out.println("[HAF] Problems checking for Failover URL override: " + x);
            }
        }

        if (check == null)
            System.out.println("[HAF] No Failover Check URL specified (" + (overriden ? "overriden" : "launchprops") + ")");
        else
        {
            // Whitespace is trimmed, and a value that is blank after trimming or fails to parse as
            // a URL yields null, just like a missing one.
            check = check.trim();
            if (check.length() > 0)
            {
                System.out.println("[HAF] Using Failover Check URL " + check + " (" + (overriden ? "overriden" : "launchprops") + ")");
                try
                {
                    java.net.URL url = new URL(check);
                    return url;
                }
                catch (Exception x)
                {
                    // malformed url, treat as no check url
                }
            }
        }
        return null;
    }

    /**
     * see if it looks like we should do some failover checks
     */
    public static void checkSetup( boolean startOngoing )
    {
        checkSetup(startOngoing, null);
    }

    /**
     * see if it looks like we should do some failover checks
     */
    public static void checkSetup( boolean startOngoing, FailoverListener failListener )
    {
        // DEBUG_DISABLE skips both the immediate check and the polling thread.
        if (DEBUG_DISABLE)
        {
            System.out.println("[FailoverMonitor] Debug: disabled");
            return;
        }

        URL url = getCheckURL();
        if (url != null)
        {
            try
            {
                // do an immediate failover check - if a switch is required this relaunches and exits
                System.out.println("[HAF] Checking if immediate failover required...");
                // If a switch is required and the listener does not hold it off, this call never
                // returns because relaunchToFailoverURL ends the JVM; reaching the next line means
                // no switch was needed.
                doCheckNow(url, failListener);
                System.out.println("[HAF] Immediate failover not required, setting up ongoing checks");
                // The polling thread is started only once; later calls with startOngoing keep the
                // first URL and listener.
                if (startOngoing)
                    setup(url, failListener);
            }
            catch (Exception e)
            {
                /* no check available */
            }
        }
    }

    /**
     * Forces the lookup, so switchTo is this client's alias in the required level even when the
     * level already matches. With no usable check URL, opening the connection fails and the
     * default TargetURL comes back with switchTo null.
     */
    public static TargetURL checkTargetURL()
    {
        URL url = getCheckURL();
        return getMyTargetURL(url, true);
    }

    public static class TargetURL
    {
        /**
         * Update URL to relaunch against, or null when no switch is required or the properties
         * could not be read.
         */
        public String switchTo;
        /**
         * Postponement limit in ms; -1 means unlimited and 0 means the listener may not postpone.
         */
        public long maxWaitMS = -1;
        /**
         * Taken from auto-switch-after-mins and -1 if absent; doCheckNow only hands it to the
         * listener.
         */
        public long autoFailoverAfterMS;
        /**
         * Delay before the next polling pass; run raises anything below DEFAULT_POLLING_DELAY up
         * to it.
         */
        public long failoverSleepMS = DEFAULT_POLLING_DELAY;

        public TargetURL()
        {
        }

        public String toString()
        {
            return switchTo + " [" + maxWaitMS + "]";
        }
    }

    /**
     * Always returns a TargetURL: failures to connect or read leave the defaults, and a required
     * level with no entry for this alias leaves switchTo null.
     */
    private static TargetURL getMyTargetURL( URL url, boolean force )
    {
        TargetURL result = new TargetURL();
        try
        {
            // check for the update on the specified server
            URLConnection conn = url.openConnection();
            // Caches are disabled so each poll sees the server's current properties.
            conn.setUseCaches(false);
            Properties props = new Properties();
            // load the server props, if that fails, bail
            props.load(new BufferedInputStream(conn.getInputStream()));

            // Minutes become ms: max-wait-mins=5 gives 60 * 1000 * 5 = 300000; a value that fails
            // to parse keeps -1.
            result.maxWaitMS = -1L;
            try
            {
                String maxWaitString = props.getProperty("max-wait-mins");
                if (maxWaitString != null)
                    result.maxWaitMS = 60L * 1000L * Long.parseLong(maxWaitString);
            }
            catch (Throwable x)
            {
                // couldn't read/parse - ignore it...
            }

            // Seconds become ms: failover-sleep-secs=30 gives 30000; an unparsable value leaves
            // 10000.
            result.failoverSleepMS = DEFAULT_POLLING_DELAY;
            try
            {
                String failoverSleepString = props.getProperty("failover-sleep-secs");
                if (failoverSleepString != null)
                    result.failoverSleepMS = 1000L * Long.parseLong(failoverSleepString);
            }
            catch (Throwable x)
            {
                // couldn't read/parse - ignore it...
            }

            // -1 unless "auto-switch-after-mins" is given
            result.autoFailoverAfterMS = -1;

            try
            {
                String autoFailoverAfter = props.getProperty("auto-switch-after-mins");
                if (autoFailoverAfter != null)
                    result.autoFailoverAfterMS = 60L * 1000L * Long.parseLong(autoFailoverAfter);
            }
            catch (Throwable x)
            {
                // couldn't read/parse - ignore it...
            }

            // This client's current update URL; a listed target equal to it identifies this
            // client's level and alias.
            String myUpdateURL = JWSystem.getUpdateURL();

            // read the param the individual machine wants
            String useLevel = "unknown";
            // and the level that I'm using
            String myLevel = "unknown";
            // and my server alias
            String myAlias = "unknown";
            // levels, key is level, inner key is alias
            HashMap<String, HashMap<String, String>> levels = new HashMap<String, HashMap<String, String>>();
            try
            {
                // A missing "use" property makes trim throw NullPointerException, caught below, so
                // the result returns with switchTo null.
                useLevel = props.getProperty("use").trim();
                System.out.println("[HAF] Required: " + useLevel);
                System.out.println("[HAF] Max Wait (MS): " + result.maxWaitMS);
                System.out.println("[HAF] Auto Switch After (MS): " + result.autoFailoverAfterMS);
                Object[] keys = props.keySet().toArray();
                // Keys are sorted so the log lists them in order; if several keys resolve to this
                // client's URL, the last in sorted order sets myLevel and myAlias.
                Arrays.sort(keys);
                for (int i = 0; i < keys.length; i++)
                {
                    String key =  (String) keys[i];
                    // Only keys with an underscore are targets. The text before the first
                    // underscore is the level and the rest is the alias, so primary_east gives
                    // level primary and alias east, and a_b_c gives level a and alias b_c. Keys
                    // like use or max-wait-mins are skipped.
                    int index = key.indexOf('_');
                    if (index != -1)
                    {
                        // read the url value from the src server's properties
                        String curTarget = make(myUpdateURL, props.getProperty(key));

                        // parse the launch props param
                        String curLevel = key.substring(0, index);
                        String curAlias = key.substring(index + 1);
                        HashMap<String, String> level = levels.get(curLevel);
                        if (level == null)
                        {
                            level = new HashMap<String, String>();
                            levels.put(curLevel, level);
                        }
                        level.put(curAlias, curTarget);
                        // Exact string equality with the URL rebuilt by make.
                        if (curTarget.equals(myUpdateURL))
                        {
                            // my status
                            myLevel = curLevel;
                            myAlias = curAlias;
                            System.out.println("[HAF] *** " + key + "=" + curTarget + " (" + curAlias + "/" + curLevel + ")");
                        }
                        else
                        {
                            System.out.println("[HAF] " + key + "=" + curTarget + " (" + curAlias + "/" + curLevel + ")");
                        }
                    }
                }

                // log current status
                System.out.println("[HAF] Status: (alias:" + myAlias + ") " + myLevel + " vs " + useLevel);

                String switchTo = null;
                // If no key matched this client, myLevel and myAlias stay "unknown", so a switch
                // is attempted. The alias lookup then only finds a key ending in _unknown, and a
                // required level with no entries at all throws NullPointerException, caught below.
                if (!useLevel.equals(myLevel) || force)
                {
                    // we need switching, find where to go
                    switchTo = levels.get(useLevel).get(myAlias);
                    if (force)
                        System.out.println("[HAF] Target server change forced (" + myAlias + " : " + myUpdateURL + " -> " + switchTo + ")");
                    else
                        System.out.println("[HAF] Target server changed (" + myAlias + " : " + myUpdateURL + " -> " + switchTo + ")");
                }

                result.switchTo = switchTo;
                return result;
            }
            catch (NullPointerException x)
            {
                // Reached when the required level is absent or use is missing; switchTo stays
                // null, so no relaunch follows.
                System.out.println("[HAF] Problem reading properties " + x);
                x.printStackTrace();
            }
            catch (Exception x)
            {
                // something's up with the check url or local launch.properties, bail
                System.out.println("[HAF] Problem reading properties " + x);
            }
        }
        catch (Exception x)
        {
            // failover url defined but can't be checked
            x.printStackTrace();
        }
        return result;
    }

    /**
     * checks the required app level now
     *
     * @return the number of millis to wait until the next check
     */
    public static long doCheckNow( URL url, FailoverListener listener )
    {
        // Not forced, so switchTo is set only when the required level differs from this client's
        // level.
        TargetURL switchToTarget = getMyTargetURL(url, false);
        try
        {
            if (switchToTarget != null && switchToTarget.switchTo != null)
            {
                String switchTo = switchToTarget.switchTo;
                long maxWait = switchToTarget.maxWaitMS;
                long autoSwitchAfterMS = switchToTarget.autoFailoverAfterMS;
                long maxWaitTimestamp = -1;
                // maxWaitTimestamp is an absolute time passed to the listener, for example now +
                // 300000; it stays -1 when no limit was given.
                if (maxWait > -1)
                    maxWaitTimestamp = System.currentTimeMillis() + maxWait;
                System.out.println("[HAF] Confirming with listener (" + switchTo + "," + maxWait + "," + autoSwitchAfterMS + "," + maxWaitTimestamp + ")...");

                if (listener != null)
                {
                    long startTime = System.currentTimeMillis();

                    // confirm with the listener
                    long T = listener.mustFailoverTo(switchTo, maxWaitTimestamp, autoSwitchAfterMS);
                    System.out.println("[HAF] Listener requested a delay of " + T);

                    // For this listener type the method sleeps in 600000 ms steps without end,
                    // since T stays positive, and no relaunch follows.
                    if (listener instanceof InfiniteDelayFailoverListener)
                    {
                        System.out.println("[HAF] Infinite Delay FailoverListener requested. Delaying...");
                        T = 600000;
                        while (T > 0)
                        {
                            try
                            {
                                Thread.sleep(T);
                            }
                            catch (Exception S)
                            {
                                // ignore
                            }
                        }
                    }

                    // A max wait of 0 relaunches right after the first listener call, whatever
                    // delay the listener asked for.
                    if (maxWait != 0)
                    {
                        System.out.println("[HAF] MaxWait is not zero");

                        long maxEndTime;
                        // A limit of -1 means no cap, so the listener can keep postponing as long
                        // as it returns a positive delay.
                        if (maxWait > 0)
                            maxEndTime = startTime + maxWait;
                        else
                            maxEndTime = Long.MAX_VALUE;

                        // A postponement is taken only if it ends before the limit. With maxWait
                        // 300000 and the listener always returning 60000, sleeps start at about 0,
                        // 60000, 120000 and 180000. At 240000 the next sleep would end at 300000,
                        // which is not before the limit, so the loop stops and the relaunch
                        // proceeds.
                        while (T > 0 && System.currentTimeMillis() + T < maxEndTime)
                        {
                            System.out.println("[HAF] Asked to postpone " + T + "ms");
                            // sleep until we need to check again
                            try
                            {
                                Thread.sleep(T);
                            }
                            catch (Exception S)
                            {
                                // ignore
                            }

                            // The listener is asked again after each sleep; returning 0 or less
                            // ends the postponement.
                            T = listener.mustFailoverTo(switchTo, maxWaitTimestamp, autoSwitchAfterMS);
                        }

                        if (System.currentTimeMillis() + T > maxEndTime)
                            System.out.println("[HAF] Time limit exceeded.");
                    }
                    else
                        System.out.println("[HAF] Not giving the option to postpone since maxWait == 0");
                }
                // Reached after postponement ends, or directly when there is no listener; this
                // call does not return normally.
                relaunchToFailoverURL(switchTo, listener);
            }
            else
            {
                System.out.println("[HAF] Switch not required (" + (switchToTarget == null ? switchToTarget : switchToTarget.switchTo) + ")");
            }
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }

        // run uses the returned delay as its next sleep; after a caught exception it is still the
        // server-supplied value.
        if (switchToTarget != null)
            return switchToTarget.failoverSleepMS;

        return DEFAULT_POLLING_DELAY;
    }

    /**
     * switches the update URL to the switchTo url and forks the virtual app, then exits
     *
     * @param switchTo
     * @param listener
     * @throws Exception
     */
    public static void relaunchToFailoverURL( String switchTo, FailoverListener listener ) throws Exception
    {
        // Now set the update URL to switchTo...and refork...
        System.out.println("[HAF] Relaunching now");
        // Rewrites update_url first so the listener and the forked app see the new server; the log
        // below reads it back through JWSystem.getUpdateURL.
        JWLaunchProperties.overrideProperty("update_url", switchTo);

        if (listener != null)
        {
            System.out.println("[HAF] Preparing launch properties for relaunch.");
            listener.prepareForRelaunch(switchTo);
        }

        System.out.println("[HAF] Set my update URL to " + JWSystem.getUpdateURL());

        // choose the correct appname for the restart
        String appname = null;
        try
        {
            // Without a virtual app, appname stays null and is passed to forkVirtualApp as is.
            appname = JWApp.getMyVirtualApp().getUserVisibleName();
        }
        catch (Exception x)
        {
            // ignore, GU is forking
            System.out.println("[HAF] GU is forking, no virtual app");
        }

        JWSystem.forkVirtualApp(appname, null, null, false, true);
        System.out.println("[HAF] Exiting...");

        try
        {
            // A 750 ms pause between the fork and System.exit(0); the exit means this method never
            // returns normally.
            Thread.sleep(750);
        }
        catch (Exception s)
        {
            // ignore
        }

        System.exit(0);
    }

    private static void setup( URL checkPage, FailoverListener listener )
    {
        // Only the first call creates and starts the thread; later calls leave both the thread and
        // the listener unchanged.
        if (INSTANCE == null)
        {
            INSTANCE = new FailoverMonitor(checkPage);
            INSTANCE.start();
            // run reads this static field on each pass, so it picks up this value and any later
            // setListener change.
            FailoverMonitor.listener = listener;
        }
    }

    /**
     * sets a listener on all failover checks
     *
     * @param listener
     */
    public static void setListener( FailoverListener listener )
    {
        // Replaces the listener for the polling thread's later passes; doCheckNow calls made from
        // checkSetup use their own argument.
        FailoverMonitor.listener = listener;
    }

    public void run()
    {
        // Never returns: each pass checks, may relaunch and exit the JVM, then sleeps.
        while (true)
        {
            long nextSleep;
            if (url == null)
                nextSleep = DEFAULT_POLLING_DELAY;
            else
            {
                nextSleep = doCheckNow(url, listener);
                // Clamps the server's interval to at least 10000 ms: failover-sleep-secs=5 gives
                // 5000, which is raised to 10000.
                if (nextSleep < DEFAULT_POLLING_DELAY)
                    nextSleep = DEFAULT_POLLING_DELAY;
            }

            // sleep the correct number of millis until the next check
            try
            {
                // Interruptions are caught and ignored, so an interrupt does not stop the thread.
                Thread.sleep(nextSleep);
            }
            catch (Exception E)
            {
                // ignore
            }
        }
    }

}
