/*
 * Runs commands and scripts on a remote host over SSH, going through sudo with a set root password
 * unless the login user is root. run and runsudo share one lazily created session, while pushFile
 * opens its own client for each upload and disconnects it afterwards. Scripts are uploaded as
 * executable files into the working directory, run by path, then deleted with a second command.
 * createSSHClient picks key login, a forced initial password change, or plain password login,
 * depending on which fields are set.
 */
package utils.ssh;

import com.jcraft.jsch.JSchException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import utils.files.FileUtil;

public class RobustSSH {
	/**
	 * Gates the console lines of the run and push methods; the password-change messages in
	 * createSSHClient print regardless.
	 */
	boolean log = true;
	
	String initialpass;
	String rootpass;

	String host;
	int port;
	String loginuser;
	String loginpass;

	File rsaFile;
	String rsaPass;
	
	/**
	 * Applied to the shared session on every getSSH call, overriding the 2000 that createSSHClient
	 * sets.
	 */
	long maxwait;

	/**
	 * Created on the first run or runsudo and reused until close.
	 */
	SSHClient cached;

	public RobustSSH(final String host, final int port, final String loginuser, final String loginpass) {
		this.host = host;
		this.port = port;
		this.loginuser = loginuser;
		this.loginpass = loginpass;
	}

	/**
	 * Disconnects the session that run and runsudo share. Any error while disconnecting is
	 * swallowed, so close never throws.
	 */
	public void close() {
		try {
			if (cached != null) cached.disconnect();
		} catch (Throwable t) {}
	}

	public void setLogging(final boolean b) {
		log = b;
	}

	public void setRootPass(final String pass) {
		rootpass = pass;
	}

	/**
	 * Exact match on the login name; a root login skips sudo in runsudo and runscriptsudo.
	 */
	private boolean amRoot() {
		return loginuser.equals("root");
	}
	private boolean haveRoot() {
		return rootpass != null;
	}

	public void pushFile(final File local, final String remote, final String chmodNum) throws IOException, JSchException {
		pushFile(local.getCanonicalPath(), remote, chmodNum);
	}

	public void pushFile(final String local, final String remote, final String chmodNum) throws IOException, JSchException {
		if (log) System.out.println("[RobustSSH] Push file " + local + " to " + remote);

		final SSHClient ssh = createSSHClient();
		try {
			// A millisecond timestamp plus a random number below 1000000 keeps uploads from
			// colliding in /tmp, e.g. time 1234 and random 56 give upload123456.
			final String tmpname = "upload" + System.currentTimeMillis() + (int)(1000000 * Math.random());
			ssh.scpFile(local, "/tmp/" + tmpname);

			// With a root password and a non-root login, the move runs under sudo. The command
			// runs in /tmp, so the bare tmpname resolves there.
			if (haveRoot() && !amRoot()) {
				SSHResponse resp = ssh.execSudoCommand("/tmp", "mv " + tmpname + " " + remote, rootpass);
				// Only a positive exit code counts as failure.
				if (resp.exitCode > 0) throw new IOException("Unable to move the upload to " + remote + ": " + resp);
				if (chmodNum != null) {
					resp = ssh.execSudoCommand("/tmp", "chmod " + chmodNum + " " + remote, rootpass);
					if (resp.exitCode > 0) throw new IOException("Unable to set the mode of " + remote + ": " + resp);
				}
			} else {
				SSHResponse resp = ssh.execCommand("/tmp", "mv " + tmpname + " " + remote);
				if (resp.exitCode > 0) throw new IOException("Unable to move the upload to " + remote + ": " + resp);
				if (chmodNum != null) {
					resp = ssh.execCommand("/tmp", "chmod " + chmodNum + " " + remote);
					if (resp.exitCode > 0) throw new IOException("Unable to set the mode of " + remote + ": " + resp);
				}
			}
		} finally {
			// Closes this upload's own client even when mv or chmod throws; the shared session is
			// left open.
			ssh.disconnect();
		}
	}

	public String pushScript(final String data, final String remote) throws IOException, JSchException {		
		// The local copy is deleted in the finally block whether or not the upload succeeds.
		final File file = File.createTempFile("RobustSSH", "script");
		try {
			FileUtil.writeFile(file, data.getBytes(StandardCharsets.UTF_8));
			// Mode 755 lets runscript and runscriptsudo run the script by its path alone.
			pushFile(file, remote, "755"); //ensure it's executable
		} finally {
			file.delete();
		}

		return remote;
	}

	public SSHResponse runscriptsudo(String cd, final String script, final String reason) throws JSchException, IOException {
		if (amRoot()) return runscript(cd, script, reason);

		if (log) System.out.println("[RobustSSH] Run sudo script \"" + reason + "\": (" + cd + ") " + script);

		// Adds a trailing slash so the script path joins cleanly, e.g. "/opt" becomes
		// "/opt/rbsshScript<millis>.sh".
		if (!cd.endsWith("/")) cd = cd + "/";
		
		final String remote = cd + "rbsshScript" + System.currentTimeMillis() + ".sh";

		pushScript(script, remote);

		final SSHResponse resp = runsudo(cd, remote, reason);

		//remove the script
		runsudo(cd, "rm -f \"" + remote + "\"", reason);

		return resp;
	}

	public SSHResponse runscript(String cd, final String script, final String reason) throws JSchException, IOException {
		if (log) System.out.println("[RobustSSH] Run script \"" + reason + "\": (" + cd + ") " + script);

		if (!cd.endsWith("/")) cd = cd + "/";
		
		final String remote = cd + "rbsshScript" + System.currentTimeMillis() + ".sh";

		pushScript(script, remote);

		// The script's response is kept before cleanup; the exit code of the rm is ignored.
		final SSHResponse resp = run(cd, remote, reason);

		//remove the script
		run(cd, "rm -f \"" + remote + "\"", reason);

		return resp;
	}

	public SSHResponse runsudo(final String cd, final String command, final String reason) throws JSchException, IOException {
		if (amRoot()) return run(cd, command, reason);

		// A non-root login with no root password fails here, before any connection is made.
		if (rootpass == null)
			throw new IOException("Root password not set!");

		if (log) System.out.println("[RobustSSH] Run sudo \"" + reason + "\": (" + cd + ") " + command);

		final SSHResponse response = getSSH().execSudoCommand(cd, command, rootpass);
		// Copies the caller's label onto the response.
		response.reason = reason;
		return response;

	}

	public SSHResponse run(final String cd, final String command, final String reason) throws JSchException, IOException {
		if (log) System.out.println("[RobustSSH] Run \"" + reason + "\": (" + cd + ") " + command);

		final SSHResponse response = getSSH().execCommand(cd, command);
		response.reason = reason;
		return response;
	}

	private SSHClient getSSH() throws JSchException, IOException {
		if (cached == null) {
			cached = createSSHClient();
		}
		cached.setMaxWait(maxwait);
		return cached;
	}

	private SSHClient createSSHClient() throws JSchException, IOException {
		// A key file takes priority over both passwords.
		if(rsaFile != null) {
			final SSHClient client = new SSHClient(host, port, loginuser, rsaFile, rsaPass);
			SSHClient.setPrintCommands(false);
			SSHClient.setPrintActivity(false);
			client.setMaxWait(2000);
			return client;
		} else if(initialpass != null) {
			// Each attempt asks the old-password client to change initialpass to loginpass, then
			// tries a fresh login with loginpass.
			int attempt = 0;
			SSHClient ssh = new SSHClient(host, port, loginuser, initialpass);
			SSHClient.setPrintCommands(false);
			SSHClient.setPrintActivity(false);

			while (true) {
				attempt++;

				System.out.println("[LinuxSSH] Changing existing password...");
				ssh.handleInitialPasswordChange(initialpass, loginpass);

				try {
					System.out.println("[LinuxSSH] Attempting to log in with new password");
					ssh = new SSHClient(host, port, loginuser, loginpass);
					break;
				} catch(final Exception x) {
					System.out.println("[LinuxSSH] Password change seems to have had an issue, retrying login with old password");
					// On failure, reconnects with the old password for another change attempt; the
					// fifth failed attempt throws.
					ssh = new SSHClient(host, port, loginuser, initialpass);
					if(attempt >= 5) {
						throw new IOException("Unable to reset password");
					}
					continue;
				}
			}
			// Unlike the other two branches, this client gets no setMaxWait here.
			return ssh;
		} else {
			final SSHClient client = new SSHClient(host, port, loginuser, loginpass);
			SSHClient.setPrintCommands(false);
			SSHClient.setPrintActivity(false);
			client.setMaxWait(2000);
			return client;
		}
	}
}
