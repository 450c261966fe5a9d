package valriza.osutils;

import java.io.OutputStream;
import java.util.ArrayList;

import utils.ostools.RunCommandGetOutput;
import valriza.progtools.PropsPrintingUtil;
import valriza.string.StringChunker;
import valriza.winutils.WmiOp;
import valriza.winutils.WmicUtil;

public class WindowsOSUtils implements OSUtilsImplementation {

  @Override
  public void killProcessListeningOn(int port, boolean tcp, boolean udp) {
    /**
     * Sample output:
     *
     * <pre>
     * C:\>netstat -aon
     * Active Connections
     *   Proto  Local Address          Foreign Address        State           PID
     *   TCP    0.0.0.0:135            0.0.0.0:0              LISTENING       772
     *   TCP    0.0.0.0:445            0.0.0.0:0              LISTENING       4
     *   TCP    0.0.0.0:5040           0.0.0.0:0              LISTENING       10512
     *   TCP    0.0.0.0:48473          0.0.0.0:0              LISTENING       4
     *   TCP    0.0.0.0:49665          0.0.0.0:0              LISTENING       496
     *   TCP    0.0.0.0:49666          0.0.0.0:0              LISTENING       1148
     *   TCP    0.0.0.0:49667          0.0.0.0:0              LISTENING       1320
     *   TCP    0.0.0.0:49669          0.0.0.0:0              LISTENING       764
     *   TCP    0.0.0.0:49672          0.0.0.0:0              LISTENING       644
     *   TCP    0.0.0.0:49682          0.0.0.0:0              LISTENING       4
     *   TCP    0.0.0.0:56356          0.0.0.0:0              LISTENING       14328
     *   TCP    10.1.1.57:139          0.0.0.0:0              LISTENING       4
     *   TCP    127.0.0.1:2150         0.0.0.0:0              LISTENING       4652
     *   TCP    127.0.0.1:2151         0.0.0.0:0              LISTENING       4652
     *   TCP    127.0.0.1:55298        127.0.0.1:62403        ESTABLISHED     19428
     * </pre>
     */

    String[] output = RunCommandGetOutput.runCommandGetOutput(new String[] { "netstat", "-aon" });
    String stdout = output[0];

    String[] lines = stdout.split("\n");
    for (String line : lines) {
      ArrayList<String> chunks = StringChunker.chunk(line, false);

      try {
        String protocol = chunks.get(0);
        String local = chunks.get(1);
        // The pid is taken from the last column because UDP lines have no State column, so its
        // index varies.
        String pid = chunks.get(chunks.size() - 1);

        System.out.println(line);
        System.out.println(pid + " - (" + protocol + ") " + local);

        local = local.substring(local.lastIndexOf(":") + 1);
        int lport = Integer.parseInt(local);

        boolean mustKill = false;
        // Established connections whose local port matches are killed as well as listeners.
        if (tcp && protocol.equalsIgnoreCase("tcp") && lport == port) {
          mustKill = true;
        }
        if (udp && protocol.equalsIgnoreCase("udp") && lport == port) {
          mustKill = true;
        }

        if (mustKill) {
          System.out.println("[WindowsStats] Killing process " + pid);
          killProcess(pid);
        }

      } catch (Exception x) {
        System.out.println("[WindowsStats] Ignored: " + line);
      }
    }
  }

  /**
   * Tries taskkill first and then WMI terminate regardless of the outcome. Errors are ignored and
   * the result is always null.
   */
  @Override
  public String killProcess(String pid) {
    // Command Line Ways.
    try {
      RunCommandGetOutput.runCommandGetOutput(new String[] { "taskkill.exe", "/F", "/PID", pid });
    } catch (Throwable t) {
    }

    try {
      Process p = WmicUtil.launchWmicCommand("/interactive:off process where ProcessId=\"" + pid + "\" call terminate");
      OutputStream out = p.getOutputStream();

      // Feeds "y" answers to the process's input in case it asks for confirmation.
      out.write("yyyyyyyy\r\nyyyyyy\r\n".getBytes());
      out.flush();

      // The output is never read; the streams are only closed.
      p.getInputStream().close();
      p.getErrorStream().close();

    } catch (Throwable t) {
      t.printStackTrace();
    }

    return null;
  }

  /**
   * Kills all processes launched from a given path, excluding the process whose
   * id equals the exclude string.
   *
   * @param path    C:\data\...
   * @param exclude null OK.
   */
  public void killProcessLaunchedFrom(String path, String exclude) {
    if (exclude == null) {
      killProcessLaunchedFrom(path, (String[]) null);
    } else {
      killProcessLaunchedFrom(path, new String[] { exclude });
    }
  }

  /**
   * Kills all processes launched from a given path, excluding processes whose
   * id equals one of the exclude strings.
   *
   * @param opath    C:\data\...
   * @param excludes null OK.
   */
  public void killProcessLaunchedFrom(String opath, String[] excludes) {

    // The path is trimmed and matched as a case-sensitive prefix of ExecutablePath, while excluded
    // pids are compared ignoring case.
    final String tpath = opath.trim();

    WmiOp.queryAndProcessWMI("SELECT * from Win32_Process", row -> {
      if (row != null) {
        PropsPrintingUtil.printPropertiesLined(row);

        String commandLine = row.getProperty("ExecutablePath");
        String pid = row.getProperty("ProcessId");

        // Processes with no readable ExecutablePath or ProcessId are never killed.
        if ((commandLine != null) && (pid != null)) {
          System.out.println(
              "[WindowsStats] Process " + pid + " launched from [" + commandLine + "] vs [" + tpath + "]");
          if ((excludes != null) && contains(excludes, pid)) {
            System.out.println("[WindowsStats] EXCLUDING " + pid);
          } else {
            if (commandLine.startsWith(tpath)) {
              System.out.println("[WindowsStats] KILLING " + pid);
              killProcess(pid);
            }
          }
        }
      }
    });
  }

  private boolean contains(String[] array, String elem) {
    for (String test : array) {
      if (test.equalsIgnoreCase(elem)) {
        return true;
      }
    }
    return false;
  }

}
