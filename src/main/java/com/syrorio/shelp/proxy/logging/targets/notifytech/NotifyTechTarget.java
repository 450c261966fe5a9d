/*
 * Delivers log events to technicians as server notifications, sent either to every technician or
 * to chosen technician and group IDs. Recipients, title and message templates and a per-machine
 * flag are set through setters or NotifyTechTargetUI. They are persisted as a Message or as XML,
 * whose read and write methods must stay in step. For each event, logEvent fills ${...} variables
 * into the templates, builds an alert or event notification and hands it to the ProxyServerAPI
 * shared by all instances, which setProxyServerAPI must supply before any event arrives.
 */
package com.syrorio.shelp.proxy.logging.targets.notifytech;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.ServerNotificationUtil;
import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.common.ProxyServerAPI;
import com.syrorio.shelp.proxy.logging.alerts.LocatedAlertLogEvent;

import java.util.ArrayList;

import org.w3c.dom.Element;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.LocatableTarget;
import utils.loggingframework.targets.TargetUI;
import utils.loggingframework.targets.VariableUtil;
import valriza.message.Message;
import utils.xml.XML14Util;

public class NotifyTechTarget extends AbstractTarget implements LocatableTarget {
	public static final String ID = "NotifyTechTarget";
	
	/**
	 * The ID arrays drive delivery, while the parallel name arrays are used only for display and
	 * persistence.
	 */
	private int[] techniciansToNotify;
	private String[] technicianNames;
	private int[] groupsToNotify;
	private String[] groupNames;
	private boolean notifyAllTechnicians;
	public boolean perMachine;
	
	private String title = null;
	private String message = null;
	
	/**
	 * This field is static, so one API serves every target, and logEvent dereferences it without a
	 * check.
	 */
	private static ProxyServerAPI proxyServerAPI;
	
	public static void setProxyServerAPI(ProxyServerAPI proxyServerAPI) {
		NotifyTechTarget.proxyServerAPI = proxyServerAPI;
	}
	
	public String[] getGroupNames() {
		return groupNames;
	}

	public String[] getTechNames() {
		return technicianNames;
	}

	public boolean notifyAllTechs() {
		return notifyAllTechnicians;
	}
	
	public int[] notifyGroups() {
		return groupsToNotify;
	}
	
	public int[] notifyTechs() {
		return techniciansToNotify;
	}
	
	/**
	 * The arrays are stored by reference, so later changes to the caller's arrays show through
	 * here.
	 */
	public void setNotify(boolean notifyAllTechs, int[] techIDs, int[] groupIDs, String[] techNames, String[] groupNames) {
		notifyAllTechnicians = notifyAllTechs;
		techniciansToNotify = techIDs;
		groupsToNotify = groupIDs;
		technicianNames = techNames;
		this.groupNames = groupNames;
	}

	@Override
	public String getID() {
		return ID;
	}

	@Override
	public String getName() {
		return Language.get("NOTIFY_TECH_TARGET_NAME");
	}

	@Override
	public String getDescription() {
		return Language.get("NOTIFY_TECH_TARGET_DESC");
	}

	/**
	 * When all technicians are chosen, the summary is the name plus the localized all-technicians
	 * label. Otherwise names are listed only if technicianNames is set, with group names before
	 * technician names, comma separated: group {"Support"} and technician {"tech01"} give "<name>
	 * [Support, tech01]".
	 */
	@Override
	public String getTargetSummary() {
		if(notifyAllTechnicians)
			return getName() + " [" + Language.get("ALL_TECHNICIANS") + "]";
		
		StringBuffer sb = new StringBuffer();
		sb.append(getName()).append(" [");
		if(technicianNames != null){
			boolean first = true;
			for(String name : groupNames){
				if(!first)
					sb.append(", ");
				first = false;
				sb.append(name);
			}
			for(String name : technicianNames){
				if(!first)
					sb.append(", ");
				first = false;
				sb.append(name);
			}
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Located alerts are identified by alert ID and the ID of the machine they came from, other
	 * events only by their own ID; the recipient ID arrays are ignored when all technicians are
	 * chosen.
	 */
	@Override
	public void logEvent(LogEvent event) throws Exception {
		//Substitute variables
		String message = VariableUtil.getSubstitutedText(this.message,event);
		// The local title and message shadow the template fields, so one event's substituted
		// values never overwrite the stored templates.
		String title = VariableUtil.getSubstitutedText(this.title,event);
		
		Notification n;
		if(event instanceof LocatedAlertLogEvent){
			LocatedAlertLogEvent lale = (LocatedAlertLogEvent)event;
			n = ServerNotificationUtil.getAlertNotification(title, message, lale.alert.getID(), lale.remoteMachine.getMachineID());
		}else{
			n = ServerNotificationUtil.getEventNotification(title, message,event.getID());
		}

		//Send notification
		if(notifyAllTechnicians)
			proxyServerAPI.notifyAllTechs(n);
		else
			proxyServerAPI.notifyTechsAndGroups(n, groupsToNotify, techniciansToNotify);
	}

	@Override
	public boolean isAvailableTarget() {
		return true;
	}

	@Override
	public TargetUI getTargetUI() {
		return new NotifyTechTargetUI();
	}

	/**
	 * Reads fields in the exact order toMessage writes them after the base part; the trailing
	 * per-machine flag is read only when present, so a message that ends after the text leaves
	 * perMachine unchanged.
	 */
	@Override
	protected void fromMessage(byte version, Message m) {
		notifyAllTechnicians = m.getNextBoolean();
		techniciansToNotify = m.getNextIntArray();
		groupsToNotify = m.getNextIntArray();
		technicianNames = m.getNextStringArray();
		groupNames = m.getNextStringArray();
		title = m.getNextString();
		message = m.getNextString();
		if(m.hasNext())
			perMachine = m.getNextBoolean();
	}

	public void toMessage(Message m) {
		super.toMessage(m);
		m.append(notifyAllTechnicians);
		m.append(techniciansToNotify);
		m.append(groupsToNotify);
		m.append(technicianNames);
		m.append(groupNames);
		m.append(title);
		m.append(message);
		m.append(perMachine);
	}

	/**
	 * IDs are written as comma-joined text, so groups {4, 9} give <GroupIDs>4,9</GroupIDs>, and
	 * each name becomes its own child element; null ID arrays are omitted and read back by
	 * loadFromXML as empty arrays.
	 */
	@Override
	protected void saveToXML(StringBuffer sb, int tab) {
		sb.append(XML14Util.getIndent(tab)).append("<").append(getID()).append(">\n");
		sb.append(XML14Util.getIndent(tab + 1)).append("<NotifyAllTechnicians>").append(notifyAllTechnicians).append("</NotifyAllTechnicians>\n");
		XML14Util.appendTextNode(sb, tab + 1, "Title", title);
		XML14Util.appendTextNode(sb, tab + 1, "Message", message);
		sb.append(XML14Util.getIndent(tab + 1)).append("<NotifyAllTechnicians>").append(notifyAllTechnicians).append("</NotifyAllTechnicians>\n");
		if(groupsToNotify != null){
			sb.append(XML14Util.getIndent(tab+1)).append("<GroupIDs>");
			for(int i = 0; i < groupsToNotify.length;i++){
				if(i > 0) sb.append(",");
				sb.append(groupsToNotify[i]);
			}
			sb.append("</GroupIDs>\n");
		}
		if(techniciansToNotify != null){
			sb.append(XML14Util.getIndent(tab+1)).append("<TechIDs>");
			for(int i = 0; i < techniciansToNotify.length;i++){
				if(i > 0) sb.append(",");
				sb.append(techniciansToNotify[i]);
			}
			sb.append("</TechIDs>\n");
		}
		if(technicianNames != null){
			sb.append(XML14Util.getIndent(tab+1)).append("<TechNames>");
			for(String s : technicianNames)
				XML14Util.appendTextNode(sb,tab + 2, "TechName", s);
			sb.append("</TechNames>\n");
		}
		if(groupNames != null){
			sb.append(XML14Util.getIndent(tab+1)).append("<GroupNames>");
			for(String s : groupNames)
				XML14Util.appendTextNode(sb,tab + 2, "GroupName", s);
			sb.append("</GroupNames>\n");
		}
		XML14Util.appendTextNode(sb, tab + 1, "runPerMachine",""+perMachine);
		sb.append(XML14Util.getIndent(tab)).append("</").append(getID()).append(">\n");
	}

	/**
	 * Parses "3,17,42" into {3, 17, 42}; null or empty input gives an empty array, and any entry
	 * Integer.parseInt rejects, including one padded with spaces, throws NumberFormatException.
	 */
	private static int[] intSequenceToArray(String sequence){
		if(sequence == null || sequence.length() == 0)
			return new int[0];
		String[] integerStrings = sequence.split(",");
		int[] result = new int[integerStrings.length];
		for(int i = 0 ; i < result.length;i++){
			result[i] = Integer.parseInt(integerStrings[i]);
		}
		return result;
	}
	@Override
	protected void loadFromXML(Element root) {
		// A missing NotifyAllTechnicians element is read as false.
		notifyAllTechnicians = Boolean.parseBoolean(XML14Util.getChildText(root, "NotifyAllTechnicians", "false"));
		String groupIDs = XML14Util.getChildText(root, "GroupIDs",null);
		groupsToNotify = intSequenceToArray(groupIDs);
		String techIDs = XML14Util.getChildText(root, "TechIDs",null);
		techniciansToNotify = intSequenceToArray(techIDs);
		title = XML14Util.getChildText(root,"Title",null);
		message = XML14Util.getChildText(root,"Message",null);
	
		// One list serves both name lists, and the clear() between them keeps group names out of
		// the technician names.
		ArrayList<String> result = new ArrayList<String>();
		Element child = XML14Util.getChild(root,"GroupNames");
		ArrayList<Element> groupNameResults = XML14Util.getChildrenByName(child, "GroupName");
		for(Element e : groupNameResults){
			result.add(XML14Util.getTextContent(e));
		}
		groupNames = result.toArray(new String[]{});
		result.clear();
		
		child = XML14Util.getChild(root,"TechNames");
		ArrayList<Element> techNameResults = XML14Util.getChildrenByName(child, "TechName");
		for(Element e : techNameResults){
			result.add(XML14Util.getTextContent(e));
		}
		technicianNames = result.toArray(new String[]{});
		// If reading runPerMachine fails for any reason, perMachine falls back to false.
		try {
			perMachine = XML14Util.getChildText(root, "runPerMachine", null).equalsIgnoreCase("true");
		} catch (Throwable t) {
			perMachine = false;
		}
	}

	public void setMessage(String text) {
		this.message = text;
	}
	
	public void setTitle(String text) {
		this.title = text;
	}
	
	public String getMessage() {
		return message;
	}
	
	public String getTitle() {
		return title;
	}

	/**
	 * Running per machine is offered as a user choice, held in perMachine.
	 */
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
