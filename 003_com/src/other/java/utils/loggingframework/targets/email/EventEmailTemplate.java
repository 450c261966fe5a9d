/*
 * Holds a per-event-type email subject and body, matches itself to a LogEvent by event type, and
 * fills event values into the subject and body through VariableUtil. The three fields can be
 * stored as XML, with the body hex-encoded, or as a Message, and each writer must keep the field
 * order its reader expects.
 */
package utils.loggingframework.targets.email;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.w3c.dom.Element;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.VariableUtil;
import utils.message.Message;
import utils.string.HexData;
import utils.xml.XML14Util;

public class EventEmailTemplate
{
	public String eventType;
	public String subject;
	public String body;

	@Override
	public String toString()
	{
		return "[EventEmailTemplate] for " + eventType;
	}

	/**
	 * Fills every field with random long values written in decimal, so two calls almost never give
	 * equal templates; the body holds three such numbers on separate lines.
	 */
	public static EventEmailTemplate createTestTemplate()
	{
		Random r = new Random();
		EventEmailTemplate template = new EventEmailTemplate();
		template.eventType = Long.toString(r.nextLong());
		template.subject = Long.toString(r.nextLong());
		template.body = r.nextLong() + "\n" + r.nextLong() + "\n" + r.nextLong();
		return template;
	}

	/**
	 * A field-by-field copy is enough because all three fields are immutable Strings.
	 */
	@Override
	public Object clone()
	{
		EventEmailTemplate t = new EventEmailTemplate();

		t.eventType = this.eventType;
		t.subject = this.subject;
		t.body = this.body;

		return t;
	}

	/**
	 * A template with no event type matches no event.
	 */
	public boolean isForEvent(LogEvent event)
	{
		return eventType != null && eventType.equals(event.getEventType());
	}

	public String getEventType()
	{
		return eventType;
	}

	public void setEventType(String eventType)
	{
		this.eventType = eventType;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setContent(String subject, String body)
	{
		this.subject = subject;
		this.body = body;
	}

	public String getBody()
	{
		return body;
	}

	public EventEmailTemplate()
	{
	}

	/**
	 * Only the first five characters are checked, ignoring case, and the body must be longer than
	 * six characters: "<html><body>hi" gives "<HTML" and returns true, while a null or short body
	 * returns false.
	 */
	public boolean isHTML()
	{
		if(body != null && body.length() > 6 && body.substring(0, 5).toUpperCase().startsWith("<HTML"))
			return true;
		else
			return false;
	}

	public EventEmailTemplate(LogEvent event)
	{
		eventType = event.getEventType();
	}

	public String getSubstitutedSubject(LogEvent event)
	{
		return VariableUtil.getSubstitutedText(subject, event);
	}

	public String getSubstitutedBody(LogEvent event)
	{
		return VariableUtil.getSubstitutedText(body, event);
	}

	public void toXML(StringBuffer buffer, int indent)
	{
		XML14Util.appendTextNode(buffer, indent, "eventType", eventType);
		XML14Util.appendTextNode(buffer, indent, "subject", subject);
		// A null body is written as an empty element without the encoded attribute, so loadFromXML
		// reads it back through the plain-text branch.
		if(body == null)
		{
			buffer.append(XML14Util.getIndent(indent)).append("<body></body>\n");
			return;
		}
		// Hex of the UTF-8 bytes contains only hex digits, so line breaks and markup in the body
		// pass through the XML without needing escapes.
		String hexBody = HexData.byteArrayToHexString(body.getBytes(StandardCharsets.UTF_8));
		buffer.append(XML14Util.getIndent(indent)).append("<body encoded=\"hex\">").append(hexBody).append("</body>\n");
	}

	public void loadFromXML(Element e)
	{
		eventType = XML14Util.getChildText(e, "eventType", null);
		subject = XML14Util.getChildText(e, "subject", null);
		Element bodyElement = XML14Util.getChild(e, "body");
		// Only a body element marked encoded="hex" is decoded from hex back into UTF-8 text; any
		// other body is taken as literal text.
		if(bodyElement.getAttribute("encoded") != null && bodyElement.getAttribute("encoded").equalsIgnoreCase("hex"))
		{
			String hex = XML14Util.getChildText(e, "body", null);
			body = new String(HexData.hexStringToByteArray(hex), StandardCharsets.UTF_8);
		}
		else
		{
			body = XML14Util.getChildText(e, "body", null);
		}
	}

	public Message toMessage()
	{
		Message m = new Message();

		// The order eventType, subject, body must match the reads in fromMessage.
		m.append(eventType);
		m.append(subject);
		m.append(body);

		return m;

	}

	public static EventEmailTemplate fromMessage(Message m)
	{
		EventEmailTemplate template = new EventEmailTemplate();

		template.eventType = m.getNextString();
		template.subject = m.getNextString();
		template.body = m.getNextString();

		return template;
	}
}
