/*
 * Keeps include and exclude states for machines and machine groups in a tree of nodes, along with
 * a separate tags tree, and answers which state applies to a given machine or group. The node
 * trees report additions, removals and state changes through the SimpleMachineNodeListener
 * callbacks. Those callbacks keep running counts of included and excluded nodes and an index from
 * machine ID to machine node. The set methods create the tree path and the node before setting a
 * state. getStateFor checks a machine's own node first and then, if asked, the nodes up its group
 * path. Both trees serialise to a Message and back, and the tags tree is optional when read.
 */
package com.syrorio.shelp.proxy.types.filters;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.filters.simplemachinemodel.AbstractLeafNode;
import com.syrorio.shelp.tech.filters.simplemachinemodel.AbstractGroupNode;
import com.syrorio.shelp.tech.filters.simplemachinemodel.MachineGroupNode;
import com.syrorio.shelp.tech.filters.simplemachinemodel.MachineNode;
import com.syrorio.shelp.tech.filters.simplemachinemodel.SimpleMachineNode;
import com.syrorio.shelp.tech.filters.simplemachinemodel.TagGroupNode;
import com.syrorio.shelp.tech.filters.simplemachinemodel.model.SimpleMachineNodeIF;
import com.syrorio.shelp.tech.filters.simplemachinemodel.model.SimpleMachineNodeListener;
import com.syrorio.shelp.tech.hierarchy.model.TreeElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import valriza.message.Message;

public class SimpleMachineFilter implements SimpleMachineNodeListener
{
  /**
   * Factory for a group node made from a name and an initial state. The public constructors pass
   * constructor references, so subclasses can supply their own node classes.
   */
  public interface GroupNodeCreatorWithListener
  {
    public AbstractGroupNode get(SimpleMachineNodeListener listener, String name, Boolean state);
  }

  /**
   * Factory that rebuilds a group node from its serialised Message.
   */
  public interface GroupNodeCreatorWithMessage
  {
    public AbstractGroupNode get(SimpleMachineNodeListener listener, Message m);
  }

  public interface LeafNodeCreatorWithListener
  {
    public AbstractLeafNode get(SimpleMachineNodeListener listener, String name, String id, Boolean state);
  }

  private final LeafNodeCreatorWithListener leafCreator;

  protected MachineGroupNode filterStateGroupTree;
  protected TagGroupNode filterStateTagsTree;

  /**
   * Keyed by leaf ID. It is filled only by nodeAdded and emptied only by nodeRemoved, so it holds
   * just the machine nodes that have reported to this listener. Being transient, it is left out of
   * Java serialisation.
   */
  private transient HashMap<String, MachineNode> machineIDToMachineNode = new HashMap<String, MachineNode>();

  /**
   * Number of nodes whose state is TRUE. The three listener callbacks keep it current, and isEmpty
   * and containsAnyIncludes read it.
   */
  private int totalIncludes = 0;

  private int totalExcludes = 0;

  public SimpleMachineFilter()
  {
    this(MachineGroupNode::new, MachineNode::new, TagGroupNode::new);
  }

  protected SimpleMachineFilter(GroupNodeCreatorWithListener machineGroupCreator, LeafNodeCreatorWithListener leafCreator, GroupNodeCreatorWithListener tagGroupCreator)
  {
    // The root gets this object as its listener, so every node added beneath it updates the counts
    // and the ID index.
    filterStateGroupTree = (MachineGroupNode) machineGroupCreator.get(this, Language.get("AVAILABLE_MACHINES"), null);
    filterStateTagsTree = (TagGroupNode) tagGroupCreator.get(this, Language.get("TAGS"), null);
    this.leafCreator = leafCreator;
  }

  public SimpleMachineFilter(Message m, Message tagsMessage)
  {
    this(MachineGroupNode::new, MachineNode::new, TagGroupNode::new, TagGroupNode::new, m, tagsMessage);
  }

  protected SimpleMachineFilter(GroupNodeCreatorWithMessage machineGroupCreator, LeafNodeCreatorWithListener leafCreator,
      GroupNodeCreatorWithMessage tagGroupCreator, GroupNodeCreatorWithListener alttagGroupCreator, Message m, Message tagsMessage)
  {
    filterStateGroupTree = (MachineGroupNode) machineGroupCreator.get(this, m);

    // When no tags message exists, an empty tags root named from the "TAGS" language string is
    // made instead.
    if (tagsMessage != null)
      filterStateTagsTree = (TagGroupNode) tagGroupCreator.get(this, tagsMessage);
    else
      filterStateTagsTree = (TagGroupNode) alttagGroupCreator.get(this, Language.get("TAGS"), null);

    this.leafCreator = leafCreator;
  }

  /**
   * Writes the group tree and then the tags tree, the same order that fromMessage reads them.
   */
  public static Message toMessage(SimpleMachineFilter f)
  {
    Message m = new Message();

    m.append(f.filterStateGroupTree.toMessage());
    m.append(f.filterStateTagsTree.toMessage());

    return m;
  }

  public static SimpleMachineFilter fromMessage(Message m)
  {
    if (m == null)
      return null;

    Message groupTree, tagsTree;

    // The first sub-message is always the group tree. The tags tree is read only if one follows,
    // so a message holding just the group tree still loads.
    groupTree = m.getNextMessage();

    tagsTree = null;

    // Tags
    if (m.hasNext())
      tagsTree = m.getNextMessage();

    return new SimpleMachineFilter(groupTree, tagsTree);
  }

  @Override
  public void nodeAdded(SimpleMachineNodeIF group)
  {
    // A null state is counted in neither total.
    if (group.getState() != null)
    {
      if (group.getState())
        totalIncludes++;
      else
        totalExcludes++;
    }

    if (group instanceof MachineNode)
    {
      MachineNode m = (MachineNode) group;
      machineIDToMachineNode.put(m.getLeafID(), m);
    }
  }
  @Override
  public void stateChanged(SimpleMachineNodeIF node, Boolean oldState, Boolean newState)
  {
    // If two distinct Boolean objects with the same value get past this reference check, the
    // decrement and increment below cancel out, so the counts stay right. For example, TRUE to
    // FALSE gives includes -1 and excludes +1.
    if (oldState == newState)
      return;
    if (oldState != null)
    {
      if (oldState)
        totalIncludes--;
      else
        totalExcludes--;
    }
    if (newState != null)
    {
      if (newState)
        totalIncludes++;
      else
        totalExcludes++;
    }
  }

  @Override
  public void nodeRemoved(SimpleMachineNodeIF node)
  {
    // Uses the node's current state, which must be the state that was counted when it was added or
    // last changed.
    if (node.getState() != null)
    {
      if (node.getState())
        totalIncludes--;
      else
        totalExcludes--;
    }
    if (node instanceof MachineNode)
      machineIDToMachineNode.remove(((MachineNode) node).getLeafID());
  }

  /**
   * True when no machine or group has a state.
   */
  public boolean isEmpty()
  {
    return totalIncludes + totalExcludes == 0;
  }

  public boolean containsAnyIncludes()
  {
    return totalIncludes > 0;
  }

  /**
   * The machine's own state takes priority. Otherwise, when checkParents is set, the nearest
   * group state along its group path is used. Null means no state applies.
   */
  public Boolean getStateFor(Machine machine, boolean checkParents)
  {
    // The lookup is by machine ID, not by name, so a node still matches after its stored name
    // differs from the machine's.
    MachineNode node = machineIDToMachineNode.get(machine.getMachineID());
    if (node != null && node.getState() != null)
      return node.getState();
    if (!checkParents)
      return null;
    // The group path comes from the machine's name, not from a MachineGroup object.
    return filterStateGroupTree.getMostRecentStateForPath(machine.getMachineName().getGroup());
  }

  public Boolean getStateFor(MachineGroup group, boolean checkParents)
  {
    // With checkParents, the nearest state along the path is returned. Without it, only the
    // group's own node counts, giving null if that path is not in the tree.
    String[] path = getPathToRootFor(group);
    if (checkParents)
      return filterStateGroupTree.getMostRecentStateForPath(path);
    SimpleMachineNodeIF node = filterStateGroupTree.getMachineGroupNodeFor(path);
    return node == null ? null : node.getState();
  }

  public Boolean getStateFor(TreeElement element, boolean checkParents)
  {
    // Any element that is not a Machine is taken as a MachineGroup.
    if (element instanceof Machine)
      return getStateFor((Machine) element, checkParents);
    return getStateFor((MachineGroup) element, checkParents);
  }

  /**
   * The group names from below the root down to the group; the root itself gives an empty path.
   */
  public static String[] getPathToRootFor(MachineGroup group)
  {
    ArrayList<String> path = new ArrayList<String>();
    MachineGroup[] groups = group.getPathToRoot();
    // Index 0 is the root and is skipped. For example, the path root, A, B gives {"A", "B"}.
    for (int i = 1; i < groups.length; i++)
      path.add(groups[i].groupName);
    return path.toArray(new String[0]);
  }

  /**
   * Sets the state of the group, creating its path in the tree; null removes the state.
   */
  public void set(MachineGroup group, Boolean state)
  {
    filterStateGroupTree.createPath(getPathToRootFor(group)).setState(state);
  }

  /**
   * Sets the state of the machine, creating its group path and its node; null removes the state.
   */
  public void set(Machine m, Boolean state)
  {
    MachineGroupNode parent = (MachineGroupNode) filterStateGroupTree.createPath(m.getMachineName().getGroup());
    parent.createMachineFor(m.getMachineName().getName(), m.getMachineID()).setState(state);
  }

  /**
   * Sets the state of the machine or group; other elements are ignored.
   */
  public void set(TreeElement element, Boolean state)
  {
    if (element instanceof MachineGroup)
      set((MachineGroup) element, state);
    else if (element instanceof Machine)
      set((Machine) element, state);
  }

  /**
   * Names the machine nodes after the machines they stand for in the given model.
   */
  public void groundWith(MachineTreeModel model)
  {
    // Only machines found in the model are renamed; the other nodes keep their names.
    for (MachineNode node : machineIDToMachineNode.values())
    {
      Machine machine = model.getElementWithID(node.getLeafID());
      if (machine != null)
        node.setLeafName(machine.getMachineName().getName());
    }
  }

  /**
   * Each call starts a fresh walk from the group tree root; the tags tree is not walked.
   */
  public SimpleNodeIterator getNodeIterator()
  {
    return new SimpleNodeIterator(filterStateGroupTree);
  }

  /**
   * Breadth-first walk yielding every machine node and every group that has a state, the root
   * included. Each next() must follow one hasNext().
   */
  public class SimpleNodeIterator implements Iterator<SimpleMachineNode>
  {
    /**
     * Set by hasNext, which advances the walk itself, so calling hasNext twice without next drops
     * a node.
     */
    private SimpleMachineNode next;
    private final LinkedList<SimpleMachineNode> queue = new LinkedList<SimpleMachineNode>();

    public SimpleNodeIterator(MachineGroupNode root)
    {
      queue.add(root);
    }

    @Override
    public boolean hasNext()
    {
      while (queue.size() > 0)
      {
        next = queue.remove();
        // Machine nodes are leaves here, so nothing is queued beneath them.
        if (next instanceof MachineNode)
          return true;
        AbstractGroupNode group = (AbstractGroupNode) next;
        // Children are queued before the state test, so groups without a state are still searched.
        for (int i = 0; i < group.getChildCount(); i++)
          queue.add((SimpleMachineNode) group.getChildByIndex(i));
        if (next.getState() != null)
          return true;
      }
      // Cleared so that next() after the end returns null instead of throwing.
      next = null;
      return false;
    }

    @Override
    public SimpleMachineNode next()
    {
      return next;
    }
  }
}
