package dortanix.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import dortanix.jwutils.JWSystem;

/**
 * Stand-in for the launcher's list of virtual apps (see JWSystem).
 * A virtual app: a name the launcher starts and its main class. The apps are the launcher's list
 * (dortanix/jwutils/apps.properties on the classpath) and those an app folder adds in its own
 * apps.properties (such as an SGExtension).
 */
public class JWApp
{
    private static JWApp[] cached;

    private final String name;
    private final String mainClass;

    private JWApp( String name, String mainClass )
    {
        this.name = name;
        this.mainClass = mainClass;
    }

    public String getUserVisibleName()
    {
        return name;
    }

    public String getMainClass()
    {
        return mainClass;
    }

    /**
     * @param reload read the lists again rather than use the ones read before
     */
    public static synchronized JWApp[] getAllJWApps( File appFolder, boolean reload )
    {
        if (cached != null && !reload)
            return cached;
        Properties map = new Properties();
        try
        {
            InputStream in = JWApp.class.getResourceAsStream("/dortanix/jwutils/apps.properties");
            if (in != null)
                try (InputStream i = in) { map.load(i); }
            File local = new File(appFolder, "apps.properties");
            if (local.exists())
                try (InputStream i = new FileInputStream(local)) { map.load(i); }
        }
        catch (IOException x)
        {
            x.printStackTrace();
        }
        List<JWApp> apps = new ArrayList<JWApp>();
        for (String key : map.stringPropertyNames())
            apps.add(new JWApp(key, map.getProperty(key).trim()));
        cached = apps.toArray(new JWApp[0]);
        return cached;
    }

    /** The folder in a master folder where the launcher keeps its own files */
    public static File getJWAppsFolder( File master )
    {
        File folder = new File(master, "jwapps");
        folder.mkdirs();
        return folder;
    }

    public static JWApp getMyVirtualApp()
    {
        String myName = JWSystem.getMyAppName();
        for (JWApp app : getAllJWApps(JWSystem.getAppFolder(), false))
            if (app.getUserVisibleName().equals(myName))
                return app;
        throw new IllegalStateException("Not started as a virtual app");
    }
}
