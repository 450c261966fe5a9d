/*
 * Installs or uninstalls the application on one remote Windows host as a runnable job. run borrows
 * a drive letter from a pool shared with other jobs and maps the host's C$ share to it with net
 * use. It then copies an installer chosen by the host's reported architecture and starts it
 * remotely with a WMI process create call. Each failure is reported to the feedback panel with its
 * own status code. The drive is unmapped whenever the map succeeded, the letter goes back to the
 * pool on every exit, and success is reported only after the unmap succeeds.
 */
package com.syrorio.shelp.tech.appprofile.massdeploy;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.util.feedback.MassFeedbackPanel;
import com.syrorio.shelp.util.feedback.MassStatus;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import utils.progtools.StackTracer;

import utils.files.FileUtil;
import utils.osstats.winutils.WmicUtil;
import utils.ostools.RunCommandGetOutput;
import utils.string.CharStack;

/**********************************************************************************************************************
 * This is the WMI job, it maps a drive to the remote host, copies the installer to it,
 *         launches it via WMI, then unmaps the drive once complete.
 * 
 ***********************************************************************************************************************/

public class DeployWmiJob extends AbstractJob {

    /**
     * Job id passed to the jobCompleted reports this class makes for this host; it comes from the
     * line argument.
     */
    final String id;
    final String host;
    final String user;
    final String pass;
    /**
     * Pool of free drive letters shared between jobs; it must only be touched while holding
     * drives_LOCK, as run does.
     */
    final LinkedList<String> drives;
    final Object drives_LOCK;
    private final AppProfile app;
    private final TechClient client;
    /**
     * Set before run starts to launch the installer with uninstall switches instead of a plain
     * install.
     */
    public boolean uninstall = false;
    final MassFeedbackPanel mfp;

    public DeployWmiJob(TechClient client, MassFeedbackPanel mfp, String line, String host, String user, String pass, LinkedList<String> drives, Object drives_LOCK, AppProfile app) {
        super("DeployWmiJob");
        
        this.mfp            = mfp;
        this.id             = line;
        this.host           = host;
        this.user           = user;
        this.pass           = pass;
        this.drives         = drives;
        this.drives_LOCK    = drives_LOCK;
        this.app            = app;
        this.client = client;
        
    }

    
    
    /**
     * Adds a quote only on the side that lacks one, so host becomes "host", an already quoted
     * value is unchanged, and "host gains only a closing quote.
     */
    String quoteIfNotQuoted(String s) {
        if ( ! s.startsWith("\"")) s = "\"" + s;
        if ( ! s.endsWith("\"")) s = s + "\"";
        return s;
    }
    
    
    
    private File getWindowsSourceOrThrowError(TechClient client, int arch, MassFeedbackPanel mfp, AppProfile app) throws IOException {
        
        File destfile;
        
        try {

            // Any value other than 32 or 64 falls back to 32, so the source key is always
            // windows32 or windows64.
            if (arch != 32 && arch != 64) arch = 32;
            
            destfile = AbstractJob.grabSource(client, "windows" + arch, "exe", app);
            
        } catch (IOException x) {
            // These failures are reported under a fixed setup id rather than this job's id, before
            // the exception is rethrown to the caller.
            MassStatus status = new MassStatus(MassStatus.MassStatusResult.ERROR, "preconfig_error", Language.get("MDP_INSTALLER_SETUP_FAILED"), true);
            mfp.jobCompleted("MDP_INSTALLER_SETUP", Language.get("MDP_INSTALLER_SETUP"), StackTracer.getStacktrace(x), status);
            throw x;
        }
        
        return destfile;
    }

    
    
    @Override
    public void run(){
        
        String mydrive;

        // Polls every 200 ms until another job returns a letter; the lock is held only for the
        // check and removal, never during the sleep, and there is no time limit.
        while (true) {// Wait for a free drive letter

            synchronized (drives_LOCK){
                if (drives.size() > 0){
                    mydrive = drives.removeFirst();
                    break;
                }
            }
            
            try {Thread.sleep (200);} catch (Exception x) {}
            
        }

        log("Using drive "+mydrive+" to remote install on "+host);
        
        try {
            try {
            
                log("Mapping "+host+" to " + mydrive + ":");
                
                // Maps the host's administrative C$ share to the borrowed letter; /Y answers any
                // prompt with yes.
                RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[]{"net", "use", mydrive + ":",  "\\\\"+host+"\\C$", "/user:"+user, pass, "/Y"});

                log("Map complete");
                
                if (response.returnCode != 0) {
                    log("Retcode:" + response.returnCode);
                    log("Stdout:" + response.stdout);
                    log("Stderr:" + response.stderr);
                    MassStatus status = new MassStatus(MassStatus.MassStatusResult.ERROR, "map_drive_error", Language.get("MDP_MAP_DRIVE_ERROR"), true);
                    mfp.jobCompleted(id, Language.get("MDP_ATTEMPT_MAP_DRIVE")+" "+host, "Retcode: " + response.returnCode + "\nStdout: " + response.stdout + "\nStderr: " + response.stderr, status);
                    // Thrown before the try whose finally unmaps, so a failed map is not unmapped;
                    // the outer catch swallows it and the outer finally still returns the letter.
                    throw new IOException("Failed to map drive "+mydrive+ " to " + host);
                }
                try {
                    
                    //Find out whether there is Windows\Temp
                    String parentDir = "Windows\\Temp\\";
                    // The mapped letter stands for C: on the host, so the same parentDir is later
                    // put after C:\ in the remote command; X:\Windows\Temp\ here matches
                    // C:\Windows\Temp\ there. Without that folder the file goes to the root of the
                    // share.
                    if (!new File(mydrive + ":\\" + parentDir).exists()){
                        parentDir = "";
                    }
                    
                    File target = new File(mydrive + ":\\" + parentDir + OemBranding.OEM_APPLICATION_NAME + "_mass_deploy.exe");
                    
                    if (target.exists()) {
                        // A file left by an earlier run is removed before the new copy is made.
                        target.delete();
                    }

                    
                    boolean copied = false;
                    try {
                        // The architecture check runs with the same credentials before the source
                        // is fetched; a failed wmic call yields false and so the 32-bit installer.
                        boolean is64Bit = is64Bit(host, user, pass);
                        
                        File source = getWindowsSourceOrThrowError(client, is64Bit?64:32, mfp, app);
                        
                        log("Copying "+source+" to "+target);

                        FileUtil.copyFast(source, target);
                        // Marks that setup finished; later failures are reported by their own
                        // branch, so the catch below adds no setup error for them.
                        copied = true;
                        
                        String[] wmicx;
                        
                        // Both branches run the copied file by its path on the host; the uninstall
                        // branch appends uninstall switches to the same command line.
                        if ( ! uninstall){
                            
                            log("Launching for install");
                            
                            //What if it's local admin or domain?
                            wmicx = new String[]{"/node:" + quoteIfNotQuoted(host), "/user:"+quoteIfNotQuoted(user), "/password:"+quoteIfNotQuoted(pass), "PROCESS", "call", "create", "C:\\"+parentDir+target.getName()};
                            
                        } else {
                            
                            log("Launching for uninstall");
                            
                            //What if it's local admin or domain?

                            wmicx = new String[]{"/node:" + quoteIfNotQuoted(host), "/user:" + quoteIfNotQuoted(user), "/password:" + quoteIfNotQuoted(pass), "PROCESS", "call",
                                    "create", "C:\\" + parentDir + target.getName() + " /S GU_gu_virt_app=DORTANIX_UNINSTALLER GU_JWAutoUninstall=yes"};
                        }

                        log("Launching wmi");

                        response = WmicUtil.launchWmicCommandGetResponse(wmicx);
                        
                        log("WMI stdout: " + response.stdout);
                        log("WMI stderr: " + response.stderr);
                        
                        // A nonzero exit means wmic itself failed; a zero exit can still carry a
                        // failing ReturnValue, which is checked next.
                        if ( response.returnCode != 0) {
                            MassStatus status = new MassStatus(MassStatus.MassStatusResult.ERROR, "launch_wmi_command_error", Language.get("MDP_LAUNCH_WMI_ERROR"), true);
                            mfp.jobCompleted(id, Language.get("MDP_ATTEMPT_LAUNCH_WMI")+" "+host, "Retcode: " + response.returnCode + "\nStdout: " + response.stdout + "\nStderr: " + response.stderr, status);
                            throw new IOException("Failed to launch installer via WMI");
                        }
                        
                        // Nonzero values are turned into a readable reason by
                        // getWMIResponseCodeReason and reported together with the number.
                        int wmiResponseCode = getWMIResponseCode(response);

                        if (wmiResponseCode != 0){
                            String reason = getWMIResponseCodeReason(wmiResponseCode);
                            MassStatus status = new MassStatus(MassStatus.MassStatusResult.ERROR, "launch_wmi_command_error", Language.get("MDP_LAUNCH_WMI_ERROR"), true);
                            mfp.jobCompleted(id, Language.get("MDP_ATTEMPT_LAUNCH_WMI")+" "+host, "Reason: " + reason + "(" + wmiResponseCode + ")", status);
                            throw new IOException("Failed to launch installer via WMI (" + wmiResponseCode + "/" + reason + ")");
                        }

                        log("Launch OK");

                    } catch (IOException x){
                        x.printStackTrace();
                        if ( ! copied) {
                            MassStatus status = new MassStatus(MassStatus.MassStatusResult.ERROR, "preconfig_error", Language.get("MDP_INSTALLER_SETUP_FAILED"), true);
                            mfp.jobCompleted(id, Language.get("MDP_INSTALLER_SETUP") + " " + host, StackTracer.getStacktrace(x), status);
                        }
                        // Returning here still runs the finally below, so the drive is unmapped,
                        // but the success report after it is skipped.
                        return;
                    }
                } finally {
                    log("Clearing mapped drive "+mydrive);
                    // Runs after a successful launch and after the handled failures above,
                    // removing the mapping from this machine.
                    response = RunCommandGetOutput.runCommand(new String[]{"net", "use", mydrive + ":", "/delete"});
                    log("Unmap complete");
                    
                    if (response.returnCode != 0 ) {
                        log("Stdout:" + response.stdout);
                        log("Stderr:" + response.stderr);
                        
                        MassStatus status = new MassStatus(MassStatus.MassStatusResult.ERROR, "unmap_drive_error", Language.get("MDP_UNMAP_DRIVE_ERROR"), true);
                        mfp.jobCompleted(id, Language.get("MDP_ATTEMPT_UNMAP_DRIVE")+" "+host, "Retcode: " + response.returnCode + "\nStdout: " + response.stdout + "\nStderr: " + response.stderr, status);
                        // Thrown from the finally, so it takes the place of an earlier return; the
                        // outer catch handles it and no success is reported.
                        throw new IOException("Failed to unmap drive "+mydrive);
                    }
                }
                // Reached only when the launch and the unmap both succeeded.
                MassStatus status = new MassStatus(MassStatus.MassStatusResult.OK, "install_ok", Language.get("MDP_INSTALL_OK"), false);
                mfp.jobCompleted(id, Language.get("MDP_INSTALL_ACCESS_ON") +" "+ host, "", status);
                
            } catch (Exception x) {
                x.printStackTrace();
            }
        } finally {
            
            log("Returning drive slot "+mydrive+" to pool");
            
            synchronized (drives_LOCK) {
                // Runs even after an exception, so every letter taken from the pool is put back
                // for later jobs.
                drives.addLast(mydrive);
            }
        }
    }

    
    
    private int getWMIResponseCode(RunCommandGetOutput.CommandResponse response) {
        String targetOutput = response.stdout;
        // wmic may print the result on stderr, so that stream is read when it carries the marker;
        // otherwise stdout is parsed.
        if (response.stderr.contains("ReturnValue = ")) targetOutput = response.stderr;

        CharStack stack = new CharStack(targetOutput);
        
        stack.popUntil("ReturnValue = ");
        return  (int)stack.popInteger();
    }

    
    
    /**
     * Code 9, for example, gives Path Not Found; codes not listed, such as 1, give Unknown Error.
     */
    private String getWMIResponseCodeReason(int code) {
        
        switch (code) {
            case 0: return "Success";
            case 2: return "Access Denied";
            case 3: return "Insufficient Privilege";
            case 8: return "Unknown Failure";
            case 9: return "Path Not Found";
            case 21: return "Invalid Parameter";
        }
        return "Unknown Error";
    }
    
    
    
    /**
     * Asks the host for its OS architecture through wmic; a failed call gives false, and any
     * stdout containing 64 gives true.
     */
    private boolean is64Bit(String host, String user, String pass) {

        log("Determining architecture...");

        String[] wmicx;

        wmicx = new String[] { "/node:" + quoteIfNotQuoted(host), "/user:" + quoteIfNotQuoted(user), "/password:" + quoteIfNotQuoted(pass), "os", "get", "osarchitecture" };

        log("Launching wmi");

        RunCommandGetOutput.CommandResponse response = WmicUtil.launchWmicCommandGetResponse(wmicx);

        log("WMI stdout: " + response.stdout);
        log("WMI stderr: " + response.stderr);

        if (response.returnCode != 0) return false;

        if (response.stdout.contains("64")) {
            return true;
        }

        return false;
    }

    
}
