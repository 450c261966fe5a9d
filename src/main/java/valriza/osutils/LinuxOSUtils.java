/*
 * Kills Linux processes with kill -9. It finds processes bound to a TCP or UDP port by parsing
 * netstat -antup output and killing every matching pid through killProcess.
 */
package valriza.osutils;

import java.util.ArrayList;

import utils.ostools.RunCommandGetOutput;
import valriza.string.StringChunker;

public class LinuxOSUtils implements OSUtilsImplementation {

  /**
   * Returns null on success, and also when the command could not be run at all; on a nonzero exit
   * it returns stderr.
   */
  @Override
  public String killProcess(String pid) {
    RunCommandGetOutput.CommandResponse response = RunCommandGetOutput
        .runCommand(new String[] { "kill", "-9", "" + pid });
    if (response != null) {
      if (response.returnCode == 0) {
        return null;
      } else {
        return response.stderr;
      }
    } else {
      return null;
    }
  }

  @Override
  public void killProcessListeningOn(int port, boolean tcp, boolean udp) {
    // Columns are Proto, Recv-Q, Send-Q, Local Address, Foreign Address, State (often blank for
    // UDP) and PID/Program name. Lines that fail to parse, such as headers, are logged and skipped.
    String[] output = RunCommandGetOutput.runCommandGetOutput(new String[] { "netstat", "-antup" });
    String stdout = output[0];

    String[] lines = stdout.split("\n");
    for (String line : lines) {
      ArrayList<String> chunks = StringChunker.chunk(line, false);

      try {
        String pid = chunks.get(5).indexOf("/") != -1 ? chunks.get(5) : chunks.get(6);
        String protocol = chunks.get(0);
        String local = chunks.get(3);

        System.out.println(line);
        System.out.println(pid + " - (" + protocol + ") " + local);

        int slice = pid.indexOf("/");
        if (slice != -1) {
          pid = pid.substring(0, slice);
        }

        // Taking the text after the last colon also handles IPv6 addresses, for example ":::8080"
        // gives 8080. A "*" port fails to parse, and the catch skips that line.
        local = local.substring(local.lastIndexOf(":") + 1);
        int lport = Integer.parseInt(local);

        // The tcp6 and udp6 rows count too, so listeners on both address families are killed.
        boolean mustKill = false;
        if (tcp
            && (protocol.equalsIgnoreCase("tcp") || protocol.equalsIgnoreCase("tcp6"))
            && lport == port) {
          mustKill = true;
        }
        if (udp
            && (protocol.equalsIgnoreCase("udp") || protocol.equalsIgnoreCase("udp6"))
            && lport == port) {
          mustKill = true;
        }

        if (mustKill) {
          System.out.println("Killing process " + pid);
          // The result of killProcess is ignored; a failed kill is not reported.
          killProcess(pid);
        }

      } catch (Exception x) {
        System.out.println("Ignored: " + line);
      }
    }
  }

}
