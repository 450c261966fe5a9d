/*
 * Builds and maintains the technician's machine tree. The tree has a root of all machines and
 * fixed filter groups: online, offline, favourites, active sessions split into technician and
 * remote-work subgroups, remote work enabled and disabled, and tags. It also holds two blank
 * spacer rows and headings for saved searches and tool runs. addFilterProcessors creates the
 * groups and pairs most of them with a filter, and setTechClient later prunes the remote-work
 * groups when the client's permissions lack remote work. insertSpecialRootGroup places groups at
 * fixed positions among their siblings. Tag groups are created lazily as machines carrying new tag
 * IDs arrive, and session add and remove calls become change notifications on the machine's group.
 */
package com.syrorio.shelp.tech.access.model.machine;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.metadata.GroupMetadataRepository;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.metadata.MetadataContainer;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.filters.ConnectedMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.filters.FavouriteMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.filters.OfflineMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.filters.OnlineMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.filters.RemoteWorkConnectedMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.filters.RemoteWorkDisabledMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.filters.RemoteWorkEnabledMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.filters.RunToolMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.filters.TagsMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.filters.TextMachineFilter;
import com.syrorio.shelp.tech.access.model.subgroups.ActiveSessionIconnedMachineGroup;
import com.syrorio.shelp.tech.access.model.subgroups.BlankRowGroup;
import com.syrorio.shelp.tech.access.model.subgroups.FilterResultsGroup;
import com.syrorio.shelp.tech.access.model.subgroups.HeadingGroup;
import com.syrorio.shelp.tech.access.model.subgroups.IconnedMachineGroup;
import com.syrorio.shelp.tech.access.model.subgroups.SessionIconnedMachineGroup;
import com.syrorio.shelp.tech.filters.groundable.GroundingModel;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractTextFilter;

import java.util.ArrayList;
import java.util.HashSet;

import org.w3c.dom.Element;

import utils.swing.components.tags.Tag;
import utils.swing.components.tags.TagRepository;
import utils.swing.components.tags.ui.TagIcon;
import utils.swing.images.ImageLoader;

/**
 * Groups are MachineGroup and elements are Machine; the shared filterProcessors list, treeModel
 * and the search fields are used here as they come from AbstractTreeModel.
 */
public class MachineTreeModel extends AbstractTreeModel<MachineGroup, Machine> implements GroundingModel
{
	/**
	 * Stays null until setTechClient, so the batch hooks check it before use.
	 */
	protected TechClient client;

	/**
	 * These group fields are null until addFilterProcessors runs, and setTechClient dereferences
	 * them, so that method must run first.
	 */
	protected MachineGroup offlineMachinesGroup;
	protected MachineGroup onlineMachinesGroup;
	protected MachineGroup favouriteMachinesGroup;

	protected MachineGroup activeSessionsGroup;
	protected MachineGroup connectedMachinesGroup;
	protected MachineGroup remoteWorkConnectedGroup;
	
	/**
	 * Acts only as a parent for the enabled and disabled groups and gets no filter of its own.
	 */
	protected MachineGroup remoteWorkGroup;
	protected MachineGroup remoteWorkEnabledGroup;
	protected MachineGroup remoteWorkDisabledGroup;

	/**
	 * Parent of every per-tag group; isTagGroup and getTagForDescendent compare against this exact
	 * instance.
	 */
	protected MachineGroup tags;

	/**
	 * Positional anchors: the saved-search heading and temporary searches go after blankRowGroup1,
	 * and the tool-run heading goes after blankRowGroup2.
	 */
	private BlankRowGroup blankRowGroup1;
	private BlankRowGroup blankRowGroup2;

	/**
	 * The only filter whose state is written by appendSpecificFilterProcessorXML and read back by
	 * loadFilterProcessor.
	 */
	private FavouriteMachineFilter favouriteFilter;

	/**
	 * Two sets naming the groups of the remote-machine view and of the remote-work view; the root,
	 * tags and both blank rows belong to both.
	 */
	private HashSet<MachineGroup> remoteWorkViewGroups;
	private HashSet<MachineGroup> remoteMachineViewGroups;

	/**
	 * Tag filters are kept apart from filterProcessors so they can be looked up by tag ID; a
	 * filter's cleanup removes it again.
	 */
	private final ArrayList<TagsMachineFilter> tagFilterProcessors= new ArrayList<TagsMachineFilter>();
	private final TagRepository tagRepository= new TagRepository();
	private final GroupMetadataRepository groupMetadataRepository= new GroupMetadataRepository();

	protected MachineGroup toolRunHeading;

	/**
	 * Both headings are only created here, not shown; they enter the tree later through
	 * insertSpecialRootGroup.
	 */
	public MachineTreeModel()
	{
		initSaveHeading();
		initToolHeading();
	}
	
	/**
	 * Without remote-work permission, drops every remote-work group and the technician-session
	 * subgroup. It then filters technician sessions straight onto activeSessionsGroup and flags
	 * that group as technician-only.
	 */
	public void setTechClient(TechClient client)
	{
		this.client = client;

		TechGroupPermissions permissions = client.getPermissions();
		//Instantly trim
		if(!permissions.canRemoteWork())
		{
			//Old remote work groups
			removeFilter(remoteWorkGroup);
			removeFilter(remoteWorkEnabledGroup);
			removeFilter(remoteWorkDisabledGroup);
			removeFilter(remoteWorkConnectedGroup);
			removeFilter(connectedMachinesGroup);

			filterProcessors.add(new ConnectedMachineFilter(activeSessionsGroup));
			activeSessionsGroup.setIsTechnicianSessionsGroup(true);
			activeSessionsGroup.setIsRemoteWorkSessionsGroup(false);
		}
	}

	/**
	 * Walks from the last index down, so that if each removal shrinks the list, the indices still
	 * to be visited stay valid; with three processors it removes indices 2, 1, then 0.
	 */
	public void setTrimmed()
	{
		for (int i = filterProcessors.size()-1; i>=0; i--) 
		{           
			removeFilterProcessor(filterProcessors.get(i));
		}
	}

	@Override
	protected void appendSpecificFilterProcessorXML(StringBuffer xml)
	{
		// Throws if called before addFilterProcessors has created favouriteFilter.
		favouriteFilter.saveToXML(xml);
	}

	@Override
	protected void addFilterProcessors()
	{
		onlineMachinesGroup=IconnedMachineGroup.newIconnedGroup(Language.get("ONLINE_MACHINES"), ImageLoader.getImageIcon(TechnicianIcons.ACCESS_ONLINE));
		offlineMachinesGroup=IconnedMachineGroup.newIconnedGroup(Language.get("OFFLINE_MACHINES"), ImageLoader.getImageIconDisabled(TechnicianIcons.ACCESS_OFFLINE));
		favouriteMachinesGroup=IconnedMachineGroup.newIconnedGroup(Language.get("FAVOURITES"), ImageLoader.getImageIcon(TechnicianIcons.ACCESS_FAVOURITE));
		activeSessionsGroup = ActiveSessionIconnedMachineGroup.newIconnedGroup(Language.get("ACTIVE_SESSIONS"), ImageLoader.getImageIcon(TechnicianIcons.ACCESS_CONNECTED));
		connectedMachinesGroup=SessionIconnedMachineGroup.newSessionIconnedGroup(Language.get("MACHINE_SESSIONS"), ImageLoader.getImageIcon(TechnicianIcons.ACCESS_CONNECTED), false);
		remoteWorkConnectedGroup = SessionIconnedMachineGroup.newSessionIconnedGroup(Language.get("RW_SESSIONS"), ImageLoader.getImageIcon(TechnicianIcons.REMOTE_WORK), true);
		// The three remote-work groups are built with drop support disabled, unlike the other
		// groups.
		remoteWorkGroup = IconnedMachineGroup.newIconnedGroup(Language.get("REMOTE_WORK"), ImageLoader.getImageIcon(TechnicianIcons.REMOTE_WORK), MachineGroup.DropSupport.DISABLED);
		remoteWorkEnabledGroup = IconnedMachineGroup.newIconnedGroup(Language.get("RW_GROUP_ENABLED"), ImageLoader.getImageIcon(TechnicianIcons.REMOTE_WORK), MachineGroup.DropSupport.DISABLED);
		remoteWorkDisabledGroup = IconnedMachineGroup.newIconnedGroup(Language.get("RW_GROUP_DISABLED"), ImageLoader.getImageIconDisabled(TechnicianIcons.REMOTE_WORK), MachineGroup.DropSupport.DISABLED);
		tags=IconnedMachineGroup.newIconnedGroup(Language.get("TAGS"), ImageLoader.getImageIcon(ClientBaseIcons.TAGS));

		// These parent links make insertSpecialRootGroup route these groups under their parent
		// instead of the top level.
		remoteWorkEnabledGroup.setParent(remoteWorkGroup);
		remoteWorkDisabledGroup.setParent(remoteWorkGroup);

		connectedMachinesGroup.setParent(activeSessionsGroup);
		remoteWorkConnectedGroup.setParent(activeSessionsGroup);

		blankRowGroup1 = BlankRowGroup.newBlankRowGroup();
		blankRowGroup2 = BlankRowGroup.newBlankRowGroup();

		// The spacer rows enter the tree at once so that later insertions can use them as anchors.
		treeModel.addChild(null, blankRowGroup1);		
		treeModel.addChild(null, blankRowGroup2);

		remoteWorkViewGroups = new HashSet<MachineGroup>();
		remoteMachineViewGroups = new HashSet<MachineGroup>();

		remoteMachineViewGroups.add(rootElementGroup);
		remoteMachineViewGroups.add(connectedMachinesGroup);
		remoteMachineViewGroups.add(onlineMachinesGroup);
		remoteMachineViewGroups.add(offlineMachinesGroup);
		remoteMachineViewGroups.add(favouriteMachinesGroup);
		remoteMachineViewGroups.add(tags);
		remoteMachineViewGroups.add(blankRowGroup1);
		remoteMachineViewGroups.add(blankRowGroup2);

		remoteWorkViewGroups.add(rootElementGroup);
		remoteWorkViewGroups.add(remoteWorkEnabledGroup);
		remoteWorkViewGroups.add(remoteWorkDisabledGroup);
		remoteWorkViewGroups.add(remoteWorkConnectedGroup);
		remoteWorkViewGroups.add(tags);
		remoteWorkViewGroups.add(blankRowGroup1);
		remoteWorkViewGroups.add(blankRowGroup2);

		// remoteWorkGroup, activeSessionsGroup and tags get no filter here; they only hold child
		// groups unless setTechClient adds one to activeSessionsGroup.
		synchronized(filterProcessors)
		{
			filterProcessors.add(new OnlineMachineFilter(onlineMachinesGroup));
			filterProcessors.add(new ConnectedMachineFilter(connectedMachinesGroup));
			filterProcessors.add(new OfflineMachineFilter(offlineMachinesGroup));
			filterProcessors.add(new RemoteWorkEnabledMachineFilter(remoteWorkEnabledGroup));
			filterProcessors.add(new RemoteWorkDisabledMachineFilter(remoteWorkDisabledGroup));
			filterProcessors.add(new RemoteWorkConnectedMachineFilter(remoteWorkConnectedGroup));
			favouriteFilter = new FavouriteMachineFilter(favouriteMachinesGroup);
			filterProcessors.add(favouriteFilter);	
		}
	}

	public MachineGroup getToolRunHeading()
	{
		// Safe to repeat, because insertSpecialRootGroup returns early when the heading is already
		// a root group.
		insertSpecialRootGroup(toolRunHeading);
		return toolRunHeading;
	}

	private void initToolHeading()
	{
		// The null check means repeat calls keep the first heading.
		if(toolRunHeading == null)
		{
			toolRunHeading = HeadingGroup.newHeadingGroup(Language.get("TOOL_HEADING"), ImageLoader.getImageIcon(TechnicianIcons.SEARCH_SF));
		}
	}

	private void initSaveHeading()
	{
		if(savedSearchHeading == null)
		{
			savedSearchHeading = HeadingGroup.newHeadingGroup(Language.get("SAVED_SEARCHES"), ImageLoader.getImageIcon(TechnicianIcons.SEARCH_SF));
		}
		// Also builds the search filter for searchResultsGroup; this runs from the constructor,
		// before addFilterProcessors.
		searchFilter = initTextFilter(searchResultsGroup);
	}

	/**
	 * After the base removal, hides the tool-run heading once no RunToolMachineFilter remains. It
	 * hides the saved-search heading only when neither a TextMachineFilter nor a
	 * RunToolMachineFilter remains, since the loop returns at the first one found.
	 */
	@Override
	public void removeFilter(MachineGroup filterGroup)
	{
		super.removeFilter(filterGroup);

		if(!filterProcessors.stream().anyMatch( filter -> filter instanceof RunToolMachineFilter))
		{
			removeGroup(toolRunHeading);		
		}

		for(TreeNodeFilterProcessor processor : filterProcessors)
		{
			if(processor instanceof TextMachineFilter)
			{
				return;
			}
			else if(processor instanceof RunToolMachineFilter)
			{
				return;
			}
		}
		removeGroup(savedSearchHeading);
	}
	
	/**
	 * Routes a group by its parent. Top-level groups are skipped if already present; the two
	 * headings go after their blank rows, and any other group is placed by orderList. Groups under
	 * remoteWorkGroup, activeSessionsGroup or tags go into those parents, and a group with any
	 * other parent is left out.
	 */
	@Override
	protected void insertSpecialRootGroup(MachineGroup root)
	{
		if(root.getParent() == null)
		{
			if(containsRootGroup(root))
			{
				return;
			}
			ArrayList<MachineGroup> orderList = new ArrayList<MachineGroup>();
			orderList.add(rootElementGroup);
			orderList.add(onlineMachinesGroup);
			orderList.add(offlineMachinesGroup);
			orderList.add(activeSessionsGroup);
			orderList.add(remoteWorkGroup);
			orderList.add(favouriteMachinesGroup);
			orderList.add(tags);	
			
			orderList.add(blankRowGroup1);
			if(root == savedSearchHeading)
			{
				treeModel.insertChildAfter(null, root, blankRowGroup1);
			}
			else if(root == toolRunHeading)
			{
				treeModel.insertChildAfter(null, root, blankRowGroup2);
			}
			else
			{
				// blankRowGroup2 and the headings are not in orderList, so a top-level group
				// missing from it is not inserted at all.
				insertSpecialGroupInOrder(null, root, orderList.toArray(new MachineGroup[0]));
			}
			
		}
		else if(root.getParent() == remoteWorkGroup)
		{
			if(!containsChildGroup(remoteWorkGroup, root))
			{
				MachineGroup[] ordering = new MachineGroup[]{
						remoteWorkEnabledGroup,
						remoteWorkDisabledGroup};
						insertSpecialGroupInOrder(remoteWorkGroup, root, ordering);
			}
		}
		else if(root.getParent() == activeSessionsGroup)
		{
			if(!containsChildGroup(activeSessionsGroup, root))
			{
				MachineGroup[] ordering = new MachineGroup[]{
						connectedMachinesGroup,
						remoteWorkConnectedGroup};
						insertSpecialGroupInOrder(activeSessionsGroup, root, ordering);
			}
		}
		else if(root.getParent() == tags)
		{
			if(!containsChildGroup(tags, root))
			{
				// Tag groups are simply appended, so they appear in the order their tags were
				// first seen.
				treeModel.addChild(tags, root);
			}
		}
	}

	/**
	 * Only additions to the available branch can create tag groups, and this happens before the
	 * base adds the machines, so new tag filters are already registered.
	 */
	@Override
	protected Machine[] addElements(MachineGroup parent, Machine[] machines, boolean isInAvailableBranch)
	{
		if(isInAvailableBranch)
		{
			ensureTagFilterProcessorsExist(machines);
		}

		return super.addElements(parent, machines, isInAvailableBranch);
	}

	/**
	 * Gathers distinct tag IDs across all machines and adds a filter only for IDs that have no
	 * filter yet and that the repository resolves. For machines tagged {3,5} and {5}, the set is
	 * {3,5}; if 3 already has a filter, only 5 is looked up.
	 */
	private void ensureTagFilterProcessorsExist(Machine[] machines)
	{
		HashSet<Integer> allTags = new HashSet<Integer>();
		for(Machine m : machines)
		{
			if(m.getMachineInfo().hasTags())
			{
				for(int tagID : m.getMachineInfo().getTagUUIDs())
				{
					allTags.add(tagID);
				}
			}
		}

		for(int newTagID : allTags)
		{
			boolean found = false;
			synchronized(tagFilterProcessors)
			{
				for(TagsMachineFilter filter : tagFilterProcessors)
				{
					if(filter.getTag().getTagUUID() == newTagID)
					{
						found = true;
						break;
					}
				}
			}

			if(!found)
			{
				Tag tagByID = tagRepository.getTagByUUID(newTagID);
				if(tagByID != null)
				{
					addNewTagFilterProcessor(tagByID);
				}
			}
		}
	}

	private void addNewTagFilterProcessor(Tag newTag)
	{
		// A 14-pixel icon in the tag's colour; the group is named after the tag.
		TagIcon icon = new TagIcon(newTag.getColor(), 14);
		MachineGroup tagGroup = IconnedMachineGroup.newIconnedGroup(newTag.getTagName(), icon);
		tagGroup.setParent(tags);
		// The cleanup override keeps tagFilterProcessors in step, so a removed tag's filter is no
		// longer matched by ID.
		TagsMachineFilter filter = new TagsMachineFilter(tagGroup, newTag)
		{
			@Override
			public void cleanup()
			{
				super.cleanup();
				synchronized(tagFilterProcessors)
				{
					tagFilterProcessors.remove(this);
				}
			}
		};
		tagFilterProcessors.add(filter);
		filterProcessors.add(filter);
	}

	/**
	 * Inserts the special root into the specified location of the ordered list
	 * @param parentGroup the group to insert into, or null for the top level
	 * @param root the special root to insert
	 * @param ordering the order in which the group should be in
	 */
	private void insertSpecialGroupInOrder(MachineGroup parentGroup, MachineGroup root, MachineGroup[] ordering)
	{
		if(getChildGroupCount(parentGroup)==0)
		{
			treeModel.addChild(parentGroup, root);
		}
		else
		{
			boolean added = false;
			if(root == ordering[0])
			{
				treeModel.insertChildAfter(parentGroup, root,null);
			}
			else
			{
				// The anchor starts at ordering[0] without checking that it is present in the
				// parent.
				MachineGroup lastExistingGroup = ordering[0];
				for(int i=1; i<ordering.length && !added;i++)
				{
					if(ordering[i] == root)
					{
						treeModel.insertChildAfter(parentGroup, root,lastExistingGroup);
						added = true;
					}
					else 
					{
						if(containsChildGroup(parentGroup, ordering[i]))
						{
							lastExistingGroup = ordering[i];
						}
					}
				}
			}
		}
	}
	
	@Override
	protected MachineGroup initRootGroup()
	{
		return IconnedMachineGroup.newIconnedGroup(Language.get("ALL_MACHINES"), ImageLoader.getImageIcon(TechnicianIcons.ACCESS_AVAILABLE));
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

	/**
	 * Name of the root element used for this model's XML.
	 */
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

	/**
	 * Subscribe messages are suppressed while a batch of machines is added, so the client does not
	 * send one per machine.
	 */
	@Override
	protected void startBatchAddMachines()
	{
		super.startBatchAddMachines();

		if(client!=null)
			client.ignoreSubscribeSends(true);
	}

	/**
	 * Re-enables sending and sends the full subscribe list once before the base finishes the
	 * batch.
	 */
	@Override
	protected void endBatchAddMachines()
	{
		if(client!=null)
		{
			client.ignoreSubscribeSends(false);
			client.sendSubscribeList();
		}

		super.endBatchAddMachines();
	}

	@Override
	public void addFilterProcessorGroup(MachineGroup searchResultGroup, boolean temporarySearch)
	{
		// Permanent searches are added under their parent; temporary ones go just after
		// blankRowGroup1.
		if(!temporarySearch)
			treeModel.addChild(searchResultGroup.getParent(), searchResultGroup,false,true);
		else
			treeModel.insertChildAfter(searchResultGroup.getParent(), searchResultGroup, blankRowGroup1);
	}

	/**
	 * Sessions for machines not in the model are skipped. Each session links to its machine and
	 * triggers its own notification with a +1 in either the remote-work or the technician count.
	 */
	public void addSessions(AccessSession[] sessions)
	{
		for(AccessSession session : sessions)
		{
			String machineID = session.getMachine().getMachineID();

			Machine m = getElementWithID(machineID);

			if(m!=null)
			{
				m.addActiveSession_ClientOnly(session);
				session.setRemoteDevice(m);
				Machine.MachineChanges change = new Machine.MachineChanges();
				if(session.isRemoteWorkSession())
				{
					change.remoteWorkSessionCount = 1;
				}
				else
				{
					change.technicianSessionCount = 1;
				}
				change.sessionsAdded = new ArrayList<AccessSession>();
				change.sessionsAdded.add(session);
				// The machine's group is found from its name's group path and is created if
				// absent.
				MachineGroup currentGroup = getOrCreateGroup(m.getMachineName().getGroup());

				notifyMachineChanged(currentGroup, null, null, new Machine[]{m}, change);
			}
		}
	}

	public void removeSessions(AccessSession[] accessSessions)
	{
		for(AccessSession session : accessSessions)
		{
			String machineID = session.getMachine().getMachineID();

			Machine m = getElementWithID(machineID);
			if(m!=null)
			{
				// Notifies only when the machine really held the session, so a repeated removal
				// cannot drive the counts below the true value.
				if(m.removeActiveSession_ClientOnly(session))
				{
					Machine.MachineChanges change = new Machine.MachineChanges();
					if(session.isRemoteWorkSession())
					{
						change.remoteWorkSessionCount = -1;
					}
					else
					{
						change.technicianSessionCount = -1;
					}
					change.sessionsRemoved = new ArrayList<AccessSession>();
					change.sessionsRemoved.add(session);

					MachineGroup currentGroup = getOrCreateGroup(m.getMachineName().getGroup());
					notifyMachineChanged(currentGroup, null, null, new Machine[]{m}, change);
				}
			}
		}
	}

	public String[] getFavouriteMachineIDs()
	{
		return favouriteFilter.getFavouriteMachineIDs();
	}

	@Override
	protected void loadFilterProcessor(Element filterProcessor)
	{
		String filterClass = filterProcessor.getAttribute("class");
		// A "FavouritesFilter" element restores favourites. Any other element is loaded as a saved
		// text search: its root is placed under the saved-search heading and it is registered as
		// non-temporary.
		if(filterClass != null && filterClass.equals("FavouritesFilter"))
		{
			favouriteFilter.loadStateFrom(filterProcessor);
		}
		else
		{
			insertSpecialRootGroup(savedSearchHeading);
			TextMachineFilter filter = new TextMachineFilter(this, null);
			filter.fromXML(this, filterProcessor);
			filter.getRoot().setParent(savedSearchHeading);
			addFilterProcessor(filter, filter.getRoot(), false);
		}
	}

	@Override
	public void updateMachine(Machine machine)
	{
		// Tag groups are ensured first so that a newly tagged machine can be filtered into them by
		// the base update.
		ensureTagFilterProcessorsExist(new Machine[]{machine});
		super.updateMachine(machine);
	}

	public boolean isMachineFavourite(Machine machine)
	{
		return favouriteFilter.includes(machine);
	}

	public void setMachineFavourite(Machine machine, boolean favourite)
	{
		favouriteFilter.setFavourite(machine, favourite);
		// Re-runs the filters for this machine so the favourites group reflects the change at
		// once.
		updateFilterProcessorsFor(machine);
	}

	public MachineGroup getActiveSessionsGroup()
	{
		return activeSessionsGroup;
	}

	@Override
	public TagRepository getTagRepository()
	{
		return tagRepository;
	}

	public void groupMetadataSet(String[] path, MetadataContainer metadata)
	{
		groupMetadataRepository.setMetadataByPath(path, metadata, true);
	}

	public GroupMetadataRepository getGroupMetadataRepository()
	{
		return groupMetadataRepository;
	}

	/**
	 * Climbs the ancestors until it reaches a group whose parent is tags, then returns the tag of
	 * the filter rooted there. A group nested anywhere under a tag group yields that tag, and any
	 * other group yields null.
	 */
	public Tag getTagForDescendent(MachineGroup targetGroup)
	{
		while(targetGroup!=null)
		{
			if(targetGroup.getParent() == tags)
			{
				for(TagsMachineFilter filter : tagFilterProcessors)
				{
					if(filter.getRoot() == targetGroup)
						return filter.getTag();
				}
			}

			targetGroup = targetGroup.getParent();
		}

		return null;
	}

	public boolean isTagGroup(MachineGroup group)
	{
		return group == tags;
	}

	@Override
	public MachineGroup createFilterResultsGroup(String groupName)
	{
		return FilterResultsGroup.newResultsGroup(groupName, false);
	}
	
	@Override
	public AbstractTextFilter<MachineGroup, Machine> initTextFilter(MachineGroup group)
	{
		return new TextMachineFilter(this,group);
	}
}
