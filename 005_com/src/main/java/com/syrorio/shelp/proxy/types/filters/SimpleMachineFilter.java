package com.syrorio.shelp.proxy.types.filters;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.filters.simplemachinemodel.AbstractGroupNode;
import com.syrorio.shelp.tech.filters.simplemachinemodel.MachineGroupNode;
import com.syrorio.shelp.tech.filters.simplemachinemodel.MachineNode;
import com.syrorio.shelp.tech.filters.simplemachinemodel.TagGroupNode;
import com.syrorio.shelp.tech.filters.simplemachinemodel.model.SimpleMachineNodeIF;
import com.syrorio.shelp.tech.filters.simplemachinemodel.model.SimpleMachineNodeListener;

import java.util.HashMap;

import valriza.message.Message;

/**
 * Holds a machine-group tree and a tag tree. As the listener of both, it counts included and
 * excluded nodes and indexes machine leaves by ID.
 */
public class SimpleMachineFilter implements SimpleMachineNodeListener
{
  public interface GroupNodeCreatorWithListener
  {
    public AbstractGroupNode get(SimpleMachineNodeListener listener, String name, Boolean state);
  }

  public interface GroupNodeCreatorWithMessage
  {
    public AbstractGroupNode get(SimpleMachineNodeListener listener, Message m);
  }

  public interface LeafNodeCreatorWithListener
  {
  }

  private final LeafNodeCreatorWithListener leafCreator;

  protected MachineGroupNode filterStateGroupTree;
  protected TagGroupNode filterStateTagsTree;

  /**
   * This is transient, so Java serialization skips it. Field initializers run before any
   * constructor body, so nodeAdded callbacks fired while a tree is built already find this map.
   */
  private transient HashMap<String, MachineNode> machineIDToMachineNode = new HashMap<String, MachineNode>();

  private int totalIncludes = 0;

  private int totalExcludes = 0;

  public SimpleMachineFilter()
  {
    // Builds empty trees titled with the localized names and a null state.
    this(MachineGroupNode::new, MachineNode::new, TagGroupNode::new);
  }

  protected SimpleMachineFilter(GroupNodeCreatorWithListener machineGroupCreator, LeafNodeCreatorWithListener leafCreator, GroupNodeCreatorWithListener tagGroupCreator)
  {
    // The creators must return a MachineGroupNode and a TagGroupNode, or these casts throw
    // ClassCastException.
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
    // The tag message is optional. Without one, an empty tag tree is built instead.
    filterStateGroupTree = (MachineGroupNode) machineGroupCreator.get(this, m);

    if (tagsMessage != null)
      filterStateTagsTree = (TagGroupNode) tagGroupCreator.get(this, tagsMessage);
    else
      filterStateTagsTree = (TagGroupNode) alttagGroupCreator.get(this, Language.get("TAGS"), null);

    this.leafCreator = leafCreator;
  }

  /**
   * Writes the group tree first and the tag tree second, the order fromMessage reads them.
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

    // The first nested message must be the group tree. The tag tree may be absent.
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
    // A null state counts as neither an include nor an exclude.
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
      // A later node with the same leaf ID replaces the earlier entry.
      machineIDToMachineNode.put(m.getLeafID(), m);
    }
  }
}
