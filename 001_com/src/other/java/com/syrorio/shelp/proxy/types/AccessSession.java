/*
 * An access session record that serialises as message type 1: the base session fields followed by
 * a console flag, the tunnel host and port when the session mode is app tunnel, and a remote-work
 * flag with its email address. Because the base fields end with a variable number of history
 * events, loadFrom finds these trailing fields by counting back from the end of the message.
 * createTestSession builds a randomised sample session.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.shelp.common.sessionevents.FileTransferEvent;
import com.syrorio.shelp.common.sessionevents.SessionEvent;

import java.util.ArrayList;
import java.util.Random;

import valriza.message.Message;

public class AccessSession extends AbstractSession
{
	// Shell or gui
	private boolean isConsoleSession = false;

	// Version 9 - if app tunnel
	private String appTunnelHost = null;
	private int appTunnelPort = -1;

	// Version 16
	private boolean isRemoteWorkSession = false;

	// Version 16
	private String remoteWorkEmailAddress;

	public AccessSession(Machine machine, String sessionID)
	{
		super(machine);
		setSessionID(sessionID);
	}

	public AccessSession()
	{
		// Machine with no name, filled from the nested machine message when loadFrom runs.
		super(new Machine((String)null));
	}
	
	public void setRemoteDevice(Machine device)
	{
		super.setRemoteDevice(device);
	}

	public String getAppTunnelSummaryString()
	{
		// Gives host:port, or the host alone while the port is still -1, and null when no host is
		// set; for example host db with port 22 gives db:22.
		if (appTunnelHost != null && appTunnelHost.length() > 0)
		{
			if (appTunnelPort != -1)
				return appTunnelHost + ":" + appTunnelPort;
			else
				return appTunnelHost;
		}

		return null;
	}

	public Message toMessage()
	{
		Message m = new Message(1);

		super.toMessage(m);
		m.append(isConsoleSession);

		// Host and port are written only in app tunnel mode, which loadFrom mirrors when it counts
		// back from the end.
		if (isAppTunnelSession())
		{
			m.append(appTunnelHost);
			m.append(appTunnelPort);
		}

		m.append(isRemoteWorkSession);

		m.append(remoteWorkEmailAddress);

		return m;
	}

	public void loadFrom(Message m)
	{
		super.loadFrom(m);

		// Versions up to 4 carry no access-specific fields, so the console flag stays false.
		if (version > 4)
		{
			// Example for version 20: an app tunnel session ends with five items (console flag,
			// host, port, remote-work flag, email), so reading starts at length minus 5; a
			// non-tunnel session starts at length minus 3; versions 5 to 8 start at the last item.
			int targetIndex = m.length() - 1;

			// Remote work flag and email address
			if (version >= 16)
				targetIndex -= 2;

			// If app tunnel remote host and port
			if (version >= 9 && isAppTunnelSession())
				targetIndex -= 2;

			m.setCurrentIndex(targetIndex);

			isConsoleSession = m.getNextBoolean();

			if (version >= 9 && isAppTunnelSession())
			{
				appTunnelHost = m.getNextString();
				appTunnelPort = m.getNextInt();
			}

			if (version >= 16)
			{
				isRemoteWorkSession = m.getNextBoolean();
				remoteWorkEmailAddress = m.getNextString();
			}
			else
				isRemoteWorkSession = false;
		}
	}

	public Machine getMachine()
	{
		return (Machine)super.getRemoteMachine();
	}

	public static AccessSession createTestSession(Machine m, boolean isRemoteWork)
	{
		Random r = new Random();
		// The session ID is the current millisecond time followed by a random int, which may be
		// negative.
		AccessSession session = new AccessSession(m, System.currentTimeMillis() + "" + r.nextInt());

		String displayName = SupportSession.testTechnicianNames[r.nextInt(SupportSession.testTechnicianNames.length)];

		// Spaces become underscores in lowercase, unless the coin flip below replaces the whole
		// username.
		String username = displayName.replace(' ', '_').toLowerCase();

		if (r.nextBoolean())
			username = "test_technician";

		session.setTechnicianDisplayName(displayName);
		session.setTechnicianUsername(username);

		session.setDuration(r.nextInt(180000));

		String loremIpsum = 
				"Lorem ipsum dolor sit amet, consectetur adipisicing elit, sed do eiusmod " +
						"tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, " +
						"quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo " +
						"consequat. Duis aute irure dolor in reprehenderit in voluptate velit esse " +
						"cillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat " +
						"non proident, sunt in culpa qui officia deserunt mollit anim id est laborum ";

		loremIpsum += " " + loremIpsum;

		// A random-length prefix of the doubled text, trimmed and ended with a period; a
		// zero-length prefix yields just a period.
		if (r.nextBoolean())
			session.setPostSessionChat(loremIpsum.substring(0, r.nextInt(loremIpsum.length())).trim() + ".");

		if (r.nextBoolean())
			session.setPostSessionComments(loremIpsum.substring(0, r.nextInt(loremIpsum.length())).trim() + ".");

		if (r.nextBoolean())
			session.setHasSessionRecording(true);

		// Cases 0 to 2 make the session terminal, app tunnel or mobile; case 3 leaves all
		// defaults.
		switch (r.nextInt(4))
		{
			case 0:
				session.setIsTerminal(true);
				break;
			case 1:
				// App tunnel mode
				session.setSessionMode(5);
				break;				
			case 2:
				session.setIsMobile(true);
				break;
		}

		session.setIsRemoteWork(isRemoteWork, r.nextInt(100) + "@remote-work.example");

		ArrayList<SessionEvent> events = new ArrayList<SessionEvent>();
		events.add(FileTransferEvent.createPutFileEvent("A remote 2path", false, 120, true));
		events.add(FileTransferEvent.createPutFileEvent("A remote1 path", true, 120, false));
		events.add(FileTransferEvent.createGetFileEvent("A remote4 3path", false, 120, true));
		session.addSessionEvents(events);
		
		return session;
	}

	public void setIsRemoteWork(boolean isRemoteWork, String emailAddress)
	{
		this.isRemoteWorkSession = isRemoteWork;

		remoteWorkEmailAddress = emailAddress;

	}

	public boolean isRemoteWorkSession()
	{
		return isRemoteWorkSession;
	}

	public String getDescription()
	{
		return getMachine().getMachineName().getName();
	}

	public String getAdditionalDescription()
	{
		return getMachine().getMachineName().getGroupString();
	}

	/**
	 * Used as the first column of toCSV.
	 */
	public String getRootTag()
	{
		return "AccessSession";
	}

	public void setIsTerminal(boolean isTerminalSession)
	{
		this.isConsoleSession = isTerminalSession;
	}

	public boolean isTerminalSession()
	{
		return isConsoleSession;
	}

	public String getRemoteWorkEmailAddress()
	{
		return remoteWorkEmailAddress;
	}
}
