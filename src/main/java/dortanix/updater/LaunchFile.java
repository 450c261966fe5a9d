package dortanix.updater;

import java.io.File;

/**
 * Stand-in for the launcher's launch files.
 * The launch file an installed bundle has in its master folder (written by the installer,
 * AllPlatformWrapper).
 */
public class LaunchFile
{
    private final File file;

    private LaunchFile( File file )
    {
        this.file = file;
    }

    public String toString()
    {
        return file.getPath();
    }

    /** @return the bundle's launch file, or null if the bundle is not installed there */
    public static LaunchFile getLatestVersionOf( String bundle, File master )
    {
        File file = new File(JWApp.getJWAppsFolder(master), bundle + ".launch");
        return file.exists() ? new LaunchFile(file) : null;
    }
}
