package com.syrorio.utils.os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.TimeZone;

import dortanix.jwutils.JWGenericOS;

/**
 * This class attempts to return hopefully useful information, even if the methods fail.
 *
 */

public class SystemInfo
{

    /**
     * Labels shorter than 18 characters are padded with spaces so the values line up in one
     * column; longer labels such as "Default Charset in Use: " (24 characters) are kept whole and
     * not cut.
     */
    private static int DEFLEN = 18;

    /**
     * Right-pads the label to DEFLEN with spaces. For example, "OS: " (4 characters) becomes 18
     * characters with 14 trailing spaces.
     */
    private static String padString(String s)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(s);
        while (sb.length() < DEFLEN)
            sb.append(' ');

        return sb.toString();
    }

    /**
     * Return information about the JVM being used
     * @return the version of the current Java/JVM
     */
    public static String getJVMInfo()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(padString("Java Version: ") + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + " - " + System.getProperty("java.runtime.version") + ")\n");
        buffer.append(padString("JavaVM: ") + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version") + " (" + System.getProperty("java.vm.vendor") + ")\n");
        return buffer.toString();
    }

    /**
     * Get the default charset
     * @return the encoding of a default OutputStreamWriter, or "-" if it could not be determined
     */
    private static String getDefaultCharSet()
    {
        // This is an unsightly way of getting the default character set (with the added bonus of seeing what may be
        // used.) Unfortunately (at the moment) there does not seem to be a more elegant way of getting this info.
        String enc = "-";
        // Any Throwable leaves "-" so the report can still be built. The writer wraps an in-memory
        // stream, so nothing is written outside the process.
        try
        {
            OutputStreamWriter writer = new OutputStreamWriter(new ByteArrayOutputStream());
            enc = writer.getEncoding();
            writer.close();
        }
        catch (Throwable e)
        {
        }
        return enc;
    }

    /**
     * Return info about the environment (java.io.tmpdir, file.encoding for example)
     * @return the environment of the running JVM
     */
    public static String getEnvironmentInfo()
    {
        StringBuffer buffer = new StringBuffer();
        // Taking the parent of the absolute "." path drops the trailing "." segment, so
        // "/home/x/." is shown as "/home/x".
        buffer.append(padString("Current Dir: ") + new File(".").getAbsoluteFile().getParentFile().getAbsolutePath() + "\n");
        buffer.append(padString("Classpath: ") + System.getProperty("java.class.path") + "\n");
        buffer.append(padString("Ext Dirs: ") + System.getProperty("java.ext.dirs") + "\n");
        buffer.append(padString("Temp Dir: ") + System.getProperty("java.io.tmpdir") + "\n");
        buffer.append(padString("Separators: ") + System.getProperty("file.separator") + " " + System.getProperty("path.separator") + "\n");
        buffer.append(padString("File Encoding: ") + System.getProperty("file.encoding") + "\n");
        buffer.append(padString("Default Charset: ") + Charset.defaultCharset() + "\n");
        buffer.append(padString("Default Charset in Use: ") + getDefaultCharSet() + "\n");
        buffer.append(padString("Headless AWT: ") + System.getProperty("java.awt.headless") + "\n");

        try
        {
            // Only the code of the first character is printed, so CRLF shows as 13 and LF as 10.
            // If the property is missing, the exception text is printed in its place.
            buffer.append(padString("Line Separator: ") + (int) System.getProperty("line.separator").charAt(0) + " (ASCII value)\n");
        }
        catch (Exception e)
        {
            buffer.append(padString("Line Separator: ") + "(error - " + e + ")\n");
        }
        return buffer.toString();
    }

    /**
     * Return the OS for the current system
     * @return the OS name and number for the current system
     */
    public static String getOSInfo()
    {
        Runtime runtime = Runtime.getRuntime();
        StringBuffer buffer = new StringBuffer();
        String osname = System.getProperty("os.name");
        try
        {
            // The JWGenericOS name is preferred over os.name. Any Throwable, including a linkage
            // error, keeps the os.name value.
            osname = JWGenericOS.getInstance().getOSName();
        }
        catch (Throwable e)
        {
        }
        buffer.append(padString("OS: ") + osname + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ") (" + runtime.availableProcessors() + " cores))\n");
        return buffer.toString();
    }

    /**
     * Get information about the current user
     * @return All information about the user (home directory, etc)
     */
    public static String getUserInfo()
    {
        return padString("User: ") + System.getProperty("user.name") + "\n" +
                padString("User Home: ") + System.getProperty("user.home") + "\n" +
                padString("User Dir: ") + System.getProperty("user.dir") + "\n";
    }

    /**
     * Get information about memory being used
     * @return all information about memory usage
     */
    public static String getMemoryInfo()
    {
        Runtime runtime = Runtime.getRuntime();
        // All three figures are raw byte counts straight from Runtime.
        return padString("Memory: ") + "Max=" + runtime.maxMemory() + ", Total=" + runtime.totalMemory() + ", Free=" + runtime.freeMemory() + "\n";
    }

    /**
     * Return information about the current locale being used
     * @return locale info
     */
    public static String getLocaleInfo()
    {
        // The country comes first, followed by the language, the default Locale and the display
        // name of the default time zone.
        return padString("Language: ") + System.getProperty("user.country") + " (" + System.getProperty("user.language") + ", " + Locale.getDefault() + ", " + TimeZone.getDefault().getDisplayName() + ")\n";
    }

    /**
     * Get information about the broswser loading this code (if an applet)
     * @return the name and version of the browser current in use (if an applet)
     */
    public static String getBrowserInfo()
    {
        StringBuffer buffer = new StringBuffer();
        // These properties are normally unset, and string concatenation then prints each one as
        // "null".
        buffer.append(padString("Browser: ") + System.getProperty("browser") + " " + System.getProperty("browser.version") + " (" + System.getProperty("browser.vendor") + ")\n");
        return buffer.toString();
    }

    /**
     * Get all system info
     * @return a dump of all system info (JVM, Mem, OS, Browser, User, Env, Locale)
     */
    public static String getFullInfo()
    {
        // The sections are printed in this order, each already ending in a newline.
        StringBuffer buffer = new StringBuffer();
        buffer.append(getJVMInfo());
        buffer.append(getMemoryInfo());
        buffer.append(getOSInfo());
        buffer.append(getBrowserInfo());
        buffer.append(getUserInfo());
        buffer.append(getEnvironmentInfo());
        buffer.append(getLocaleInfo());
        return buffer.toString();
    }

    public static void main(String args[])
    {
        System.out.println(SystemInfo.getFullInfo());
    }
}
