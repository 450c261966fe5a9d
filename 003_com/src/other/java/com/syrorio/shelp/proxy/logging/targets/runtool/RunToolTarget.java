/*
 * Log target that, for each located alert event, asks the proxy server to run one chosen toolbox
 * item in a thread. It keeps the tool ID, owner ID, tool name and owner name, writes them to a
 * Message or XML and reads them back. The static proxy server reference is shared by all instances
 * and must be set through setProxyServerAPI before logEvent is reached. The UI copies values in
 * through setTooToRun, and the getters feed them back to that UI.
 */
package com.syrorio.shelp.proxy.logging.targets.runtool;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.common.ProxyServerAPI;
import com.syrorio.shelp.proxy.logging.alerts.LocatedAlertLogEvent;

import org.w3c.dom.Element;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.LocatableTarget;
import utils.loggingframework.targets.TargetUI;
import utils.message.Message;
import utils.xml.XML14Util;

public class RunToolTarget extends AbstractTarget implements LocatableTarget {
	public final static String ID = "RunToolTarget";
	
	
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
	 * Static, so one setter call serves every instance.
	 */
	private static ProxyServerAPI proxyServerAPI;
	public static void setProxyServerAPI(ProxyServerAPI proxyServer) {
		proxyServerAPI = proxyServer;
	}
	
	/**
	 * Example: if getName returns "Run" and toolName is "Clean", the summary is "Run [Clean]"; a
	 * null or empty name gives just "Run".
	 */
	@Override
	public String getTargetSummary() {
		if(toolName != null && toolName.length() > 0) {
			return getName() + " ["+ toolName+"]";
		} else {
			return getName();
		}
	}
	
	/**
	 * Events of any other type are ignored.
	 */
	@Override
	public void logEvent(LogEvent event) throws Exception {
		if (event instanceof LocatedAlertLogEvent) {
			LocatedAlertLogEvent e = (LocatedAlertLogEvent)event;
			proxyServerAPI.runToolInThread(e, toolBoxOwnerID, toolToRunID);
		}
	}

	
	@Override	
	public boolean isAvailableTarget(){
		return true;
	};

	
	@Override
	public TargetUI getTargetUI() {
		return new RunToolTargetUI();
	}

	private String toolToRunID;
	private int toolBoxOwnerID;
	private String toolBoxOwnerName;
	private String toolName; // cached for UI only
	private boolean runPerMachine;

	/**
	 * The read order here must match the append order in toMessage that follows super.toMessage.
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
		super.toMessage(m);
		m.append(toolBoxOwnerID);
		m.append(toolToRunID);
		m.append(toolName);
		m.append(toolBoxOwnerName);
	}

	@Override
	protected void saveToXML(StringBuffer buffer, int indent) {		
		// The element is named after the ID, with one child per stored field.
		buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
		
		XML14Util.appendTextNode(buffer, indent+1, "ToolBoxOwnerID", Integer.toString(toolBoxOwnerID));
		XML14Util.appendTextNode(buffer, indent+1, "ToolToRunID", 	 toolToRunID);
		XML14Util.appendTextNode(buffer, indent+1, "ToolName",       toolName);
		XML14Util.appendTextNode(buffer, indent+1, "ToolBoxOwnerName", toolBoxOwnerName);
		
		buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
	}

	@Override
	protected void loadFromXML(Element root) {
		// A missing owner element defaults to "-1", so the parsed owner ID is -1; missing string
		// elements give null.
		toolBoxOwnerID  = Integer.parseInt(XML14Util.getChildText(root, "ToolBoxOwnerID", "-1"));
		toolToRunID 	= XML14Util.getChildText(root, "ToolToRunID", null);
		toolName 		= XML14Util.getChildText(root, "ToolName", null);
		toolBoxOwnerName = XML14Util.getChildText(root, "ToolBoxOwnerName", null);
	}

	/**
	 * Run per machine is fixed: not optional, always true, and the setter ignores its argument.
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
		// does nothing
	}
		
	// ---------------- Specific API -------------- 
	public void setTooToRun(String toolBoxItemID, String toolBoxItemName, int toolBoxOwner, String toolBoxOwnerName) {
		// Stores all four values as given, null included; nothing is checked.
		toolToRunID = toolBoxItemID;
		toolName = toolBoxItemName;
		this.toolBoxOwnerName = toolBoxOwnerName;
		this.toolBoxOwnerID = toolBoxOwner;
	}
	
	public String getToolBoxItemID() {
		return toolToRunID;
	}
	
	public String getToolName() {
		return toolName;
	}

	public String getToolBoxOwnerName() {
		return toolBoxOwnerName;
	}

	public int getToolBoxOwnerID() {
		return toolBoxOwnerID;
	}
}
