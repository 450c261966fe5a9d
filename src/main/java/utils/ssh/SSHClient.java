/*
 * Wraps one JSch SSH session to a host and uses it to run remote commands, run sudo commands,
 * upload single files over scp and drive a password-change dialog, each over its own exec channel.
 * The session logs in with a password or a key file. Every constructor connects at once through
 * reinitSession, which rebuilds the session from the stored fields. The command and copy methods
 * call reinitSession again and start over when JSch reports that the session is down. The exec
 * methods copy stdout and stderr into buffers on background tasks, wait for both within one shared
 * maxwait deadline, and return an SSHResponse with the text and exit status.
 */
package utils.ssh;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import valriza.stream.StreamPiper;

import utils.progtools.threads.ThreadManager;
import utils.stream.AsyncStreamPiper;

public class SSHClient {

    /** Defaults to -1 which means no timeout */
    public static int TIMEOUT = -1;

    /**
     * Replaced whole by reinitSession; every channel is opened from whichever session is current,
     * so a reconnect affects all later calls on this client.
     */
    private Session session;
    
    /**
     * These switches and the two print flags below are static, so changing one affects every
     * client in the process.
     */
    public static boolean DEBUG = false;  // Channel open/connect tracing
    public static boolean VERBOSE = true; //Progress information
    
    private String host;
    private int port;
    private String username;
    private String password;
    private File rsaID;
    private String rsaPhrase;
    private int localPort;
    private int remotePort;
    /**
     * When false, the exec log lines leave out the command text.
     */
    private static boolean printCommands = true;
    /**
     * Gates the join and close tracing in both exec methods; in execCommand it also gates the
     * generic line printed when printCommands is off.
     */
    private static boolean printActivity = false;

    public static void setPrintCommands(boolean enabled) {
        printCommands = enabled;
    }

    public static void setPrintActivity(boolean enabled) {
        printActivity = enabled;
    }

    /**
     * When true, execSudoCommand hands the command to execCommand unchanged, so no sudo prefix is
     * added and no password is sent.
     */
    boolean amRoot = false;

    /**
     * Key-based login: password stays null, so reinitSession adds the key file as an identity and
     * never calls setPassword; a null phrase loads the key without one. Connects before returning
     * and throws if every attempt fails.
     */
    public SSHClient(String host, int port, String username, File rsaID, String phrase) throws JSchException {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = null;
        this.rsaID = rsaID;
        this.rsaPhrase = phrase;
        this.localPort = -1;
        this.remotePort = -1;
        reinitSession();
    }

    public SSHClient(String host, int port, String username, String password) throws JSchException {
        // Ports of -1 turn forwarding off.
        this(host, port, username, password, -1, -1);
    }

    /**
     * When both ports differ from -1, each session built by reinitSession forwards localFwdPort on
     * this machine to remoteFwdPort on the same host name, reached from the server's side.
     */
    public SSHClient(String host, int port, String username, String password, int localFwdPort, int remoteFwdPort) throws JSchException {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.localPort = localFwdPort;
        this.remotePort = remoteFwdPort;
        reinitSession();
    }

    public void reinitSession() throws JSchException {
        // Up to five tries back to back with no pause; a JSchException from tries one to four is
        // dropped, and only the fifth reaches the caller.
        int MAX_CONNECTS=5;
        for(int attempt=1;attempt<=MAX_CONNECTS;attempt++){
            try{
                if(VERBOSE){
                    System.out.println("[SSHClient] Establishing session (attempt "+attempt+")");
                }
                if (session != null) {
                    if(VERBOSE){
                        System.out.println("[SSHClient] Disconnecting existing...");
                    }
                    // Closes the previous session before replacing it, which also ends any
                    // channels still open on it.
                    session.disconnect();
                }
                // A fresh JSch on each attempt, so identities added in an earlier attempt are not
                // carried over.
                JSch jsch = new JSch();
                if(rsaID != null){
                    if (rsaPhrase != null) {
                        if(VERBOSE){
                            System.out.println("[SSHClient] Using RSA ID "+rsaID+" (with phrase)");
                        }
                        jsch.addIdentity(rsaID.getAbsolutePath(), rsaPhrase);
                    } else {
                        if(VERBOSE){
                            System.out.println("[SSHClient] Using RSA ID "+rsaID+" (no phrase)");
                        }
                        jsch.addIdentity(rsaID.getAbsolutePath());
                    }
                }
                if(VERBOSE){
                    System.out.println("[SSHClient] Opening session");
                }
                session = jsch.getSession(username, host, port);
                
                if (localPort != -1 && remotePort != -1) {
                    session.setPortForwardingL(localPort, host, remotePort);
                }
                // TIMEOUT is read on every rebuild, in milliseconds as JSch expects; -1 leaves
                // JSch's default.
                if (TIMEOUT != -1) {
                    session.setTimeout(TIMEOUT);
                }
                session.setUserInfo(new CustomUserInfo(username, password));
                // With a key file the password is not offered to the server.
                if(rsaID == null){
                    session.setPassword(password);
                }
                session.connect();
                if (VERBOSE) {
                    System.out.println("[SSHClient] Session connected OK");
                }
                // Success leaves the loop with a connected session in the field.
                break;
            }catch(JSchException x){
                if (attempt==MAX_CONNECTS) {
                    throw x;
                }
                continue;
            }
        }
    }

    public void disconnect() {
        session.disconnect();
    }

    /**
     * Answers an interactive password-change prompt by typing the current password once and the
     * new one twice, each followed by a newline. There is a 300 ms pause before each answer and a
     * 2 s wait before closing. Replies are never read, so the pauses alone keep the answers in
     * step with the prompts. The channel gets a vt100 pseudo-terminal and no command, and its
     * output is copied to the console.
     */
    public void handleInitialPasswordChange(String currentPasswd, String newPaswd) throws JSchException, IOException {
        Channel channel = session.openChannel("exec");

        ChannelExec exec = (ChannelExec) channel;
        exec.setPty(true);
        exec.setPtyType("vt100");
        exec.connect();

        ByteArrayOutputStream bstd = new ByteArrayOutputStream();
        ByteArrayOutputStream berr = new ByteArrayOutputStream();
        InputStream in = channel.getInputStream();
        OutputStream out = channel.getOutputStream();
        InputStream err = channel.getExtInputStream();

        // Two worker slots, one for each output stream.
        ThreadManager tm = new ThreadManager("SSHClient", 2, 1L, TimeUnit.SECONDS);
        Future<?> stdThread = AsyncStreamPiper.pipeAsync(in, System.out, 40000, tm);
        Future<?> errThread = AsyncStreamPiper.pipeAsync(err, System.err, 40000, tm);
        try {
            // Gives the remote side time to print its first prompt before anything is typed.
            Thread.sleep(300);
        } catch (Exception e) {
        }
        String current = currentPasswd;
        String nextpass = newPaswd;
        out.write((current).getBytes());
        out.write('\n');
        out.flush();
        try {
            Thread.sleep(300);
        } catch (Exception e) {
        }
        out.write((nextpass).getBytes());
        out.write('\n');
        out.flush();
        try {
            Thread.sleep(300);
        } catch (Exception e) {
        }
        out.write((nextpass).getBytes());
        out.write('\n');
        out.flush();
        try {
            Thread.sleep(2000);
        } catch (Exception e) {
        }
        // Closes the channel without waiting for the console pipers or checking any result, so
        // failures show only in the console output.
        exec.disconnect();
        return;
    }
    
    public void scpFile(String localFile, String remoteFile) throws JSchException {
        // Starts the attempt count at one.
        scpFile(localFile, remoteFile, 1);
    }
    /**
     * Uploads one local file with the scp sink protocol. It starts 'scp -p -t' on the remote path,
     * sends a C0644 header with the size and bare file name, streams the bytes and ends with a
     * zero byte, checking the acknowledgement after each step. A session-down error reconnects and
     * retries recursively, up to attempt 3. Other JSchExceptions propagate at once, and any other
     * exception is wrapped in a JSchException.
     */
    private void scpFile(String localFile, String remoteFile, int attempt) throws JSchException {

        // Escape spaces in the remote file name.
        remoteFile = remoteFile.trim();
        // Example: ' my file.txt' becomes 'my\ file.txt'; the retry below undoes the escaping so
        // the name is not escaped twice.
        remoteFile = remoteFile.replace(" ", "\\ ");

        if(VERBOSE){
            System.out.println("Attempting to ScpFile " + localFile + " to " + remoteFile);
        }

        try {
            String command = "scp -p -t " + remoteFile;
            Channel channel = session.openChannel("exec");
            ((ChannelExec) channel).setCommand(command);

            OutputStream out = channel.getOutputStream();
            InputStream in = channel.getInputStream();
            
            try {
                // A connect that fails because the session is down gets one immediate reconnect
                // and retry here, without counting as an attempt.
                channel.connect();
            } catch (JSchException ex) {
                if (!ex.getMessage().contains("session is down")) {
                    throw ex;
                }                
                reinitSession();
                channel = session.openChannel("exec");
                ((ChannelExec) channel).setCommand(command);
                out = channel.getOutputStream();
                in = channel.getInputStream();                
                channel.connect();
            }
            // The first acknowledgement confirms that remote scp started and accepted the target.
            if (checkAck(in) != 0) {
                throw new JSchException("Invalid ACK received : check 0");
            }

            // send "C0644 filesize filename", where filename should not include '/'
            long filesize = (new File(localFile)).length();
            // The mode is fixed at 0644 whatever the local permissions. Example: a 1234-byte
            // 'dir/a.txt' sends 'C0644 1234 a.txt' and a newline.
            command = "C0644 " + filesize + " ";
            if (localFile.lastIndexOf('/') > 0) {
                command += localFile.substring(localFile.lastIndexOf('/') + 1);
            } else {
                command += localFile;
            }
            command += "\n";
            out.write(command.getBytes());
            out.flush();
            if (checkAck(in) != 0) {
                throw new JSchException("Invalid ACK received : check 1");
            }

            // send a content of localFile
            try (FileInputStream fis = new FileInputStream(localFile)) {
                StreamPiper.pipe(fis, out);
            }
            // The zero byte tells the remote scp the file data is complete; its reply is the last
            // acknowledgement.
            out.write(new byte[]{0});
            out.flush();
            if (checkAck(in) != 0) {
                throw new JSchException("Invalid ACK received : check 2");
            }
            channel.disconnect();
        } catch (JSchException ex) {
            // On the third attempt every JSchException is rethrown, whatever its message.
            if (attempt == 3) {
                if (VERBOSE) {
                    System.out.println("[SSHClient] SCP failed again, giving up");
                }
                throw ex;
            } else {
                if (ex.getMessage().contains("session is down")) {
                    if (VERBOSE) {
                        System.out.println("[SSHClient] Failed at open channel, reiniting and retrying...");
                    }
                    try {
                        reinitSession();
                        // Recurses with the attempt count raised by one, passing the unescaped
                        // name so the next call escapes it exactly once.
                        scpFile(localFile, remoteFile.replace("\\ ", " "), attempt + 1);
                    } catch (Exception x) {
                        x.printStackTrace();
                        throw x;
                    }
                } else {
                    throw ex;
                }
            }
        } catch (Exception e) {
            // Reached for IO errors, including the error acknowledgements thrown by checkAck; the
            // original is kept as the cause of the new JSchException.
            e.printStackTrace();
            JSchException ex = new JSchException();
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Reads one scp acknowledgement byte. 0 (success) and -1 (end of stream) are returned. After 1
     * (warning) or 2 (error), the message up to a newline is read and thrown as an IOException.
     * Any other byte is returned as is, so callers treat every non-zero result as failure.
     */
    static int checkAck(InputStream in) throws IOException {
        int ack = in.read();
        if (ack == 0) {
            return ack;
        }
        if (ack == -1) {
            return ack;
        }
        if (ack == 1 || ack == 2) {
            StringBuilder sb = new StringBuilder();
            int ch;
            do {
                ch = in.read();
                sb.append((char) ch);
            } while (ch != '\n');
            if (ack == 1) {
                throw new IOException("SShClient - checkAck() returned an error response: 1 " + sb.toString().trim());
            }
            if (ack == 2) {
                throw new IOException("SShClient - checkAck() returned an error response: 2 " + sb.toString().trim());
            }
        }
        return ack;
    }
    /**
     * Total milliseconds the exec methods wait for both output streams together; 0 waits with no
     * limit.
     */
    long maxwait = 30000;

    public void setMaxWait(long t) {
        this.maxwait = t;
    }
    
    

    /**
     * Runs the command under 'sudo -S -p ''', so sudo reads the password from standard input and
     * prints no prompt into the captured output. The password and a newline are written right
     * after the channel connects. Result collection matches execCommand, with wasSudo set.
     */
    public SSHResponse execSudoCommand(String cd, String command, String sudopass) throws JSchException, IOException {
        if(this.amRoot) {
            return execCommand(cd, command);
        }
        if(printCommands) {
            if(VERBOSE)System.out.println("[SSHClient] Attempting to execute sudoed SSh command [" + command + "]");
        }
        else {
            if(VERBOSE)System.out.println("[SSHClient] Attempting to execute sudoed SSh command.");
        }

        Channel channel;
        try {
            if(DEBUG)System.out.println("[SSHClient] Opening exec channel (attempt 1)");
            channel = session.openChannel("exec");
            if(DEBUG)System.out.println("[SSHClient] Opening initial exec channel OK");
        } catch (JSchException ex) {
            // A dead session is rebuilt and the whole call starts over on a new channel.
            if (ex.getMessage().contains("session is down")) {
                System.out.println("[SSHClient] Failed at open channel, reiniting and retrying...");
                reinitSession();
                return execSudoCommand(cd, command, sudopass);
            } else {
                throw ex;
            }
        }

        // cd and command go into the shell line as given; only the part after the semicolon runs
        // under sudo, and it runs even if cd fails.
        if (cd != null) {
            ((ChannelExec) channel).setCommand("cd " + cd + "; sudo -S -p '' " + command);
        } else {
            ((ChannelExec) channel).setCommand("sudo -S -p '' " + command);
        }

        ByteArrayOutputStream bstd = new ByteArrayOutputStream();
        ByteArrayOutputStream berr = new ByteArrayOutputStream();
        InputStream in = channel.getInputStream();
        OutputStream out = channel.getOutputStream();
        InputStream err = channel.getExtInputStream();
        ThreadManager tm = new ThreadManager("SSHClient", 2, 1L, TimeUnit.SECONDS);
        // Pipers start before connect and copy into the in-memory buffers read below.
        Future<?> stdThread = AsyncStreamPiper.pipeAsync(in, bstd, 40000, tm);
        Future<?> errThread = AsyncStreamPiper.pipeAsync(err, berr, 40000, tm);
        
        try {
            if(DEBUG)System.out.println("[SSHClient] Connecting channel for exec");
            channel.connect();
            if(DEBUG)System.out.println("[SSHClient] Connected for exec");
            // Written once whether or not sudo asks; if sudo does not read it, the line stays on
            // the command's standard input.
            out.write((sudopass + "\n").getBytes());
            out.flush();
            if(DEBUG)System.out.println("[SSHClient] Wrote command");
        } catch (JSchException ex) {
            if (ex.getMessage().contains("session is down")) {
                if(VERBOSE)System.out.println("[SSHClient] Failed at channel connect, reiniting and retrying...");
                reinitSession();
                return execSudoCommand(cd, command, sudopass);
            } else {
                throw ex;
            }
        }
        SSHResponse sshResponse = new SSHResponse();
        try {
            if (maxwait == 0) {
                if(printActivity) {System.out.println("[SSHClient] Joining stdout, stderr (no timeout)");}
                stdThread.get();
                errThread.get();
            } else {
                // Timeout, but we have to be careful not to multiply by two!!!
                long latest = System.currentTimeMillis() + maxwait;
                if(printActivity) {System.out.println("[SSHClient] Joining stdout ("+maxwait+")");}
                // Example: with maxwait 30000, if stdout finishes after 25000 ms, stderr gets
                // about 5000 ms; once the deadline has passed, each get still waits at least 10
                // ms.
                long time = latest - System.currentTimeMillis();
                stdThread.get(Math.max(10, time), TimeUnit.MILLISECONDS);
                if(printActivity) {System.out.println("[SSHClient] Joining stderr ("+maxwait+")");}
                time = latest - System.currentTimeMillis();
                errThread.get(Math.max(10, time), TimeUnit.MILLISECONDS);
            }
            if(printActivity) {System.out.println("[SSHClient] Joined output threads");}
        } catch (Exception e) {
        }
        // A timeout or failure while waiting is ignored, so the response holds whatever output
        // arrived by then; exitCode is -1 if JSch has not yet received an exit status.
        sshResponse.wasSudo = true;
        sshResponse.origCommand = command;
        sshResponse.response = bstd.toString();
        sshResponse.error = berr.toString();
        sshResponse.exitCode = channel.getExitStatus();
        if (channel.isClosed()) {
            if(printActivity)System.out.println("Channel is closed with exit status:" + channel.getExitStatus());
        }
        channel.disconnect();
        // Streams are closed after the channel is released; failures here are only printed.
        try {in.close();} catch (Exception x){ x.printStackTrace();}
        try {err.close();} catch (Exception x){ x.printStackTrace();}
        return sshResponse;
    }

    /**
     * Runs a shell command line, optionally after cd into a directory, and gathers its stdout,
     * stderr and exit status into an SSHResponse, reconnecting and starting over on a session-down
     * error.
     */
    public SSHResponse execCommand(String cd, String command) throws JSchException, IOException {
        
        if(printCommands) {
            if(VERBOSE)System.out.println("[SSHClient] Attempting to execute SSh command [" + command + "]");
        }
        else {
            if(printActivity) {if(VERBOSE)System.out.println("[SSHClient] Attempting to execute SSh command.");}
        }

        Channel channel;
        try {
            if(DEBUG)System.out.println("[SSHClient] Opening exec channel (attempt 1)");
            channel = session.openChannel("exec");
            if(DEBUG)System.out.println("[SSHClient] Opening initial exec channel OK");
        } catch (JSchException ex) {
            if (ex.getMessage().contains("session is down")) {
                System.out.println("[SSHClient] Failed at open channel, reiniting and retrying...");
                reinitSession();
                return execCommand(cd, command);
            } else {
                throw ex;
            }
        }

        // With cd set, the line is 'cd <dir>; <command>', so the command runs even if cd fails.
        if (cd != null) {
            ((ChannelExec) channel).setCommand("cd " + cd + "; " + command);
        } else {
            ((ChannelExec) channel).setCommand(command);
        }

        ByteArrayOutputStream bstd = new ByteArrayOutputStream();
        ByteArrayOutputStream berr = new ByteArrayOutputStream();
        InputStream in = channel.getInputStream();
        channel.getOutputStream();
        InputStream err = channel.getExtInputStream();
        ThreadManager tm = new ThreadManager("SSHClient", 2, 1L, TimeUnit.SECONDS);
        Future<?> stdThread = AsyncStreamPiper.pipeAsync(in, bstd, 40000, tm);
        Future<?> errThread = AsyncStreamPiper.pipeAsync(err, berr, 40000, tm);
        
        try {
            if(DEBUG)System.out.println("[SSHClient] Connecting channel for exec");
            channel.connect();
            if(DEBUG)System.out.println("[SSHClient] Connected for exec");
            if(DEBUG)System.out.println("[SSHClient] Wrote command");
        } catch (JSchException ex) {
            if (ex.getMessage().contains("session is down")) {
                if(VERBOSE)System.out.println("[SSHClient] Failed at channel connect, reiniting and retrying...");
                reinitSession();
                return execCommand(cd, command);
            } else {
                throw ex;
            }
        }
        SSHResponse sshResponse = new SSHResponse();
        try {
            // Same shared-deadline wait as execSudoCommand: stderr only gets what stdout left of
            // maxwait, with a 10 ms floor.
            if (maxwait == 0) {
                if(printActivity) {System.out.println("[SSHClient] Joining stdout, stderr (no timeout)");}
                stdThread.get();
                errThread.get();
            } else {
                // Timeout, but we have to be careful not to multiply by two!!!
                long latest = System.currentTimeMillis() + maxwait;
                if(printActivity) {System.out.println("[SSHClient] Joining stdout");}
                long time = latest - System.currentTimeMillis();
                stdThread.get(Math.max(10, time), TimeUnit.MILLISECONDS);
                if(printActivity) {System.out.println("[SSHClient] Joining stderr");}
                time = latest - System.currentTimeMillis();
                errThread.get(Math.max(10, time), TimeUnit.MILLISECONDS);
            }
            if(printActivity) {System.out.println("[SSHClient] Joined output threads");}
        } catch (Exception e) {
        }
        // A wait that times out or fails is swallowed, so partial output and an exit code of -1
        // can be returned.
        sshResponse.wasSudo = false;
        sshResponse.origCommand = command;
        sshResponse.response = bstd.toString();
        sshResponse.error = berr.toString();
        sshResponse.exitCode = channel.getExitStatus();
        if (channel.isClosed() && printActivity && VERBOSE) {
            System.out.println("Channel is closed with exit status:" + channel.getExitStatus());
        }
        channel.disconnect();
        try {in.close();} catch (Exception x){ x.printStackTrace();}
        try {err.close();} catch (Exception x){ x.printStackTrace();}
        return sshResponse;
    }
}
