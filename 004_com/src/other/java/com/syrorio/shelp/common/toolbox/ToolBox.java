/*
 * Keeps a toolbox as an ordered list of its own item groups plus, on the server, references to
 * groups shared from other toolboxes. toMessage sends both to the client, looking up each
 * reference through ServerConfig at send time and skipping any that no longer resolve. fromMessage
 * rebuilds both lists from such a message, and updateFromMessage later renames items using old/new
 * ID pairs that come back from the client. toXML and loadFromXML store the same two lists as
 * ToolBoxGroup and ToolBoxGroupRef elements.
 */
package com.syrorio.shelp.common.toolbox;

import com.syrorio.shelp.proxy.config.ServerConfig;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;

import utils.message.Message;
import utils.xml.XML14Util;

public class ToolBox
{
	// all tool box items are stored in groups
	private ArrayList<ToolBoxGroup>			toolBoxGroups							= new ArrayList<ToolBoxGroup>();

	// these are tool box groups that belong to another tooblox
	// these will not be serialized to the client
	private ArrayList<ToolBoxGroupRef>		importedGroups_serverSideOnly			= new ArrayList<ToolBoxGroupRef>();

	/**
	 * Tries the current time in milliseconds, then adds one on each retry until no own group has
	 * that ID. For example, at time 1000 with an existing group 1000, the next try is at least
	 * 1001. Imported references are not checked for clashes.
	 */
	public long getUniqueNewGroupID()
	{
		boolean existingID = true;
		int offsetID = 0;
		while (existingID)
		{
			existingID = false;
			long id = System.currentTimeMillis() + (offsetID++);
			for (ToolBoxGroup group : toolBoxGroups)
			{
				if (group.getID() == id)
				{
					existingID = true;
					break;
				}
			}
			if (!existingID)
			{
				return id;
			}
		}
		return -1;
	}

	/**
	 * gets all the ToolBoxItems in this ToolBox, [does not include the IDs of the groups]
	 * i.e. sum(group[i].size()) for all the number of groups in this ToolBox
	 */
	public ArrayList<ToolBoxItem> getAllItems()
	{
		// Flattens items in group order, only from the groups in the toolbox's own list.
		ArrayList<ToolBoxItem> result = new ArrayList<ToolBoxItem>();
		Iterator<ToolBoxGroup> groupIterator = getGroupIterator();
		while (groupIterator.hasNext())
		{
			ToolBoxGroup group = groupIterator.next();
			Iterator<ToolBoxItem> toolBoxItems = group.getToolBoxItems();
			while (toolBoxItems.hasNext())
			{
				ToolBoxItem item = toolBoxItems.next();
				result.add(item);
			}
		}
		return result;
	}

	public void addToolBoxGroup(ToolBoxGroup group)
	{
		toolBoxGroups.add(group);
	}

	public boolean removeToolBoxGroup(ToolBoxGroup group)
	{
		return toolBoxGroups.remove(group);
	}

	public Iterator<ToolBoxGroup> getGroupIterator()
	{
		return toolBoxGroups.iterator();
	}
	/**
	 * Returns an iterator over a new list, so removing through it leaves the toolbox unchanged.
	 */
	public Iterator<ToolBoxGroup> getGroupIterator(String[] filterText)
	{
		ArrayList<ToolBoxGroup> subList = new ArrayList<ToolBoxGroup>();
		for (ToolBoxGroup group : toolBoxGroups)
		{
			if (group.isIncludedByFilter(filterText))
				subList.add(group);
		}
		return subList.iterator();
	}

	/**
	 * convert this ToolBox into a message
	 */
	public Message toMessage()
	{
		Message toolboxMessage = new Message();
		// The group count is not known until the references have been looked up, so slot 0 holds a
		// placeholder that is overwritten once the loops finish.
		toolboxMessage.append(0); // total number of groups

		int total = 0;
		for (ToolBoxGroup group : toolBoxGroups)
		{
			// serialize groups we own, or serialize groups that are imported
			// groups that are imported are linked server-side
			toolboxMessage.append(group.toMessage(group.isImported()));
			total++;
		}
		// for all the groups that have been imported: look up the exporter, get the group,
		// and export
		for (ToolBoxGroupRef groupRef : importedGroups_serverSideOnly)
		{
			ToolBoxGroup group = ServerConfig.get().getToolBoxGroupFor(groupRef);
			if (group != null) // the referenced group may no longer exist
			{
				toolboxMessage.append(group.toMessage(true));
				total++;
			}
		}
		// For example, three own groups plus two references of which one is missing gives a total
		// of four.
		toolboxMessage.set(0, total);

		return toolboxMessage;
	}

	/**
	 * Called when the result is communicated back from the client.
	 * 
	 * The message holds pairs of old and new item IDs; every item with an old ID gets the new ID.
	 * 
	 * @param m
	 *            the message with the ID pairs
	 */
	public void updateFromMessage(Message m)
	{
		int length = m.length();
		ArrayList<ToolBoxItem> allItems = getAllItems();
		// Each pass reads two strings, so the loop steps by two. Old IDs that match no item are
		// ignored, and only the first matching item is renamed.
		for (int i = 0; i < length; i += 2)
		{
			String oldID = m.getNextString();
			String newID = m.getNextString();
			for (ToolBoxItem item : allItems)
			{
				if (item.getID().equals(oldID))
				{
					System.out.println("[ToolBox] Mapping IDs " + oldID + " -> " + newID);
					item.setID(newID);
					break;
				}
			}
		}
	}

	/**
	 * Construct this ToolBox from a serialized ToolBox
	 * 
	 * @param m
	 *            The message we received
	 * @param serverSide
	 *            if true, imported groups (groups shared by other people) are stored as
	 *            references to the shared group instead of in this toolbox's own list. This is
	 *            only intended for server-side code.
	 */
	public void fromMessage(Message m, boolean serverSide)
	{
		// Both lists are cleared first, so the message replaces the toolbox contents rather than
		// merging into them.
		toolBoxGroups.clear();
		importedGroups_serverSideOnly.clear();

		int size = m.getNextInt();
		for (int i = 0; i < size; i++)
		{
			// The 0 is only a starting value; the group takes its real data from the nested
			// message.
			ToolBoxGroup group = new ToolBoxGroup(0);

			// load the message
			group.fromMessage(m.getNextMessage());

			// determine where to put it
			if (group.isImported() && serverSide)
			{
				// On the server, imported groups are kept as links to the shared group.
				ToolBoxGroupRef ref = new ToolBoxGroupRef();
				// Only the group ID and the sharing owner are kept, so the group's contents are
				// fetched again whenever toMessage runs.
				ref.groupID = group.getID();
				ref.techUserID = group.getSharedOwnerID();
				importedGroups_serverSideOnly.add(ref);
			}
			else
			{
				// put it in our own list
				toolBoxGroups.add(group);
			}
		}

	}

	@Override
	public String toString()
	{
		return toXML();
	}

	public String toXML()
	{
		StringBuffer result = new StringBuffer();
		result.append("<ToolBox>\n");
		for (ToolBoxGroup group : toolBoxGroups)
		{
			result.append("\t<ToolBoxGroup>\n");
			group.toXML(result, 2);
			result.append("\t</ToolBoxGroup>\n");
		}
		// References are written under their own element name, so loadFromXML can put them back in
		// the separate list.
		for (ToolBoxGroupRef group : importedGroups_serverSideOnly)
		{
			result.append("\t<ToolBoxGroupRef>\n");
			group.toXML(result, 2);
			result.append("\t</ToolBoxGroupRef>\n");
		}
		result.append("</ToolBox>\n");
		return result.toString();
	}

	public static ToolBox loadFromXML(String xml) throws Exception
	{
		ToolBox toolBox = new ToolBox();
		Element rootElement = XML14Util.parseXML(xml);
		// Groups and references are read by element name, so their order in the XML does not
		// matter.
		ArrayList<Element> children = XML14Util.getChildrenByName(rootElement, "ToolBoxGroup");
		for (Element element : children)
		{
			ToolBoxGroup group = ToolBoxGroup.loadFromXML(element);
			toolBox.toolBoxGroups.add(group);
		}

		children = XML14Util.getChildrenByName(rootElement, "ToolBoxGroupRef");
		for (Element element : children)
		{
			ToolBoxGroupRef group = ToolBoxGroupRef.loadFromXML(element);
			toolBox.importedGroups_serverSideOnly.add(group);
		}
		return toolBox;
	}

	public boolean containsGroup(ToolBoxGroup oldGroup)
	{
		return toolBoxGroups.contains(oldGroup);
	}

	/**
	 * scans only the groups in this toolbox's own list, not the imported group references
	 */
	public ToolBoxGroup getGroupByID(long groupID)
	{
		// A negative ID returns null without scanning.
		if (groupID < 0) return null;
		for (ToolBoxGroup group : toolBoxGroups)
		{
			if (groupID == group.getID()) return group;
		}
		return null;
	}

	/**
	 * if such a group exists, remove it
	 */
	public boolean removeImportedGroupIfExists(ToolBoxGroup oldGroup)
	{
		// Matches references by group ID only and removes the first match.
		for (int i = 0; i < importedGroups_serverSideOnly.size(); i++)
		{
			ToolBoxGroupRef group = importedGroups_serverSideOnly.get(i);
			if (group.groupID == oldGroup.getID())
			{
				importedGroups_serverSideOnly.remove(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * gets an item from any group. or null if this id cannot be found in any group
	 */
	public ToolBoxItem getItemByID(String toolToRunID)
	{
		// Builds the flattened list on every call and returns the first item whose ID matches.
		for(ToolBoxItem item : getAllItems())
		{
			if(item.getID().equals(toolToRunID))
				return item;
		}
		return null;
	}
}
