package dortanix.updater;

import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import dortanix.jwutils.JWSystem;

/**
 * Stand-in for the launcher's launch properties of the running virtual app. The launcher gives
 * every app it starts its launch properties; here they are the Java system properties of the same
 * names (given on the command line, or passed as -Dname=value by JWSystem to an app it starts; JVM
 * properties such as java.* are left out), with the app's local overrides
 * (JWSystem.getLocalOverrides) on top. A thread group can be given its own map (an app run inside
 * this JVM), which its threads then read instead.
 */
public class JWLaunchProperties
{
    private static final String[] JVM_PREFIXES = { "java.", "javax.", "jdk.", "sun.", "os.", "user.", "file.",
            "line.", "path.", "awt.", "native.", "stdout.", "stderr.", "http.", "https.", "ftp.", "socks", "apple." };

    private static Properties base;
    private static final Map<ThreadGroup, Properties> GROUP_MAPS = new WeakHashMap<ThreadGroup, Properties>();

    static
    {
        setUpTestProperties();
    }

    private static boolean isJvmProperty( String name )
    {
        for (String prefix : JVM_PREFIXES)
            if (name.startsWith(prefix))
                return true;
        return false;
    }

    /** Sets up the launch properties from the system properties if that is not done yet */
    public static synchronized void setUpTestProperties()
    {
        if (base != null)
            return;
        Properties props = new Properties();
        for (String name : System.getProperties().stringPropertyNames())
            if (!isJvmProperty(name))
                props.setProperty(name, System.getProperty(name));
        props.putAll(JWSystem.getLocalOverrides(JWSystem.getMyAppName()));
        base = props;
    }

    public static synchronized void setPropertyMapFor( ThreadGroup group, Properties props )
    {
        GROUP_MAPS.put(group, props);
    }

    private static synchronized Properties current()
    {
        for (ThreadGroup g = Thread.currentThread().getThreadGroup(); g != null; g = g.getParent())
        {
            Properties props = GROUP_MAPS.get(g);
            if (props != null)
                return props;
        }
        return base;
    }

    private static Properties writable()
    {
        if (current() == null)
            setUpTestProperties();
        return current();
    }

    public static boolean isDortaNixSetup()
    {
        return current() != null;
    }

    public static String getPropertyPossiblyNull( String name )
    {
        Properties props = current();
        return props == null ? null : props.getProperty(name);
    }

    /** @return the property, or "" if it is not set */
    public static String getProperty( String name )
    {
        String value = getPropertyPossiblyNull(name);
        return value == null ? "" : value;
    }

    public static boolean getBooleanProperty( String name, boolean defaultValue )
    {
        String value = getProperty(name).trim();
        if (value.length() == 0)
            return defaultValue;
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1");
    }

    /** @return a copy of the launch properties */
    public static Properties getAsProperties()
    {
        Properties copy = new Properties();
        Properties props = current();
        if (props != null)
            copy.putAll(props);
        return copy;
    }

    public static void overrideProperty( String name, String value )
    {
        writable().setProperty(name, value);
    }

    /** Sets the property for this run and for the apps it starts with inherited properties */
    public static void overrideDynamicProperty( String name, String value )
    {
        overrideProperty(name, value);
    }

    public static void deleteProperty( String name )
    {
        writable().remove(name);
    }

    public static void addAllProperties( Properties target, Properties source )
    {
        target.putAll(source);
    }

    public static boolean isNonEmpty( String value )
    {
        return value != null && value.trim().length() > 0;
    }

    /** Lower case, trimmed, without a trailing slash, so that two update URLs can be compared */
    public static String normaliseUpdateURL( String url )
    {
        if (url == null)
            return "";
        url = url.trim().toLowerCase();
        while (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        return url;
    }
}
