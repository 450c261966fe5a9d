package utils.loggingframework.targets.httppost;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Element;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.LocatableTarget;
import utils.loggingframework.targets.TargetUI;
import valriza.message.Message;
import utils.xml.XML14Util;

/**
 * Provides a target for a special HTTP post logging target implementation.
 */
public class HTTPPostTarget extends AbstractTarget implements LocatableTarget
{
	/**
	 * If true, the event will be marshalled into an XML structure instead if as url encoded string if sent via post.
	 */
	public boolean postAsXML = false;
	
	/**
	 * Determines if this target should be executed per machine instead of the entire cluster.
	 */
    public boolean perMachine;
	
	/**
	 * The ID for this target
	 */
	public final static String ID = "HTTPPostTarget";
	
	/**
	 * The URL that should be post to.
	 */
	public String postURL = null;
	
	/**
	 * Returns the name of this target for the GUI
	 */
	public String getName()
	{
		return bundle.getString("HTTP_POST_TARGET_NAME");
	}
	
	/**
	 * Returns the description of this target for the GUI.
	 */
	public String getDescription()
	{
		return bundle.getString("HTTP_POST_TARGET_DESC");
	}
	
	/**
	 * Returns the targets summary for the GUI.
	 */
	public String getTargetSummary()
	{
	    return getName()+" ["+postURL+"]";
	}
	
	/**
	 * returns the event as an url-encoded string containing all nonnull properties
	 * @param event
	 * @return
	 */
	public static String getURLEncodingOfEvent(LogEvent event) throws Exception
	{
		// Builds "key=value" pairs joined by "&", with key and value URL-encoded as UTF-8, so a
		// space becomes "+", e.g. "level=ERROR&text=disk+full". An event with no properties yields
		// "".
		StringBuffer buffer    = new StringBuffer();
		Properties  props     = event.toProperties();
		// Pair order follows the Properties key set, which is hash order, not the order the
		// properties were added.
		Set         keyset    = props.keySet();
		Iterator    keyIterator = keyset.iterator();
		
		boolean firstElement = true;
		
		while (keyIterator.hasNext())
		{
			String key      = (String) keyIterator.next();	
			// getProperty returns null for a value that is not a String, so such entries are
			// dropped along with null ones.
			String value    = props.getProperty(key);
			
			if (value == null)
			{	
			    continue;
			}	
			
			// The flag, not the buffer length, decides the separator, so skipped entries leave no
			// leading or doubled "&".
			if (!firstElement)
			{
				buffer.append("&");
			}
			
			buffer.append(URLEncoder.encode(key,"UTF-8")).append("=").append(URLEncoder.encode(value,"UTF-8"));
			firstElement = false;
		}
		
		return buffer.toString();
	}
	
	/**
	 * logs an event. This default implementation sends
     * a post to the defined URL, containing the event serialized in xml or url-encoded
	 */
	public void logEvent(LogEvent event) throws Exception
	{
		URL                  url                        = null;
		URLConnection        con                        = null;
		BufferedInputStream  in                         = null;
		OutputStream         out                        = null;
		int                  readCount                  = 0;

		// postURL is null until configured or loaded, and logEvent needs an absolute URL here.
		url = new URL(postURL);
		con = url.openConnection();
		con.setDoInput(true);
		con.setDoOutput(true);
		// Connect and read timeouts are 20 seconds each, so a stalled server blocks the logging
		// call for at least that long per timeout.
		con.setConnectTimeout(20000);
		con.setReadTimeout(20000);
		con.setUseCaches(false);

		if (postAsXML)
		{
		    con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		}
		else
		{
	        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		}
		
		out = con.getOutputStream();
		
		if (postAsXML)
		{
		    // Bytes are written as UTF-8 to match the charset declared in the Content-Type above.
		    out.write(event.toXML().getBytes("UTF-8"));
		}
		else
		{
		    out.write(getURLEncodingOfEvent(event).getBytes("UTF-8"));
		}
		
		out.flush();
		
		in = new BufferedInputStream(con.getInputStream());
		
		// For an http URL, getInputStream throws an IOException on an error status, so a failed
		// post surfaces as an exception. The body is read to the end only to count its bytes for
		// the log line.
		while (in.read() != -1)
		{
		   readCount++;
		}
		
		in.close();
		out.close();
		
		System.out.println("[HTTPPostTarget] Sent event data to '"+postURL+"' and got response ("+readCount+" bytes).");
	}

	/**
	 * returns a UI that can be used to configure this target
	 * @return
	 */
    public TargetUI getTargetUI()
    {
        return new HTTPPostTargetUI();
    }

    /**
     * true, if this target is available for use
     * @return
     */
    public boolean isAvailableTarget()
    {
        return true;
    }
    
    /**
     * The ID for this target
     * @return
     */
    public String getID()
    {
        return ID;
    }
    
    /**
     * Element names here must match the ones loadFromXML reads; the perMachine field is stored as
     * "runPerMachine".
     */
    protected void saveToXML(StringBuffer target,int indent)
    {
        target.append(XML14Util.getIndent(indent)).append("<"+getID()+">\n");
        XML14Util.appendTextNode(target, indent+1, "postURL", postURL);
        XML14Util.appendTextNode(target, indent+1, "postAsXML", Boolean.toString(postAsXML));
        XML14Util.appendTextNode(target, indent+1, "runPerMachine", perMachine+"");
        target.append(XML14Util.getIndent(indent)).append("</"+getID()+">\n");
    }
    
    protected void loadFromXML(Element source)
    {
        postURL = XML14Util.getChildText(source, "postURL", null);
        try
        {
            // Boolean.parseBoolean gives false for null or any text other than "true", ignoring
            // case.
            postAsXML     = Boolean.parseBoolean(XML14Util.getChildText(source, "postAsXML", null));
        }
        catch (Throwable t)
        {
            postAsXML     = false;
        }
        try
        {
            // With the null default, a missing element makes equalsIgnoreCase throw, and the catch
            // then sets false.
            perMachine = XML14Util.getChildText(source, "runPerMachine", null).equalsIgnoreCase("true");
        }
        catch (Throwable t)
        {
            perMachine = false;
        }
    }

    //*****************************************************************************
    // Start of class serialization methods
    //*****************************************************************************
    
    /**
     * serialize
     * @param m
     */
    public void toMessage(Message m)
    {
        // The append order here must match the read order in fromMessage.
        super.toMessage(m);
        m.append(postURL);
        m.append(postAsXML);
        m.append(perMachine);
    }
    
    /**
     * deserialize
     * @param verison
     * @param m
     */
    public void fromMessage(byte verison,Message m)
    {
        postURL  = m.getNextString();
        postAsXML  = m.getNextBoolean();
        // perMachine is optional at the end of the message. When it is absent, the field keeps its
        // current value.
        if (m.hasNext())
        {
            perMachine  = m.getNextBoolean();
        }
    }
    
    /**
     * this target has a "update per machine" property
     * @return
     */
    public boolean runPerMachineIsOptional()
    {
        return true;
    }
    
    /**
     * returns true, if this target should be updated hardware specific
     * @return
     */
    public boolean runPerMachine()
    {
        return perMachine;
    }
    
    /**
     * sets if this target should be updated hardware specific
     */
    public void setRunPerMachine(boolean value)
    {
        perMachine = value;
    }
}
