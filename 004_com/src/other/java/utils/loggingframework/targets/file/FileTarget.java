package utils.loggingframework.targets.file;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.w3c.dom.Element;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.LocatableTarget;
import utils.loggingframework.targets.TargetUI;
import utils.message.Message;
import utils.xml.XML14Util;

/**
 * Logging target that allows one to log log text to a file.
 *
 */
public class FileTarget extends AbstractTarget implements LocatableTarget
{ 
    /**
     * Has no default; logEvent needs a non-null name, because new File(parent, null) throws a
     * NullPointerException.
     */
    public String logFileName=null;
    public String logFileLocation=null;
    public boolean timestamp=true;
    public boolean logAsXML=false;
    public boolean perMachine;


    /**
     * See {@link LoggingTarget#getName()}.
     * @return The name of this target as it can be shown in the UI.
     */
    @Override
	public String getName()
    {
        return bundle.getString("FILE_TARGET_NAME");
    }

    /**
     * See {@link LoggingTarget#getDescription()}.
     * @return A description of what this target does.
     */
    @Override
	public String getDescription()
    {
        return bundle.getString("FILE_TARGET_DESC");
    }

    /**
     * See {@link LoggingTarget#getTargetSummary()}.
     * @return A target-specific summary of what this target does, usually for use in a tree display or system tray icon.
     */
    @Override
	public String getTargetSummary()
    {
        return getName()+" ["+logFileName+"]";
    }
    
    /**
     * See {@link LoggingTarget#logEvent(LogEvent)}.
     */
    @Override
	public void logEvent(LogEvent event) throws Exception
    {
        // Log the error to the given file, or a default logfile if nothing was specified
        String logFile=logFileLocation;
        // A null or empty location falls back to the working directory.
        if (logFileLocation==null || logFileLocation.length()==0)
            logFile="./";
        // Open the file, append to it
        File logLocation=new File(logFile);
        File targetFile=new File(logLocation,logFileName);
        OutputStream fout;
        // An existing file is appended to, and a missing one is created.
        if (targetFile.exists())
            fout=new BufferedOutputStream(new FileOutputStream(targetFile,true));
        else
            fout=new BufferedOutputStream(new FileOutputStream(targetFile));
        // The stream is opened before the try, so if opening fails nothing needs closing. Close in
        // finally flushes the buffer and releases the file even when a write throws.
        try
        {
            // Text mode writes the log text, and the timestamp prefix applies only here. XML mode
            // writes event.toXML() and ignores the timestamp flag.
            if (!logAsXML)
            {
                // Write the text as it was logged
                String logLine=event.getLogText().trim()+"\r\n";
                if (timestamp)
                    logLine=getTimeStamp()+logLine;
                fout.write(logLine.getBytes("ISO-8859-1"));
            }
            else
            {
                // Write the raw event XML to the logfile
                String logLine=event.toXML().trim()+"\r\n";
                fout.write(logLine.getBytes("ISO-8859-1"));
            }
        } finally { fout.close(); }
    }

    /**
     * See {@link LoggingTarget#getUI()}.
     * @return An interactive UI for this target.
     */
    @Override
	public TargetUI getTargetUI()
    {
        return new FileTargetUI();
    }
    
    /**
     * Notifies callers whether this target can be created by the UI.
     * @return True if this target can be created by the UI, false otherwise
     */
    @Override
	public boolean isAvailableTarget()
    {
        return true;
    }
    
    /**
     * @return The unique ID associated with this target type
     */
    public static final String ID="FileTarget";
    @Override
	public String getID()
    {
        return ID;
    }    
    
    /**
     * See {@link LoggingTarget#toMessage(Message)}.
     */
    @Override
	public void toMessage(Message m)
    {
        // Field order after super's data must match the read order in fromMessage.
        super.toMessage(m);
        m.append(logFileName);
        m.append(logFileLocation);
        m.append(timestamp);
        m.append(logAsXML);
        m.append(perMachine);
    }
    
    /**
     * See {@link LoggingTarget#fromMessage(byte,Message)}.
     */
    @Override
	public void fromMessage(byte version,Message m)
    {
        this.logFileName=m.getNextString();
        this.logFileLocation=m.getNextString();
        this.timestamp=m.getNextBoolean();
        this.logAsXML=m.getNextBoolean();
        // perMachine is read only if the message still has data, so a message that ends after
        // logAsXML still loads and perMachine keeps its current value.
        if (m.hasNext()) this.perMachine=m.getNextBoolean();
    }
    
    /**
     * Appends this current file target to intermediate XML, so we can save it to disk.
     * @param buffer The buffer to append to
     * @param indent How many spaces we should indent
     */
    @Override
	protected void saveToXML(StringBuffer buffer,int indent)
    {
        // The wrapping element is named after ID, and ID is also repeated as a child element.
        buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
            XML14Util.appendTextNode(buffer,indent+1,"ID",getID());
	        XML14Util.appendTextNode(buffer,indent+1,"logFileName",logFileName);
	        XML14Util.appendTextNode(buffer,indent+1,"logFileLocation",logFileLocation);
	        XML14Util.appendTextNode(buffer,indent+1,"timestamp",Boolean.toString(timestamp));
	        XML14Util.appendTextNode(buffer,indent+1,"logAsXML",Boolean.toString(logAsXML));
	        // Stored under the element name runPerMachine, which loadFromXML reads back.
	        XML14Util.appendTextNode(buffer,indent+1,"runPerMachine",""+perMachine);
        buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
    }
    
    /**
     * Rather than loading using the message interface, we can do this using the XML interface.
     */
    @Override
	protected void loadFromXML(Element root)
    {
        this.logFileName=XML14Util.getChildText(root,"logFileName",null);
        this.logFileLocation=XML14Util.getChildText(root,"logFileLocation",null);
        // Boolean.parseBoolean returns false for null or for any text other than "true" (ignoring
        // case), so a missing element gives false.
        try { this.logAsXML=Boolean.parseBoolean(XML14Util.getChildText(root,"logAsXML",null)); }
        catch (Throwable t) { t.printStackTrace(); this.logAsXML=false; }
        try { this.timestamp=Boolean.parseBoolean(XML14Util.getChildText(root,"timestamp",null)); }
        catch (Throwable t) { t.printStackTrace(); this.timestamp=false; }
        // If the text comes back null, the NullPointerException is caught and perMachine becomes
        // false.
        try { this.perMachine=XML14Util.getChildText(root,"runPerMachine",null).equalsIgnoreCase("true"); }
        catch (Throwable t) { this.perMachine=false; }
    }
    
    /**
     * @return Whether our runPerMachine option is optional for this LoggingTarget
     */
    @Override
	public boolean runPerMachineIsOptional()
    {
        return true;
    }

    /**
     * @return Whether we should run this target on each machine locally, or have the LoggingEngine itself
     *         run it.
     */
    @Override
	public boolean runPerMachine()
    {
        return perMachine;
    }
    
    /**
     * Sets whether this target should run on each machine locally.
     */
    @Override
    public void setRunPerMachine(boolean b)
    {
        this.perMachine=b;
    }
}
