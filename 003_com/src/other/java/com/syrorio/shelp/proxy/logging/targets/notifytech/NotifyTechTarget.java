/*
 * Logging target that turns each logged event into a server notification for technicians, sent
 * either to every technician or to chosen technician and group IDs. Its settings are recipients,
 * display names, title and message templates, and a per-machine flag. NotifyTechTargetUI fills
 * them through setNotify, setTitle and setMessage, and they persist both as a Message stream
 * (toMessage/fromMessage) and as XML (saveToXML/loadFromXML). At delivery, logEvent substitutes
 * event variables into the title and message, builds an alert or event notification, and sends it
 * through a ProxyServerAPI held in a static field that all instances share.
 */
package com.syrorio.shelp.proxy.logging.targets.notifytech;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.ServerNotificationUtil;
import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.common.ProxyServerAPI;
import com.syrorio.shelp.proxy.logging.alerts.LocatedAlertLogEvent;

import java.util.ArrayList;

import org.w3c.dom.Element;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.LocatableTarget;
import utils.loggingframework.targets.TargetUI;
import utils.loggingframework.targets.VariableUtil;
import utils.message.Message;
import utils.xml.XML14Util;

/**
 * A target which notifies selected technicians (or all technicians).
 */
public class NotifyTechTarget extends AbstractTarget implements LocatableTarget
{
	public static final String ID = "NotifyTechTarget";
	
	/**
	 * Whether this target should notify all technicians.
	 */
	private boolean notifyAllTechnicians;
	
	/**
	 * The IDs of the technicians to notify.
	 */
	private int[] techniciansToNotify;
	
	/**
	 * Display names for the {@link #techniciansToNotify IDs}.
	 */
	private String[] technicianNames;
	
	/**
	 * The IDs of the groups to notify.
	 */
	private int[] groupsToNotify;
	
	/**
	 * Display names for the {@link #groupsToNotify IDs}.
	 */
	private String[] groupNames;
	
	/**
	 * The title of the notification to send to technicians.
	 */
	private String title = null;
	
	/**
	 * The message of the notification to send to technicians.
	 */
	private String message = null;
	
	/**
	 * Whether the target runs once per machine. It is exposed through runPerMachine and
	 * setRunPerMachine and saved in both persistence formats.
	 */
	public boolean perMachine;
	
	public String[] getGroupNames()
	{
		return groupNames;
	}
	
	public String[] getTechNames()
	{
		return technicianNames;
	}
	
	public boolean notifyAllTechs()
	{
		return notifyAllTechnicians;
	}
	
	public int[] notifyGroups()
	{
		return groupsToNotify;
	}
	
	public int[] notifyTechs()
	{
		return techniciansToNotify;
	}
	
	/**
	 * Shared by every instance. setProxyServerAPI must be called before any logEvent, because
	 * logEvent dereferences this field directly.
	 */
	private static ProxyServerAPI proxyServerAPI;
	public static void setProxyServerAPI(ProxyServerAPI proxyServerAPI)
	{
		NotifyTechTarget.proxyServerAPI = proxyServerAPI;
	}

	/**
	 * Stores the caller's arrays by reference, so later changes to those arrays show through this
	 * target. When notifyAllTechs is true, the ID arrays are kept but ignored by logEvent.
	 */
	public void setNotify(boolean notifyAllTechs, int[] techniciansToNotify, int[] groupsToNotify, String[] techNames, String[] groupNames)
	{
		this.notifyAllTechnicians = notifyAllTechs;
		this.techniciansToNotify = techniciansToNotify;
		this.groupsToNotify = groupsToNotify;
		this.technicianNames = techNames;
		this.groupNames = groupNames;
	}
	
	@Override
	public String getID()
	{
		return ID;
	}

	@Override
	public String getName()
	{
		return Language.get("NOTIFY_TECH_TARGET_NAME");
	}

	@Override
	public String getDescription()
	{
		return Language.get("NOTIFY_TECH_TARGET_DESC");
	}
	
	/**
	 * Treats null, a zero-length array, or an array holding only null or empty strings as empty.
	 * For example, {null, ""} is empty, while {"", "x"} is not.
	 */
	private static boolean isEmpty(String[] array)
	{
		if(array == null)
			return true;
		
		for(String s : array)
			if(s != null && s.length() > 0)
				return false;
		
		return true;
	}

	@Override
	public String getTargetSummary()
	{
		// Notify-all short-circuits the summary, so any stored names are not listed.
		if(notifyAllTechnicians)
			return getName() + " [" + Language.get("ALL_TECHNICIANS") + "]";
		
		StringBuilder buffer = new StringBuilder();
		buffer.append(getName());
		
		// Brackets are added only when at least one name is non-blank. Once they are, every entry
		// is appended, including blank ones. For example, names {"t1"} and groups {"g1"} give
		// "Name [t1, g1]".
		boolean hasContents = !isEmpty(technicianNames) || !isEmpty(groupNames);
		if(hasContents)
		{
			buffer.append(" [");
			boolean first = true;
			if(technicianNames != null)
			{
				for(String name : technicianNames)
				{
					if(!first)
						buffer.append(", ");
					first = false;
					buffer.append(name);
				}
			}
			if(groupNames != null)
			{
				for(String name : groupNames)
				{
					if(!first)
						buffer.append(", ");
					first = false;
					buffer.append(name);
				}
			}
			buffer.append("]");
		}
		
		return buffer.toString();
	}

	@Override
	public void logEvent(LogEvent event) throws Exception
	{
		// The stored fields are templates. Per-event substitution goes into locals so the
		// templates stay unchanged for later events.
		String message = VariableUtil.getSubstitutedText(this.message, event);
		String title = VariableUtil.getSubstitutedText(this.title, event);
		Notification n;
		// Located alerts produce an alert notification keyed by alert ID and machine ID. Every
		// other event produces a notification keyed only by the event's ID.
		if(event instanceof LocatedAlertLogEvent)
		{
			LocatedAlertLogEvent lale = (LocatedAlertLogEvent) event;
			n = ServerNotificationUtil.getAlertNotification(title, message, lale.alert.getID(), lale.remoteMachine.getMachineID());
		}
		else
		{
			n = ServerNotificationUtil.getEventNotification(title, message, event.getID());
		}
		
		if(notifyAllTechnicians)
		{
			proxyServerAPI.notifyAllTechs(n);
		}
		else
		{
			// Groups and technicians are passed together, and the arrays may be empty but are
			// passed as stored.
			proxyServerAPI.notifyTechsAndGroups(n, groupsToNotify, techniciansToNotify);
		}
	}

	@Override
	public boolean isAvailableTarget()
	{
		return true;
	}

	@Override
	public TargetUI getTargetUI()
	{
		return new NotifyTechTargetUI();
	}

	@Override
	protected void fromMessage(byte version, Message m)
	{
		// The read order must match the append order in toMessage field for field, or every later
		// value is misread.
		notifyAllTechnicians = m.getNextBoolean();
		techniciansToNotify = m.getNextIntArray();
		groupsToNotify = m.getNextIntArray();
		technicianNames = m.getNextStringArray();
		groupNames = m.getNextStringArray();
		title = m.getNextString();
		message = m.getNextString();
		// A message that ends after the text fields leaves perMachine at its current value instead
		// of failing.
		if(m.hasNext())
			perMachine = m.getNextBoolean();
	}

	@Override
	public void toMessage(Message m)
	{
		// The base class writes its own data first, then these fields follow in the order
		// fromMessage reads them.
		super.toMessage(m);
		m.append(notifyAllTechnicians);
		m.append(techniciansToNotify);
		m.append(groupsToNotify);
		m.append(technicianNames);
		m.append(groupNames);
		m.append(title);
		m.append(message);
		m.append(perMachine);
	}

	@Override
	protected void saveToXML(StringBuffer buffer, int indent)
	{
		buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
		
		// Written as the literal true or false, which loadFromXML reads back with
		// Boolean.parseBoolean.
		buffer.append(XML14Util.getIndent(indent+1)).append("<NotifyAllTechnicians>").append(notifyAllTechnicians).append("</NotifyAllTechnicians>\n");
		
		XML14Util.appendTextNode(buffer, indent+1, "Title", title);
		XML14Util.appendTextNode(buffer, indent+1, "Message", message);
		
		buffer.append(XML14Util.getIndent(indent+1)).append("<NotifyAllTechnicians>").append(notifyAllTechnicians).append("</NotifyAllTechnicians>\n");
		
		// IDs are stored as one comma-joined string, so {4, 9} becomes "4,9". A null array writes
		// no element, and loading then yields an empty array instead of null.
		if(groupsToNotify != null)
		{
			buffer.append(XML14Util.getIndent(indent+1)).append("<GroupIDs>");
			for(int i = 0; i < groupsToNotify.length; i++)
			{
				if(i > 0)
					buffer.append(",");
				
				buffer.append(groupsToNotify[i]);
			}
			buffer.append("</GroupIDs>\n");
		}
		
		if(techniciansToNotify != null)
		{
			buffer.append(XML14Util.getIndent(indent+1)).append("<TechIDs>");
			for(int i = 0; i < techniciansToNotify.length; i++)
			{
				if(i > 0)
					buffer.append(",");
				
				buffer.append(techniciansToNotify[i]);
			}
			buffer.append("</TechIDs>\n");
		}
		
		// Each name goes in its own child element, so names containing commas survive the round
		// trip whole.
		if(technicianNames != null)
		{
			buffer.append(XML14Util.getIndent(indent+1)).append("<TechNames>");
			for(String s : technicianNames)
			{
				XML14Util.appendTextNode(buffer, indent+2, "TechName", s);
			}
			buffer.append("</TechNames>\n");
		}
		
		if(groupNames != null)
		{
			buffer.append(XML14Util.getIndent(indent+1)).append("<GroupNames>");
			for(String s : groupNames)
			{
				XML14Util.appendTextNode(buffer, indent+2, "GroupName", s);
			}
			buffer.append("</GroupNames>\n");
		}
		
		XML14Util.appendTextNode(buffer, indent+1, "runPerMachine", ""+perMachine);
		
		buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
	}
	
	/**
	 * Splits on commas and parses each piece, so "4,9" gives {4, 9}. Null or empty input gives a
	 * zero-length array. Any piece that is not a plain integer, including one with spaces such as
	 * " 9", makes Integer.parseInt throw NumberFormatException.
	 */
	private static int[] intSequenceToArray(String sequence)
	{
		if(sequence == null || sequence.length() == 0)
			return new int[0];
		
		String[] integerStrings = sequence.split(",");
		int[] result = new int[integerStrings.length];
		for(int i = 0; i < result.length; i++)
			result[i] =  Integer.parseInt(integerStrings[i]);
		
		return result;
	}

	@Override
	protected void loadFromXML(Element root)
	{
		// A missing element defaults to "false", so targets saved without it do not notify
		// everyone.
		notifyAllTechnicians = Boolean.parseBoolean(XML14Util.getChildText(root, "NotifyAllTechnicians", "false"));
		
		String groupIDs = XML14Util.getChildText(root, "GroupIDs", null);
		groupsToNotify = intSequenceToArray(groupIDs);
		
		String techIDs = XML14Util.getChildText(root, "TechIDs", null);
		techniciansToNotify = intSequenceToArray(techIDs);
		
		title = XML14Util.getChildText(root, "Title", null);
		message = XML14Util.getChildText(root, "Message", null);
		
		// One list serves both name lists. It is copied into an array and then cleared between the
		// two passes, so the group names do not leak into the technician names.
		ArrayList<String> result = new ArrayList<String>();
		Element child = XML14Util.getChild(root, "GroupNames");
		ArrayList<Element> groupNameResults = XML14Util.getChildrenByName(child, "GroupName");
		for(Element e : groupNameResults)
			result.add(XML14Util.getTextContent(e));
		groupNames = result.toArray(new String[0]);
		result.clear();
		
		child = XML14Util.getChild(root, "TechNames");
		ArrayList<Element> techNameResults = XML14Util.getChildrenByName(child, "TechName");
		for(Element e : techNameResults)
			result.add(XML14Util.getTextContent(e));
		technicianNames = result.toArray(new String[0]);
		
		// If no text comes back for runPerMachine, the null default makes equalsIgnoreCase throw,
		// and the catch turns that into false. Any value other than "true" in any case also gives
		// false.
		try
		{
			perMachine = XML14Util.getChildText(root, "runPerMachine", null).equalsIgnoreCase("true");
		}
		catch(Throwable t)
		{
			perMachine = false;
		}
	}
	
	public void setMessage(String text)
	{
		message = text;
	}

	public void setTitle(String text)
	{
		title = text;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public String getTitle()
	{
		return title;
	}

	/**
	 * Tells the framework that per-machine running is a user choice for this target, stored in
	 * perMachine.
	 */
	@Override
	public boolean runPerMachineIsOptional()
	{
		return true;
	}

	@Override
	public boolean runPerMachine()
	{
		return perMachine;
	}

	@Override
	public void setRunPerMachine(boolean b)
	{
		perMachine = b;
	}
}
