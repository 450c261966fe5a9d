/*
 * Holds one toolbox action, either a command line or a script with its interpreter, together with
 * the resource files it needs. It converts that action to and from a versioned Message for
 * transfer and an XML fragment for storage. toMessage writes the fields in a fixed order that
 * fromMessage reads back, and version gates let older, shorter messages still load. A separate
 * definition-only message leaves out resources, icon and notes. Equality and hashing rest on the
 * ID alone, and two transient lists, each locked on itself, collect resources that were added or
 * removed.
 */
package com.syrorio.shelp.common.toolbox;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.swing.Icon;

import org.w3c.dom.Element;

import valriza.message.Message;
import utils.progtools.arrays.ArrayUtils;
import utils.string.HexData;
import utils.swing.images.ImageLoader;
import utils.xml.XML14Util;

public class ToolBoxItem {

    /**
     * Values held in toolBoxItemType; isScriptAction and getIcon test against TYPE_SCRIPT.
     */
    public static final byte TYPE_COMMAND = 0;
    public static final byte TYPE_SCRIPT = 1;
    /**
     * Written first by toMessage; fromMessage reads each later field only when the incoming
     * version is at least the one that introduced it, so a new trailing field needs both a higher
     * value here and a matching gate there.
     */
    private static final int VERSION = 6;
    /**
     * Shared by every instance; each no-argument construction takes the next value, so default IDs
     * run "--0", "--1", "--2" and so on.
     */
    private static int COUNT = 0;
    private byte toolBoxItemType = TYPE_COMMAND;
    private String id;
    private String name;
    private int targetOperatingSystem;
    private String workingDirectory;
    private String commandLine;
    private ArrayList<ToolBoxResource> resources = new ArrayList<ToolBoxResource>();
    /**
     * Null means only return code 0 counts as success in isReturnCodeSuccess.
     */
    private String successReturnCodes = null;
    /**
     * The ID of the interpretter used (e.g. ID of the OS specific installed
     * shell)
     */
    private String scriptInterpretterID;
    /**
     * The external command that launches the interpretter
     */
    private String scriptInterpretterCommand;
    /**
     * The contents of the script
     */
    private String scriptContents;
    /**
     * Combined with a size into the key given to ImageLoader in getIcon.
     */
    private String iconFieldName;
    /**
     * Kept as plain text here, but stored in XML as hex of its UTF-8 bytes.
     */
    private String notes;
    private boolean waitForProcessToFinish = true;
    /**
     * Not part of either serialised form; additions lock on the list itself.
     */
    private final transient ArrayList<ToolBoxResource> recentlyRemovedResources = new ArrayList<ToolBoxResource>();
    private final transient ArrayList<ToolBoxResource> recentlyAddedResources = new ArrayList<ToolBoxResource>();

    public ToolBoxItem() {
	// A placeholder ID; loadFromXML, fromMessage, setID and updateFrom overwrite it.
	id = "--" + (COUNT++);
    }

    @Override
    public boolean equals(Object o) {
	// Items are equal only when both IDs are non-null and equal, so an item with a null ID equals
	// nothing but itself.
	if (o == null) {
	    return false;
	}
	if (o == this) {
	    return true;
	}
	if (o instanceof ToolBoxItem) {
	    ToolBoxItem item = (ToolBoxItem) o;
	    if (item.getID() == null || id == null) {
		return false;
	    } else {
		return item.getID().equals(id);
	    }
	} else {
	    return false;
	}
    }

    @Override
    public int hashCode() {
	// Falls back to identity hashing for a null ID, which matches equals treating such an item as
	// equal only to itself.
	return (id == null) ? System.identityHashCode(this) : id.hashCode();
    }

    public String getID() {
	return id;
    }

    public ArrayList<ToolBoxResource> getResources() {
	// Returns the live list, so caller changes show up in later toMessage and toXML output.
	return resources;
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    public int getTargetOperatingSystem() {
	return targetOperatingSystem;
    }

    public void setTargetOperatingSystem(int targetOperatingSystem) {
	this.targetOperatingSystem = targetOperatingSystem;
    }

    public String getWorkingDirectory() {
	return workingDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) {
	this.workingDirectory = workingDirectory;
    }

    public String getCommandLine() {
	return commandLine;
    }

    public void setCommandLine(String commandLine) {
	this.commandLine = commandLine;
    }

    public Message toMessage() {
	// The field order here must match the reads in fromMessage exactly; resources go as a count
	// followed by one nested message each.
	Message message = new Message();
	message.append(VERSION);
	message.append(id);
	message.append(name);
	message.append(targetOperatingSystem);
	message.append(workingDirectory);
	message.append(commandLine);
	message.append(resources.size());
	for (ToolBoxResource resource : resources) {
	    message.append(resource.toMessage());
	}
	message.append(successReturnCodes);
	message.append(waitForProcessToFinish);
	message.append(toolBoxItemType);
	message.append(scriptInterpretterCommand);
	message.append(scriptContents);
	message.append(scriptInterpretterID);
	message.append(iconFieldName);
	message.append(notes);
	return message;
    }

    public void fromMessage(Message message) {
	int version = 0;
	// When the first element's type code is 0, the message is read as the unversioned layout that
	// starts straight at the ID, so no version int is consumed.
	if (message.getType(0) == 0) {
	    // Old version didn't have a version number
	    version = 0;
	} else {
	    version = message.getNextInt();
	}
	id = message.getNextString();
	name = message.getNextString();
	targetOperatingSystem = message.getNextInt();
	workingDirectory = message.getNextString();
	commandLine = message.getNextString();
	int resourceSize = message.getNextInt();
	// Resources are added to whatever the list already holds.
	for (int i = 0; i < resourceSize; i++) {
	    resources.add(ToolBoxResource.fromMessage(message.getNextMessage()));
	}
	// For example, a version 2 message fills successReturnCodes and waitForProcessToFinish, while
	// type, script fields, icon and notes keep their defaults.
	if (version >= 1) {
	    successReturnCodes = message.getNextString();
	}
	if (version >= 2) {
	    waitForProcessToFinish = message.getNextBoolean();
	}
	if (version >= 3) {
	    toolBoxItemType = message.getNextByte();
	    scriptInterpretterCommand = message.getNextString();
	    scriptContents = message.getNextString();
	}
	if (version >= 4) {
	    scriptInterpretterID = message.getNextString();
	}
	if (version >= 5) {
	    iconFieldName = message.getNextString();
	}
	if (version >= 6) {
	    notes = message.getNextString();
	}
    }

    /**
     * Writes only the child elements; the caller supplies the enclosing element. Null optional
     * fields are omitted, and loadFromXML turns missing elements back into null or the field
     * defaults.
     */
    public void toXML(StringBuffer result, int indent) {
	result.append(XML14Util.getIndent(indent)).append("<ID>").append(XML14Util.escape(id)).append("</ID>\n");
	result.append(XML14Util.getIndent(indent)).append("<Name>").append(XML14Util.escape(name)).append("</Name>\n");
	result.append(XML14Util.getIndent(indent)).append("<TargetOS>").append(targetOperatingSystem).append("</TargetOS>\n");
	if (workingDirectory != null) {
	    result.append(XML14Util.getIndent(indent)).append("<WorkingDirectory>").append(XML14Util.escape(workingDirectory)).append("</WorkingDirectory>\n");
	}
	if (commandLine != null) {
	    result.append(XML14Util.getIndent(indent)).append("<CommandLine>").append(XML14Util.escape(commandLine)).append("</CommandLine>\n");
	}
	if (successReturnCodes != null) {
	    result.append(XML14Util.getIndent(indent)).append("<ReturnCodes>").append(XML14Util.escape(successReturnCodes)).append("</ReturnCodes>\n");
	}
	result.append(XML14Util.getIndent(indent)).append("<WaitForResult>").append(Boolean.toString(waitForProcessToFinish)).append("</WaitForResult>\n");
	result.append(XML14Util.getIndent(indent)).append("<Type>").append(Byte.toString(toolBoxItemType)).append("</Type>\n");
	if (scriptContents != null) {
	    // Script text is hex-encoded through HexData and decoded again by hexStringToString in
	    // loadFromXML.
	    result.append(XML14Util.getIndent(indent)).append("<Script>").append(HexData.stringToHexString(scriptContents)).append("</Script>\n");
	}
	if (scriptInterpretterCommand != null) {
	    result.append(XML14Util.getIndent(indent)).append("<ScriptInterpretter>").append(XML14Util.escape(scriptInterpretterCommand)).append("</ScriptInterpretter>\n");
	}
	if (scriptInterpretterID != null) {
	    result.append(XML14Util.getIndent(indent)).append("<ScriptInterpretterID>").append(XML14Util.escape(scriptInterpretterID)).append("</ScriptInterpretterID>\n");
	}
	if (iconFieldName != null) {
	    result.append(XML14Util.getIndent(indent)).append("<Icon>").append(XML14Util.escape(iconFieldName)).append("</Icon>\n");
	}
	if (notes != null) {
	    result.append(XML14Util.getIndent(indent)).append("<Notes>").append(HexData.byteArrayToHexString(notes.getBytes(StandardCharsets.UTF_8))).append("</Notes>\n");
	}

	// Each resource is wrapped in a Resource element at this indent, and the resource writes its
	// own fields one level deeper.
	for (ToolBoxResource resource : resources) {
	    result.append(XML14Util.getIndent(indent)).append("<Resource>\n");
	    resource.toXML(result, indent);
	    result.append(XML14Util.getIndent(indent)).append("</Resource>\n");
	}

    }

    public static ToolBoxItem loadFromXML(ToolBoxGroup group, Element itemElement) {
	ToolBoxItem item = new ToolBoxItem();
	item.id = XML14Util.getChildText(itemElement, "ID", null);
	item.name = XML14Util.getChildText(itemElement, "Name", null);
	// TargetOS has no default, so a missing or non-numeric value makes parseInt throw.
	item.targetOperatingSystem = Integer.parseInt(XML14Util.getChildText(itemElement, "TargetOS", null));
	item.workingDirectory = XML14Util.getChildText(itemElement, "WorkingDirectory", null);
	item.commandLine = XML14Util.getChildText(itemElement, "CommandLine", null);
	item.successReturnCodes = XML14Util.getChildText(itemElement, "ReturnCodes", null);
	// These defaults match the field initialisers: wait is true and type 0 is TYPE_COMMAND.
	item.waitForProcessToFinish = Boolean.parseBoolean(XML14Util.getChildText(itemElement, "WaitForResult", "true"));
	item.toolBoxItemType = Byte.parseByte(XML14Util.getChildText(itemElement, "Type", "0"));
	item.scriptContents = XML14Util.getChildText(itemElement, "Script", null);
	if (item.scriptContents != null) {
	    item.scriptContents = HexData.hexStringToString(item.scriptContents);
	}
	item.scriptInterpretterCommand = XML14Util.getChildText(itemElement, "ScriptInterpretter", null);
	item.scriptInterpretterID = XML14Util.getChildText(itemElement, "ScriptInterpretterID", null);
	item.iconFieldName = XML14Util.getChildText(itemElement, "Icon", null);
	String notesHex = XML14Util.getChildText(itemElement, "Notes", null);
	if (notesHex == null) {
	    item.notes = null;
	} else {
	    // Reverses toXML: hex becomes UTF-8 bytes, and those bytes become the notes text.
	    item.notes = new String(HexData.hexStringToByteArray(notesHex), StandardCharsets.UTF_8);
	}

	ArrayList<Element> resourceElements = XML14Util.getChildrenByName(itemElement, "Resource");
	for (Element element : resourceElements) {
	    item.resources.add(ToolBoxResource.loadFromXML(element));
	}
	return item;
    }

    /**
     * Returns only the definition of the item (not the resources).
     */
    public Message toDefOnlyMessage() {
	// Carries no version marker, resources, icon or notes; loadDefOnlyFromMessage reads the same
	// fields in this exact order.
	Message m = new Message();
	m.append(id);
	m.append(name);
	m.append(targetOperatingSystem);
	m.append(workingDirectory);
	m.append(commandLine);
	m.append(successReturnCodes);
	m.append(waitForProcessToFinish);
	m.append(toolBoxItemType);
	m.append(scriptInterpretterCommand);
	m.append(scriptContents);
	m.append(scriptInterpretterID);
	return m;
    }

    public static ToolBoxItem loadDefOnlyFromMessage(Message m) {
	// Rewinds the read position so that a message that was already read, or partly read, still
	// parses from its first field.
	m.resetIndex();
	ToolBoxItem item = new ToolBoxItem();
	item.id = m.getNextString();
	item.name = m.getNextString();
	item.targetOperatingSystem = m.getNextInt();
	item.workingDirectory = m.getNextString();
	item.commandLine = m.getNextString();
	item.successReturnCodes = m.getNextString();
	item.waitForProcessToFinish = m.getNextBoolean();
	item.toolBoxItemType = m.getNextByte();
	item.scriptInterpretterCommand = m.getNextString();
	item.scriptContents = m.getNextString();
	item.scriptInterpretterID = m.getNextString();
	return item;
    }

    public void setID(String id) {
	this.id = id;
    }

    public void addToRecentlyRemovedResources(ToolBoxResource resource) {
	synchronized (recentlyRemovedResources) {
	    recentlyRemovedResources.add(resource);
	}
    }

    public ArrayList<ToolBoxResource> getRecentlyRemovedResources() {
	synchronized (recentlyRemovedResources) {
	    return recentlyRemovedResources;
	}
    }

    public void addToRecentlyAddedResources(ToolBoxResource resource) {
	synchronized (recentlyAddedResources) {
	    recentlyAddedResources.add(resource);
	}
    }

    public ArrayList<ToolBoxResource> getRecentlyAddedResources() {
	synchronized (recentlyAddedResources) {
	    return recentlyAddedResources;
	}
    }

    public boolean showOnThisOS(int[] targetOSes) {
	// True when this item's single target OS appears anywhere in the given array.
	return ArrayUtils.contains(targetOSes, targetOperatingSystem);
    }

    public String getSuccessReturnCodes() {
	return successReturnCodes;
    }

    public boolean isReturnCodeSuccess(int returnCode) {
	if (successReturnCodes != null) {
	    // Splits on commas and whitespace, so "0, 3" gives "0", "" and "3". The empty token fails
	    // to parse and is skipped, and a return code of 3 matches. Unparsable entries never match,
	    // and if no entry matches the result is false.
	    String[] success = successReturnCodes.split("[\\,\\s]");
	    for (String code : success) {
		try {
		    int codeInteger = Integer.parseInt(code.trim());
		    if (returnCode == codeInteger) {
			return true;
		    }
		} catch (Throwable t) {
		    // ignore this bad config
		}
	    }
	    return false;
	} else {
	    // assume 0 is the success code
	    return (returnCode == 0);
	}
    }

    public void setSuccessReturnCodes(String successReturnCodes) {
	this.successReturnCodes = successReturnCodes;
    }

    public void updateFrom(ToolBoxItem newItem) {
	// Copies only the ID; every other field keeps its current value.
	id = newItem.id;
    }

    public boolean waitForProcessToFinish() {
	return waitForProcessToFinish;
    }

    public void setType(byte type) {
	toolBoxItemType = type;
    }

    public void setScript(String scriptContents) {
	this.scriptContents = scriptContents;
    }

    public void setScriptInterpretter(String scriptInterpretterCommand, String id) {
	// The command and the interpreter ID are always set together.
	this.scriptInterpretterCommand = scriptInterpretterCommand;
	this.scriptInterpretterID = id;
    }

    public String getScript() {
	return scriptContents;
    }

    public byte getType() {
	return toolBoxItemType;
    }

    public String getBestGuessExtensionForScript() {
	// The extension choice is left to InterpretterOption, using both the command and the ID.
	return InterpretterOption.getBestGuessExtensionFor(scriptInterpretterCommand, scriptInterpretterID);
    }

    public String getScriptInterpretterCommand() {
	return scriptInterpretterCommand;
    }

    public String getScriptInterpretterID() {
	return scriptInterpretterID;
    }

    public boolean isScriptAction() {
	return (toolBoxItemType == TYPE_SCRIPT);
    }

    public boolean isIncludedByFilter(String[] filterText) {
	if (filterText == null) {
	    return true;
	} else {
	    // Only the name is lowercased, not the filter terms, and every non-null term must occur in
	    // it. For the name "Disk Cleanup", {"disk","clean"} matches but {"Disk"} does not.
	    String matchString = name.toLowerCase();

	    for (String filter : filterText) {
		if (filter != null && !matchString.contains(filter)) {
		    return false;
		}
	    }
	    return true;
	}
    }

    public String getIconFieldName() {
	return iconFieldName;
    }

    public void setIconFieldName(String iconFieldName) {
	this.iconFieldName = iconFieldName;
    }

    public Icon getIcon(int nonScaledSize) {
	String iconFieldName = getIconFieldName();
	Icon icon = null;
	if (iconFieldName != null) {
	    try {
		// The ImageLoader key is the path, a comma and the size; on failure or a null result a
		// bundled SVG is chosen by item type.
		icon = ImageLoader.getImageIcon(iconFieldName + "," + nonScaledSize);
	    } catch (Throwable t) {
		t.printStackTrace();
	    }
	}
	if (icon == null) {
	    if (isScriptAction()) {
		return ImageLoader.getImageIcon("images/svg/files-folders/code.svg," + nonScaledSize);
	    } else {
		return ImageLoader.getImageIcon("images/svg/general/spanner-dark.svg," + nonScaledSize);
	    }
	} else {
	    return icon;
	}
    }

    public String getNotes() {
	return notes;
    }

    public void setNotes(String notes) {
	this.notes = notes;
    }

}
