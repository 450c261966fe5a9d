/*
 * Finds processes holding IPv4 sockets on a given port on macOS by parsing lsof output, and kills
 * them with kill -9. killProcessListeningOn reads each lsof line as pid, protocol and address,
 * then calls killProcess when the protocol and local port match the request. Lines that fail to
 * parse, such as the header, are logged and skipped.
 */
package valriza.osutils;

import java.util.ArrayList;

import utils.ostools.RunCommandGetOutput;
import valriza.string.StringChunker;

public class MacOSUtils implements OSUtilsImplementation {

  @Override
  public void killProcessListeningOn(int port, boolean tcp, boolean udp) {

    // Lists IPv4 sockets on the given port with lsof; the leading command column of each line is cut off before parsing.
    String[] output = RunCommandGetOutput.runCommandGetOutput(new String[] { "lsof", "-Pnl", "+M", "-i4:" + port, "+c",
        "1" });
    String stdout = output[0];

    String[] lines = stdout.split("\n");
    for (String line : lines) {
      try {
        line = line.substring(8); // command chunk
        ArrayList<String> chunks = StringChunker.chunk(line, false);

        // After the cut, the columns are PID, USER, FD, TYPE, DEVICE, SIZE/OFF, NODE (protocol)
        // and NAME.
        String pid = chunks.get(0);
        String protocol = chunks.get(6);
        String local = chunks.get(7);

        int next = local.indexOf("-");
        if (next != -1) {
          local = local.substring(0, next);
        }

        System.out.println(line);
        System.out.println(pid + " - (" + protocol + ") " + local);

        local = local.substring(local.lastIndexOf(":") + 1);
        int lport = Integer.parseInt(local);

        boolean mustKill = false;
        if (tcp && protocol.equalsIgnoreCase("tcp") && lport == port) {
          mustKill = true;
        }
        if (udp && protocol.equalsIgnoreCase("udp") && lport == port) {
          mustKill = true;
        }

        if (mustKill) {
          System.out.println("Killing process " + pid);
          killProcess(pid);
        }

      } catch (Exception x) {
        System.out.println("Ignored: " + line);
      }
    }
  }

  /**
   * Returns stderr on a nonzero exit code, and null on success or when kill could not be run.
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

}
