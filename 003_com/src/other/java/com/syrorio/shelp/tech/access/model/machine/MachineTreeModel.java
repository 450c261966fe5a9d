/*
 * Builds the machine tree from a root "all machines" group, built-in filter groups (online, active
 * sessions, offline, favourites), two blank spacer rows and a saved-search heading, with
 * insertSpecialRootGroup keeping these top-level groups in a fixed order. Filters are registered
 * in addFilterProcessors and saved to or loaded from XML, and favourites go through one shared
 * FavouriteMachineFilter. Adding or removing sessions updates the machine and then notifies
 * listeners with a MachineChanges delta. During a batch add of machines, subscription sends on the
 * TechClient are paused and then flushed as one subscribe list, but only if setTechClient has
 * supplied a client.
 */
package com.syrorio.shelp.tech.access.model.machine;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanel;
import com.syrorio.shelp.tech.access.model.machine.filters.ConnectedMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.filters.FavouriteMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.filters.OfflineMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.filters.OnlineMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.filters.TextMachineFilter;
import com.syrorio.shelp.tech.access.model.subgroups.ActiveSessionIconnedMachineGroup;
import com.syrorio.shelp.tech.access.model.subgroups.BlankRowGroup;
import com.syrorio.shelp.tech.access.model.subgroups.HeadingGroup;
import com.syrorio.shelp.tech.access.model.subgroups.IconnedMachineGroup;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

import utils.swing.images.ImageLoader;

public class MachineTreeModel extends AbstractTreeModel<MachineGroup, Machine>
{
	/**
	 * May be null; batch adds then skip pausing and resending subscriptions.
	 */
	protected TechClient client;
	
	/**
	 * Filter result groups created in addFilterProcessors; insertSpecialRootGroup places them
	 * after the root group in the order online, connected, offline, favourites.
	 */
	protected MachineGroup connectedMachinesGroup;
	protected MachineGroup offlineMachinesGroup;
	protected MachineGroup onlineMachinesGroup;	
	protected MachineGroup favouriteMachinesGroup;

	/**
	 * Placed directly after blankRowGroup2 when a saved search is stored or loaded; it is created
	 * once and then reused.
	 */
	private HeadingGroup savedSearchHeading;
	/**
	 * Top-level spacer rows: temporary searches go right after blankRowGroup1, and the
	 * saved-search heading goes right after blankRowGroup2.
	 */
	private BlankRowGroup blankRowGroup1;
	private BlankRowGroup blankRowGroup2;

	/**
	 * Kept in its own field as well as in the filter list, so its state can be saved, loaded and
	 * queried directly.
	 */
	private FavouriteMachineFilter favouriteFilter;

	public MachineTreeModel()
	{
		super();
		// The heading must exist before moveGroupToFinalChild or loadFilterProcessor inserts it
		// into the tree.
		initSaveHeading();
	}
	
	public void setTechClient( TechClient client )
	{
		this.client = client;
	}
	
	@Override
	protected void appendSpecificFilterProcessorXML( StringBuffer xml )
	{
		// Only the favourites filter adds model-specific XML; on load, loadFilterProcessor
		// restores it when the class attribute is FavouritesFilter.
		favouriteFilter.saveToXML( xml );
	}
	
	@Override
	protected void addFilterProcessors()
	{
		connectedMachinesGroup = ActiveSessionIconnedMachineGroup.newIconnedGroup( Language.get("ACTIVE_SESSIONS"), ImageLoader.getImageIcon("images/svg/general/help.svg,16") );
		
		onlineMachinesGroup = IconnedMachineGroup.newIconnedGroup( Language.get("ONLINE_MACHINES"), ImageLoader.getImageIcon("images/svg/technology/screen.svg,16") );
		offlineMachinesGroup = IconnedMachineGroup.newIconnedGroup( Language.get("OFFLINE_MACHINES"), ImageLoader.getImageIconDisabled("images/svg/technology/screen.svg,16") );
		favouriteMachinesGroup = IconnedMachineGroup.newIconnedGroup( Language.get("FAVOURITES"), ImageLoader.getImageIcon("images/svg/general/star.svg,16") );					
		blankRowGroup1 = BlankRowGroup.newBlankRowGroup(); 
		blankRowGroup2 = BlankRowGroup.newBlankRowGroup();					

		// Only the spacer rows are added to the tree here; the filter groups are just handed to
		// their filters.
		treeModel.addChild( null, blankRowGroup1 );
		treeModel.addChild( null, blankRowGroup2 );
				
		// Add built-in filter processors
		synchronized ( filterProcessors )
		{
			// The list is locked while all four filters are added, so other code synchronizing on
			// filterProcessors never sees it half built.
			filterProcessors.add( new OnlineMachineFilter( onlineMachinesGroup ) );
			
			filterProcessors.add( new ConnectedMachineFilter( connectedMachinesGroup ) );
			
			filterProcessors.add( new OfflineMachineFilter( offlineMachinesGroup ) );
			
			favouriteFilter = new FavouriteMachineFilter( favouriteMachinesGroup );
			filterProcessors.add( favouriteFilter );													
		}
	}
	
	private void initSaveHeading()
	{
		if ( savedSearchHeading == null )
		{
			savedSearchHeading = HeadingGroup.newHeadingGroup( Language.get("SAVED_SEARCHES") );
		}
	}
	
	public TechClient getTechClient()
	{
		return client;
	}
	
	@Override
	protected void insertSpecialRootGroup( MachineGroup group )
	{
		// Returning early means a group already at the top level is never inserted a second time.
		if ( containsRootGroup( group ) )
			return;
		
		MachineGroup[] ordering = { rootElementGroup, onlineMachinesGroup, connectedMachinesGroup, offlineMachinesGroup, favouriteMachinesGroup };
		
		if ( group == savedSearchHeading )
		{
			// The saved-search heading always goes directly after the second spacer row.
			treeModel.insertChildAfter( null, group, blankRowGroup2 );
		} 
		else
		{
			boolean added = false;
			MachineGroup lastExistingGroup = rootElementGroup;
			// Walks the ordering from index 1, remembering the last group already present, and
			// inserts the target after it. For example, inserting offlineMachinesGroup when only
			// the root and the connected group are present puts it after the connected group and
			// skips the absent online group. A group not in the ordering is not inserted.
			for ( int i = 1; i < ordering.length && !added; i++ )
			{
				if ( ordering[ i ] == group )
				{
					treeModel.insertChildAfter( null, group, lastExistingGroup );
					added = true;
				}
				else if ( containsRootGroup( ordering[ i ] ) )
				{
					lastExistingGroup = ordering[ i ]; // since it crawls thru multiple groups
				}
			}	
		}
	}

	@Override
	protected MachineGroup initRootGroup()
	{
		return IconnedMachineGroup.newIconnedGroup( Language.get("ALL_MACHINES"), ImageLoader.getImageIcon("images/svg/general/world.svg,16") );
	}

	@Override
	public MachineGroup newGroup(String name)
	{
		return MachineGroup.newGroup( name );
	}

	@Override
	public MachineGroup[] initGroupArray(int size)
	{
		return new MachineGroup[ size ];
	}

	@Override
	public Machine[] initElementArray(int size)
	{
		return new Machine[ size ];
	}
	
	public Image getThumbnailFor( Machine machine )
	{
		// Test mode returns a fixed image without touching machine info.
		if ( AccessPanel.TESTING )
			return AccessPanel.TEST_THUMB;
		
		try
		{
			if ( machine.getMachineInfo() == null )
				return null;
			
			// The decoded image is cached on the machine info, so the JPEG is only decoded while
			// no image is stored.
			Image cached = (Image) machine.getMachineInfo().getSmallScreenImage();
			if ( cached != null )
				return cached;
			
			byte[] jpeg =  machine.getMachineInfo().getSmallScreenJpeg();
			// Missing bytes make this throw, and the catch below returns null. If no reader
			// accepts the bytes, ImageIO.read returns null, which is stored and returned.
			cached = ImageIO.read( new ByteArrayInputStream( jpeg ) );
			machine.getMachineInfo().setSmallScreenImage( cached );
			return cached; 
		}
		catch ( Exception x )
		{
			return null;
		}
	}

	@Override
	public String getXMLRootTag()
	{
		return "AccessModel";
	}

	public MachineGroup getOnlineFilterGroup()
	{
		return onlineMachinesGroup;
	}

	public MachineGroup getOfflineFilterGroup()
	{
		return offlineMachinesGroup;
	}

	@Override
	public void moveGroupToFinalChild( MachineGroup groupToSave )
	{
		// If this is the first group, add the Saved Search header
		insertSpecialRootGroup( savedSearchHeading );
		super.moveGroupToFinalChild(groupToSave);
	}
	
	@Override
	protected void startBatchAddMachines()
	{
		// The superclass starts first, then subscription sends stay paused until
		// endBatchAddMachines.
		super.startBatchAddMachines();
		if ( client != null )
			client.ignoreSubscribeSends( true );
	}

	@Override
	protected void endBatchAddMachines()
	{
		if ( client != null )
		{
			// Sends are re-enabled before the list goes out once, so it covers every machine added
			// in the batch. The superclass runs last, mirroring the start.
			client.ignoreSubscribeSends( false );
			client.sendSubscribeList();
		}
		
		super.endBatchAddMachines();
	}

	@Override
	public void addFilterProcessorGroup( MachineGroup searchResultGroup, boolean temporarySearch )
	{
		// Saved searches are appended to the end of the top level, while temporary ones go right
		// after the first spacer row.
		if ( !temporarySearch )
			treeModel.addChild( null, searchResultGroup );
		else
			treeModel.insertChildAfter( null, searchResultGroup, blankRowGroup1 );
	}

	public void addSessions( AccessSession[] sessions )
	{
		for ( AccessSession session : sessions )
		{
			String machineID = session.getMachine().getMachineID();
			// Sessions whose machine ID is not in the model are skipped.
			Machine m = getElementWithID( machineID );
			if ( m != null )
			{
				m.addActiveSession_ClientOnly( session );

				// TODO: Need to support multiple sessions a the same time?
				Machine.MachineChanges change = new Machine.MachineChanges();
				// Each session sends its own change with a delta of +1, so a MachineGroupStats
				// that adds activeSessionCount rises by one per session.
				change.activeSessionCount = 1;
				change.sessionsAdded = new ArrayList<AccessSession>();
				change.sessionsAdded.add( session );
				// The machine's group is looked up or created from the group part of its name, and
				// listeners are told that only this machine was updated.
				MachineGroup currentGroup = getOrCreateGroup( m.getMachineName().getGroup() );
				notifyMachineChanged( currentGroup, null, null, new Machine[] { m }, change );				
			}
		}
	}

	public void removeSessions(AccessSession[] accessSessions)
	{
		for ( AccessSession session : accessSessions )
		{
			String machineID = session.getMachine().getMachineID();
			Machine m = getElementWithID( machineID );
			if ( m != null )
			{
				m.removeActiveSession_ClientOnly( session );

				// TODO: Need to support multiple sessions as the same time?
				Machine.MachineChanges change = new Machine.MachineChanges();
				// -1 mirrors the +1 in addSessions, so adding and then removing the same session
				// nets to zero.
				change.activeSessionCount = -1;
				change.sessionsRemoved = new ArrayList<AccessSession>();
				change.sessionsRemoved.add( session );
				MachineGroup currentGroup = getOrCreateGroup( m.getMachineName().getGroup() );
				notifyMachineChanged( currentGroup, null, null, new Machine[] { m }, change );
			}
		}
	}

	@Override
	protected void loadFilterProcessor(Element filterProcessor)
	{
		String filterClass = filterProcessor.getAttribute("class");
		// The favourites entry restores state into the existing filter; every other entry becomes
		// a saved text search below the heading.
		if ( filterClass != null && filterClass.equals( "FavouritesFilter" ) )
		{
			favouriteFilter.loadStateFrom( filterProcessor );
		}
		else
		{
			TextMachineFilter filter = new TextMachineFilter( null, null );
			// The filter is built empty and filled from the XML, and the heading is inserted
			// before the search is added.
			filter.fromXML( this, filterProcessor );
			insertSpecialRootGroup( savedSearchHeading );
			addFilterProcessor( filter, filter.getRoot(), false );			
		}
	}

	public boolean isMachineFavourite(Machine machine)
	{
		return favouriteFilter.includes( machine );
	}
	
	public void setMachineFavourite( Machine machine, boolean favourite )
	{
		favouriteFilter.setFavourite( machine, favourite );
		// The filters are run again for this machine so that the favourites group reflects the
		// change right away.
		updateFilterProcessorsFor( machine );
	}
}
