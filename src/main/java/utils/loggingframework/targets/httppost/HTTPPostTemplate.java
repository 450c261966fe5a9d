/*
 * Holds the content type and body for posts of one event type, identified by the event's type
 * string. A template loads from XML children and travels in a Message as event type, content and
 * content type, the same order fromMessage reads back.
 */
package utils.loggingframework.targets.httppost;

import valriza.message.Message;

import org.w3c.dom.Element;

import utils.loggingframework.events.LogEvent;
import utils.xml.XML14Util;

public class HTTPPostTemplate {

	public String eventType;
	public String contentType;
	public String content;

	@Override
	public String toString() {
		return "[HTTPPostTemplate] for " + eventType;
	}

	
	@Override
	public Object clone() {
		HTTPPostTemplate t = new HTTPPostTemplate();
		t.eventType = this.eventType;
		t.content = this.content;
		t.contentType = this.contentType;		
		return t;
	}

	public boolean isForEvent(LogEvent event) {
		// A template with no event type matches no event.
		return eventType != null && eventType.equals(event.getEventType());
	}

	public void setContent(String contentType, String content) {
		this.content = content;
		this.contentType = contentType;
	}


	/**
	 * Used by the loaders, which then set every field.
	 */
	public HTTPPostTemplate(){}
	
	public HTTPPostTemplate(LogEvent event) {
		this.eventType = event.getEventType();
	}

	public void loadFromXML(Element e) {
		
		eventType = XML14Util.getChildText(e, "eventType", null);
				
		content = XML14Util.getChildText(e, "content", null);
				
		contentType = XML14Util.getChildText(e, "contentType", null);

	}


	public Message toMessage() {
		Message m = new Message();
		m.append(eventType);
		m.append(content);
		m.append(contentType);
		return m;
	}


	public static HTTPPostTemplate fromMessage(Message m) {
		HTTPPostTemplate template = new HTTPPostTemplate();
		template.eventType = m.getNextString();
		template.content = m.getNextString();
		template.contentType = m.getNextString();
		return template;
	}
	
}
