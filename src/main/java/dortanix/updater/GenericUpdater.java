package dortanix.updater;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the launcher's updater: the parts of it that the archive code uses.
 */
public class GenericUpdater
{
    /** What the updater was asked to update */
    public interface UpdaterInfo
    {
    }

    /** Where the updater takes the CA certificates of a new JRE from */
    public interface CACertsSource
    {
    }

    /** Name of the file in the jwapps folder that overrides the failover check URL */
    public static String getFailoverUrlOverrideFileName()
    {
        return "failover_url_override";
    }

    /**
     * The JRE could not unpack a pack200 file, so a JRE with unpack200 is needed. No JRE download
     * is served to this launcher, so this fails.
     */
    public static void mustUpdateJreForPack200( File appDirectory, UpdaterInfo updaterInfo, CACertsSource cacertsSource ) throws IOException
    {
        throw new IOException("No JRE update is available to unpack the pack200 files in " + appDirectory);
    }
}
