package utils.loggingframework.targets.email;

import java.io.UnsupportedEncodingException;
import java.util.Random;

import org.w3c.dom.Element;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.VariableUtil;
import valriza.message.Message;
import utils.string.HexData;
import utils.xml.XML14Util;

/**
 * This class represents a subject & body pair that can substitute for
 * an email in the Email target.
 */
public class EventEmailTemplate
{
    /**
     * Public fields with no defaults; a template whose eventType is null never matches any event
     * in isForEvent.
     */
    public String eventType,subject,body;
    
    @Override
    public String toString()
    {
        return "[EventEmailTemplate] for "+eventType;
    }
    
    /**
     * Note: this method uses a pseudo random number generator with a seed that is based on the current time. That
     * random number is then converted to a String. Not the greatest random number generator, but random enough
     * for testing purposes.
     * @return A bogus EventEmailTemplate for testing purposes
     */
    public static EventEmailTemplate createTestTemplate()
    {
        // Every field is filled with random longs as text, so the template holds test values and
        // not real event types.
        Random r=new Random();
        EventEmailTemplate template=new EventEmailTemplate();
        template.eventType=Long.toString(r.nextLong());
        template.subject=Long.toString(r.nextLong());
        template.body=r.nextLong()+"\n"+r.nextLong()+"\n"+r.nextLong();
        
        return template;
    }

    /**
     * @return Clone this EventEmailTemplate.
     */
    @Override
    public Object clone()
    {
        // Copies the three String references; Strings are immutable, so editing the copy through
        // its setters leaves this template unchanged.
        EventEmailTemplate t=new EventEmailTemplate();
        
        t.eventType=eventType;
        t.subject=subject;
        t.body=body;
        
        return t;
    }
    
    /**
     * Verifies whether this template is meant to be used for the supplied LogEvent.
     * @param event The LogEvent to check
     * @return True if the event type of the supplied log event is the same as that of this template
     */
    public boolean isForEvent(LogEvent event)
    {
        // Compares eventType with equals, so the match is case-sensitive; event must not be null.
        return eventType!=null && eventType.equals(event.getEventType());
    }
    
    public String getEventType() { return eventType; }
    public void setEventType(String eventType) { this.eventType=eventType; }
    
    public String getSubject() { return subject; }
    public void setContent(String subject,String body)
    {
        this.subject=subject;
        this.body=body;
    }
    public String getBody() { return body; }
    
    public EventEmailTemplate()
    {
    }
    
    public boolean isHTML()
    {
        // Needs more than 6 characters and compares the first five, upper-cased, to "<HTML".
        // "<html>x" (7 chars) counts as HTML, but a body of exactly "<html>" (6 chars) does not.
        if (body!=null && body.length()>6 && body.substring(0,5).toUpperCase().startsWith("<HTML"))
            return true;
        
        return false;
    }
    
    public EventEmailTemplate(LogEvent event)
    {
        eventType=event.getEventType();
    }
    
    public String getSubstitutedSubject(LogEvent event)
    {
        return VariableUtil.getSubstitutedText(subject,event);
    }
    public String getSubstitutedBody(LogEvent event)
    {
        return VariableUtil.getSubstitutedText(body,event);
    }
    
    public void toXML(StringBuffer buffer,int indent)
    {
        XML14Util.appendTextNode(buffer,indent,"eventType",eventType);
        XML14Util.appendTextNode(buffer,indent,"subject",subject);
        
        if (body==null)
        {
            buffer.append(XML14Util.getIndent(indent)).append("<body></body>\n");
            return;
        }
        // We need to conver the body to hex
        try
        {
            // The body is written as hex of its UTF-8 bytes, so line breaks and markup in it need
            // no XML escaping.
            String hexBody=HexData.byteArrayToHexString(body.getBytes("UTF8"));
            buffer.append(XML14Util.getIndent(indent)).append("<body encoded=\"hex\">")
                .append(hexBody).append("</body>\n");
        } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
    }
    
    public void loadFromXML(Element e)
    {
        this.eventType=XML14Util.getChildText(e,"eventType",null);
        this.subject=XML14Util.getChildText(e,"subject",null);
        // A body element without encoded="hex" (matched ignoring case) is read as plain text. The
        // element must exist.
        Element bodyElement=XML14Util.getChild(e,"body");
        // If the body is encoded as hex, decode it
        if (bodyElement.getAttribute("encoded")!=null && bodyElement.getAttribute("encoded").equalsIgnoreCase("hex"))
        {
            // In hex, decode
            String hex=XML14Util.getChildText(e,"body",null);
            // Convert to a byte array
            try
            {
                body=new String(HexData.hexStringToByteArray(hex),"UTF8");
            } catch (UnsupportedEncodingException e1) { e1.printStackTrace(); }
        }
        else
        {
            // Just plain text, no decoding necessary
            body=XML14Util.getChildText(e,"body",null);
        }
    }
    
    public Message toMessage()
    {
        Message m=new Message();
        // Write order is eventType, subject, body; fromMessage reads in the same order.
        m.append(eventType);
        m.append(subject);
        m.append(body);
        return m;
    }
    
    public static EventEmailTemplate fromMessage(Message m)
    {
        EventEmailTemplate template=new EventEmailTemplate();
        template.eventType=m.getNextString();
        template.subject=m.getNextString();
        template.body=m.getNextString();
        return template;
    }
}
