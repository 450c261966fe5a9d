/*
 * Runs commands, scripts and file transfers on one remote host over SSHClient, logging in with
 * either a password or an RSA key file. Single commands from run and runsudo share one connection
 * that getSSH creates lazily and keeps until close. Each file transfer opens its own connection
 * and disconnects it in a finally block. A script is written to a local temp file, uploaded
 * through /tmp, moved into place and made executable, then run and deleted with rm. Root and
 * initial passwords must be set before the first connection; sudo is skipped when the login user
 * is root.
 */
package utils.ssh;

import com.jcraft.jsch.JSchException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class RobustSSH {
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
	 * Zero unless setMaxWait is called; getSSH applies it to the shared client on every call.
	 */
	long maxwait;
	
	/**
	 * Built on first use by getSSH and reused by run and runsudo; only close disconnects it.
	 */
	SSHClient cached;
	
	public RobustSSH(String host,int port,String loginuser,String loginpass) {
		this.host=host;
		this.port=port;
		this.loginuser=loginuser;
		this.loginpass=loginpass;
	}
	public RobustSSH(String host,int port,String loginuser,File rsa,String rsaPass) {
		this.host=host;
		this.port=port;
		this.loginuser=loginuser;
		this.rsaFile=rsa;
		this.rsaPass=rsaPass;
	}
	public void close() {
		try {
			if (cached!=null)
				cached.disconnect();
		}catch (Throwable t) {}
	}
	
	public void setLogging(boolean b) {
		log=b;
	}
	public void setInitialLoginPass(String pass) {
		initialpass=pass;
	}
	public void setRootPass(String pass) {
		rootpass=pass;
	}
	
	private boolean amRoot() {
		return loginuser.equals("root");
	}
	private boolean haveRoot() {
		return rootpass!=null;
	}
	
	public void grabFile(File local,String remote) throws IOException, JSchException {
		grabFile(local.getCanonicalPath(),remote);
	}
	public void pushFile(File local,String remote,String chmodNum) throws IOException, JSchException {
		pushFile(local.getCanonicalPath(),remote,chmodNum);
	}
	
	public void grabFile(String local,String remote) throws IOException, JSchException {
		if (log)
			System.out.println("[RobustSSH] Pull file "+remote+" to "+local);
		
		SSHClient ssh = createSSHClient();
		try {
			
			try {
				// getParentFile is null for a bare file name; that failure is swallowed, so the
				// copy still runs.
				new File(local).getParentFile().mkdirs();
			} catch (Throwable t) {}
			
			ssh.scpFrom(remote,local);
			
			if (log)
				System.out.println("[RobustSSH] Pulled file "+remote+" OK");
			
		} finally {
			ssh.disconnect();
		}
	}
	public void pushFile(String local,String remote,String chmodNum) throws IOException, JSchException {
		if (log)
			System.out.println("[RobustSSH] Push file "+local+" to "+remote);
		
		SSHClient ssh = createSSHClient();
		try {
			{
				
				// Millisecond time plus a random int below 1,000,000, e.g. time 1000 and random
				// 0.5 give "upload1000500000".
				String tmpname = "upload"+System.currentTimeMillis()+((int)(Math.random()*1000000));
				
				// The upload goes to /tmp first so that the move into place can run under sudo
				// when the login user cannot write there.
				ssh.scpFile(local,"/tmp/"+tmpname);
				SSHResponse resp;
				if (haveRoot() && !amRoot()) {
					resp=ssh.execSudoCommand("/tmp","mv "+tmpname+" "+remote,rootpass);
					if (resp.exitCode>0)
						throw new IOException("Unable to move the upload to "+remote+": "+resp);
					resp=ssh.execSudoCommand("/tmp","chmod "+chmodNum+" "+remote,rootpass);
				} else {
					resp=ssh.execCommand("/tmp","mv "+tmpname+" "+remote);
					if (resp.exitCode>0)
						throw new IOException("Unable to move the upload to "+remote+": "+resp);
					resp=ssh.execCommand("/tmp","chmod "+chmodNum+" "+remote);
				}
				// Checks the chmod result from whichever branch ran; the move result was checked
				// before it.
				if (resp.exitCode>0)
					throw new IOException("Unable to set the mode of "+remote+": "+resp);
				
			}
		} finally {
			ssh.disconnect();
		}
	}
	public String pushScript(String data,String remote) throws IOException, JSchException {
		
		// The local copy is deleted only after pushFile returns without throwing.
		File file = File.createTempFile("RobustSSH","script");
		FileOutputStream fout = new FileOutputStream(file);
		fout.write(data.getBytes(StandardCharsets.UTF_8));
		fout.close();
		
		pushFile(file,remote,"755");
		file.delete();
		
		return remote;
	}
	
	public SSHResponse runscriptsudo(String cd,String script,String reason) throws JSchException, IOException {
		if (amRoot())
			return runscript(cd,script,reason);
		
		if (log)
			System.out.println("[RobustSSH] Run sudo script \""+reason+"\": ("+cd+") "+script);
		
		// Keeps the path join valid: "/opt" becomes "/opt/rbsshScript<millis>.sh".
		if (!cd.endsWith("/"))
			cd=cd+"/";
		
		String remote = cd+"rbsshScript"+System.currentTimeMillis()+".sh";
		pushScript(script,remote);
		// The script's own response is returned; the response of the cleanup rm is discarded.
		SSHResponse resp = runsudo(cd,remote,reason);
		runsudo(cd,"rm -f \""+remote+"\"",reason);
		
		return resp;
	}
	public SSHResponse runscript(String cd,String script,String reason) throws JSchException, IOException {
		if (log)
			System.out.println("[RobustSSH] Run script \""+reason+"\": ("+cd+") "+script);
		
		if (!cd.endsWith("/"))
			cd=cd+"/";
		
		String remote = cd+"rbsshScript"+System.currentTimeMillis()+".sh";
		pushScript(script,remote);
		SSHResponse resp = run(cd,remote,reason);
		run(cd,"rm -f \""+remote+"\"",reason);
		
		return resp;
	}
	
	
	public SSHResponse runsudo(String cd,String command,String reason) throws JSchException, IOException {
		if (amRoot())
			return run(cd,command,reason);
		
		// A non-root login with no root password fails here, before any connection is made.
		if (rootpass==null) {
			throw new IOException("Root password not set!");
		}
		if (log)
			System.out.println("[RobustSSH] Run sudo \""+reason+"\": ("+cd+") "+command);
		
		SSHResponse resp = getSSH().execSudoCommand(cd,command,rootpass);
		
		return resp;
	}
	
	public SSHResponse run(String cd,String command,String reason) throws JSchException, IOException {
		if (log)
			System.out.println("[RobustSSH] Run \""+reason+"\": ("+cd+") "+command);
		
		SSHResponse resp = getSSH().execCommand(cd,command);
		
		return resp;
	}
	
	public SSHResponse chmod(String file,String chmodNum,String reason) throws JSchException, IOException {
		// Recursive and quoted, run from /tmp; runsudo itself falls back to a plain run when the
		// login user is root.
		if (haveRoot())
			return runsudo("/tmp","chmod -R "+chmodNum+" \""+file+"\"",reason);
		return run("/tmp","chmod -R "+chmodNum+" \""+file+"\"",reason);
	}
	
	public void setMaxWait(long t) {
		maxwait=t;
	}
	private SSHClient getSSH() throws JSchException, IOException {
		if (cached==null)
			cached  = createSSHClient();
		
		// Overrides the 2000 ms set in createSSHClient, so the shared client uses maxwait while
		// transfer clients keep 2000.
		cached.setMaxWait(maxwait);
		return cached;
	}
	private SSHClient createSSHClient() throws JSchException,IOException {
		
		// A key file takes precedence over any password.
		if (rsaFile!=null) {
			SSHClient client = new SSHClient(host,port,loginuser,rsaFile,rsaPass);
			// These flags are static, so they apply to every SSHClient, not only this one.
			SSHClient.setPrintCommands(false);
			SSHClient.setPrintActivity(false);
			client.setMaxWait(2000);
			return client;
		}
		
		// Each attempt changes initialpass to loginpass, then tries a fresh login with loginpass.
		// Success clears initialpass, so later connections take the plain password path. A failed
		// login reconnects with the old password and retries, giving up with an IOException on the
		// fifth attempt.
		if (initialpass!=null) {
			int attempt=0;
			
			SSHClient ssh = new SSHClient(host,port,loginuser,initialpass);
			SSHClient.setPrintCommands(false);
			SSHClient.setPrintActivity(false);
			while (true) {

				attempt++;
				
				System.out.println("[LinuxSSH] Changing existing password...");
				
				ssh.handleInitialPasswordChange(initialpass,loginpass);
				
				try {
					System.out.println("[LinuxSSH] Attempting to log in with new password");
					
					ssh = new SSHClient(host,port,loginuser,loginpass);
					initialpass=null;
					return ssh;
					
				} catch (Exception x) {
					System.out.println("[LinuxSSH] Password change seems to have had an issue, retrying login with old password");
					ssh = new SSHClient(host,port,loginuser,initialpass);
					if (attempt>=5)
						throw new IOException("Unable to reset password");
				}
			}
		} else {
			SSHClient client = new SSHClient(host,port,loginuser,loginpass);
			SSHClient.setPrintCommands(false);
			SSHClient.setPrintActivity(false);
			client.setMaxWait(2000);
			return client;
		}
	}
}
