package utils.vm;

import java.io.File;

/**
 * Describes a new Java VM that runs a main class on this VM's class path.
 */
public class VMFork {

    private static String defaultJavaExe = null;

    private final String mainClass;
    private final String[] args;

    public VMFork(String mainClass) {
        this(mainClass, new String[0]);
    }

    public VMFork(String mainClass, String[] args) {
        this.mainClass = mainClass;
        this.args = args;
    }

    /**
     * Makes getJavaExe return this launcher instead of the running VM's java.
     */
    public static void overrideDefaultJavaExe(String javaExe) {
        defaultJavaExe = javaExe;
    }

    /**
     * @return the java launcher of the running VM, unless one was set with overrideDefaultJavaExe.
     */
    public static String getJavaExe() {
        if (defaultJavaExe != null) return defaultJavaExe;
        File bin = new File(System.getProperty("java.home"), "bin");
        File exe = new File(bin, "java.exe");
        return (exe.exists() ? exe : new File(bin, "java")).getAbsolutePath();
    }

    /**
     * The command line that starts the VM, with each part in double quotes.
     *
     * @param vmArgs options for the new VM, or null for none.
     */
    public String forkAsCommandString(String[] vmArgs) {
        StringBuilder b = new StringBuilder();
        b.append('"').append(getJavaExe()).append('"');
        if (vmArgs != null) {
            for (String a : vmArgs) b.append(" \"").append(a).append('"');
        }
        b.append(" -cp \"").append(System.getProperty("java.class.path")).append("\" ").append(mainClass);
        for (String a : args) b.append(" \"").append(a).append('"');
        return b.toString();
    }

    @Override
    public String toString() {
        return "[VMFork] " + forkAsCommandString(null);
    }
}
