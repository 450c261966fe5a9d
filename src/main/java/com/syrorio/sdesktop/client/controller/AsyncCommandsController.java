/*
 * Runs as a reader thread that takes messages from the MessageReader until reading fails and
 * dispatches each one by type. Outgoing commands are wrapped with a unique conversation id and
 * written on a new thread each. A response carrying that id goes to the listener registered for
 * it: one-time listeners are removed on their first response, and ongoing ones stay until
 * deregistered. Other message types update the controller, the GUI, the cursor cache or the
 * Windows session ids. Logout and deactivate notices can start a background console check that
 * uses the console id from the latest console message.
 */
package com.syrorio.sdesktop.client.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.client.settings.CaptureCursor;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.server.SessionInfoUpdater;
import com.syrorio.shelp.common.ConnectedTarget;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.video.VideoRecorder;
import com.syrorio.shelp.util.WebTransactor;
import com.syrorio.utils.CursorInfo;

import java.io.IOException;
import java.util.HashMap;

import valriza.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;
import utils.osstats.types.SessionInfo;
import utils.switches.Switches;

public class AsyncCommandsController extends Thread implements GC, MSG
{
	Controller controller;
	ClientUserInterface gui;
	MessageReader min;
	MessageWriter mout;

	/**
	 * Guards uid, so that concurrent callers never receive the same conversation id.
	 */
	Object uid_LOCK = new Object();
	int uid = 0;

	/**
	 * Guards both listener maps, which are accessed from the reader thread and from callers
	 * registering listeners.
	 */
	Object LOCK = new Object();
	HashMap onetime = new HashMap();
	HashMap ongoing = new HashMap();

	public void log(String msg, String details)
	{

	}

	public AsyncCommandsController(Controller controller, ClientUserInterface gui, MessageReader min, MessageWriter mout)
	{
		this.controller = controller;
		this.gui = gui;
		this.min = min;
		this.mout = mout;
	}

	/**
	 * The loop ends only when read or handleMessage throws. An IOException is treated as the
	 * connection ending, and m holds the last message read so it can be printed with the error.
	 */
	public void run()
	{
		Message m = null;
		try
		{
			while (true)
			{
				m = min.read();
				handleMessage(m);
			}
		}
		catch (IOException e)
		{
			log(Language.get("CONNECTION_TERMINATED"), Language.get("CONNECTION_TERMINATED_DETAILS"));
			if (CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL)
			{
				System.out.println("(Async Commands Controller) LAST MESSAGE:" + m);
				e.printStackTrace();
			}
			else
			{
				System.out.println("[AsyncCommandsController] " + e);
			}
		}
		catch (Throwable e)
		{
			System.out.println("(Async Commands Controller) LAST MESSAGE:" + m);
			e.printStackTrace();
		}
	}

	/**
	 * Produces "AsyncUniqueConv#0", "#1" and so on. After Integer.MAX_VALUE the counter wraps to
	 * negative numbers.
	 */
	private String getNextUniqueConversation()
	{
		synchronized (uid_LOCK)
		{
			int tmp = uid++;
			return "AsyncUniqueConv#" + tmp;
		}
	}

	/**
	 * The listener is stored before sending, so a response that arrives quickly still finds it.
	 */
	public void doAsyncRemoteCommand(CommandResponseListener listener, Message m)
	{
		String conv = getNextUniqueConversation();
		synchronized (LOCK)
		{
			onetime.put(conv, listener);
		}
		sendAsyncRemoteCommand(m, conv);
	}

	/**
	 * A caller passing its own conversation id must register an ongoing listener first to receive
	 * replies. Each send uses its own thread, so the caller never blocks on the write, and
	 * concurrent sends may reach the stream in any order.
	 */
	public void sendAsyncRemoteCommand(Message m, String conversation)
	{
		// wraps the command together with its conversation id
		Message cmd = new Message(ASYNC_COMMAND);
		cmd.append(conversation);
		cmd.append(m);

		AsyncCommandSendThread sendy = new AsyncCommandSendThread();
		sendy.cmd = cmd;
		sendy.conversation = conversation;
		sendy.start();
	}

	/**
	 * A failed write is only printed, and any listener already registered for the conversation
	 * stays in its map.
	 */
	class AsyncCommandSendThread extends Thread
	{
		Message cmd;
		String conversation;

		public void run()
		{
			try
			{
				if (CentralDebugging.ASYNC_VERBOSE)
				{
					System.out.println("Sending async command on " + conversation);
				}
				mout.write(cmd);
			}
			catch (IOException e)
			{
				System.out.println("Failed to send async command: " + e);
			}
		}
	}

	public void registerOngoingListener(CommandResponseListener listener, String conversation)
	{
		synchronized (LOCK)
		{
			ongoing.put(conversation, listener);
		}
	}

	public void deregisterListener(String conversation)
	{
		synchronized (LOCK)
		{
			ongoing.remove(conversation);
		}
	}

	public void handleMessage(Message m) throws IOException
	{
		if (CentralDebugging.ASYNC_VERBOSE_RESPONSE)
		{
			System.out.println("Async asked to handle message " + m);
		}
		// The payload is the conversation id followed by the wrapped response. One-time listeners
		// are checked and removed first, then ongoing ones. A response for an unknown conversation
		// is dropped. The listener is called after LOCK is released, so registrations from other
		// threads are not held up by the callback.
		if (m.getType() == ASYNC_RESPONSE)
		{
			// response to an asynchronous command
			String conversation = (String) m.get(0);
			Message resp = (Message) m.get(1);

			if (CentralDebugging.ASYNC_VERBOSE)
			{
				System.out.println("Got asynchronous response on " + conversation);
			}

			CommandResponseListener listener;
			synchronized (LOCK)
			{
				listener = (CommandResponseListener) onetime.get(conversation);
				if (listener == null)
				{
					listener = (CommandResponseListener) ongoing.get(conversation);
				}
				else
				{
					onetime.remove(conversation);
				}
			}
			if (listener != null)
				listener.response(resp);
		}
		else if (m.getType() == DOUBLE_CLICK_TIME)
		{
			long dctime = ((Number) m.get(0)).longValue();
			System.out.println("[DoubleClick] Double click time detected as " + dctime);
			controller.setDoubleClickTime(dctime);
		}
		else if (m.getType() == KEY_LAYOUT_DESCRIPTION)
		{
			// keyboard layout description
			String desc = m.getAsString(0);
			controller.setKeyLayoutDescription(desc);
		}
		else if (m.getType() == COMMAND_STATUS_WILLLOGOUT)
		{
			System.out.println("[AsyncCommandController] COMMAND_STATUS_WILLLOGOUT " + m.getAsString(0));
			// With silent reconnect on, a logout triggers the console check instead of the GUI
			// notice.
			if (Switches.SH_silentReconnect)
			{
				System.out.println("[RaConsoleCheck] Received session logout, will issue console check now");
				doWindowsConsoleReconnectCheck();
			}
			else
			{
				gui.expectPowerOrLogoff();
			}
		}
		else if (m.getType() == COMMAND_STATUS_WILLSLEEP)
		{
			System.out.println("[AsyncCommandController] COMMAND_STATUS_WILLSLEEP " + m.getAsString(0));
			gui.expectSleep();
		}
		else if (m.getType() == COMMAND_STATUS_DIDACTIVATE)
		{
			System.out.println("[AsyncCommandController] COMMAND_STATUS_DIDACTIVATE " + m.getAsString(0));
			gui.expectSessionActivated();
		}
		else if (m.getType() == COMMAND_STATUS_WILLDEACTIVATE)
		{
			System.out.println("[AsyncCommandController] COMMAND_STATUS_WILLDEACTIVATE " + m.getAsString(0));
			if (Switches.SH_silentReconnect)
			{
				System.out.println("[RaConsoleCheck] Received session deactivate, will issue console check now");
				doWindowsConsoleReconnectCheck();
			}
			else
			{
				gui.expectSessionDeactivated();
			}
		}
		else if (m.getType() == COMMAND_STATUS_DIDWAKE)
		{
			System.out.println("[AsyncCommandController] COMMAND_STATUS_DIDWAKE " + m.getAsString(0));
			gui.expectWake();
		}
		else if (m.getType() == COMMAND_STATUS_USER_TERMINATE)
		{
			// customer terminated the session
			gui.expectCustomerTerminate();
		}
		else if (m.getType() == COMMAND_SESSION_INFO)
		{
			// session info update
			SessionInfo info = SessionInfo.fromMessage(m);
			SessionInfoUpdater.updateSessionInfo(info, ConnectedTarget.TARGET.getRemoteMachine());
			gui.setSessionInfo(info);
		}
		else if (m.getType() == COMMAND_CHAT_IS_TYPING)
		{
			gui.updateCustomerIsTyping(m.getAsString(0));
		}
		else if (m.getType() == COMMAND_POOR_CONNECTION)
		{
			gui.recommendTcp();
		}
		else if (m.getType() == COMMAND_CURSOR_LOCATION_CHANGE)
		{
			// pointer position packed as two 16-bit values, each offset by one
			int tmp = ((Integer) m.get(0)).intValue();
			// The high 16 bits hold x and the low 16 bits hold y, each stored plus one. For
			// example, 0x000A0014 gives x = 10 - 1 = 9 and y = 20 - 1 = 19, and a stored 0 decodes
			// to -1.
			int pointerx = ((0xFFFF & (tmp >>> 16)) - 1);
			int pointery = ((0xFFFF & tmp) - 1);
			gui.setPointerLocation(pointerx, pointery);
		}
		else if (m.getType() == COMMAND_CURSOR_CHANGE)
		{
			// remote cursor change
			CursorInfo cInfo = CursorInfo.fromMessage(m);
			// A message with no cursor data carries only a signature, which is looked up in the
			// cache; a cursor that does carry data is added to the cache for later signature-only
			// messages.
			if (cInfo.dataLength == 0 && cInfo.data == null)
			{
				cInfo = cursorCache.getFromCache(cInfo.signature);
				if (CentralDebugging.VERBOSE_CURSOR_CACHE)
				{
					System.out.println("[AsyncCommandsController] Got " + cInfo + " from cursor cache.");
				}
			}
			else
			{
				cursorCache.addToCache(cInfo);
			}

			// Failures are caught here so that one bad cursor does not end the read loop.
			try
			{
				if (CaptureCursor.showRemoteCursor)
					gui.setRemoteCursor(cInfo);
				if (VideoRecorder.getInstance() != null)
				{
					VideoRecorder.getInstance().setCursorImage(cInfo);
				}
			}
			catch (Exception x)
			{
				System.out.println("Unable to set GUI cursor: " + x);
				x.printStackTrace();
			}
		}
		else if (m.getType() == COMMAND_NO_RECONNECTS)
		{
			// remote side closed
			gui.stopReconnectsForRemoteClose();
		}
		else if (m.getType() == SCREEN_IS_WINDOWS_CONSOLE)
		{
			// The values are read in the order the sender appends them: a boolean, then two ints.
			amWindowsWithSessions = m.getNextBoolean();
			mySessionID = m.getNextInt();
			consoleSessionID = m.getNextInt();
			if (amWindowsWithSessions)
				System.out.println("[RaConsoleCheck] Am connected to windows console session, myID " + mySessionID + ", consoleID " + consoleSessionID);
			else
				System.out.println("[RaConsoleCheck] Am not connected to windows console session");
		}
		else if (m.getType() == SCREEN_WINDOWS_NOT_CONSOLE_SESSION)
		{
			if (CentralDebugging.MSG_VERBOSE)
			{
				System.out.println("SCREEN_WINDOWS_NOT_CONSOLE_SESSION " + m);
			}
			// The prompt runs on its own thread, so handleMessage returns and reading continues
			// without waiting for it.
			new Thread()
			{
				public void run()
				{
					gui.promptForRdpConsoleSwitch();
				}
			}.start();
		}
		else if (m.getType() == MMOVE_ATTEMPED_BUT_FAILED)
		{
			if (CentralDebugging.MSG_VERBOSE)
			{
				System.out.println("MMOVE_ATTEMPED_BUT_FAILED " + m);
			}
			new Thread()
			{
				public void run()
				{
					gui.promptMmoveFailure();
				}
			}.start();
		}
		else if (m.getType() == ASYNC_CMDS_NOT_ALLOWED)
		{
			System.out.println("Asynchronous commands not allowed (control permissions denied)");
		}
	}

	Object check_LOCK = new Object();
	ConsoleCheckThread check;

	/**
	 * Runs only when the controller reports a connection to a machine. Under check_LOCK, a new
	 * thread starts only when no check is currently recorded, so checks never overlap.
	 */
	private void doWindowsConsoleReconnectCheck()
	{
		if (controller.amConnectedToMachine())
		{
			synchronized (check_LOCK)
			{
				if (check == null)
				{
					check = new ConsoleCheckThread();
					check.start();
				}
			}
		}
		else
		{
			System.out.println("[RaConsoleCheck] Skipping check, support session, unable to do reconnects");
		}
	}

	/**
	 * Asks the web service whether the console session changed, using the customer or machine id
	 * and consoleSessionID, which is 0 if no console message has arrived yet. It asks the GUI for
	 * a silent reconnect only when the answer is yes.
	 */
	class ConsoleCheckThread extends Thread
	{
		public ConsoleCheckThread()
		{
			setName("RaConsoleCheckThread");
		}

		public void run()
		{
			WebTransactor wtrans = controller.getWebTransactor();

			System.out.println("[RaConsoleCheck] Requesting " + controller.getCustomerOrMachineID() + " check recent or future change from windows console session " + consoleSessionID);
			try
			{
				if (wtrans.checkRaConsoleIdChanged(controller.getCustomerOrMachineID(), consoleSessionID))
				{
					gui.silentReconnect("Remote RA service reported windows console changed, reconnecting");
				}
				else
				{
					System.out.println("[RaConsoleCheck] No console change, will not issue silent reconnect");
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			finally
			{
				// Clearing the reference in finally lets the next logout or deactivate notice
				// start a new check, even after an error.
				check = null;
			}
		}
	}

	// we can use this cache to improve performance, so we only send
	// signatures for cursors we've already loaded.
	private CursorInfo.CursorInfoCache cursorCache = new CursorInfo.CursorInfoCache();

	/**
	 * Set by SCREEN_IS_WINDOWS_CONSOLE on the reader thread and read by ConsoleCheckThread.
	 */
	int mySessionID = 0;
	int consoleSessionID = 0;
	boolean amWindowsWithSessions = false;
}
