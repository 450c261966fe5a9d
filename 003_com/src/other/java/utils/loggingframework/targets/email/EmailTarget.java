/*
 * Sends an email for each logged event to a configured list of recipients, using a per-event
 * subject and body template. logEvent looks up the matching template, resolves recipient entries
 * of the form ${key} against the event's address map, drops blank results and hands the rest to
 * the shared emailer from EventRepository. The two public arrays are the target's whole
 * configuration: EmailTargetUI fills them, and they are written and read back either as a Message
 * or as XML.
 */
package utils.loggingframework.targets.email;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Element;

import utils.email.CommonEmailer;
import utils.loggingframework.events.EventRepository;
import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.TargetUI;
import utils.message.Message;
import utils.xml.XML14Util;

public class EmailTarget extends AbstractTarget
{
	/**
	 * Recipient entries, each either a literal address or a ${key} placeholder that is resolved
	 * per event; entries may be null or blank.
	 */
	public String[] toEmailAddresses; 
	
	/**
	 * Templates searched in array order, so the first one whose isForEvent matches an event wins.
	 */
	public EventEmailTemplate[] storedEmailTemplates;
	
	public static final String ID = "EmailTarget";

	@Override
	public String getName()
	{
		return bundle.getString("EMAIL_TARGET_NAME");
	}

	@Override
	public String getDescription()
	{
		return bundle.getString("EMAIL_TARGET_DESC");
	}

	@Override
	public String getTargetSummary()
	{
		// Counts as having content only if at least one entry is non-blank, so an array like [""]
		// still gives just the name.
		boolean hasContent = false;
		if (toEmailAddresses != null)
		{
			for (String s : toEmailAddresses)
			{
				if (s != null && s.trim().length() > 0)
				{
					hasContent = true;
					break;
				}
			}
		}
		
		if (hasContent)
		{
			return getName() + " " + Arrays.toString(toEmailAddresses);
		}
		else
		{
			return getName();
		}
	}

	
	/**
	 * Builds a parallel array: a literal entry is copied unchanged, while an entry containing "${"
	 * and "}" is replaced by the map's address for the trimmed text between them. For example, "${
	 * owner }" looks up "owner", and any text outside the brackets is dropped. An empty key or a
	 * null map gives null, which pruneEmpty later removes.
	 */
	private String[] substituteKeyAddresses(EmailAddressMap possibleEmailAddressesInEvent)
	{
		String[] result = new String[toEmailAddresses.length];
		for (int i = 0; i < toEmailAddresses.length; i++)
		{
			int openBracketsIndex = toEmailAddresses[i].indexOf("${");
			int closeBracketsIndex = toEmailAddresses[i].indexOf("}");
			
			if (openBracketsIndex > -1 && closeBracketsIndex > -1)
			{
				String key = toEmailAddresses[i].substring(openBracketsIndex + 2, closeBracketsIndex);
				if (key != null && key.length() > 0 && possibleEmailAddressesInEvent != null)
				{
					result[i] = possibleEmailAddressesInEvent.getEmailAddressForKey(key.trim());
				}
				else
				{
					result[i] = null;
				}
			}
			else
			{
				result[i] = toEmailAddresses[i];
			}
		}
		
		return result;
	}
	
	
	private EventEmailTemplate getTemplateForEvent(LogEvent event)
	{
		if (storedEmailTemplates == null)
			return null;
		
		for (int i = 0; i < storedEmailTemplates.length; i++)
		{
			EventEmailTemplate t = storedEmailTemplates[i];
			if (t.isForEvent(event))
			{
				return t;
			}
		}
		
		return null;
	}
	
	@Override
	public void logEvent(LogEvent event) throws Exception
	{
		// The event supplies its own key-to-address map, so one placeholder can resolve to a
		// different recipient for each event.
		EmailAddressMap possibleEmailAddressesInEvent = event.getPossibleEmailAddressesInEvent();
		
		CommonEmailer emailUtil = EventRepository.INSTANCE.getEmailUtil();
		if (emailUtil != null)
		{
			EventEmailTemplate t = getTemplateForEvent(event);
			if (t != null)
			{
				String mime = CommonEmailer.MIME_PLAIN_TEXT;
				if (t.isHTML())
				{
					mime = CommonEmailer.MIME_HTML;
				}
				// Placeholders are resolved before pruning because a key can resolve to null or an
				// empty address.
				String[] targetEmails = substituteKeyAddresses(possibleEmailAddressesInEvent);
				if (targetEmails == null)
					return;
				
				targetEmails = pruneEmpty(targetEmails);
				// Sending is skipped when no usable recipient remains, for example when every
				// entry was a placeholder the event could not resolve.
				if (targetEmails.length == 0)
					return;
									
				emailUtil.send(targetEmails, t.getSubstitutedSubject(event), t.getSubstitutedBody(event), mime, null);
			}
			else
			{
				System.out.println("[EmailTarget] Warning: there are no templates defined for this email log mapping.");
			}
		}
		else
		{
			System.out.println("[EmailTarget] Unable to set LogEvent email: no email server configured.");
		}
	}

	/**
	 * Keeps non-blank entries in their original order; the kept strings are not trimmed.
	 */
	private String[] pruneEmpty(String[] targetEmails)
	{
		ArrayList newAddresses = new ArrayList();
		
		for (int i = 0; i < targetEmails.length; i++)
		{
			String address = targetEmails[i];
			if (address != null && address.trim().length() > 0)
			{
				newAddresses.add(address);
			}
		}
		
		String[] result = new String[newAddresses.size()];
		newAddresses.toArray(result);
		return result;
	}
	
	@Override
	public boolean isAvailableTarget()
	{
		// The target is offered only while an emailer is configured, the same condition logEvent
		// checks before sending.
		return EventRepository.INSTANCE.getEmailUtil() != null;
	}

	@Override
	public TargetUI getTargetUI()
	{
		return new EmailTargetUI();
	}

	@Override
	public String getID()
	{
		return ID;
	}

	@Override
	public void toMessage(Message m)
	{
		// Field order here must match fromMessage: the address array, then the template count,
		// then one nested message per template.
		super.toMessage(m);

		m.append(toEmailAddresses);
		if (storedEmailTemplates == null)
		{
			// A null template array is written as a count of zero, so it is read back as an empty
			// array rather than null.
			m.append(0);
		}
		else
		{
			m.append(storedEmailTemplates.length);
			for (EventEmailTemplate s : storedEmailTemplates)
			{
				m.append(s.toMessage());
			}
		}
			
	}

	@Override
	public void fromMessage(byte verison, Message m)
	{
		// Reads the fields in the exact order toMessage wrote them.
		toEmailAddresses = m.getNextStringArray();
		
		int templateCount = m.getNextInt();
		storedEmailTemplates = new EventEmailTemplate[templateCount];
		for (int i = 0; i < templateCount; i++)
		{
			storedEmailTemplates[i] = EventEmailTemplate.fromMessage( m.getNextMessage() );
		}
	}

	@Override
	protected void saveToXML(StringBuffer buffer, int indent)
	{
		
		// The element and child names written here are the ones loadFromXML looks for, so both
		// methods must change together.
		buffer.append(XML14Util.getIndent(indent)).append("<" + getID() + ">\n");
		
		buffer.append(XML14Util.getIndent(indent + 1)).append("<toEmailAddresses>\n");
		if (toEmailAddresses != null)
		{
			for (String s : toEmailAddresses)
			{
				XML14Util.appendTextNode(buffer, indent+2, "arrayelement", s);	// array elem
			}
		}
		buffer.append(XML14Util.getIndent(indent + 1)).append("</toEmailAddresses>\n");
		
		
		buffer.append(XML14Util.getIndent(indent + 1)).append("<storedEmailTemplates>\n");
		if (storedEmailTemplates != null)
		{
			for (EventEmailTemplate s : storedEmailTemplates)
			{
				buffer.append(XML14Util.getIndent(indent + 2)).append("<arrayelement>\n");	// array elem
				s.toXML(buffer, indent+3);
				buffer.append(XML14Util.getIndent(indent + 2)).append("</arrayelement>\n");
			}
		}
		buffer.append(XML14Util.getIndent(indent + 1)).append("</storedEmailTemplates>\n");
		
		buffer.append(XML14Util.getIndent(indent)).append("</" + getID() + ">\n");
	}

	@Override
	protected void loadFromXML(Element root)
	{
		// A missing parent element leaves the current field value in place instead of clearing it.
		Element toEmailAddressesParent = XML14Util.getChild(root, "toEmailAddresses");
		if (toEmailAddressesParent != null)
		{
			ArrayList<Element> children = XML14Util.getChildren(toEmailAddressesParent, "arrayelement");
			ArrayList<String> addresses = new ArrayList<>();
			for (Element e : children)
			{
				addresses.add(XML14Util.getTextContent(e));
			}
			toEmailAddresses = addresses.toArray(new String[0]);
		}
		
		Element templatesParent = XML14Util.getChild(root, "storedEmailTemplates");
		if (templatesParent != null)
		{
			ArrayList<Element> children = XML14Util.getChildren(templatesParent, "arrayelement");
			ArrayList<EventEmailTemplate> templates = new ArrayList<>();
			for (Element e : children)
			{
				EventEmailTemplate template = new EventEmailTemplate();
				template.loadFromXML(e);
				templates.add(template);
			}
			storedEmailTemplates = templates.toArray(new EventEmailTemplate[0]);
		}
	}
	
	
}
