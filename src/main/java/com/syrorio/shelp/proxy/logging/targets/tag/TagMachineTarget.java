/*
 * Describes a log target whose settings are two lists of tag IDs, one to add and one to remove. It
 * is never offered, and its logEvent does nothing. The lists are stored in XML as comma-separated
 * text through join and split, and in a Message as int arrays, read back in the order they are
 * written.
 */
package com.syrorio.shelp.proxy.logging.targets.tag;

import com.syrorio.shelp.common.Language;

import valriza.message.Message;

import org.w3c.dom.Element;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.LocatableAbstractTarget;
import utils.loggingframework.targets.TargetUI;
import utils.xml.XML14Util;

public class TagMachineTarget extends LocatableAbstractTarget
{
	private int	tagIDsToAdd[];
	private int	tagIDsToRemove[];
	
	public String getID()
	{
		return "TagMachineTarget";
	}
	
	@Override
	public String getName()
	{
		return Language.get("TAG_TARGET_NAME");
	}
	
	@Override
	public String getDescription()
	{
		return Language.get("TAG_TARGET_DESC");
	}

	@Override
	public String getTargetSummary()
	{
		return getName();
	}

	/**
	 * This server keeps no tags on machines, so there is nothing to tag: the target is not
	 * offered, and an event that reaches it changes nothing.
	 */
	@Override
	public boolean isAvailableTarget()
	{
		return false;
	}

	@Override
	public void logEvent(LogEvent event)
	{
	}

	/**
	 * The technician app builds the editor itself, with its tag repository.
	 */
	@Override
	public TargetUI getTargetUI()
	{
		return null;
	}

	public void setTagsToManage(int[] tagIDsToAdd, int[] tagIDsToRemove)
	{
		this.tagIDsToAdd = tagIDsToAdd;
		this.tagIDsToRemove = tagIDsToRemove;
	}

	public int[] getTagsToAdd()
	{
		return tagIDsToAdd;
	}

	public int[] getTagIDsToRemove()
	{
		return tagIDsToRemove;
	}

	@Override
	protected void saveToXML(StringBuffer buffer, int indent)
	{
		buffer.append(XML14Util.getIndent(indent)+"<"+getID()+">\n");
		// A null array is written as an empty text node, so after loading it comes back as an
		// empty array rather than null.
		XML14Util.appendTextNode(buffer, indent+1, "TagsToAdd", join(tagIDsToAdd));
		XML14Util.appendTextNode(buffer, indent+1, "TagsToRemove", join(tagIDsToRemove));
		buffer.append(XML14Util.getIndent(indent)+"</"+getID()+">\n");
	}

	@Override
	protected void loadFromXML(Element root)
	{
		tagIDsToAdd = split(XML14Util.getChildText(root, "TagsToAdd", ""));
		tagIDsToRemove = split(XML14Util.getChildText(root, "TagsToRemove", ""));
	}

	/** Tag IDs are stored comma separated, e.g. "5,9". */
	private static String join(int[] ids)
	{
		StringBuilder sb = new StringBuilder();
		// Example: [5, 9] gives "5,9"; a null or empty array gives an empty string.
		for (int i = 0; ids != null && i < ids.length; i++)
			sb.append(i > 0 ? "," : "").append(ids[i]);
		return sb.toString();
	}

	private static int[] split(String s)
	{
		// Blank text, including the default "" for a missing node, yields an empty array.
		// Otherwise each part is trimmed, so " 5 , 9" gives [5, 9], and a part that is not a
		// number throws NumberFormatException.
		if (s.trim().length() == 0) return new int[0];
		String[] parts = s.split(",");
		int[] ids = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			ids[i] = Integer.parseInt(parts[i].trim());
		return ids;
	}

	@Override
	protected void fromMessage(byte version, Message m)
	{
		// Reads in the order toMessage writes after the base fields: the add list, then the remove
		// list.
		tagIDsToAdd=m.getNextIntArray();
		tagIDsToRemove=m.getNextIntArray();
	}

	@Override
	public void toMessage(Message m)
	{
		super.toMessage(m);
		m.append(tagIDsToAdd);
		m.append(tagIDsToRemove);
	}
}
