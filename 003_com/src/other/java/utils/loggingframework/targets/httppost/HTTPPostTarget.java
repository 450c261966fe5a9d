/*
 * Sends each LogEvent to a configured URL as an HTTP POST, either as the event's XML or as
 * form-encoded key=value pairs from its properties, and reads the whole response before returning.
 * The URL, format flag and per-machine flag are set by HTTPPostTargetUI and stored as XML through
 * saveToXML and loadFromXML or in a Message through toMessage and fromMessage.
 */
package utils.loggingframework.targets.httppost;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Element;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.LocatableTarget;
import utils.loggingframework.targets.TargetUI;
import utils.message.Message;
import utils.xml.XML14Util;

public class HTTPPostTarget extends AbstractTarget implements LocatableTarget
{
	public boolean postAsXML = false;
	public boolean perMachine;

	public final static String ID = "HTTPPostTarget";

	public String postURL = null;

	public HTTPPostTarget()
	{
	}

	/**
	 * Returns the name of the target.
	 */
	@Override
	public String getName()
	{
		return bundle.getString("HTTP_POST_TARGET_NAME");
	}

	/**
	 * Returns a full-sentence description of the target.
	 */
	@Override
	public String getDescription()
	{
		return bundle.getString("HTTP_POST_TARGET_DESC");
	}

	/**
	 * Returns a short summary of the target configuration.
	 */
	@Override
	public String getTargetSummary()
	{
		if(postURL != null && postURL.length() > 0)
			return getName() + " [" + postURL + "]";
		else
			return getName();
	}

	/**
	 * Joins the event's properties as key=value pairs separated by "&", each side URL-encoded as
	 * UTF-8; properties level=WARN and text="a b" give "level=WARN&text=a+b", in whatever order
	 * keySet iterates.
	 */
	static public String getURLEncodingOfEvent(LogEvent event) throws Exception
	{
		StringBuffer buffer = new StringBuffer();

		Properties properties = event.toProperties();
		Set keyset = properties.keySet();
		Iterator keyIterator = keyset.iterator();
		boolean first = true;
		while(keyIterator.hasNext())
		{
			String key = (String) keyIterator.next();
			String value = properties.getProperty(key);

			// getProperty returns null for an entry whose value is not a String, and such entries
			// are left out.
			if(value != null)
			{
				if(!first)
					buffer.append("&");
				else
					first = false;

				buffer.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
			}
		}

		return buffer.toString();
	}

	/**
	 * Logs an event to the target.
	 */
	@Override
	public void logEvent(LogEvent event) throws Exception
	{
		// A null or malformed postURL makes this constructor throw, and the exception reaches the
		// caller of logEvent.
		URL url = new URL(postURL);
		URLConnection con = url.openConnection();
		con.setDoInput(true);
		con.setDoOutput(true);
		// Connecting and reading are each limited to 20 seconds.
		con.setConnectTimeout(20000);
		con.setReadTimeout(20000);
		con.setUseCaches(false);

		if(postAsXML)
			con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		else
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

		OutputStream out = con.getOutputStream();

		if(postAsXML)
			out.write(event.toXML().getBytes(StandardCharsets.UTF_8));
		else
			out.write(getURLEncodingOfEvent(event).getBytes(StandardCharsets.UTF_8));

		out.flush();

		// The response is read to its end and only counted, so the exchange completes; for an http
		// URL an error status makes getInputStream throw.
		BufferedInputStream in = new BufferedInputStream(con.getInputStream());
		int readCount = 0;
		while(in.read() != -1)
			readCount++;

		in.close();
		out.close();

		System.out.println("[HTTPPostTarget] Sent event data to '" + postURL + "' and got response (" + readCount
				+ " bytes).");
	}

	public TargetUI getTargetUI()
	{
		return new HTTPPostTargetUI();
	}

	public boolean isAvailableTarget()
	{
		return true;
	}

	public String getID()
	{
		return ID;
	}

	protected void saveToXML(StringBuffer buffer, int indent)
	{
		buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");

		XML14Util.appendTextNode(buffer, indent + 1, "postURL", postURL);
		XML14Util.appendTextNode(buffer, indent + 1, "postAsXML", Boolean.toString(postAsXML));

		// Stored under the element name runPerMachine, which loadFromXML reads back.
		XML14Util.appendTextNode(buffer, indent + 1, "runPerMachine", "" + perMachine);

		buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
	}

	protected void loadFromXML(Element root)
	{
		postURL = XML14Util.getChildText(root, "postURL", null);

		try
		{
			// Boolean.parseBoolean returns false for null or any text other than "true" in any
			// case, so a missing element gives false.
			postAsXML = Boolean.parseBoolean(XML14Util.getChildText(root, "postAsXML", null));
		}
		catch(Throwable t)
		{
			postAsXML = false;
		}

		try
		{
			// If the lookup yields null the call throws, and the catch turns that into false.
			perMachine = XML14Util.getChildText(root, "runPerMachine", null).equalsIgnoreCase("true");
		}
		catch(Throwable t)
		{
			perMachine = false;
		}
	}

	public void toMessage(Message m)
	{
		// Base-class fields are written first, then postURL, postAsXML and perMachine, in the
		// order fromMessage reads them.
		super.toMessage(m);

		m.append(postURL);
		m.append(postAsXML);

		m.append(perMachine);
	}

	public void fromMessage(byte verison, Message m)
	{
		postURL = m.getNextString();
		postAsXML = m.getNextBoolean();

		// perMachine is read only when more data follows, so a message ending after postAsXML
		// leaves the current value.
		if(m.hasNext())
			perMachine = m.getNextBoolean();
	}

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
