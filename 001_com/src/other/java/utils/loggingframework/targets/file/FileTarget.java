package utils.loggingframework.targets.file;

import valriza.message.Message;

import org.w3c.dom.Element;

import utils.loggingframework.targets.LocatableAbstractTarget;
import utils.loggingframework.ui.LoggingIcons;
import utils.xml.XML14Util;
import utils.swing.images.transofmspecs.TransformedImage;

/**
 * An LoggingFramework target for writing log records to a log file
 */
public class FileTarget
	extends LocatableAbstractTarget
{
	public String logFileName = null;
	public String logFileLocation = null;
		
	public boolean timestamp = true;
	public boolean logAsXML = false;
	public boolean perMachine;

	/**
	 * @see utils.loggingframework.targets.AbstractTarget#getName()
	 */
	@Override
	public String getName() {
		return bundle.getString("FILE_TARGET_NAME");
		
	}

	@Override
	public String getDescription() {
		return bundle.getString("FILE_TARGET_DESC");		
	}
	
	@Override
	public String getTargetSummary()
	{
		if (logFileName != null)
		{
			// Gives e.g. "<name> [app.log]" when a file name is set and the name alone when it is
			// null. An empty name still gets brackets: "<name> []".
			return getName() + " [" +logFileName + "]";
		}
		else
		{
			return getName();
		}
	}

	/**
	 * @see utils.loggingframework.targets.AbstractTarget#getID()
	 */
	@Override
	public String getID()
	{
		return "FileTarget";
	}

	
	@Override
	public void toMessage(Message m) {
		super.toMessage(m);
		m.append(logFileName);
		m.append(logFileLocation);
		m.append(timestamp);
		m.append(logAsXML);
		m.append(perMachine);
	}

	/**
	 * Reads the fields in the same order toMessage writes them. Reordering either method breaks
	 * the other.
	 */
	@Override
	public void fromMessage(byte verison, Message m) {
		logFileName = m.getNextString();
		logFileLocation = m.getNextString();
		timestamp = m.getNextBoolean();
		logAsXML = m.getNextBoolean();
		
		// perMachine is optional so shorter messages still load. When it is absent the field keeps
		// its current value.
		if (m.hasNext())
			perMachine = m.getNextBoolean();
		
	}

	/**
	 * @see utils.loggingframework.targets.AbstractTarget#loadFromXML(org.w3c.dom.Element)
	 */
	@Override
	protected void loadFromXML(Element root)
	{
		logFileName = XML14Util.getChildText(root, "logFileName", null);
		logFileLocation = XML14Util.getChildText(root, "logFileLocation", null);
		
		try {
			logAsXML = Boolean.parseBoolean(XML14Util.getChildText(root, "logAsXML", null));
		} catch (Throwable t) {
			t.printStackTrace();
			logAsXML = false;
		}
		try {
			// parseBoolean returns false for null, so a missing timestamp element turns timestamps
			// off even though the field defaults to true.
			timestamp = Boolean.parseBoolean(XML14Util.getChildText(root, "timestamp", null));
		} catch (Throwable t) {
			t.printStackTrace();
			timestamp = false;
		}
		
		try {
			// Null text makes equalsIgnoreCase throw, and the catch turns that into false.
			perMachine = XML14Util.getChildText(root, "runPerMachine", null).equalsIgnoreCase("true");
		} catch (Throwable t) {
			perMachine = false;
		}
	}

	/**
	 * @see utils.loggingframework.targets.AbstractTarget#getIcon()
	 */
	@Override
	public TransformedImage getIcon() {
		return LoggingIcons.TARGET_FILE;
	}

	@Override
	public boolean runPerMachineIsOptional() {
		return true;
	}

	@Override
	public boolean runPerMachine() {
		return perMachine;
	}

	@Override
	public void setRunPerMachine(boolean b) {
		perMachine = b;
	}

}
