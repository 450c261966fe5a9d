package com.syrorio.shelp.common.toolbox;

import com.syrorio.shelp.proxy.config.ServerConfig;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;

import valriza.message.Message;
import utils.xml.XML14Util;

/**
 * Holds full groups plus references to imported groups. The references are kept only on the server
 * side and are turned back into full groups by toMessage.
 */
public class ToolBox
{
	private final ArrayList< ToolBoxGroup > toolBoxGroups = new ArrayList<>();
	private final ArrayList< ToolBoxGroupRef > importedGroups_serverSideOnly = new ArrayList<>();

	/* get a list of all toolbox items in ALL groups */
	public ArrayList<ToolBoxItem> getAllItems()
	{
		ArrayList<ToolBoxItem> result = new ArrayList<>();

		// Returns a new flat list in group order, then item order, so changing it leaves the
		// groups unchanged.
		Iterator<ToolBoxGroup> groupIterator = getGroupIterator();
		while( groupIterator.hasNext() )
		{
			ToolBoxGroup group = groupIterator.next();
			Iterator<ToolBoxItem> toolBoxItems = group.getToolBoxItems();
			while( toolBoxItems.hasNext() )
			{
				ToolBoxItem item = toolBoxItems.next();
				result.add( item );
			}
		}

		return result;
	}

	public void addToolBoxGroup( ToolBoxGroup group )
	{
		toolBoxGroups.add( group );
	}

	public boolean removeToolBoxGroup( ToolBoxGroup group )
	{
		return toolBoxGroups.remove( group );
	}

	public Iterator<ToolBoxGroup> getGroupIterator()
	{
		return toolBoxGroups.iterator();
	}

	public int getToolBoxGroupCount()
	{
		return toolBoxGroups.size();
	}

	public int getToolCount()
	{
		int count = 0;
		Iterator<ToolBoxGroup> groupIterator = getGroupIterator();
		while( groupIterator.hasNext() )
		{
			ToolBoxGroup group = groupIterator.next();
			count += group.getItemCount();
		}

		return count;
	}

	/**
	 * A group is kept if any of its items matches the filter. The result iterates a snapshot, not
	 * the live list.
	 */
	public Iterator<ToolBoxGroup> getGroupIterator( String[] filterText )
	{
		ArrayList<ToolBoxGroup> subList = new ArrayList<>();
		for( ToolBoxGroup group : toolBoxGroups )
		if ( group.isIncludedByFilter( filterText ) ) subList.add( group );

		return subList.iterator();
	}

	/* create a Message from this object for transmission over the network; the client side holds
	 * no group references, so it needs no registry */
	public Message toMessage()
	{
		return toMessage( null );
	}

	/* create a Message from this object for transmission over the network */
	public Message toMessage(ToolBoxRegistryAPI toolBoxRegistryAPI)
	{
		Message toolboxMessage = new Message();
		// Slot 0 is reserved and overwritten with the real count at the end, because references
		// that fail to resolve are left out. For example, 3 groups plus 2 references, one
		// unresolved, gives a count of 4.
		toolboxMessage.append( 0 ); /* count placeholder */
		int total = 0;

		for ( ToolBoxGroup group : toolBoxGroups )
		{
			toolboxMessage.append( group.toMessage( group.isImported() ) );
			total++;
		}

		for ( ToolBoxGroupRef groupRef : importedGroups_serverSideOnly )
		{
			ToolBoxGroup group = ServerConfig.get().getToolBoxGroupFor(groupRef, toolBoxRegistryAPI);
			if ( group != null )
			{
				toolboxMessage.append( group.toMessage( true ) );
				total++;
			}
		}

		toolboxMessage.set( 0 , total );
		return toolboxMessage;
	}

	/* update this object from a Message from the network */
	public void updateFromMessage( Message m )
	{
		// The message is a flat list of (oldID, newID) string pairs, so the step is 2. Only the
		// first item whose ID matches is renamed, and unknown old IDs are ignored.
		int length = m.length();
		ArrayList<ToolBoxItem> allItems = getAllItems();

		for ( int i = 0 ; i < length ; i += 2 )
		{
			String oldID = m.getNextString();
			String newID = m.getNextString();

			for ( ToolBoxItem item : allItems )
			{
				if ( item.getID().equals( oldID ) )
				{
					System.out.println( "[ToolBox] Mapping IDs " + oldID + " -> " + newID );
					item.setID( newID );
					break;
				}
			}
		}
	}

	/* create an object from a Message from the network */
	public void fromMessage(Message m, boolean serverSide)
	{
		// Replaces all content. On the server side, an imported group is reduced to a reference
		// (group ID and owner ID) and its items are dropped. On the client side it is kept whole.
		toolBoxGroups.clear();
		importedGroups_serverSideOnly.clear();
		int size = m.getNextInt();
		for ( int i = 0 ; i < size ; i++ )
		{
			// The ID 0 is only a placeholder; fromMessage overwrites it.
			ToolBoxGroup group = new ToolBoxGroup(0);
			group.fromMessage(m.getNextMessage());
			if ( group.isImported() && serverSide )
			{
				ToolBoxGroupRef ref = new ToolBoxGroupRef();
				ref.groupID = group.getID();
				ref.techUserID = group.getSharedOwnerID();
				importedGroups_serverSideOnly.add( ref );
			}
			else
			toolBoxGroups.add( group );
		}
	}

	public String toString()
	{
		return toXML();
	}

	public String toXML()
	{
		// Full groups are written before references. loadFromXML selects elements by name, so the
		// order does not affect parsing.
		StringBuffer result = new StringBuffer();
		result.append( "<ToolBox>\n" );

		for ( ToolBoxGroup group : toolBoxGroups )
		{
			result.append( "\t<ToolBoxGroup>\n" );
			group.toXML( result , 2 );
			result.append( "\t</ToolBoxGroup>\n" );
		}

		for ( ToolBoxGroupRef group : importedGroups_serverSideOnly )
		{
			result.append( "\t<ToolBoxGroupRef>\n" );
			group.toXML( result , 2 );
			result.append( "\t</ToolBoxGroupRef>\n" );
		}

		result.append( "</ToolBox>\n" );
		return result.toString();
	}

	/**
	 * Parse errors propagate. A root with neither child element gives an empty toolbox.
	 */
	public static ToolBox loadFromXML(String xml)
		throws Exception
	{
		ToolBox toolBox = new ToolBox();

		Element rootElement = XML14Util.parseXML(xml);

		//
		// Toolbox groups declared in XML.
		//
		ArrayList<Element>children = XML14Util.getChildrenByName(rootElement,"ToolBoxGroup");

		for(Element element:children)
		{
			ToolBoxGroup group = ToolBoxGroup.loadFromXML(element);

			toolBox.toolBoxGroups.add( group );
		}

		//
		// Toolbox group references.
		//
		children = XML14Util.getChildrenByName(rootElement,"ToolBoxGroupRef");

		for(Element element:children)
		{
			ToolBoxGroupRef group = ToolBoxGroupRef.loadFromXML(element);

			toolBox.importedGroups_serverSideOnly.add( group );
		}

		return toolBox;
	}

	/* check whether the ToolBox contains a group */
	public boolean containsGroup( ToolBoxGroup oldGroup )
	{
		return toolBoxGroups.contains( oldGroup );
	}

	public ToolBoxGroup getGroupByID(long groupID)
	{
		// Negative IDs never match any group.
		if ( groupID < 0 ) return null;

		for ( ToolBoxGroup group : toolBoxGroups )
		{
			if ( groupID == group.getID() ) return group;
		}
		return null;
	}

	public boolean removeImportedGroupIfExists(ToolBoxGroup oldGroup)
	{
		for ( int i = 0 ; i < importedGroups_serverSideOnly.size() ; i++ )
		{
			ToolBoxGroupRef group = importedGroups_serverSideOnly.get( i );
			// Matches on the group ID alone and removes at most one reference.
			if ( group.groupID == oldGroup.getID() )
			{
				importedGroups_serverSideOnly.remove( i );
				return true;
			}
		}
		return false;
	}

	/* get the next available unique ID */
	public long getUniqueNewGroupID()
	{
		// Each try takes a fresh clock reading plus an offset that grows by one, so candidates
		// keep moving forward. Only full groups are checked, not imported references.
		boolean exists = true;
		int offset = 0;

		while( exists )
		{
			exists = false;
			long id = System.currentTimeMillis() + offset++;

			for ( ToolBoxGroup group : toolBoxGroups )
			{
				if ( group.getID() == id )
				{
					exists = true;
					break;
				}
			}

			if ( exists == false ) return id;
		}

		/* shouldn't get here! */
		return -1;
	}

	public ToolBoxItem getItemByID(String toolToRunID)
	{
		// Returns the first match in group order, or null when there is none.
		for ( ToolBoxItem item : getAllItems() )
		{
			if ( item.getID().equals( toolToRunID ) )
			{
				return item;
			}
		}
		return null;
	}
}
