package com.syrorio.shelp.tech.hierarchy.ui;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.access.dnd.TransferEntry;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.subgroups.IconnableGroupInterface;
import com.syrorio.shelp.tech.access.model.subgroups.IconnedInterface;
import com.syrorio.shelp.tech.access.model.subgroups.NonSelectableGroup;
import com.syrorio.shelp.tech.access.utils.AutoscrollJTree;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.TreeElement;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import utils.swing.images.ImageLoader;
import utils.swing.simplelist.jtree.SimpleTreeModel.TreeNode;

/**
 * The tree of groups beside the contents panel. Selecting groups shows them in the contents
 * panel, a group name can be edited in place, and elements dragged from the contents panel can be
 * dropped on a group to move them there. Editing and dropping need the right to manage the
 * hierarchy.
 */
public abstract class AbstractHierarchyPanel<TG extends TreeGroup<TG, TE>, TE extends TreeElement> implements TreeSelectionListener, ActionListener {

	protected AbstractTreeModel<TG, TE> model;
	protected HierarchyPanelListener<TG, TE> listener;
	protected JTree tree;

	private JPanel rootComponent = new JPanel(new BorderLayout());
	private JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
	private JButton addButton;
	private boolean canManageHierarchy = true;

	public abstract TG[] initGroupArray(int size);

	protected abstract String getAddButtonTooltip();

	public AbstractHierarchyPanel(String name, AbstractTreeModel<TG, TE> model, HierarchyPanelListener<TG, TE> listener) {
		this.model = model;
		this.listener = listener;

		tree = new AutoscrollJTree(name, model.getTreeModel()) {
			@Override
			public boolean isPathEditable(TreePath path) {
				return canManageHierarchy && getGroup(path) != null && getGroup(path).getParent() != null;
			}
		};
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.setEditable(true);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		tree.setCellRenderer(new GroupRenderer());
		tree.addTreeSelectionListener(this);
		tree.setDropMode(javax.swing.DropMode.ON);
		tree.setTransferHandler(new GroupDropHandler());

		addButton = new JButton(ImageLoader.getImageIcon("images/svg/general/add.svg,16"));
		addButton.setToolTipText(getAddButtonTooltip());
		addButton.addActionListener(this);
		buttonBar.add(addButton);

		rootComponent.add(new JScrollPane(tree), BorderLayout.CENTER);
		rootComponent.add(buttonBar, BorderLayout.SOUTH);
	}

	public JComponent getRootComponent() {
		return rootComponent;
	}

	public void showButtonBar(boolean show) {
		buttonBar.setVisible(show);
		rootComponent.revalidate();
	}

	public void setCanManageHierarchy(boolean canManageHierarchy) {
		this.canManageHierarchy = canManageHierarchy;
		addButton.setEnabled(canManageHierarchy);
	}

	@SuppressWarnings("unchecked")
	private TG getGroup(TreePath path) {
		if (path == null || !(path.getLastPathComponent() instanceof TreeNode))
			return null;
		return ((TreeNode<TG>) path.getLastPathComponent()).value;
	}

	/**
	 * Null when the group is not in the tree.
	 */
	private TreePath getPathFor(TG group) {
		Object[] path = model.getPathToRoot(group);
		return path.length < 2 ? null : new TreePath(path);
	}

	public void valueChanged(TreeSelectionEvent e) {
		ArrayList<TG> groups = new ArrayList<TG>();
		TreePath[] paths = tree.getSelectionPaths();
		if (paths != null) {
			for (TreePath path : paths) {
				TG group = getGroup(path);
				if (group instanceof NonSelectableGroup)
					tree.removeSelectionPath(path);
				else if (group != null)
					groups.add(group);
			}
		}
		if (groups.size() > 0)
			listener.setSelectedGroups(this, groups.toArray(initGroupArray(0)));
	}

	public void setSelectedGroups(TG[] groups) {
		ArrayList<TreePath> paths = new ArrayList<TreePath>();
		if (groups != null) {
			for (TG group : groups) {
				TreePath path = getPathFor(group);
				if (path != null)
					paths.add(path);
			}
		}
		tree.setSelectionPaths(paths.toArray(new TreePath[0]));
	}

	public void setSelectedGroup(TG group) {
		setSelectedGroups(group == null ? null : Arrays.asList(group).toArray(initGroupArray(0)));
	}

	/**
	 * Selects the group and starts editing its name.
	 */
	public void renameSelectedNode(TG group) {
		TreePath path = getPathFor(group);
		if (path == null)
			return;
		setSelectedGroup(group);
		tree.scrollPathToVisible(path);
		tree.startEditingAtPath(path);
	}

	/**
	 * Adds a group below the selected group of the root element branch (or below the root element
	 * group) and starts editing its name.
	 */
	public void addNewGroup() {
		if (!canManageHierarchy)
			return;
		TG parent = getGroup(tree.getSelectionPath());
		if (parent == null || !model.isInRootElementBranch(parent))
			parent = model.getAvailableMachinesGroup();

		String name = Language.get("NEW_GROUP");
		ArrayList<String> names = new ArrayList<String>();
		TG[] children = model.getGroupsIn(parent);
		if (children != null) {
			for (TG child : children)
				names.add(child.groupName);
		}
		String newName = name;
		for (int i = 2; names.contains(newName); i++)
			newName = name + " " + i;

		ArrayList<String> path = new ArrayList<String>(Arrays.asList(model.getGroupPath(parent)));
		path.add(newName);
		renameSelectedNode(model.getOrCreateGroup(path.toArray(new String[0])));
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == addButton)
			addNewGroup();
	}

	/**
	 * Shows the group's icon and, after its name, the number of elements in and below it.
	 */
	class GroupRenderer extends DefaultTreeCellRenderer {
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			TG group = value instanceof TreeNode ? ((TreeNode<TG>) value).value : null;
			if (group != null) {
				int count = group.getTreeElementDescendents();
				setText(count > 0 ? group.groupName + " (" + count + ")" : group.groupName);
				if (group instanceof IconnedInterface && ((IconnedInterface) group).getIconForGroup() != null)
					setIcon(((IconnedInterface) group).getIconForGroup());
				else if (group instanceof IconnableGroupInterface && ((IconnableGroupInterface) group).getIcon() != null)
					setIcon(((IconnableGroupInterface) group).getIcon());
			}
			return this;
		}
	}

	/**
	 * Takes the elements dragged from the contents panel. Only elements of this model are moved,
	 * and machine groups are asked whether they take drops.
	 */
	class GroupDropHandler extends TransferHandler {
		@Override
		public boolean canImport(TransferSupport support) {
			if (!canManageHierarchy || !support.isDrop() || support.getDataFlavors().length == 0)
				return false;
			TG group = getGroup(((JTree.DropLocation) support.getDropLocation()).getPath());
			return group != null && acceptsDrop(group);
		}

		private boolean acceptsDrop(TG group) {
			TG top = group;
			while (top.getParent() != null)
				top = top.getParent();
			if (!(top instanceof MachineGroup))
				return true;
			MachineGroup.DropSupport support = ((MachineGroup) top).supportsMachineDrop();
			return support == MachineGroup.DropSupport.ENABLED || (support == MachineGroup.DropSupport.DESCENDENTS && top != group);
		}

		@Override
		@SuppressWarnings("unchecked")
		public boolean importData(TransferSupport support) {
			if (!canImport(support))
				return false;
			TG group = getGroup(((JTree.DropLocation) support.getDropLocation()).getPath());
			try {
				Transferable t = support.getTransferable();
				DataFlavor flavor = support.getDataFlavors()[0];
				ArrayList<TE> elements = new ArrayList<TE>();
				for (TransferEntry<TG, TE> entry : (TransferEntry<TG, TE>[]) t.getTransferData(flavor)) {
					for (TE element : entry.machines) {
						if (model.getElementWithID(element.getID()) == element)
							elements.add(element);
					}
				}
				if (elements.size() == 0)
					return false;
				listener.moveElements(elements.toArray(model.initElementArray(0)), group);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}
}
