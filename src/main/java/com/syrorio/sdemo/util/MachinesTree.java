/*
 * Builds a tree of the machines that the given tech user is allowed to see, for the logged-in
 * group. Each machine's group array becomes a path of group nodes below a root with no name. The
 * machine itself is a leaf at the end of that path. Group nodes are created on first use and then
 * shared by every later machine with the same group prefix. Once all machines are inserted, the
 * whole tree is sorted by node name.
 */
package com.syrorio.sdemo.util;

import com.syrorio.shelp.proxy.config.MergedTechGroup;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.types.Machine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MachinesTree {
	/**
	 * A group node has info null, while a leaf carries its Machine; the root alone has both a null
	 * name and a null parent.
	 */
	public class TreeNode {
		public ArrayList children = new ArrayList();
		TreeNode parent = null;
		public Machine info;
		public String shortName;

		public TreeNode(TreeNode parent, Machine machineDetails,
				String shortName) {
			this.parent = parent;
			this.info = machineDetails;
			this.shortName = shortName;
		}

		/**
		 * Linear scan that returns the first child whose shortName matches exactly, or null when
		 * none does.
		 */
		public TreeNode getChildByName(String name) {
			for (int i = 0; i < children.size(); i++) {
				TreeNode child = (TreeNode) children.get(i);
				if (child.shortName.equals(name))
					return child;
			}
			return null;
		}

		public String toString() {
			return shortName;
		}
	}

	/**
	 * Sentinel root, never added as a child, so its null shortName is never compared or sorted.
	 */
	private TreeNode rootNode = new TreeNode(null, null, null);

	public TreeNode getRoot() {
		return rootNode;
	}

	static final TreeComparator TREE_COMPARATOR = new TreeComparator();

	/**
	 * Example: groups {"A","B"} with name "m1" give root→A→B→m1, and a later machine with group
	 * {"A"} reuses the same A node; a null group puts the leaf straight under root, and two
	 * machines with the same name both get leaves.
	 */
	public MachinesTree(Machine[] machineDetails, TechUser user,
			MergedTechGroup loggedInGroup) {
		for (int i = 0; i < machineDetails.length; i++) {
			if (user.canLoggedInTechUserSeeMachine(machineDetails[i],
					loggedInGroup)) {
				String name = machineDetails[i].getMachineName().getName();

				String group[] = machineDetails[i].getMachineName().getGroup();
				TreeNode parent = rootNode;
				if (group != null) {
					// Walks down one level per group entry, creating a missing group node before
					// descending into it.
					for (int depthIndex = 0; depthIndex < group.length; depthIndex++) {
						TreeNode child = parent
								.getChildByName(group[depthIndex]);

						if (child == null) {
							child = new TreeNode(parent, null,
									group[depthIndex]);
							parent.children.add(child);
						}
						parent = child;
					}
				}
				TreeNode leafNode = new TreeNode(parent, machineDetails[i],
						name);
				parent.children.add(leafNode);
			}
		}
		// Sorting waits until every node is inserted, because insertion only appends.
		sortTree(rootNode);
	}

	/**
	 * Sorts this node's children, then recurses, so recursion depth equals the longest group path
	 * plus one.
	 */
	private void sortTree(TreeNode root) {
		Collections.sort(root.children, TREE_COMPARATOR);
		for (int i = 0; i < root.children.size(); i++) {
			sortTree((TreeNode) root.children.get(i));
		}
	}

	/**
	 * Orders nodes by toString, i.e. shortName, with case-sensitive String.compareTo, so "Zeta"
	 * sorts before "alpha" and group nodes and leaves are interleaved.
	 */
	static class TreeComparator implements Comparator {
		public int compare(Object arg0, Object arg1) {
			return arg0.toString().compareTo(arg1.toString());
		}
	}
}
