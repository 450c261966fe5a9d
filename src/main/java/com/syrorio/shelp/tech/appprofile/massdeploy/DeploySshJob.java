package com.syrorio.shelp.tech.appprofile.massdeploy;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.util.feedback.MassFeedbackPanel;
import com.syrorio.shelp.util.feedback.MassStatus;
import com.syrorio.shelp.util.feedback.MassStatus.MassStatusResult;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import com.jcraft.jsch.JSchException;

import utils.progtools.StackTracer;
import utils.ssh.RobustSSH;
import utils.ssh.SSHResponse;

/**********************************************************************************************************************
 * This is the SSH job for Linux and macOS hosts: it logs in over SSH, finds the OS and architecture,
 *         pushes the matching offline installer and runs it (or its uninstaller) with superuser rights.
 *
 ***********************************************************************************************************************/

public class DeploySshJob extends AbstractJob {

    private static final String RA_ESCAPED = OemBranding.OEM_ACCESS_APP_NAME.replace(" ", "\\ ");

    public String id;
    public String host;
    public String user;
    public String pass;
    public AppProfile app;
    /** The server as the technician sees it, and the one installed machines are sent to for updates. */
    public String technicianViewServer;
    public String updateURLServer;
    public boolean uninstall = false;

    private final TechClient client;
    private final MassFeedbackPanel mfp;

    public DeploySshJob(TechClient client, MassFeedbackPanel mfp) {
        super("DeploySshJob");
        this.client = client;
        this.mfp = mfp;
    }

    private void log(SSHResponse resp) {
        log("Command: " + resp.origCommand);
        log("Retcode: " + resp.exitCode);
        log("Stdout: " + resp.response);
        log("Stderr: " + resp.error);
    }

    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private void completed(MassStatusResult result, String statusID, String key, String name, String details) {
        mfp.jobCompleted(id, name, details, new MassStatus(result, statusID, Language.get(key), result == MassStatusResult.ERROR));
    }

    @Override
    public void run() {
        String installName = Language.get("MDP_INSTALL_ACCESS_ON") + " " + host;
        RobustSSH ssh = new RobustSSH(host, 22, user, pass);
        try {
            log("Deploying to " + host + " for " + technicianViewServer + " (updates from " + updateURLServer + ")");
            if (!user.equals("root")) {
                log("Assuming sudo privileges");
                ssh.setRootPass(pass);
            }
            ssh.setLogging(true);

            SSHResponse response = ssh.run("/", "uname", "Uname to determine OS");
            log(response);
            boolean macos = response.response.toLowerCase().contains("darwin");

            response = ssh.run("/", "uname -m", "Uname to determine Arch");
            log(response);
            String arch = response.response.toLowerCase();
            boolean arm = arch.contains("arm");
            boolean bit64 = !arm && arch.contains("64");

            File source;
            if (macos) {
                if (!bit64) {
                    completed(MassStatusResult.ERROR, "macos32_error", "MDP_MACOS32_OLD", installName, "");
                    return;
                }
                source = grabSource(client, "macos64", "dmg", app);
            } else if (arm) {
                source = grabSource(client, "linux32arm", "tar", app);
            } else {
                source = grabSource(client, bit64 ? "linux64" : "linux32", "tar", app);
            }

            String args = uninstall ? " uninstall" : "";
            if (macos) {
                ssh.pushFile(source, "/opt/sh_mass_deploy.dmg", "755");

                // The volume the DMG mounts is the one not listed before mounting it
                HashSet<String> before = new HashSet<String>();
                for (String volume : ssh.run("/opt", "ls -1 /Volumes", "list volumes").response.split("\n"))
                    before.add(volume);
                log(ssh.run("/opt", "hdiutil mount sh_mass_deploy.dmg", "mount mass deploy DMG"));
                String volname = "Access";
                for (String volume : ssh.run("/opt", "ls -1 /Volumes", "list volumes").response.split("\n")) {
                    if (!before.contains(volume)) {
                        volname = volume;
                        break;
                    }
                }
                log(ssh.runscript("/opt", "cp -r /Volumes/" + shellQuote(volname) + "/*.app /opt/", "copy .app to /opt"));
                log(ssh.runscript("/opt", "hdiutil unmount /Volumes/" + shellQuote(volname), "unmount mass deploy DMG"));
                response = ssh.runscriptsudo("/opt", "/opt/" + RA_ESCAPED + "*.app/Contents/MacOS/osxwrapper" + args, "launch the installer app");
                log(response);
            } else {
                ssh.pushFile(source, "/opt/sh_mass_deploy.tar", "755");
                response = ssh.runsudo("/opt", "tar -xf sh_mass_deploy.tar", "extract mass deploy installer");
                log(response);
                if (response.exitCode > 0)
                    throw new IOException("Extraction failed with exit code " + response.exitCode);
                response = ssh.runscriptsudo("/opt", "./" + RA_ESCAPED + "-*-offline" + args, "launch installer");
                log(response);
            }
            // -1 means the exit status was not received, not a failure
            if (response.exitCode > 0)
                throw new IOException("Installer command failed with exit code " + response.exitCode);

            completed(MassStatusResult.OK, "install_ok", "MDP_INSTALL_OK", installName, log.toString());
        } catch (JSchException x) {
            String message = (x.getMessage() + "").toLowerCase();
            String name = Language.get("MDP_SSH_OPEN", new Object[] { host });
            if (message.contains("authentication"))
                completed(MassStatusResult.ERROR, "ssh authentication fail", "MDP_SSH_AUTH_FAILED", name, StackTracer.getStacktrace(x));
            else if (message.contains("connectexception"))
                completed(MassStatusResult.ERROR, "ssh connect fail", "MDP_SSH_CONNECT_FAILED", name, StackTracer.getStacktrace(x));
            else if (message.contains("unknownhost"))
                completed(MassStatusResult.ERROR, "ssh dns fail", "MDP_SSH_DNS_FAILED", name, StackTracer.getStacktrace(x));
            else
                completed(MassStatusResult.ERROR, "ssh general fail", "MDP_SSH_FAILED", name, StackTracer.getStacktrace(x));
        } catch (IOException x) {
            x.printStackTrace();
            completed(MassStatusResult.ERROR, "ssh install unknown fail", "MDP_UNKNOWN_FAILURE", installName, StackTracer.getStacktrace(x));
        } finally {
            ssh.close();
        }
    }
}
