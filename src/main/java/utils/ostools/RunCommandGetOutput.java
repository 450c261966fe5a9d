package utils.ostools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * Runs an external command, waits for it and collects what it printed. A single string with spaces
 * is split into words, as Runtime.exec(String) does.
 */
public class RunCommandGetOutput {

    public static class CommandResponse {
        public String stdout;
        public String stderr;
        public int returnCode = -1;
        /** Set when the command could not be started or waited for. */
        public Throwable error;

        /** True when the command ran and exited. */
        public boolean returned() {
            return error == null;
        }
    }

    private static String[] split(String[] command) {
        if (command.length != 1) return command;
        StringTokenizer st = new StringTokenizer(command[0]);
        String[] result = new String[st.countTokens()];
        for (int i = 0; i < result.length; i++) result[i] = st.nextToken();
        return result;
    }

    public static CommandResponse runCommand(String... command) {
        return runCommand(command, null);
    }

    public static CommandResponse runCommand(String[] command, File dir) {
        return runCommand(command, dir, true, true);
    }

    /**
     * @param keepStdout, keepStderr whether the response keeps each output; both are read
     * to the end either way, so the command never blocks on a full pipe.
     */
    public static CommandResponse runCommand(String[] command, File dir, boolean keepStdout, boolean keepStderr) {
        CommandResponse response = new CommandResponse();
        try {
            final Process p = Runtime.getRuntime().exec(split(command), null, dir);
            p.getOutputStream().close();
            final ByteArrayOutputStream err = new ByteArrayOutputStream();
            Thread errReader = new Thread("RunCommandGetOutput-stderr") {
                public void run() {
                    copy(p.getErrorStream(), err);
                }
            };
            errReader.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(p.getInputStream(), out);
            errReader.join();
            response.returnCode = p.waitFor();
            if (keepStdout) response.stdout = out.toString();
            if (keepStderr) response.stderr = err.toString();
        } catch (Throwable t) {
            response.error = t;
        }
        return response;
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        byte[] buf = new byte[8192];
        try {
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        } catch (IOException x) {
        }
    }

    /**
     * @return {stdout, stderr}; both empty when the command could not be run.
     */
    public static String[] runCommandGetOutput(String... command) {
        return runCommandGetOutput(command, null);
    }

    public static String[] runCommandGetOutput(String[] command, File dir) {
        CommandResponse response = runCommand(command, dir);
        if (response.error != null) {
            System.out.println("[RunCommandGetOutput] Unable to run " + String.join(" ", command) + ": " + response.error);
            return new String[] {"", ""};
        }
        return new String[] {response.stdout, response.stderr};
    }

    /**
     * @return the exit code, or -1 when the command could not be run.
     */
    public static int getReturnCode(String... command) {
        return runCommand(command).returnCode;
    }

    public static void runCommandIgnoreOutput(String command) {
        runCommand(command);
    }

    public static void runCommandNoWait(String[] command) {
        try {
            Runtime.getRuntime().exec(split(command));
        } catch (IOException x) {
            x.printStackTrace();
        }
    }
}
