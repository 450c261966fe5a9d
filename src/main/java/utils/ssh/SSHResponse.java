/*
 * Holds one command's result as filled in by the exec methods; toString joins command, reason,
 * exit code, output and error into a two-line string.
 */
package utils.ssh;

public class SSHResponse {
    public boolean wasSudo=false;
    public String origCommand="";
    public String reason = "";
    public String response;
    public String error;
    public int exitCode=0;  // Non-zero is failure
    
    @Override
    public String toString() {
        return "[SSHCommand] "+(wasSudo?"sudo ":"")+origCommand+" ("+reason+")\n[SSHResponse] "+exitCode+" : "+response+" / "+error;
    }
}
