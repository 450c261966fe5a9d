package utils.osstats.winutils;

import java.io.File;
import java.util.ArrayList;

import utils.ostools.RunCommandGetOutput;

/**
 * Use the WMIC application to extract information from the command line.
 * Additionally, this is pretty handy to be able to enable/disable/update
 * services that exist.
 */
public class WmicUtil extends valriza.winutils.WmicUtil {

    /**
     * Every command sent by this instance, with the interactive switch already prepended. It is
     * recorded even when the write fails.
     */
    ArrayList<String> commands = new ArrayList<String>();

    /**
     * Per instance, so it only keeps concurrent getResults calls on the same object apart.
     */
    final Object LOCK = new Object();



    /**
     * The wmic location is set only when the file exists. Otherwise any earlier value stays.
     */
    static public void initWindowsDirectory(String windowsDir) {
        File winDir = new File(windowsDir);
        File system32 = new File(winDir,"system32");
        if (!system32.exists()) {
            system32 = new File(winDir,"System32");
        }
        if (!system32.exists()) {
            system32 = new File(winDir,"SysWOW64");
        }
        // Falls back to the lowercase name so the lookup below still has a path. It then simply
        // finds nothing.
        if (!system32.exists()) {
            system32 = new File(winDir,"system32");
        }

        File wbem = new File(system32,"wbem");
        File wmic = new File(wbem,"WMIC.exe");
        if (!wmic.exists()) {
            wmic = new File(wbem,"wmic.exe");
        }
        if (wmic.exists()) {
            wmicExe = wmic.getAbsolutePath();
            System.out.println("[WmicUtil] Found wmic location: " + wmicExe);
        }
    }



    static public String[] launchWmicCommandGetOutput(String[] strings) {
        File ff = new File(System.getProperty("java.io.tmpdir"));
        String[] cmd = new String[strings.length+1];
        cmd[0] = wmicExe;
        System.arraycopy(strings, 0, cmd, 1, strings.length);
        return RunCommandGetOutput.runCommandGetOutput(cmd, ff);
    }

    static public RunCommandGetOutput.CommandResponse launchWmicCommandGetResponse(String[] strings) {
        String[] cmd = new String[strings.length+1];
        cmd[0] = wmicExe;
        System.arraycopy(strings, 0, cmd, 1, strings.length);
        return RunCommandGetOutput.runCommand(cmd, new File(System.getProperty("java.io.tmpdir")));
    }

    /**
     * This will stop a particular service (one instance running).
     *
     * @param serviceName   Name of the service to stop.
     */
    public void stopService(String serviceName) {
        this.sendCommand("service where Name=\""+serviceName+"\" call StopService", false);
    }


    /**
     * This will disable a particular service (one instance running).
     *
     * @param serviceName   Name of the service to disable.
     */
    public void setServiceStartModeDisabled(String serviceName) {
        this.sendCommand("service where Name=\""+serviceName+"\" call ChangeStartMode Disabled", false);
    }


    /**
     * Unless interactive is set to true, this will automatically put the
     * '/interactive:off' switch into the command.
     *
     * @param s             The actual WMIC command that you want to send.
     *
     * @param interactive   Leave off the custom interactive setting if 'true'.
     */
    public void sendCommand(String s, boolean interactive) {
        try {
            // The prepended global switch keeps WMIC from asking for confirmation before running
            // the command.
            if (!interactive) s = "/interactive:off " + s;
            commands.add(s);
            // Each command is one line, encoded in the platform default charset.
            out.write(s.getBytes());
            out.write('\n');
        } catch (Exception ignore) {
        }
    }

    /** Sends 'quit' to the process and closes its input. */
    public void finish() {
        try {
            // Write errors are ignored, including those from a second call after the stream was
            // already closed.
            out.write("quit".getBytes());
            out.write('\n');
            out.flush();
            out.close();
        } catch (Exception ignore) {}
    }

    /** You NEED to call this to get the output back from the process. This
     * finishes the command input, waits for the process and returns its
     * output. */
    public String getResults() {
        // Input is closed before waiting, so the process has received quit and end of input.
        finish();

        synchronized(LOCK) {
            // An interrupted wait is ignored, and whatever output was collected is returned.
            try{join();}catch(Exception e){}

            return bout.toString();
        }
    }
}
