/*
 * Appends each LogEvent as one line to a file given by a directory and a file name, either as its
 * log text with an optional timestamp or as its XML. The file is opened for each event and closed
 * in a finally block, so no handle is held between events. Settings are edited through
 * FileTargetUI and stored as XML through saveToXML and loadFromXML or in a Message through
 * toMessage and fromMessage.
 */
package utils.loggingframework.targets.file;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.LocatableTarget;
import utils.loggingframework.targets.TargetUI;
import valriza.message.Message;
import utils.xml.XML14Util;

public class FileTarget extends AbstractTarget implements LocatableTarget
{
	public String logFileName = null;
	public String logFileLocation = null;
	public boolean timestamp = true;
	public boolean logAsXML = false;
	public boolean perMachine;

	public final static String ID = "FileTarget";

	public FileTarget()
	{
	}

	/**
	 * Returns the name of the target.
	 */
	@Override
	public String getName()
	{
		return bundle.getString("FILE_TARGET_NAME");
	}

	/**
	 * Returns a full-sentence description of the target.
	 */
	@Override
	public String getDescription()
	{
		return bundle.getString("FILE_TARGET_DESC");
	}

	/**
	 * Returns a short summary of the target configuration.
	 */
	@Override
	public String getTargetSummary()
	{
		if(logFileName != null)
			return getName() + " [" + logFileName + "]";
		else
			return getName();
	}

	/**
	 * Logs an event to the target.
	 */
	@Override
	public void logEvent(LogEvent event) throws Exception
	{
		String logFile = logFileLocation;
		// A null or empty directory means the process's working directory.
		if(logFileLocation == null || logFileLocation.length() == 0)
			logFile = "./";

		File logLocation = new File(logFile);
		File targetFile = new File(logLocation, logFileName);

		OutputStream fout;

		// An existing file is opened in append mode; a missing file is created.
		if(targetFile.exists())
			fout = new BufferedOutputStream(new FileOutputStream(targetFile, true));
		else
			fout = new BufferedOutputStream(new FileOutputStream(targetFile));

		try
		{
			if(!logAsXML)
			{
				// Surrounding whitespace is trimmed and a CRLF ending added, so each event takes
				// one line unless its text itself contains line breaks.
				String logLine = event.getLogText().trim() + "\r\n";
				if(timestamp)
					logLine = getTimeStamp() + logLine;

				// ISO-8859-1 writes one byte per character, and characters outside that set are
				// replaced with '?'.
				fout.write(logLine.getBytes(StandardCharsets.ISO_8859_1));
			}
			else
			{
				// XML lines never get the timestamp, which is why FileTargetUI disables that box
				// in XML mode.
				String logLine = event.toXML().trim() + "\r\n";
				fout.write(logLine.getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		finally
		{
			fout.close();
		}
	}

	public TargetUI getTargetUI()
	{
		return new FileTargetUI();
	}

	public boolean isAvailableTarget()
	{
		return true;
	}

	public String getID()
	{
		return ID;
	}

	@Override
	public void toMessage(Message m)
	{
		// Base-class fields come first, then name, location, timestamp, logAsXML and perMachine,
		// in the order fromMessage reads them back.
		super.toMessage(m);

		m.append(logFileName);
		m.append(logFileLocation);
		m.append(timestamp);
		m.append(logAsXML);

		m.append(perMachine);
	}

	@Override
	public void fromMessage(byte verison, Message m)
	{
		logFileName = m.getNextString();
		logFileLocation = m.getNextString();
		timestamp = m.getNextBoolean();
		logAsXML = m.getNextBoolean();

		// perMachine is read only if more data follows, so a message without it leaves the current
		// value.
		if(m.hasNext())
			perMachine = m.getNextBoolean();
	}

	protected void saveToXML(StringBuffer buffer, int indent)
	{
		buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");

		XML14Util.appendTextNode(buffer, indent + 1, "ID", getID());
		XML14Util.appendTextNode(buffer, indent + 1, "logFileName", logFileName);
		XML14Util.appendTextNode(buffer, indent + 1, "logFileLocation", logFileLocation);
		XML14Util.appendTextNode(buffer, indent + 1, "timestamp", Boolean.toString(timestamp));
		XML14Util.appendTextNode(buffer, indent + 1, "logAsXML", Boolean.toString(logAsXML));

		XML14Util.appendTextNode(buffer, indent + 1, "runPerMachine", "" + perMachine);

		buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
	}

	protected void loadFromXML(Element root)
	{
		logFileName = XML14Util.getChildText(root, "logFileName", null);
		logFileLocation = XML14Util.getChildText(root, "logFileLocation", null);

		try
		{
			logAsXML = Boolean.parseBoolean(XML14Util.getChildText(root, "logAsXML", null));
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			logAsXML = false;
		}

		try
		{
			// A missing timestamp element parses as false, not as the field's initial value of
			// true.
			timestamp = Boolean.parseBoolean(XML14Util.getChildText(root, "timestamp", null));
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			timestamp = false;
		}

		try
		{
			// If the lookup yields null the call throws, and the catch sets false.
			perMachine = XML14Util.getChildText(root, "runPerMachine", null).equalsIgnoreCase("true");
		}
		catch(Throwable t)
		{
			perMachine = false;
		}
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
