/*
 * Lays out the machine tree's root level: an all-machines root, four filter groups (online, active
 * sessions, offline, favourites), two blank separator rows and a saved-search heading. Filter
 * groups are inserted in a fixed order relative to whichever of them are already shown. The filter
 * processors registered in addFilterProcessors fill those groups. Loading XML restores favourites
 * or recreates text searches under the saved-search heading. Adding or removing sessions updates
 * the matching machine and notifies listeners with a one-session delta. Batch adds mute the
 * client's subscribe sends and send a single subscribe list at the end.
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

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

import utils.swing.images.ImageLoader;

public class MachineTreeModel extends AbstractTreeModel<MachineGroup,Machine>
{
	protected TechClient client;

	protected MachineGroup connectedMachinesGroup;
	protected MachineGroup offlineMachinesGroup;
	protected MachineGroup onlineMachinesGroup;
	protected MachineGroup favouriteMachinesGroup;

	/**
	 * Created in the constructor but only put into the tree when a search is saved or loaded.
	 */
	private HeadingGroup savedSearchHeading;
	private BlankRowGroup blankRowGroup1, blankRowGroup2;

	/**
	 * Assigned in addFilterProcessors, so the XML, favourite query and favourite toggle methods
	 * need that to have run first.
	 */
	private FavouriteMachineFilter favouriteFilter;

	public void setTechClient(TechClient client)
	{
		this.client = client;
	}

	@Override
	protected void appendSpecificFilterProcessorXML(StringBuffer xml)
	{
		favouriteFilter.saveToXML(xml);
	}

	@Override
	protected void addFilterProcessors()
	{
		connectedMachinesGroup = ActiveSessionIconnedMachineGroup.newIconnedGroup(Language.get("ACTIVE_SESSIONS"),ImageLoader.getImageIcon("images/svg/general/help.svg,16"));
		onlineMachinesGroup = IconnedMachineGroup.newIconnedGroup(Language.get("ONLINE_MACHINES"),ImageLoader.getImageIcon("images/svg/technology/screen.svg,16"));
		offlineMachinesGroup = IconnedMachineGroup.newIconnedGroup(Language.get("OFFLINE_MACHINES"),ImageLoader.getImageIconDisabled("images/svg/technology/screen.svg,16"));
		favouriteMachinesGroup = IconnedMachineGroup.newIconnedGroup(Language.get("FAVOURITES"),ImageLoader.getImageIcon("images/svg/general/star.svg,16"));

		blankRowGroup1 = BlankRowGroup.newBlankRowGroup();
		blankRowGroup2 = BlankRowGroup.newBlankRowGroup();

		// The two blank rows act as anchors: temporary searches go right after the first, and the
		// saved-search heading goes right after the second.
		treeModel.addChild(null,blankRowGroup1);
		treeModel.addChild(null,blankRowGroup2);		

		// The four filters are added while holding the filterProcessors lock, so other code
		// locking the same list sees all of them or none.
		synchronized(filterProcessors)
		{
			filterProcessors.add(new OnlineMachineFilter(onlineMachinesGroup));
			filterProcessors.add(new ConnectedMachineFilter(connectedMachinesGroup));
			filterProcessors.add(new OfflineMachineFilter(offlineMachinesGroup));
			favouriteFilter = new FavouriteMachineFilter(favouriteMachinesGroup);
			filterProcessors.add(favouriteFilter);
		}
	}

	public MachineTreeModel()
	{
		initSaveHeading();
	}

	private void initSaveHeading()
	{
		if (savedSearchHeading == null)
			savedSearchHeading = HeadingGroup.newHeadingGroup(Language.get("SAVED_SEARCHES"), null);
	}

	public TechClient getTechClient() { return client; }

	@Override
	protected void insertSpecialRootGroup(MachineGroup group)
	{
		// Returning early keeps a group that is already at the root from being inserted twice.
		if (containsRootGroup(group))
			return;

		// The array gives display order; index 0 is the root group, which is the first anchor and
		// is never itself inserted here.
		MachineGroup ordering[] = new MachineGroup[] { rootElementGroup,onlineMachinesGroup,connectedMachinesGroup,offlineMachinesGroup,favouriteMachinesGroup };

		if (group == savedSearchHeading)
			treeModel.insertChildAfter(null,group,blankRowGroup2);
		else
		{
			boolean added = false;
			MachineGroup lastExistingGroup = rootElementGroup;

			// Each earlier group found at the root becomes the anchor, so the group lands right
			// after the nearest preceding one shown. Example: inserting the offline group with
			// only the online group present sets the anchor to online at i=1, skips connected at
			// i=2 and inserts after online at i=3. A group not in the array is not inserted.
			for (int i = 1;i < ordering.length && !added;i++)
			{
				if (ordering[i] == group)
				{
					treeModel.insertChildAfter(null,group,lastExistingGroup);
					added = true;
				}
				else if (containsRootGroup(ordering[i]))
					lastExistingGroup = ordering[i];
			}
		}
	}

	@Override
	protected MachineGroup initRootGroup()
	{			
		return IconnedMachineGroup.newIconnedGroup(Language.get("ALL_MACHINES"),ImageLoader.getImageIcon("images/svg/general/world.svg,16"));
	}

	@Override
	public MachineGroup newGroup(String name)
	{
		return MachineGroup.newGroup(name);
	}

	@Override
	public MachineGroup[] initGroupArray(int size)
	{
		return new MachineGroup[size];
	}

	@Override
	public Machine[] initElementArray(int size)
	{
		return new Machine[size];
	}

	public Image getThumbnailFor(Machine machine)
	{
		if (AccessPanel.TESTING)
			return AccessPanel.TEST_THUMB;

		try
		{
			if (machine.getMachineInfo() == null)
				return null;

			// The decoded image is stored back on the machine info, so the JPEG is decoded only
			// once per successful read.
			Image cached = (Image) machine.getMachineInfo().getSmallScreenImage();
			if (cached != null)
				return cached;

			byte[] jpeg = machine.getMachineInfo().getSmallScreenJpeg();
			// A null JPEG array makes the stream constructor throw, which the catch below turns
			// into a null thumbnail.
			cached = ImageIO.read(new ByteArrayInputStream(jpeg));
			machine.getMachineInfo().setSmallScreenImage(cached);

			return cached;
		}
		catch (Exception x)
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
	public void moveGroupToFinalChild(MachineGroup groupToSave)
	{
		// The heading is ensured first, so a saved search moved to the end always sits below it.
		insertSpecialRootGroup(savedSearchHeading);
		super.moveGroupToFinalChild(groupToSave);
	}

	@Override
	protected void startBatchAddMachines()
	{
		super.startBatchAddMachines();

		if (client != null) // Suppress subscribe messages during batch.
			client.ignoreSubscribeSends(true);
	}

	@Override
	protected void endBatchAddMachines()
	{
		if (client != null)
		{
			// Sends are re-enabled before one subscribe list is sent for the whole batch.
			client.ignoreSubscribeSends(false);
			client.sendSubscribeList();
		}

		super.endBatchAddMachines();
	}

	@Override
	public void addFilterProcessorGroup(MachineGroup searchResultGroup,boolean temporarySearch)
	{
		// Saved searches are appended at the end of the root; temporary ones sit just below the
		// first blank row.
		if (!temporarySearch)
			treeModel.addChild(null,searchResultGroup);
		else
			treeModel.insertChildAfter(null,searchResultGroup,blankRowGroup1);
	}

	public void addSessions(AccessSession[] sessions)
	{
		for (AccessSession session : sessions)
		{
			String machineID = session.getMachine().getMachineID();
			// Sessions whose machine is not in the model are skipped.
			Machine m = getElementWithID(machineID);

			if (m != null)
			{
				m.addActiveSession(session);
				
				Machine.MachineChanges change = new Machine.MachineChanges();
				// Each session sends its own event, so three new sessions on one machine give
				// three notifications of +1 each.
				change.activeSessionCount = 1;

				MachineGroup currentGroup = getOrCreateGroup(m.getMachineName().getGroup());
				notifyMachineChanged(currentGroup,null,null,new Machine[] { m },change);
			}
		}
	}

	public void removeSessions(AccessSession[] accessSessions)
	{
		for (AccessSession session : accessSessions)
		{
			String machineID = session.getMachine().getMachineID();
			Machine m = getElementWithID(machineID);

			if (m != null)
			{
				m.removeActiveSession(session);
				
				Machine.MachineChanges change = new Machine.MachineChanges();
				// The delta mirrors addSessions: each removed session sends a separate -1 change.
				change.activeSessionCount = -1;

				MachineGroup currentGroup = getOrCreateGroup(m.getMachineName().getGroup());
				notifyMachineChanged(currentGroup, null, null, new Machine[] { m }, change);
			}
		}
	}

	@Override
	protected void loadFilterProcessor(Element filterProcessor)
	{
		String filterClass = filterProcessor.getAttribute("class");

		// Any other class value, including a missing attribute, is read as a saved text search.
		if (filterClass != null && filterClass.equals("FavouritesFilter"))
			favouriteFilter.loadStateFrom(filterProcessor);
		else
		{
			TextMachineFilter filter = new TextMachineFilter(null,null);
			filter.fromXML(this,filterProcessor);

			// The heading is inserted before the filter is added as non-temporary, so the restored
			// search group is appended below it.
			insertSpecialRootGroup(savedSearchHeading);
			addFilterProcessor(filter,filter.getRoot(),false);
		}
	}

	public boolean isMachineFavourite(Machine machine)
	{
		return favouriteFilter.includes(machine);
	}

	public void setMachineFavourite(Machine machine,boolean favourite)
	{
		favouriteFilter.setFavourite(machine,favourite);
		// Re-running the filters for this machine moves it into or out of the favourites group
		// right away.
		updateFilterProcessorsFor(machine);
	}

}
