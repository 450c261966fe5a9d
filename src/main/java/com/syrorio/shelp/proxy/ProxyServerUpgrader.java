/*
 * Restarts the proxy server by launching a detached copy of this class as a helper JVM, which
 * waits for the running server to stop and then starts it again. restartSelf can first check an
 * uploaded config zip against a SHA-256 hash and extract it into the restoration folder. It then
 * tries a systemd restart, forks the helper and waits 15 seconds, and exits only if the helper
 * holds lib/restore.lock. The helper writes all its output to restore.log, waits for the old
 * server to go away, allows about 150 seconds for it to come back by itself, and otherwise runs
 * the platform start script. pxServerSwitchConfigs moves the extracted configuration into place
 * and can roll back, while restart failures are appended to failure.log.
 */
package com.syrorio.shelp.proxy;

import bcutil.BCUtil;

import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.util.Secure;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import utils.files.FileLockUtil;
import utils.files.FileUtil;
import utils.files.ZipUtils;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import utils.progtools.ProcessPrinter;
import utils.vm.VMFork;

public class ProxyServerUpgrader
{
    /**
     * restartSelf deletes this before forking and main recreates it as the helper's stdout and
     * stderr, so each restart begins with a fresh log.
     */
    private static final File restoreLog = new File("restore.log");
    /**
     * main takes this lock, and restartSelf treats it being locked after its wait as proof that
     * the helper is alive.
     */
    private static final File RESTORE_LOCK = new File("lib", "restore.lock");

    /**
     * restartSelf renames this to confighash before hashing, so after a successful apply it no
     * longer exists under this name.
     */
    static File configzip = new File("configuration"+File.separator+"restoredconfig.zip");
    /**
     * Working name of the zip while it is hashed and extracted; it is deleted before the rename
     * and again after extraction.
     */
    static File confighash = new File("hashingconfig.zip");

    /**
     * Extraction target, which pxServerSwitchConfigs expects to hold a "configuration" folder and
     * deletes as a whole after a successful swap.
     */
    static File configsrc = new File("restored_configuration");

    private static int serverPID = 0;


    /**
     * sh runs the command under nohup with all output sent to /dev/null and a trailing ampersand,
     * so the command is detached and keeps running after this JVM exits. The returned Process is
     * the short-lived shell, not the command itself.
     */
    private static Process launchSeparateProcess(String command) throws IOException {
        return Runtime.getRuntime().exec(
                new String[] {"/bin/sh", "-c", "nohup " + command + " > /dev/null 2>&1 &"});
    }

    /**
     * Returns normally only when the helper is not holding the restore lock after the wait;
     * otherwise the JVM exits with status 0. A failed rename or hash check throws IOException
     * before any restart or fork is tried, and configHash is read only when applyRestoredConfig is
     * true.
     */
    public static void restartSelf(boolean applyRestoredConfig, byte[] configHash) throws IOException
    {
        deleteFailureLog();

        //Check to ensure we successfully extracted and hashed the newly up-/restored config. If we did, it needs to be
        //applied now, and the previous config needs to be saved now also.
        if (applyRestoredConfig) {
            System.out.println("[ProxyServer] New config is to be applied, deleting any temporary restoration files");
            // Emptying the extraction folder first keeps files from an earlier restore from mixing
            // with the new ones.
            FileUtil.deleteDir(configsrc);
            configsrc.mkdirs();

            FileUtil.deleteDir(confighash);

            //then rename uploaded config to hashingconfig
            System.out.println("[ProxyServer] Renaming uploaded config ready for hashing");
            // renameTo reports failure by returning false, for example when restoredconfig.zip is
            // missing, so the false result is turned into an IOException here.
            if (!new File(configzip.getPath()).renameTo(new File(confighash.getPath()))) {
                throw new IOException("Unable to rename restoredconfig.zip to hashingconfig.zip");
            }

            //check restoredconfig's hash against the received
            System.out.println("[ProxyServer] Hashing uploaded config");
            // The digest of the renamed zip must equal the caller's hash byte for byte; otherwise
            // nothing is extracted and no restart happens.
            byte[] hash = BCUtil.getSha256of(confighash);
            if (!BCUtil.hashesEqual(hash, configHash)) {
                System.out.println("[ProxyServer] Config has DOES NOT match, refusing upadate");
                throw new IOException("Restored config hash was invalid");
            }

            //The hashed zip now contains the config files
            System.out.println("[ProxyServer] Config hash matches, extracting now");
            ZipUtils.extractZip(confighash, configsrc);
            FileUtil.deleteDir(confighash);
        }

        System.out.println("[ProxyServer] Preparing to fork and restore");

        // Any failure in the systemd attempt is printed and ignored, so the fork path still runs.
        try {
            handleSystemDRestart();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Deleting the old log keeps output from an earlier attempt from being read as this
        // attempt's.
        if (restoreLog.exists()) {
            restoreLog.delete();
        }

        VMFork fork;
        // With a secure jar the helper is started through the SecureRunner1 entry, with this
        // class's name as its argument; otherwise this class's main runs directly.
        if (Secure.isSecureJar()) {
            fork = new VMFork("SecureRunner1", new String[] {ProxyServerUpgrader.class.getName()});
        } else {
            fork = new VMFork(ProxyServerUpgrader.class.getName());
        }

        Process p;
        try {
            String command = fork.forkAsCommandString(null);
            // Outside Windows, double quotes become single quotes so the command can be embedded
            // in the single sh -c argument.
            if (!OS.isWindows()) {
                command = command.replace('"', '\'');
            }
            System.out.println("[ProxyServer] Command is '"+command+"'");
            // On Windows cmd.exe /c runs the command; on other systems launchSeparateProcess
            // starts it detached.
            if (OS.isWindows()) {
                p = Runtime.getRuntime().exec(
                        new String[] {"cmd.exe", "/c", command});
            } else {
                p = launchSeparateProcess(command);
            }
        } catch (IOException x) {
            x.printStackTrace();
            // The IOException is rethrown with the cause's text, and this JVM keeps running.
            throw new IOException("Unable to start the replacement process: " + x);
        }
        System.out.println(fork);

        // This drains the launcher's output into stdout; on non-Windows systems the launcher is
        // only the nohup shell, whose output is already discarded.
        ProcessPrinter.printAllOutputToStdout(p);

        System.out.println("[ProxyServer] Fork successful, waiting for clarification process is OK");

        try {
            // The 15 seconds give the helper time to start its JVM and take the restore lock, and
            // an interrupted sleep simply ends the wait early.
            Thread.sleep(15000);
        }catch(Exception x) {
        }

        // A free lock means the helper exited early or never got the lock, so the running server
        // is kept and the message is appended to failure.log.
        boolean launchedOK = FileLockUtil.isFileCurrentlyLocked(RESTORE_LOCK);
        if (!launchedOK) {
            System.out.println("[ProxyServer] Process has finished early, restart has failed, please check the restore logs");
            logFailure("[ProxyServer] Process has finished early, restart has failed, please check the restore logs");
        } else {
            System.out.println("[ProxyServer] Forked process appears to be OK, will exit now ("+new Date()+")");

            try {
                Thread.sleep(1000);
            } catch (Exception x) {}

            System.exit(0);
        }
    }

    /**
     * If the server runs as a systemd service, ask systemd to restart the service via the systemctl command
     * rather than only launching a new instance ourselves.
     */
    private static void handleSystemDRestart() throws IOException, InterruptedException {
        // Returns at once when no systemd service is found. Otherwise it runs systemctl restart,
        // runs /bin/systemctl once more if the first exit code is nonzero, and then sleeps 10
        // seconds.
        String systemDServiceName = getSystemDParentServiceName();
        if (systemDServiceName == null) {
            return;
        }

        System.out.println("[ProxyServerUpgrader] Detected SystemD startup script: " + systemDServiceName);
        System.out.println("[ProxyServerUpgrader] Requesting restart now...");

        Process p = Runtime.getRuntime().exec(new String[] {"systemctl", "restart", systemDServiceName});
        ProcessPrinter.printAllOutputToStdout(p);
        int ret = p.waitFor();


        if (ret != 0) {
            p = Runtime.getRuntime().exec(new String[] {"/bin/systemctl", "restart", systemDServiceName});
            ProcessPrinter.printAllOutputToStdout(p);
            ret = p.waitFor();
        }

        // Reaching the line after this sleep means this JVM is still running, so the caller goes
        // on with its own fork.
        Thread.sleep(10000);

        System.out.println("[ProxyServerUpgrader] We requested a restart, but it didn't seem to occur. Falling back...");
    }

    /**
     * Rename the 'configuration' folder, careful of locks, and some temporary files some of them
     * are in use by processes still shutting down, so there's a timeout set not to let this hang
     * forever.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static void pxServerSwitchConfigs()
    {
        //check that the newly uploaded config (uploaded to the client and eventually moved to here) has been extracted ok
        File confignew = new File(ProxyServerUpgrader.configsrc, "configuration");
        // A missing or non-folder restore target returns with only a message, and the live
        // configuration is left untouched.
        if (!confignew.exists()) {
            System.out.println("[ServerRestore] New configuration doesn't exist");
            return;
        }
        if (!confignew.isDirectory()) {
            System.out.println("[ServerRestore] Configuration file is not a directory");
            return;
        }

        System.out.println("[ServerRestore] Switching to restore.log...");

        PrintStream rout = System.out;

        try {
            rout.println("[Restore] "+(new Date()));
            rout.println("[Restore] Server config restoration");

            // Both serverconfig.xml and serverkeys.dat must be in the restored folder before
            // anything is renamed; if either is missing the restore stops with the current
            // configuration still in place.
            if (!new File(confignew, "serverconfig.xml").exists()) {
                rout.println("[Restore] No serverconfig.xml found in configuration restore folder");
                return;
            }

            if (!new File(confignew, "serverkeys.dat").exists()) {
                rout.println("[Restore] No serverkeys.dat found in configuration restore folder");
                return;
            }

            //mark the restored 'serverkeys.dat' with a modification time of 0
            new File(confignew, "serverkeys.dat").setLastModified(0);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
            // The backup name is "configuration_" followed by the current time in yyyyMMdd-HHmmss
            // form, so each restore keeps its own backup folder.
            File configold = new File("configuration_"+sdf.format(new Date()));

            rout.println("[Restore] Renaming current configuration to "+configold);

            File confignow = new File("configuration");
            boolean success=false;
            // The rename is retried every 300 ms for up to 60 seconds measured by SafeClock,
            // because a folder still in use can make renameTo fail. The 300 ms sleep also runs
            // once after a success.
            long quitTime = SafeClock.currentTimeMillis() + 60000;  //a minute should be enough!
            while ( (!success) && (SafeClock.currentTimeMillis()<quitTime) ) {
                if (confignow.renameTo(configold)) {
                    success = true;
                }
                try { Thread.sleep(300); }catch(Exception x) {}
            }

            // Nothing has moved yet at this point, so returning leaves the live configuration as
            // it was.
            if (!success) {
                rout.println("[Restore] Failed to rename current configuration");
                rout.println("[Restore] Restore failed, exiting and starting server in 3 minutes");
                return;
            }

            rout.println("[Restore] Renaming restored configuration");

            File confignowTarget = new File("configuration");
            boolean restoredRenamed = false;
            long restoreQuitTime = SafeClock.currentTimeMillis() + 60000;
            // Uses the same retry scheme to move the restored folder into the "configuration" name
            // that is now free.
            while ( !restoredRenamed && (SafeClock.currentTimeMillis()<restoreQuitTime)) {
                if (confignew.renameTo(confignowTarget)) {
                    restoredRenamed = true;
                }
                try { Thread.sleep(300); }catch(Exception x) {}
            }

            if (!restoredRenamed) {
                //we have failed here! we need to get back to the old one!
                rout.println("[Restore] Failed to rename restored configuration");
                rout.println("[Restore] Trying to rename old configuration back in");
                // The rollback is tried only once; if it also fails there is no "configuration"
                // folder and only the timestamped backup remains.
                if (!configold.renameTo(confignowTarget)) {
                    rout.println("[Restore] Failed to rename old configuration back in");
                }
                rout.println("[Restore] Restore failed, exiting and starting server in 3 minutes");
                return;
            }

            //deleting the source of the restored configuration
            FileUtil.deleteDir(ProxyServerUpgrader.configsrc);
            rout.println("[Restore] Renames complete, restored configuration applied OK");
        }catch(Throwable x){
            FileUtil.robustClose(rout);
        }
    }

    /**
     * Entry point of the forked helper. It sends both output streams to restore.log, takes the
     * restore lock with a 10-second timeout, waits for the old server to stop, gives it about 150
     * seconds to relaunch on its own, and otherwise starts it from the working directory.
     */
    public static void main(String[] args) throws Exception
    {

        PrintStream rout = new PrintStream(new FileOutputStream("restore.log"));
        System.setOut(rout);
        System.setErr(rout);
        System.out.println("[ServerRestart] Subprocess launched");

        FileLockUtil.lockFileOrTimeout(RESTORE_LOCK, 10000L);

        System.out.println("[ServerRestart] Restore config handled, waiting to ensure PX is unavailable");

        //sleep for a bit to let whatever is running die off, first check if the server is alive, and then
        //progress accordingly...
        boolean serverIsUp = ProxyServerStartup.isServerRunning();
        // The wait ends when the server is no longer running or getLockLastModifiedTime returns a
        // value different from its first reading. If the server is still up after two minutes, the
        // helper logs a failure and exits with status 1.
        if (serverIsUp) {
            System.out.println("[ServerRestart] The server is still running. Waiting for it to shut down...");
            long oldTime = ProxyServerStartup.getLockLastModifiedTime();
            long giveUpTime = System.currentTimeMillis() + (1000 * 60 * 2);
            while (serverIsUp && (oldTime == ProxyServerStartup.getLockLastModifiedTime())) {
                Thread.sleep(1000);
                serverIsUp = ProxyServerStartup.isServerRunning();
                if (serverIsUp && (giveUpTime < System.currentTimeMillis())) {
                    logFailure("[ServerRestart] The parent server did not terminate, so a new server instance could not be launched.");
                    System.out.println("[ServerRestart] The parent server did not terminate, so a new server instance could not be launched.");
                    Thread.sleep(1000);
                    System.exit(1);
                }
            }
        }

        //Wait here for the server to successfully relaunch. Wait for up to around 150 seconds for the process to
        //restart and rebind to the filesystem
        for (int i=0; i<150; i++) {
            try { Thread.sleep(1000); } catch (Exception x) {
                x.printStackTrace();
            }

            System.out.println("[ServerRestart] Waiting for an organic launch ("+new Date()+")");
            serverIsUp = ProxyServerStartup.isServerRunning();
            if (serverIsUp) {
                System.out.println("[ServerRestart] Server has been organically relaunched. Quitting...");

                Thread.sleep(1000);

                System.exit(0);
            }
        }


        System.out.println("[ServerRestart] Launching server now");

        File folder = new File(".");

        Process p;
        // On Windows the executable in the working directory runs through cmd.exe /c; on other
        // systems serverstart.sh there is started detached with launchSeparateProcess.
        if (OS.isWindows()) {
	       File exe = new File(folder, "QuaneVik.exe");
	       p = Runtime.getRuntime().exec(
		                 new String[] {"cmd.exe", "/c", exe.getAbsolutePath()});
        } else {
            File exe = new File(folder, "serverstart.sh");
            p = launchSeparateProcess(exe.getAbsolutePath());
        }

        // The launcher's output is relayed into System.out, which main pointed at restore.log at
        // the start.
        new ProcessPrinter(p, System.out, System.out);
        Thread.sleep(1000);

        if (p != null) {
            System.out.println("[ServerRestart] Spawned child is launched (serverAlive: "+ProxyServerStartup.isServerRunning()+")");
        } else {
            System.out.println("[ServerRestart] Spawned child is invalid");
        }
    }

    /**
     * restartSelf clears this at its start, so failure.log holds only messages written from that
     * attempt onwards.
     */
    private static void deleteFailureLog() {
        File f = new File("failure.log");
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Appends the message as UTF-8 bytes with no line separator, and the stream is closed even if
     * the write throws.
     */
    private static void logFailure(String s) throws IOException
    {
        File f = new File("failure.log");
        FileOutputStream fout = new FileOutputStream(f, true);
        try {
            fout.write(s.getBytes("UTF8"));
        }finally{
            fout.close();
        }
    }

    /**
     * Runs ps ax and parses the leading number of the first line that contains both
     * ProxyServerStartup and secure_. For example, a line that trims to "1234 ? Sl 0:05 java ..."
     * returns 1234. It returns -1 when runCommand gives null or no line matches, and a line whose
     * first field isn't numeric throws NumberFormatException.
     */
    public static int getServerPID() {
        RunCommandGetOutput.CommandResponse result = RunCommandGetOutput.runCommand(new String[] {"ps", "ax"});
        if (result != null) {
            String[] lines = result.stdout.split("\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                if (line.contains("ProxyServerStartup") && line.contains("secure_")) {
                    line = line.trim();
                    return Integer.parseInt(line.substring(0, line.indexOf(' ')));
                }
            }
        }
        return -1;
    }

    /**
     * Walks the systemd-cgls output, remembering the last line ending in .service with everything
     * up to its first "-" removed, and returns that name once a later line has the PID after a
     * dash or space and before a space. For example, "|-app.service" followed by "`-1234 java"
     * gives "app.service" for PID 1234. It returns null on no output, no match, or a PID line that
     * comes before any service line.
     */
    public static String getSystemDParentServiceName() {
        int pid = getServerPID();
        System.out.println("[ProxyServerUpgrader] PID is " + pid);

        System.out.println("[ProxyServerUpgrader] Checking for systemd parent service...");
        RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[] {"systemd-cgls"});
        if (response != null && response.stdout != null) {
            String[] stdoutLines = response.stdout.split("\n");
            String lastServiceName = null;
            for (int i = 0; i < stdoutLines.length; i++) {
                String line = stdoutLines[i];
                line = line.trim();
                System.out.println("Line: " + line);
                if (line.endsWith(".service")) {
                    lastServiceName = line.substring(line.indexOf("-") + 1);
                } else if (line.contains("-" + pid + " ") || line.contains(" " + pid + " ")) {
                    //Found the last service we were when we discovered our own PID
                    return lastServiceName;
                }
            }
        }
        return null;
    }
}
