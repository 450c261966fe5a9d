package com.syrorio.shelp.proxy.types.filters;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.TreeElement;
import com.syrorio.shelp.tech.utils.filters.simplemachinemodel.MachineGroupNode;
import com.syrorio.shelp.tech.utils.filters.simplemachinemodel.MachineNode;
import com.syrorio.shelp.tech.utils.filters.simplemachinemodel.SimpleMachineNode;
import com.syrorio.shelp.tech.utils.filters.simplemachinemodel.SimpleMachineNodeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.Element;

import utils.message.Message;
import utils.xml.XML14Util;

/**
 * Holds an include (true), exclude (false) or unset (null) state per machine group and machine. It
 * listens to its own nodes so the include/exclude counters and the machine-ID index follow changes
 * to the tree.
 */
public class SimpleMachineFilter implements SimpleMachineNodeListener{

	private final MachineGroupNode filterStateGroupTree;
	/**
	 * Filled and emptied only through nodeAdded and nodeRemoved. Entries are keyed by machine ID,
	 * so a second node with the same ID replaces the earlier entry. Being transient, the map is
	 * left out of Java serialization.
	 */
	private transient HashMap<String,MachineNode> machineIDToMachineNode=new HashMap<String,MachineNode>();
	
	/**
	 * These are counts of nodes whose state is true or false. Unset nodes are never counted. The
	 * listener callbacks are the only place the counts change.
	 */
	private int totalIncludes=0;
	private int totalExcludes=0;
	
	public SimpleMachineFilter(){
		// This filter is passed to the root node as its listener so the counters and the index are
		// updated.
		filterStateGroupTree=new MachineGroupNode(this,"ROOT");
	}
	public SimpleMachineFilter(Message m){
		// The tree is rebuilt from the nested message that toMessage produces.
		filterStateGroupTree=new MachineGroupNode(this,m);
	}
	
	public static String getRootTag(){
		return "SimpleMachineFilter";
	}
	
	/**
	 * Use with care - getting this group tree and modifying can cause significant data issues
	 * @return the root node
	 */
	public  MachineGroupNode getGroupTree(){
		return filterStateGroupTree;
	}
	
	/**
	 * grounds this group tree with the given machine model
	 * @param model
	 */
	public void groundWith(MachineTreeModel model){
		filterStateGroupTree.groundWith(model);
	}
	
	
	/**
	 * Saves this filter tree (and the current state of all nodes) 
	 * @param buffer
	 * @param indentationTabs
	 */
	public void saveToXML(StringBuffer buffer,int indentationTabs){
		
		// With no children and no root state, nothing is written at all, not even the root tag.
		if (filterStateGroupTree.getChildCount()==0 && filterStateGroupTree.getState()==null){
			return;
		}
		
		buffer.append(XML14Util.getIndent(indentationTabs)).append("<"+getRootTag()+">\n");
		
			
		// Groups are written before machines at every level.
		buffer.append(XML14Util.getIndent(indentationTabs+1)).append("<Groups");
		if (filterStateGroupTree.getState()!=null){
			buffer.append(" state=\""+filterStateGroupTree.getState()+"\"");
		}
		buffer.append(">\n");
		for (MachineGroupNode group:filterStateGroupTree.getGroups()){
			appendToXML(buffer, indentationTabs+2, group);
		}
		for (MachineNode machine:filterStateGroupTree.getMachines()){
			appendToXML(buffer, indentationTabs+2, machine);
		}
		buffer.append(XML14Util.getIndent(indentationTabs+1)).append("</Groups>\n");
	
	
		buffer.append(XML14Util.getIndent(indentationTabs)).append("</"+getRootTag()+">\n");
	}
	
	/**
	 * Writes the tag at indentationTabs+1 and recurses with indentationTabs+2. From saveToXML at
	 * indent 0, a top-level group sits at 3 tabs and its children at 5.
	 */
	private void appendToXML(StringBuffer buffer,int indentationTabs,SimpleMachineNode filter){
		if (filter instanceof MachineGroupNode){
			MachineGroupNode machineFilter=(MachineGroupNode)filter;
			buffer.append(XML14Util.getIndent(indentationTabs+1)).append("<Group name=\""+escapeAttribute(machineFilter.groupName)+"\"");
			// A null state is omitted, so the node loads back with no state.
			if (machineFilter.getState()!=null){
				// Written as "true" or "false", which loadGroupFromXML reads back with
				// Boolean.parseBoolean.
				buffer.append(" state=\""+machineFilter.getState()+"\"");
			}
			buffer.append(">\n");
			for (MachineGroupNode subGroupFilter:machineFilter.getGroups()){
				appendToXML(buffer, indentationTabs+2, subGroupFilter);
			}
			for (MachineNode machineFilter2:machineFilter.getMachines()){
				appendToXML(buffer, indentationTabs+2, machineFilter2);
			}
			buffer.append(XML14Util.getIndent(indentationTabs+1)).append("</Group>\n");
		}else if (filter instanceof MachineNode){	
			MachineNode machineFilter=(MachineNode)filter;
			buffer.append(XML14Util.getIndent(indentationTabs+1)).append("<Machine id=\""+escapeAttribute(machineFilter.machineID)+"\"");
			if (machineFilter.getState()!=null){
				buffer.append(" state=\""+machineFilter.getState()+"\"");
			}
			buffer.append("/>\n");
		}
	}
	
	// escapes characters that would break an XML attribute value
	private static String escapeAttribute(String value){
		if (value==null){
			return null;
		}
		// "&" is replaced first so the ampersands added by the later entities are not escaped
		// twice.
		return value.replace("&","&amp;").replace("\"","&quot;").replace("<","&lt;").replace(">","&gt;");
	}
	
	private void loadGroupFromXML(Element groupElement,MachineGroupNode result){
		
		// DOM getAttribute gives an empty string for a missing attribute, so only a non-empty
		// value sets a state.
		String state=groupElement.getAttribute("state");
		if (state!=null && state.length()>0){
			// Any value other than "true" (in any case) becomes false, which means exclude.
			result.setState(Boolean.parseBoolean(state));
		}
		
		ArrayList<Element> groupsList=XML14Util.getChildrenByName(groupElement, "Group");
		for(Element aGroupsList:groupsList){
			MachineGroupNode node=new MachineGroupNode(this, aGroupsList.getAttribute("name"));
			loadGroupFromXML(aGroupsList,node);
			result.addChild(node);
		}
		ArrayList<Element> machinesList=XML14Util.getChildrenByName(groupElement,"Machine");
		for (Element aMachine:machinesList){
			result.addChild(loadMachineFromXML(aMachine));
		}
	}
	
	private MachineNode loadMachineFromXML(Element machineElement){
		// Only the id is stored in XML, so a machine node loaded here has no name.
		MachineNode node=new MachineNode(this, null, machineElement.getAttribute("id"));
		String state=machineElement.getAttribute("state");
		if (state!=null && state.length()>0){
			node.setState(Boolean.parseBoolean(state));
		}
		return node;
	}
	
	/**
	 * loads the given XML element ($XXXFilter) into this filter
	 * @param childElement
	 */
	public void loadFromXML(Element childElement){
		// "Groups" is the wrapper that saveToXML writes. Its children are added to the current
		// root, and nothing is cleared first.
		final Element includeRoot=XML14Util.getChildByName(childElement, "Groups");
		if (includeRoot!=null){
			loadGroupFromXML(includeRoot,filterStateGroupTree);
		}
	}
	
	public static Message toMessage(SimpleMachineFilter filters){
		Message m=new Message();
		m.append(filters.filterStateGroupTree.toMessage());
		return m;
	}
	
	/**
	 * A null message gives a null filter, not an empty one.
	 */
	public static SimpleMachineFilter fromMessage(Message m){
		if (m==null){
			return null;
		}
		return new SimpleMachineFilter(m.getNextMessage());
	}
	
	
	/************************************
	 * stuff to use when filters have been created
	 ************************************/
		
	public boolean containsAnyIncludes(){
		// Depends on the counters, which only move through the listener callbacks.
		return totalIncludes>0;
	}
	
	/**
	 * The machine's own state, looked up by ID, takes priority. Otherwise, when checkParents is
	 * set, the nearest group state along its group path is used. Null means no state applies.
	 */
	public Boolean getStateFor(Machine machine,boolean checkParents){
		
		// does it have a definined state - if so return it
		MachineNode node=machineIDToMachineNode.get(machine.getID());
		if (node!=null && node.getState()!=null){
			return node.getState();
		}
		
		// otherwise look back up the group tree
		if (checkParents){
			String[] path=machine.getName().getGroup();
			return filterStateGroupTree.getMostRecentStateForPath(path);
		}else{
			return null;
		}
	}
	
	public Boolean getStateFor(TreeElement element,boolean checkParents){
		if (element instanceof Machine){
			return getStateFor((Machine)element, checkParents);
		}else{
			// Any element that is not a Machine is cast to MachineGroup, so other TreeElement
			// types throw ClassCastException.
			return getStateFor((MachineGroup)element, checkParents);
		}
	}
	
	public Boolean getStateFor(MachineGroup machine,boolean checkParents){
		String[] path = getPathToRootFor(machine);
		return getStateFor(path, checkParents);
	}
	
	/**
	 * With checkParents, the nearest defined state along the path is returned. Without it, only
	 * the node at exactly this path counts, and null is returned when there is no such node.
	 */
	public Boolean getStateFor(String[] groupPath,boolean checkParents){
		
		if (checkParents){
			return filterStateGroupTree.getMostRecentStateForPath(groupPath);
		}else{
			
			// looks for a node for this path - if there is none, there is no state
			final MachineGroupNode node=filterStateGroupTree.getMachineGroupNodeFor(groupPath);
			if (node==null){
				return null;
			}
			
			return node.getState();
			
		}
	}
	
	/**
	 * sets the root state for the given machine or group
	 * @param m the machine
	 * @param state the state (if null, this means remove any state)
	 */
	public void set(Machine m,Boolean state){
		
		String[] groupPath=m.getMachineName().getGroup();
		
		// builds the parent group node (up the tree from the machine)
		MachineGroupNode parentNode = filterStateGroupTree.createPath(groupPath);

		// gets the machine node from the parent
		MachineNode machineNode = parentNode.createMachineFor(m.getMachineName().getName(), m.getMachineID());
		machineNode.setState(state);
	}
	
	
	/**
	 * Index 0, the root group, is skipped. A path of [root, A, B] gives {"A","B"}, and the root
	 * itself gives an empty array.
	 */
	public static String[] getPathToRootFor(MachineGroup group){
		ArrayList<String> pathToRoot=new ArrayList<String>();
		final MachineGroup[] machineGroupPath = group.getPathToRoot();
		for (int i=1;i<machineGroupPath.length;i++){
			pathToRoot.add(machineGroupPath[i].groupName);
		}
		return pathToRoot.toArray(new String[]{});
	}
	
	/**
	 * sets the root state for the given machine or group
	 * @param group the group
	 * @param state the state (if null, this means remove any state)
	 */
	public void set(MachineGroup group,Boolean state){
		
		String[] path=getPathToRootFor(group);
		
		// builds the group node path down from the root
		MachineGroupNode parentNode = filterStateGroupTree.createPath(path);

		parentNode.setState(state);
	}
	
	/**
	 * sets the root state for the given machine or group
	 * @param groupPath the group path
	 * @param state the state (if null, this means remove any state)
	 */
	public void set(String[] groupPath,Boolean state){
		// builds the group node path down from the root
		MachineGroupNode parentNode = filterStateGroupTree.createPath(groupPath);
		parentNode.setState(state);
	}
	
	
	private MachineGroupNode getMatching(ArrayList<MachineGroupNode> groups,MachineGroup group){
		for (MachineGroupNode node:groups){
			if (node.groupName.equals(group.groupName)){
				return node;
			}
		}
		return null;
	}
	
	/**
	 * sets the root state for the given machine or group
	 * @param element the machine or group
	 * @param state the state (if null, this means remove any state)
	 */
	public void set(TreeElement element,Boolean state){
		// Elements that are neither groups nor machines are ignored.
		if (element instanceof MachineGroup){
			set((MachineGroup)element,state);
		}else if (element instanceof Machine){
			set((Machine)element,state);
		}
	}
	
	@Override
	public void nodeAdded(SimpleMachineNode group) {
		// An added node with a null state changes no counter.
		if (group.getState()!=null){
			if (group.getState()){
				totalIncludes++;
			}else{
				totalExcludes++;
			}
		}
		if (group instanceof MachineNode){
			MachineNode machineNode=(MachineNode)group;
			machineIDToMachineNode.put(machineNode.machineID, machineNode);
		}
		
	}
	
	
	@Override
	public void stateChanged(SimpleMachineNode simpleMachineNode, Boolean old, Boolean state) {
		// This compares Boolean references. If equal values arrive as distinct objects, the
		// decrement and increment below cancel, so the counts stay correct. For example, true to
		// false gives includes -1 and excludes +1.
		if (old==state){
			return;
		}
		if (old!=null){
			if (old){
				totalIncludes--;
			}else{
				totalExcludes--;
			}
		}
		if (state!=null){
			if (state){
				totalIncludes++;
			}else{
				totalExcludes++;
			}
		}
		
	}
	@Override
	public void nodeRemoved(SimpleMachineNode group) {
		// Reverses nodeAdded using the node's state at the time of removal.
		if (group.getState()!=null){
			if (group.getState()){
				totalIncludes--;
			}else{
				totalExcludes--;
			}
		}
		if (group instanceof MachineNode){
			machineIDToMachineNode.remove(((MachineNode)group).machineID);
		}
		
	}
	
	public int getTotalIncludes() {
		return totalIncludes;
	}
	
	public int getTotalExcludes() {
		return totalExcludes;
	}
	
	public boolean isEmpty(){
		// Only nodes with a state are counted, so a tree that has nodes but no states still
		// reports empty.
		return (totalIncludes+totalExcludes==0);
	}
	
	
	public SimpleNodeIterator getNodeIterator(){
		return new SimpleNodeIterator(filterStateGroupTree);
	}
	
	/**
	 * Breadth-first walk, since remove() takes the head and add() appends to the tail. It yields
	 * every machine node and every group whose state is not null, including the root. hasNext()
	 * advances the walk, so each next() must follow exactly one hasNext().
	 */
	public class SimpleNodeIterator implements Iterator<SimpleMachineNode>{

		private SimpleMachineNode next;
		private LinkedList<SimpleMachineNode> stack=new LinkedList<SimpleMachineNode>();
		private int index=0;
		public SimpleNodeIterator(MachineGroupNode parent){
			stack.add(parent);
		}
		
		@Override
		public boolean hasNext() {
			
			next=null;
			while (stack.size()>0){
				next=stack.remove();
				if (next instanceof MachineNode){
					// it's a machine - automatically acceptable
					return true;
				}
				
				// it's a group - push up it's children, and check the group state
				
				final MachineGroupNode groupNode=(MachineGroupNode)next;
				for (int i=0;i<groupNode.getChildCount();i++){
					// Children of unset groups are still queued, so machines under them are
					// returned.
					stack.add((SimpleMachineNode)groupNode.getChildByIndex(i));
				}
				
				// if a group has an unknown state - continue to loop (otherwise we're done)
				if (next.getState()!=null){
					return true;
				}
			}
			return false;
		}
		@Override
		public SimpleMachineNode next() {
			return next;
		}

		@Override
		public void remove() {
			// does nothing
		}
		
	}
	
}
