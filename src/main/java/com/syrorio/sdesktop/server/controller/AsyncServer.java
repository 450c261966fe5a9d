package com.syrorio.sdesktop.server.controller;

import com.syrorio.nodelink.NodeLinkStats;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerPart;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.server.SessionInfoUpdater;
import com.syrorio.sdesktop.server.controller.settings.AeroDisabler;
import com.syrorio.sdesktop.server.controller.settings.CaptureAudio;
import com.syrorio.sdesktop.server.controller.settings.ControlBlocker;
import com.syrorio.sdesktop.server.controller.settings.GraphicsDriverDisabler;
import com.syrorio.sdesktop.server.controller.settings.ScreenBlanker;
import com.syrorio.sdesktop.server.controller.settings.WallpaperDisabler;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.sdesktop.util.MouseMover;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.server.ToolBoxRunner;
import com.syrorio.shelp.proxy.config.BasicTechUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.swing.JOptionPane;

import utils.message.MessageReader;
import utils.message.MessageWriter;
import utils.osstats.OsStats;
import utils.osstats.Stats;
import utils.osstats.types.SessionInfo;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import valriza.message.Message;

/**
 * Runs the technician's asynchronous commands (ASYNC_COMMAND: conversation, command) and answers
 * each with ASYNC_RESPONSE (conversation, answer); see AsyncCommandsController. It also tells the
 * technician what happens on this side (the user typing, the user ending the session, ...).
 */
public class AsyncServer extends Thread implements MSG, GC, ServerPart {

	private static volatile boolean lockDesktopOnDisconnect, logoutDesktopOnDisconnect;

	public static void setLockDesktopOnDisconnect(boolean b) {
		lockDesktopOnDisconnect = b;
	}

	public static void setLogoutDesktopOnDisconnect(boolean b) {
		logoutDesktopOnDisconnect = b;
	}

	private final SDesktopServerInstance instance;
	private final ServerUserInterface gui;
	private final SDesktopServerController controller;
	private final MessageReader min;
	private final MessageWriter mout;
	private volatile boolean die = false;
	private volatile Thread statsSender;
	private ToolServer tools;

	public AsyncServer(SDesktopServerInstance instance, ServerUserInterface gui, SDesktopServerController controller, InputStream in,
			OutputStream out, boolean mmoveRequiredButFailed) {
		super("AsyncServer");
		this.instance = instance;
		this.gui = gui;
		this.controller = controller;
		this.min = new MessageReader(in);
		this.mout = new MessageWriter(out);
		if (mmoveRequiredButFailed)
			send(new Message(MMOVE_ATTEMPED_BUT_FAILED));
	}

	public void die() {
		die = true;
		statsSender = null;
	}

	private void send(Message m) {
		try {
			mout.write(m);
		} catch (IOException x) {
			System.out.println("[AsyncServer] " + x);
		}
	}

	private void respond(String conversation, Message answer) {
		Message m = new Message(ASYNC_RESPONSE);
		m.append(conversation);
		m.append(answer);
		send(m);
	}

	private static Message text(int type, String s) {
		Message m = new Message(type);
		m.append(s);
		return m;
	}

	public void notifySlowCapture() {
		send(new Message(COMMAND_POOR_CONNECTION));
	}

	public void warnPoorConnection() throws IOException {
		mout.write(new Message(COMMAND_POOR_CONNECTION));
	}

	public void stopTechnicianReconnects() {
		send(new Message(COMMAND_NO_RECONNECTS));
	}

	public void notifyTechnicianCustomerDisconnect() throws IOException {
		mout.write(text(COMMAND_STATUS_USER_TERMINATE, "customer ended the session"));
	}

	public void notifyThatUserIsTyping(String name) throws IOException {
		mout.write(text(COMMAND_CHAT_IS_TYPING, name));
	}

	/**
	 * Undoes what the technician changed on this machine, and locks or logs out the desktop if
	 * the technician asked for that once the last technician leaves.
	 */
	public void restoreSettings(boolean lastConnectionAlive) {
		WallpaperDisabler.INSTANCE.restore();
		ScreenBlanker.INSTANCE.disable();
		ControlBlocker.INSTANCE.disable();
		AeroDisabler.INSTANCE.disable();
		GraphicsDriverDisabler.INSTANCE.disable();
		CaptureAudio.INSTANCE.setEnabled(false);
		if (!lastConnectionAlive)
			return;
		if (logoutDesktopOnDisconnect)
			MouseMover.runCommand(OS.isWindows() ? "shutdown /l" : OS.isMacOS() ? "osascript -e 'tell application \"System Events\" to log out'" : "loginctl terminate-session \"$XDG_SESSION_ID\"", null, false, false);
		else if (lockDesktopOnDisconnect)
			MouseMover.runCommand(OS.isWindows() ? "rundll32.exe user32.dll,LockWorkStation" : OS.isMacOS() ? "pmset displaysleepnow" : "loginctl lock-session", null, false, false);
	}

	/** Tells the technician which machine and user the session is on (COMMAND_SESSION_INFO). */
	private void sendSessionInfo() {
		SessionInfo info = SessionInfoUpdater.getSessionInfo();
		Message m = new Message(COMMAND_SESSION_INFO);
		m.append(info.machineTitle);
		m.append(info.hostname);
		m.append(info.username);
		m.append(info.osNameWithBitness);
		m.append(info.wanip);
		m.append(info.localip);
		send(m);
	}

	public void run() {
		sendSessionInfo();
		Message m = null;
		try {
			while (!die) {
				m = min.read();
				if (m.getType() == ASYNC_COMMAND) {
					final String conversation = m.getAsString(0);
					final Message cmd = m.getAsMessage(1);
					new Thread(() -> command(conversation, cmd), "AsyncCommand").start();
				}
			}
		} catch (IOException e) {
			System.out.println("[AsyncServer] " + e);
		} catch (Throwable e) {
			System.out.println("(Async Server) LAST MESSAGE:" + m);
			e.printStackTrace();
		}
		statsSender = null;
		instance.died();
	}

	private void command(String conversation, Message cmd) {
		int type = cmd.getType();
		Message r = new Message(type);
		try {
			if (type == COMMAND_GETOS) {
				r.append(OS.isWindows() ? "win" : OS.isMacOS() ? "mac" : "linux");
			} else if (type == COMMAND_GET_MACHINE_INFO) {
				r.append(OS.detect().getType().getIndex());
				r.append(OS.detect().getVariant());
			} else if (type == COMMAND_SYSINFO) {
				sysinfo(conversation);
				return;
			} else if (type == COMMAND_SEND_STATS) {
				startStats(conversation);
				return;
			} else if (type == COMMAND_STOP_SENDING_STATS) {
				statsSender = null;
				return;
			} else if (type == COMMAND_GET_SESSION_STATS) {
				NodeLinkStats stats = instance.getSessionStats();
				r.append(stats == null ? new byte[0] : stats.toBytes());
			} else if (type == COMMAND_TERMINATE_PROCESS || type == COMMAND_TERMINATE_PROCESS_MULTI) {
				boolean ok = true;
				for (int i = 0; i < cmd.length(); i++)
					ok &= OsStats.getOsStats().killProcess(cmd.getAsString(i)) == null;
				if (!ok)
					r = new Message(type == COMMAND_TERMINATE_PROCESS ? COMMAND_TERMINATE_PROCESS_FAIL : COMMAND_TERMINATE_PROCESS_MULTI_FAIL);
			} else if (type == COMMAND_CONSOLE) {
				RunCommandGetOutput.CommandResponse out = RunCommandGetOutput.runCommand(shell(cmd.getAsString(0)), null);
				if (out.returned())
					r.append(out.stdout + out.stderr);
				else
					r = text(COMMAND_CONSOLE_FAIL, String.valueOf(out.error));
			} else if (type == COMMAND_DO_CONTROL_ALT_DELETE) {
				instance.doCAD();
			} else if (type == COMMAND_REBOOT) {
				gui.expectTechnicianInitiatedReboot();
				MouseMover.runCommand(OS.isWindows() ? "shutdown /r /t 0" : "shutdown -r now", null, true, false);
			} else if (type == COMMAND_ALERT_USER) {
				gui.alertUser();
			} else if (type == COMMAND_CHAT_IS_TYPING) {
				gui.setTechnicianIsTyping(cmd.getAsString(0));
			} else if (type == COMMAND_SET_TECH_AVATAR) {
				BasicTechUser tech = new BasicTechUser();
				tech.username = cmd.getAsString(1);
				tech.displayName = cmd.getAsString(2);
				gui.setAvatar((byte[]) cmd.get(0), tech);
			} else if (type == COMMAND_DO_PERMISSIONS_REQUEST) {
				r.append(askUser(cmd.getAsString(0), cmd.getAsString(1)));
			} else if (type == COMMAND_RTT_ECHO) {
				r = cmd;
			} else if (type == COMMAND_SWITCH_BACKGROUND) {
				WallpaperDisabler.INSTANCE.setEnabled(cmd.getAsBoolean(0));
			} else if (type == COMMAND_SWITCH_AERO) {
				AeroDisabler.INSTANCE.setEnabled(cmd.getAsBoolean(0));
			} else if (type == COMMAND_SWITCH_GDRIVER) {
				GraphicsDriverDisabler.INSTANCE.setEnabled(cmd.getAsBoolean(0));
			} else if (type == COMMAND_SWITCH_USEHWACCEL) {
				instance.setUseHardwareAcceleratedScreenGrab(cmd.getAsBoolean(0));
			} else if (type == COMMAND_BLANK_SCREEN) {
				if (cmd.length() > 2)
					ScreenBlanker.INSTANCE.setMessage(cmd.getAsString(1), cmd.getAsString(2));
				ScreenBlanker.INSTANCE.setEnabled(cmd.getAsBoolean(0));
			} else if (type == COMMAND_BLOCK_CONTROL) {
				ControlBlocker.INSTANCE.setBlockControl(cmd.getAsBoolean(0));
			} else if (type == COMMAND_CAPTURE_AUDIO) {
				CaptureAudio.INSTANCE.setEnabled(cmd.getAsBoolean(0));
			} else if (type == COMMAND_MONITOR_OFF) {
				if (cmd.getAsBoolean(0) && OS.isLinux())
					RunCommandGetOutput.runCommand("xset", "dpms", "force", "off");
			} else if (type == COMMAND_LOCK_DESKTOP) {
				setLockDesktopOnDisconnect(cmd.getAsBoolean(0));
			} else if (type == prePROTOCOL_TOOLS_MESSAGE) {
				tool(cmd.getAsMessage(0));
			} else if (type == COMMAND_RUN_TOOLBOX_ITEM) {
				ToolBoxItem item = new ToolBoxItem();
				item.fromMessage(cmd.getAsMessage(0));
				ConnectionSettings server = controller.getPreviousConnectionSettings();
				r.append(ToolBoxRunner.runToolBoxItem(item, server == null ? null : server.host, server == null ? 0 : server.port, null).toMessage());
			} else if (type == COMMAND_UDP_REESTABLISH) {
				instance.reestablishUdpTransport(cmd.getAsBoolean(0), cmd.getAsBoolean(1), cmd.getAsInt(2));
			} else if (type == COMMAND_NON_UDP_REESTABLISH) {
				instance.reestablishNonUdpTransport(cmd.getAsInt(0), cmd.getAsLong(1));
			} else {
				r = new Message(ERROR_UNRECOGNISED);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			r = text(ERROR, String.valueOf(t));
		}
		respond(conversation, r);
	}

	/**
	 * A session setting the technician changed during the session (SessionSetting's message):
	 * compression level (15728661), compression type (15728665) and the debug windows (15728666)
	 * here, every other one as at the start of a session.
	 */
	private synchronized void tool(Message state) {
		if (tools == null) {
			tools = new ToolServer(false);
			tools.setServerInstance(instance);
		}
		int id = state.getAsInt(0);
		if (state.getType() == 2 && id == 15728661)
			tools.setCompression(Integer.valueOf(state.getAsString(1)));
		else if (state.getType() == 2 && id == 15728665)
			tools.setCompressionType(Byte.valueOf(state.getAsString(1)));
		else if (state.getType() == 2 && id == 15728666)
			tools.showDebugWindows();
		else
			tools.processToolMessage(state, false);
	}

	private static String[] shell(String command) {
		return OS.isWindows() ? new String[] { "cmd.exe", "/c", command } : new String[] { "sh", "-c", command };
	}

	/** A user who cannot be asked (no window) does not grant anything. */
	private boolean askUser(String title, String message) {
		if (gui.isHeadless() || java.awt.GraphicsEnvironment.isHeadless())
			return false;
		return JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	/** Each answer is one tab of the technician's info panel: a name, the command and its output. */
	private void sysinfo(String conversation) {
		String[][] commands = OS.isWindows()
				? new String[][] { { "SYSINFO_SYSTEM", "systeminfo" }, { "SYSINFO_NETWORK", "ipconfig /all" }, { "SYSINFO_ENVIRONMENT", "set" } }
				: new String[][] { { "SYSINFO_SYSTEM", "uname -a" }, { "SYSINFO_NETWORK", "ip addr" }, { "SYSINFO_DISKS", "df -h" } };
		for (String[] c : commands) {
			RunCommandGetOutput.CommandResponse out = RunCommandGetOutput.runCommand(shell(c[1]), null);
			Message r = new Message(COMMAND_SYSINFO);
			r.append(c[0]);
			r.append(c[1]);
			r.append(out.returned() ? out.stdout : String.valueOf(out.error));
			respond(conversation, r);
		}
		StringBuilder env = new StringBuilder();
		for (Map.Entry<String, String> e : System.getenv().entrySet())
			env.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		Message r = new Message(COMMAND_SYSINFO);
		r.append("SYSINFO_ENVIRONMENT");
		r.append("env");
		r.append(env.toString());
		respond(conversation, r);
	}

	/** Sends the machine's statistics (COMMAND_STATS, then the stats) every two seconds until stopped. */
	private void startStats(final String conversation) {
		Thread t = new Thread("AsyncServer-Stats") {
			public void run() {
				while (statsSender == this && !die) {
					try {
						Stats stats = OsStats.getOsStats();
						stats.update();
						Message data = new Message();
						stats.saveToMessage(data);
						Message r = new Message(COMMAND_STATS);
						r.append(data);
						respond(conversation, r);
					} catch (Throwable x) {
						respond(conversation, text(COMMAND_STATS_FAIL, String.valueOf(x)));
					}
					try {
						Thread.sleep(2000);
					} catch (InterruptedException x) {
						return;
					}
				}
			}
		};
		statsSender = t;
		t.setDaemon(true);
		t.start();
	}
}
