/*
 * Finds the X servers running on a Linux machine and the DISPLAY and XAUTHORITY values needed to
 * reach them. The private constructor runs pickupVariables once, which lists X/Xorg processes with
 * ps and collects the sockets in /tmp/.X11-unix with their owning pids, taken from lsof or fuser.
 * It then builds an XServer for each ps line that mentions auth. getActiveXServer picks the server
 * on the highest vt. Callers either compare its values with this process's environment or copy
 * them into an environment map for a child process.
 */
package valriza.ostools.unix;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.ostools.RunCommandGetOutput;
import utils.string.CharStack;
import utils.string.StringUtil;

public class LinuxSessionUtil {

  /**
   * Matches whitespace followed by a colon and optional digits, for example " :0" in "Xorg :0
   * -auth /run/x". Only the first match in the line is used.
   */
  private static final Pattern DISPLAY_PATTERN = Pattern.compile("\\s+:\\d*");
  /**
   * Needs whitespace on both sides of vtN, so a vt argument at the very end of the trimmed ps line
   * does not match. For "1234 /usr/lib/Xorg :0 -auth /run/x vt7 -nolisten tcp", group 1 is "7".
   */
  private static final Pattern VT_PATTERN = Pattern.compile(".*\\s+vt(\\d+)\\s+.*", Pattern.DOTALL);

  /**
   * Pairs a socket file with the pid of the process holding it open; -1 means no owner was found.
   */
  static class DomainSocket {
    File socket = null;
    int ownerPid = -1;

    @Override
    public String toString() {
      if (socket == null) {
        return "(none) (" + ownerPid + ")";
      }
      return socket + " (" + ownerPid + ")";
    }

    public boolean isOwnedBy(int pid) {
      return ownerPid == pid;
    }

    /**
     * "X0" gives 0 and "X1" gives 1. A name that is still not numeric after the leading X is
     * dropped, or a null socket, gives -1. The value is used both for DISPLAY and for sorting the
     * sockets.
     */
    public int getDisplayValue() {
      if (socket == null) {
        return -1;
      }
      String name = socket.getName();
      if (name.startsWith("X")) {
        name = name.substring(1);
      }
      try {
        return Integer.parseInt(name);
      } catch (NumberFormatException ex) {
        System.out.println("[LinuxSessionUtil] Unable to parse " + name);
        return -1;
      }
    }
  }

  public static class XServer {
    String psLine;
    int pid = -1;
    String XAUTHORITY;
    String DISPLAY;
    public int tty = -1;

    /**
     * Expects a "pid args" line from ps. The leading integer becomes pid, and the text that
     * follows the -auth argument becomes XAUTHORITY.
     */
    public XServer(String line, DomainSocket[] sockets) {
      this.psLine = line.trim();

      CharStack stack = new CharStack(psLine);
      this.pid = (int) stack.popInteger();

      stack.popUntil("-auth", false);
      stack.popWhitespace();
      this.XAUTHORITY = stack.popText(true);

      Matcher matcher = DISPLAY_PATTERN.matcher(psLine);

      // With no ":N" argument, the display comes from the socket this pid owns. If it owns none,
      // sockets[0] is used, which after sorting has the lowest display value. With no sockets at
      // all, DISPLAY stays null.
      if (!matcher.find()) {
        for (DomainSocket socket : sockets) {
          if (socket.isOwnedBy(pid)) {
            this.DISPLAY = ":" + socket.getDisplayValue();
            break;
          }
        }
        if (this.DISPLAY == null && sockets.length > 0) {
          this.DISPLAY = ":" + sockets[0].getDisplayValue();
        }
      } else {
        // trim drops the leading whitespace that the pattern's \s+ captured.
        this.DISPLAY = matcher.group().trim();
      }

      matcher = VT_PATTERN.matcher(psLine);

      // When there is no vt argument, tty stays -1 and the raw line is printed.
      if (matcher.matches()) {
        this.tty = Integer.parseInt(matcher.group(1));
      } else {
        System.out.println(psLine);
      }
    }

    public String getDisplay() {
      return this.DISPLAY;
    }

    public String getXAuthority() {
      return this.XAUTHORITY;
    }

    @Override
    public String toString() {
      return "(" + this.pid + ") (" + this.XAUTHORITY + ") (" + this.DISPLAY + ")";
    }
  }

  /**
   * Filled only by the constructor, in ps order, newest server first.
   */
  public final ArrayList<XServer> xServers = new ArrayList<>();

  /**
   * Considers all running X servers and picks the one where the tty number is highest.
   */
  public XServer getActiveXServer() {
    // An empty list returns null. The strict > keeps the earlier entry on ties, so with ttys 1, 7,
    // 7 the first server on vt7 (the newer one) wins.
    XServer max = null;
    for (XServer server : this.xServers) {
      if (max == null) {
        max = server;
      } else {
        if (server.tty > max.tty) {
          max = server;
        }
      }
    }
    return max;
  }

  public static LinuxSessionUtil detect() {
    return new LinuxSessionUtil();
  }

  private LinuxSessionUtil() {
    pickupVariables();
  }

  /**
   * Returns true if no X11 server could be identified, or if this process's DISPLAY and XAUTHORITY
   * match those of the active X server.
   */
  public boolean canCurrentProcessAccessActiveXServer() {
    XServer server = getActiveXServer();

    // No detectable X server is treated as accessible.
    if (server == null) {
      return true;
    }

    Map<String, String> processEnvironment = System.getenv();
    // Both values must match; a matching DISPLAY with a different XAUTHORITY returns false.
    if (StringUtil.equalSafe(processEnvironment.get("DISPLAY"), server.DISPLAY)
        && StringUtil.equalSafe(processEnvironment.get("XAUTHORITY"), server.XAUTHORITY)) {
      return true;
    }

    return false;
  }

  /**
   * A null server or null field leaves the existing entry in the map unchanged rather than
   * removing it.
   */
  public void modifyEnvironment(Map<String, String> environment, XServer server) {
    if (server != null) {
      if (server.DISPLAY != null) {
        environment.put("DISPLAY", server.DISPLAY);
      }
      if (server.XAUTHORITY != null) {
        environment.put("XAUTHORITY", server.XAUTHORITY);
      }
    }
  }

  public Map<String, String> getModifiedEnvironment(XServer server) {
    ProcessBuilder builder = new ProcessBuilder();
    // ProcessBuilder.environment() is a mutable copy of this process's environment, so the changes
    // do not affect the running JVM.
    Map<String, String> environment = builder.environment();
    modifyEnvironment(environment, server);
    return environment;
  }

  /**
   * Goes to the /tmp/.X11-unix directory and finds the set of sockets. Then uses lsof (or fuser
   * as a fallback) to identify the process that owns each socket.
   */
  private DomainSocket[] getDomainSockets() {
    ArrayList<DomainSocket> result = new ArrayList<>();

    File x11UnixDir = new File("/tmp/.X11-unix");

    if (x11UnixDir.exists()) {
      File[] domainSockets = x11UnixDir.listFiles();
      System.out.println("[LinuxSessionUtil] Identified domain sockets: " + Arrays.toString(domainSockets));

      if (domainSockets != null) {
        // lsof -U lists Unix domain sockets; the parsing below reads the command in the first
        // column and the pid in the second.
        RunCommandGetOutput.CommandResponse lsofRespose
            = RunCommandGetOutput.runCommand(new String[] { "lsof", "-U" });

        String lsofOutput = null;
        if (lsofRespose != null) {
          lsofOutput = lsofRespose.stdout;
        }

        // Empty or missing lsof output triggers one fuser call that lists every socket path.
        if (lsofOutput == null
            || lsofOutput.trim().length() == 0) {
          // Failed to run lsof maybe? Let's try 'fuser'

          ArrayList<String> args = new ArrayList<String>();
          args.add("fuser");

          for (File socketFile : domainSockets) {
            args.add(socketFile.getAbsolutePath());
          }

          lsofRespose = RunCommandGetOutput.runCommand(args.toArray(new String[0]));
          if (lsofRespose != null) {
            lsofOutput = lsofRespose.stdout;
          }
        }

        // Every socket gets an entry even when no owner is found (ownerPid -1). The first output
        // line containing its path decides the owner.
        for (File socket : domainSockets) {
          DomainSocket domainSocket = new DomainSocket();
          domainSocket.socket = socket;

          if (lsofOutput != null && lsofOutput.trim().length() > 0) {
            String[] lines = lsofOutput.split("\n");

            for (String line : lines) {
              line = line.trim();
              if (line.contains(socket.getAbsolutePath())) {
                // This assumes the COMMAND,PID etc appear in order in the lsof response.
                CharStack stack = new CharStack(line);

                // Skips the command name, then reads the pid column.
                stack.popText(false);
                stack.popWhitespace();
                domainSocket.ownerPid = (int) stack.popInteger();

                break;
              }
            }
          }

          System.out.println("[LinuxSessionUtil] Found socket: " + domainSocket);
          result.add(domainSocket);
        }
      }
    }
    try {
      // Ascending display order puts unparsable (-1) sockets first, followed by X0, X1 and so on.
      result.sort(Comparator.comparingInt(DomainSocket::getDisplayValue));
    } catch (Throwable t) {
      t.printStackTrace();
    }

    return result.toArray(new DomainSocket[0]);
  }

  /**
   * If ps cannot run, the list stays empty. Any other failure is printed, and the servers parsed
   * before it are kept.
   */
  private void pickupVariables() {
    this.xServers.clear();

    try {
      /*
       * Lists the X / Xorg processes with their pid and full arguments, newest first.
       */
      String[] command = new String[] { "ps", "ww", "-C", "X,Xorg", "-o", "pid,args=",
          "--sort=-stime" };

      RunCommandGetOutput.CommandResponse commandResponse = RunCommandGetOutput.runCommand(command);

      if (commandResponse == null) {
        return;
      }

      // Sockets are collected only after ps has produced a response.
      DomainSocket[] sockets = this.getDomainSockets();

      String output = commandResponse.stdout;
      for (String line : output.split("\n")) {
        // Lines without "auth", such as the PID header, are skipped.
        if (line.contains("auth")) {
          this.xServers.add(new XServer(line, sockets));
        }
      }

    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

}
