/*
 * Emails each logged event to a recipient list, taking subject, body and MIME type from the first
 * stored template that matches the event. A recipient can be a literal address or a ${key}
 * placeholder. Placeholders are resolved against the event's address map at logging time, and
 * unresolved or blank recipients are dropped before sending. Both fields are public and filled by
 * the settings UI. They are persisted to a Message, with a template count before the templates, or
 * to XML, with each item in an arrayelement child.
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
import valriza.message.Message;
import utils.xml.XML14Util;

public class EmailTarget extends AbstractTarget {
	
	/**
	 * Each entry is either a literal address or text containing a ${key} placeholder naming an
	 * address in the event's map.
	 */
	public String[] toEmailAddresses;
	/**
	 * Searched in order when an event is logged; the first template whose isForEvent matches is
	 * used, and null means there are no templates.
	 */
	public EventEmailTemplate[] storedEmailTemplates; 
	
	public static final String ID = "EmailTarget";
	
	public String getName() {
		return bundle.getString("EMAIL_TARGET_NAME");
	}

	public String getDescription() {
		return bundle.getString("EMAIL_TARGET_DESC");
	}
	
	public String getTargetSummary() {
		return getName()+" "+Arrays.toString(toEmailAddresses);
	}
	
	/**
	 * Produces one slot per configured entry. An entry containing both ${ and } is replaced whole
	 * by the event map's address for the trimmed key between them, so text outside the braces is
	 * lost. For example, "x ${ owner }" gives key "owner". An empty key, a null map or an unknown
	 * key leaves null in that slot. Entries without both markers are copied unchanged.
	 */
	private String[] substituteKeyAddresses(EmailAddressMap possibleEmailAddressesInEvent) {
		String[] result = new String[toEmailAddresses.length];
		for (int i=0; i<toEmailAddresses.length; i++) {
			int openBracketsIndex = toEmailAddresses[i].indexOf("${");
			int closeBracketsIndex = toEmailAddresses[i].indexOf("}");
			if (openBracketsIndex > -1 && closeBracketsIndex > -1) {
				String key = toEmailAddresses[i].substring(openBracketsIndex+2, closeBracketsIndex);
				if (key != null && key.length() > 0 && possibleEmailAddressesInEvent != null) {
					result[i] = possibleEmailAddressesInEvent.getEmailAddressForKey(key.trim());
				}
				else
					result[i] = null;
			}
			else
				result[i] = toEmailAddresses[i];
		}
		return result;
	}
	
	private EventEmailTemplate getTemplateForEvent(LogEvent event) {
		if (storedEmailTemplates == null) {
			return null;
		}
		for (int i=0; i<storedEmailTemplates.length; i++) {
			EventEmailTemplate template = storedEmailTemplates[i];
			if (template.isForEvent(event)) {
				return template;
			}
		}
		return null;
	}
	
	/**
	 * Without an email utility or a matching template, it prints a warning and returns without
	 * throwing. Otherwise recipients are resolved, blank ones are removed, and nothing is sent if
	 * none remain.
	 */
	public void logEvent(LogEvent event) throws Exception {
		EmailAddressMap possibleEmailAddressesInEvent = event.getPossibleEmailAddressesInEvent();
		CommonEmailer emailUtil = EventRepository.INSTANCE.getEmailUtil();
		if (emailUtil != null) {
			EventEmailTemplate templateForEvent = getTemplateForEvent(event);
			if (templateForEvent != null) {
				String mime = CommonEmailer.MIME_PLAIN_TEXT;
				if (templateForEvent.isHTML()) {
					mime = CommonEmailer.MIME_HTML;
				}
				String[] targetEmails = substituteKeyAddresses(possibleEmailAddressesInEvent);
				if (targetEmails == null) return;
				targetEmails = pruneEmpty(targetEmails);
				if (targetEmails.length == 0) return;
				emailUtil.send(targetEmails, templateForEvent.getSubstitutedSubject(event), templateForEvent.getSubstitutedBody(event), mime, null);	
			}
			else
				System.out.println("[EmailTarget] Warning: there are no templates defined for this email log mapping.");
		}
		else
			System.out.println("[EmailTarget] Unable to set LogEvent email: no email server configured.");
	}
	
	/**
	 * Keeps non-null entries whose trimmed text is non-empty, in their original order, and returns
	 * them untrimmed.
	 */
	private String[] pruneEmpty(String[] targetEmails) {
		ArrayList newAddresses = new ArrayList();
		for (int i=0; i<targetEmails.length; i++) {
			String address = targetEmails[i];
			if (address != null && address.trim().length() > 0)
				newAddresses.add(address);
		}
		String[] result = new String[newAddresses.size()];
		newAddresses.toArray(result);
		return result;
	}
	
	/**
	 * Offered only while the repository has an email utility, which is the same condition logEvent
	 * needs in order to send.
	 */
	public boolean isAvailableTarget() {
		return EventRepository.INSTANCE.getEmailUtil() != null;
	}
	
	public TargetUI getTargetUI() {
		return new EmailTargetUI();
	}

	public String getID() {
		return ID;
	}
	
	/**
	 * Writes the base fields, then the address array, then the template count and one nested
	 * message per template. A null template array is written as a count of 0.
	 */
	public void toMessage(Message m) {
		super.toMessage(m);
		m.append(toEmailAddresses);
		if (storedEmailTemplates == null) {
			m.append(0);
		}
		else {
			m.append(storedEmailTemplates.length);
			for (EventEmailTemplate s: storedEmailTemplates) {
				m.append(s.toMessage());
			}
		}
	}
	
	/**
	 * A count of 0 yields an empty template array rather than null.
	 */
	public void fromMessage(byte verison, Message m) {
		toEmailAddresses = m.getNextStringArray();
		int templateCount = m.getNextInt();
		storedEmailTemplates = new EventEmailTemplate[templateCount];
		for (int i=0; i<templateCount; i++) {
			storedEmailTemplates[i] = EventEmailTemplate.fromMessage(m.getNextMessage());
		}
	}
	
	/**
	 * Each array is written under its own wrapper element, one arrayelement per item; a null array
	 * gives an empty wrapper.
	 */
	protected void saveToXML(StringBuffer buffer, int indent) {
		buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
		buffer.append(XML14Util.getIndent(indent+1)).append("<toEmailAddresses>\n");
		if (toEmailAddresses != null)
			for (String s: toEmailAddresses) {
				XML14Util.appendTextNode(buffer, indent+2, "arrayelement", s);
			}
		buffer.append(XML14Util.getIndent(indent+1)).append("</toEmailAddresses>\n");
		buffer.append(XML14Util.getIndent(indent+1)).append("<storedEmailTemplates>\n");
		if (storedEmailTemplates != null)
			for (EventEmailTemplate s: storedEmailTemplates) {
				buffer.append(XML14Util.getIndent(indent+2)).append("<arrayelement>\n");
				s.toXML(buffer, indent+3);
				buffer.append(XML14Util.getIndent(indent+2)).append("</arrayelement>\n");
			}
		buffer.append(XML14Util.getIndent(indent+1)).append("</storedEmailTemplates>\n");
		buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
	}
	
	/**
	 * A missing wrapper element leaves that field unchanged, while a present but empty wrapper
	 * sets an empty array.
	 */
	protected void loadFromXML(Element root) {
		Element toEmailAddressesParent = XML14Util.getChild(root, "toEmailAddresses");
		if (toEmailAddressesParent != null) {
			ArrayList<Element> children = XML14Util.getChildren(toEmailAddressesParent, "arrayelement");
			ArrayList<String> addresses = new ArrayList<String>();
			for (Element e: children) {
				addresses.add(XML14Util.getTextContent(e));
			}
			toEmailAddresses = addresses.toArray(new String[0]);
		}
		Element templatesParent = XML14Util.getChild(root, "storedEmailTemplates");
		if (templatesParent != null) {
			ArrayList<Element> children = XML14Util.getChildren(templatesParent, "arrayelement");
			ArrayList<EventEmailTemplate> templates = new ArrayList<EventEmailTemplate>();
			for (Element e: children) {
				EventEmailTemplate template = new EventEmailTemplate();
				template.loadFromXML(e);
				templates.add(template);
			}
			storedEmailTemplates = templates.toArray(new EventEmailTemplate[0]);
		}
	}
}
