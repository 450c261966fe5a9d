/*
 * Runs a chosen toolbox item on a remote machine whenever a located alert reaches this logging
 * target. The tool is identified by its owner's technician ID and its item ID, and a tool name and
 * owner name are kept for display. These four fields are set through setTooToRun, restored by
 * fromMessage or loadFromXML, and saved by toMessage or saveToXML, always in the order owner ID,
 * tool ID, tool name, owner name. logEvent drops any event that is not a LocatedAlertLogEvent. For
 * each located alert it starts a thread that looks up the tool and sends it to the machine that
 * raised the alert.
 */
package com.syrorio.shelp.proxy.logging.targets.runtool;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.proxy.ProxyServer;
import com.syrorio.shelp.proxy.ToolBoxRegistry;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.logging.alerts.LocatedAlertLogEvent;

import org.w3c.dom.Element;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.LocatableTarget;
import utils.loggingframework.targets.TargetUI;
import valriza.message.Message;
import utils.xml.XML14Util;

public class RunToolTarget extends AbstractTarget implements LocatableTarget {

    /**
     * Returned by getID, and also used as the XML element name that wraps the saved fields in
     * saveToXML.
     */
    public static final String ID = "RunToolTarget";

    /**
     * Technician whose toolbox holds the tool; loadFromXML sets it to -1 when the ToolBoxOwnerID
     * node is absent.
     */
    private int toolBoxOwnerID;
    private String toolBoxOwnerName;
    /**
     * Item ID resolved against the owner's toolbox when an alert fires; toolName and
     * toolBoxOwnerName are only shown to users.
     */
    private String toolToRunID;
    private String toolName;

    private boolean runPerMachine;

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String getName() {
        return Language.get("RUN_TOOL_TARGET_NAME");
    }

    @Override
    public String getDescription() {
        return Language.get("RUN_TOOL_TARGET_DESC");
    }

    /**
     * A non-empty tool name is added in brackets after the localized target name, giving for
     * example "Run tool [Disk check]"; a null or empty name gives the plain name.
     */
    @Override
    public String getTargetSummary() {
        if(toolName != null && toolName.length()>0)
            return getName()+" ["+toolName+"]";
        return getName();
    }

    @Override
    public void logEvent(LogEvent event) throws Exception
    {
        // Only located alerts carry the remote machine that the tool must run on, so other events
        // are ignored without error.
        if(! (event instanceof LocatedAlertLogEvent))
            return;
        LocatedAlertLogEvent e = (LocatedAlertLogEvent)event;
        // The thread's constructor calls start itself, so logEvent returns at once and each alert
        // gets its own thread.
        new RunToolInThread(e);
    }


    @Override
    public boolean isAvailableTarget() {
        return true;
    }

    @Override
    public TargetUI getTargetUI() {
        return new RunToolTargetUI();
    }

    /**
     * Reads the four fields in exactly the order toMessage appends them; changing one side without
     * the other shifts every later field.
     */
    @Override
    protected void fromMessage(byte version, Message m) {
        toolBoxOwnerID = m.getNextInt();
        toolToRunID = m.getNextString();
        toolName = m.getNextString();
        toolBoxOwnerName = m.getNextString();
    }

    @Override
    public void toMessage(Message m) {
        // Base-class data is written first, and these four fields follow it in the order
        // fromMessage reads them.
        super.toMessage(m);
        m.append(toolBoxOwnerID);
        m.append(toolToRunID);
        m.append(toolName);
        m.append(toolBoxOwnerName);
    }

    @Override
    protected void saveToXML(StringBuffer buffer, int indent) {
        buffer.append(XML14Util.getIndent(indent)+"<"+getID()+">\n");
        XML14Util.appendTextNode(buffer,indent+1,"ToolBoxOwnerID",Integer.toString(toolBoxOwnerID));
        XML14Util.appendTextNode(buffer,indent+1,"ToolToRunID",toolToRunID);
        XML14Util.appendTextNode(buffer,indent+1,"ToolName",toolName);
        XML14Util.appendTextNode(buffer,indent+1,"ToolBoxOwnerName",toolBoxOwnerName);
        buffer.append(XML14Util.getIndent(indent)+"</"+getID()+">\n");
    }

    @Override
    protected void loadFromXML(Element root) {
        // A missing node gives the default text "-1", which parses to -1; non-numeric text makes
        // Integer.parseInt throw NumberFormatException. The string fields default to null.
        toolBoxOwnerID = Integer.parseInt(XML14Util.getChildText(root, "ToolBoxOwnerID", "-1"));
        toolToRunID = XML14Util.getChildText(root, "ToolToRunID", null);
        toolName = XML14Util.getChildText(root, "ToolName", null);
        toolBoxOwnerName = XML14Util.getChildText(root, "ToolBoxOwnerName", null);
    }

    /**
     * Running per machine is not optional and always reported as true, so setRunPerMachine has no
     * effect.
     */
    @Override
    public boolean runPerMachineIsOptional() {
        return false;
    }

    @Override
    public boolean runPerMachine() {
        return true;
    }

    @Override
    public void setRunPerMachine(boolean b) {
    }

    /**
     * Worker that handles a single alert; it reads the target's current fields when run executes,
     * not when it is created.
     */
    class RunToolInThread extends Thread
    {
        private LocatedAlertLogEvent e;
        public RunToolInThread(LocatedAlertLogEvent e)
        {
            this.e = e;
            start();
        }

        @Override
        public void run() {
            // Technician, toolbox and item are looked up when the alert fires, so later changes to
            // the owner's toolbox are picked up.
            TechUser techUser = ServerConfig.get().getTechnicianByID(toolBoxOwnerID);
            ToolBox toolBox = ToolBoxRegistry.INSTANCE.getToolBoxFor(techUser);

            ToolBoxItem toolBoxItem = toolBox.getItemByID(toolToRunID);

            // Wraps the item's own serialized message in a new message with a fixed code;
            // RunToolQueuedAction builds the same wrapper.
            Message mproxy = new Message(1589727253);
            mproxy.append(toolBoxItem.toMessage());

            // Sends the wrapper to the machine that raised the alert without waiting for a reply.
            ProxyServer.INSTANCE.sendMonitoringMessageNoReply(e.remoteMachine.getMachineID(), mproxy);
        }
    }

    /**
     * Called by RunToolTargetUI.populateTarget; the argument order is item ID, item name, owner
     * ID, owner name.
     */
    public void setTooToRun(String toolBoxItemID, String toolBoxItemName, int toolBoxOwner, String toolBoxOwnerName) {
        this.toolToRunID = toolBoxItemID;
        this.toolName = toolBoxItemName;
        this.toolBoxOwnerName = toolBoxOwnerName;
        this.toolBoxOwnerID = toolBoxOwner;

    }
    public String getToolBoxItemID()
    {
        return toolToRunID;
    }
    public String getToolName() {
        return toolName;
    }
    public String getToolBoxOwnerName() { return toolBoxOwnerName; }
    public int getToolBoxOwnerID() { return toolBoxOwnerID; }
}
