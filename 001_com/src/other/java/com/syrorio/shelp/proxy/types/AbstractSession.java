/*
 * Holds one remote session's record (technician, timing, remote machine, chat, comments, mode and
 * history events) and converts it to and from a Message, to CSV rows and to display text. loadFrom
 * reads fields in the same order toMessage writes them, gating later fields on the version byte,
 * while toMessage always writes version 20 with every field. The static fromMessage picks
 * SupportSession, AccessSession or DemoSession from the message type before loading, and
 * subclasses append their own fields after the base ones. Equality and hashing use only the
 * session ID.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.sdesktop.SessionPerformance;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.sessionevents.SessionEvent;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import valriza.message.Message;

public abstract class AbstractSession extends VersionType implements FastXMLInterface, GenericSessionType
{
	private String technicianDisplayName = null;
	private String technicianUsername = null;
	private String technicianIPAddress = null;
	private int technicianID;

	/**
	 * Duration in milliseconds; getIncrementedElapsedTime adds the time since receivedTime to it.
	 */
	private long elapsed_time = 0;
	/**
	 * Only carried through loadFrom and toMessage; nothing else here reads it.
	 */
	private long prev_elapsed_time = 0l;
	private long startTime = 0;

	/** When was this record last sent or received. */
	private transient long receivedTime;

	/** Chat transcript for the session */ 
	private String postSessionChat; // Nullable

	/** Feedback comments for the session */ 
	private String postSessionComments; // Nullable

	private List<SessionEvent> historyEvents; // Nullable

	private AbstractMachine remoteDevice;
	
	private String sessionID;

	/** Whether the remote side was a mobile device. version 4
	 */
	private boolean isMobile;
	
	/**
	 * The mode of the session i.e. Is it a terminal session or a Remote app?
	 */
	private int sessionMode = -1;

	/**
	 * Marked transient, which only affects Java serialisation: the flag still travels in the
	 * Message from version 3.
	 */
	private transient boolean hasVideoRecording = false;

	private transient SessionPerformance transientStats = null;
	
	public boolean isAppTunnelSession()
	{
		// Mode 5 is an app tunnel session
		return sessionMode == 5;
	}
	
	public boolean isMobile()
	{
		return isMobile;
	}
	
	public void setIsMobile(boolean sessionIsMobile)
	{
		this.isMobile = sessionIsMobile;
	}
	
	public String getPostSessionChat()
	{
		return postSessionChat;
	}

	public boolean hasSessionRecording()
	{
		return hasVideoRecording;
	}

	public void setHasSessionRecording(boolean hasRecording)
	{
		hasVideoRecording = hasRecording;
	}

	public String getPostSessionComments()
	{
		return postSessionComments;
	}
	
	public AbstractSession(AbstractMachine machine)
	{
		// The remote device must be set before loadFrom runs, because loadFrom fills it in place
		// from a nested message.
		setRemoteDevice(machine);

		// Both timestamps start at construction; loadFrom later replaces receivedTime with its own
		// read time and startTime with the sent value.
		startTime = System.currentTimeMillis();
		this.receivedTime = startTime;
	}
	
	protected void setRemoteDevice(AbstractMachine remoteDevice)
	{
		this.remoteDevice = remoteDevice;
	}

	private static final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
	
	private static final ElapsedTimeFormatter elapsedTimeFormat = new ElapsedTimeFormatter();
	
	/**
	 * Wraps a value in double quotes as one CSV field, turning null into an empty field, inner
	 * double quotes into single quotes and newlines into a literal backslash-n, so a field never
	 * breaks the row; for example say "hi" becomes "say 'hi'".
	 */
	private static String quoteForCSV(String element)
	{
		if (element == null)
			return "\"\"";
		
		return "\"" + element.replace('"', '\'').replace("\n", "\\n").replace('"', '\'') + "\"";
	}
	
	public String toCSV()
	{
		// Ten columns in the same order as csvHeaders; the root tag is quoted inline rather than
		// through quoteForCSV, and the duration goes through the abbreviated elapsed-time
		// formatter.
		return "\"" + getRootTag().replace('"', '\'') + "\"," +
				quoteForCSV(technicianDisplayName) + "," +
				quoteForCSV(technicianUsername) + "," +
				quoteForCSV(technicianIPAddress) + "," +
				quoteForCSV(dateFormat.format(new Date(startTime))) + "," +
				quoteForCSV(elapsedTimeFormat.getAbbreviatedFormattedTime(elapsed_time, false)) + "," +
				quoteForCSV(remoteDevice.toString()) + "," +
				quoteForCSV(postSessionComments) + "," +
				quoteForCSV(postSessionChat) + "," +
				quoteForCSV(sessionID);
	}
	
	public String csvHeaders()
	{
		return quoteForCSV(Language.get("TECH_SESSION_TITLE")) + "," +  
				quoteForCSV(Language.get("TECHNICIAN")) + "," +  
				quoteForCSV(Language.get("USERNAME")) + "," +  
				quoteForCSV(Language.get("IP_ADDRESS")) + "," +  
				quoteForCSV(Language.get("SG_SERVICE_START_LABEL")) + "," +  
				quoteForCSV(Language.get("DURATION")) + "," + 
				quoteForCSV(Language.get("SESSION_DETAILS")) + "," + 
				quoteForCSV(Language.get("ADMIN_NOTIFY_SESSION_TAB")) + "," + 
				quoteForCSV(Language.get("CHAT_TRANSCRIPT")) + "," +  
				quoteForCSV(Language.get("SESSION") + " ID");
	}
	
	public void loadFrom(Message m)
	{
		// Restamped on every load so getIncrementedElapsedTime measures from arrival, not from
		// construction.
		receivedTime = System.currentTimeMillis();

		version = m.getNextByte();

		sessionID = m.getNextString();
		
		technicianDisplayName = m.getNextString();
		technicianUsername = m.getNextString();

		this.elapsed_time = m.getNextLong();
		this.prev_elapsed_time = m.getNextLong();
		this.startTime = m.getNextLong();
		
		postSessionChat = m.getNextString();
		postSessionComments = m.getNextString();

		// The machine travels as its own nested message and is loaded into the existing
		// remoteDevice object.
		Message mm = m.getNextMessage();
		remoteDevice.fromMessage(mm);

		// Each later field is read only when the sender's version is high enough, so older
		// messages leave these fields at their defaults.
		if (version >= 3)
			hasVideoRecording = m.getNextBoolean();

		if (version >= 4)
		{
			isMobile = m.getNextBoolean();
		}
		
		if (version >= 9)
		{
			sessionMode = m.getNextInt();
		}

		if (version >= 11)
		{
			technicianID = m.getNextInt();
		}

		if (version >= 17)
		{
			this.technicianIPAddress = m.getNextString();
		}
		
		if (version >= 18)
		{
			// The announced count is capped at the message length, so a bogus large count cannot
			// size the list beyond what the message could hold.
			int count = Math.min(m.getNextInt(), m.length());
			// A count of zero or less leaves historyEvents as it was, which may be null.
			if (count > 0)
			{
				this.historyEvents = new ArrayList<SessionEvent>(count);
				for (int i = 0; i < count; i++)
				{
					// A failing event is printed and skipped, and a null message is skipped too,
					// so the list can end up shorter than count.
					try
					{
						Message nextMessage = m.getNextMessage();
						if (nextMessage != null)
							historyEvents.add(SessionEvent.fromMessage(nextMessage));
					}
					catch(Throwable t)
					{
						t.printStackTrace();
					}
				}
			}
		}
	}
	
	public void toMessage(Message m)
	{
		// Always version 20, so every version-gated field that loadFrom checks is written below,
		// in the same order.
		m.append((byte)20);
		
		m.append(sessionID);

		m.append(technicianDisplayName);
		m.append(technicianUsername);

		m.append(elapsed_time);
		m.append(prev_elapsed_time);
		m.append(startTime);
		
		m.append(postSessionChat); 
		m.append(postSessionComments);
		
		// The machine's no-argument toMessage yields one nested message, matching getNextMessage
		// in loadFrom.
		m.append(remoteDevice.toMessage());
		
		m.append(hasVideoRecording);
		
		m.append(isMobile);
		
		m.append(sessionMode);
		
		m.append(technicianID);
		
		m.append(technicianIPAddress);
		
		// Count first, then one message per event; null or failing events are written as a null
		// message so the count still matches what the reader consumes.
		if (historyEvents == null)
		{
			m.append(0);
		}
		else
		{
			m.append(historyEvents.size());
			for (SessionEvent event : historyEvents)
			{
				if (event == null)
					m.append((Message)null);
				else
				{
					try
					{
						m.append(event.toMessage());
					}
					catch(Throwable t)
					{
						m.append((Message)null);
					}
				}
			}
		}
	}
	
	public void setSessionMode(int sessionMode)
	{
		this.sessionMode = sessionMode;
	}
	
	public List<SessionEvent> getSessionEvents()
	{
		return historyEvents;
	}

	public void setPostSessionChat(String chat)
	{
		this.postSessionChat = chat;
	}
	
	public void setPostSessionComments(String comments)
	{
		this.postSessionComments = comments;
	}
	
	public String toString()
	{
		return remoteDevice.toString() + " " + technicianDisplayName + " " + technicianUsername + " (" + technicianIPAddress + ")";
	}
	
	/**
	 * Returns null for any session that is not one of the three listed types.
	 */
	public Message toMessage()
	{
		if (this instanceof SupportSession)
		{
			return ((SupportSession)this).toMessage();
		}
		else if (this instanceof AccessSession)
		{
			return ((AccessSession)this).toMessage();
		}
		else if (this instanceof DemoSession)
		{
			return ((DemoSession)this).toMessage();
		}
		else
			return null;
	}
	
	public static AbstractSession fromMessage(Message m)
	{
		AbstractSession session;
		// The message type selects the subclass: 0 support, 1 access, 2 demo; any other type
		// returns null without reading further.
		if (m.getType() == 0)
			session = new SupportSession();
		else if (m.getType() == 1)
			session = new AccessSession();
		else if (m.getType() == 2)
			session = new DemoSession();
		else 
			return null;
		session.loadFrom(m);
		return session;
	}
	
	public String getOSSummary()
	{
		return remoteDevice.getOsSummary();
	}

	public String getSessionID()
	{
		return sessionID;
	}
	
	public void setSessionID(String sessionID)
	{
		this.sessionID = sessionID;
	}

	public AbstractMachine getRemoteMachine()
	{
		return remoteDevice;
	}

	public long getStartTime()
	{
		return startTime;
	}
	
	public String getTechnicianDisplayName()
	{
		return technicianDisplayName;
	}
	
	public void setTechnicianDisplayName(String technicianDisplayName)
	{
		this.technicianDisplayName = technicianDisplayName;
	}
	
	public String getTechnicianUsername()
	{
		return technicianUsername;
	}
	
	public void setTechnicianUsername(String technicianUsername)
	{
		this.technicianUsername = technicianUsername;
	}
	
	public String getTechnicianIPAddress()
	{
		return technicianIPAddress;
	}
	
	public long getDuration()
	{
		return elapsed_time;
	}
	
	/**
	 * Returns the elapsed time plus time since the packet was received
	 */
	public long getIncrementedElapsedTime()
	{
		// Example: elapsed_time 60000 with the record received 5000 ms ago gives 65000.
		return System.currentTimeMillis() - receivedTime + elapsed_time;
	}
	
	public void setDuration(long duration)
	{
		this.elapsed_time = duration;
	}
	
	/**
	 * Hashing and equality rely solely on sessionID, which must be set before a session is
	 * compared or put in a hash-based collection.
	 */
	public int hashCode()
	{
		return sessionID.hashCode();
	}
	
	public boolean equals(Object o)
	{
		if (o == null)
			return false;

		if (!(o instanceof AbstractSession))
			return false;

		return ((AbstractSession)o).sessionID.equals(sessionID);
	}

	public void setTransientStats(SessionPerformance performance)
	{
		transientStats = performance;
	}

	public long getPerformanceColourDepth()
	{
		if (transientStats == null)
			return 0;
		return transientStats.getColourDepth();
	}

	public long getPerformanceFPS()
	{
		if (transientStats == null)
			return 0;

		long delay = transientStats.getUpdateDelayMS();

		// Frames per second from the update delay in milliseconds by integer division: a 40 ms
		// delay gives 25, and no stats or a zero delay give 0.
		if (delay > 0)
			return 1000 / delay;

		return 0;
	}

	public String getPerformanceConnetionType()
	{
		if (transientStats == null)
			return "";

		// Local and remote connection types joined by " | "; empty when no stats have been set.
		return transientStats.getLocalConnectionType() + " | " + transientStats.getRemoteConnectionType();
	}

	public boolean hasChat()
	{
		return postSessionChat != null && postSessionChat.length() > 0;
	}

	public boolean hasComments()
	{
		return postSessionComments != null && postSessionComments.length() > 0;
	}

	public int getTechnicianID() 
	{
		return technicianID;
	}
	
	public void addSessionEvents(ArrayList<SessionEvent> events)
	{
		// The first call copies the given list into a new one; later calls append to it, keeping
		// duplicates.
		if (this.historyEvents == null)
			historyEvents = new ArrayList<SessionEvent>(events);
		else
			historyEvents.addAll(events);
	}
}
