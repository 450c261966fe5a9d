/*
 * Edits a gateway's group as a single chain of nested names, shown in a Swing tree with add,
 * remove and pick buttons beside it. The names live in groupNameList. Its first element is a
 * hidden root entry, and the later elements are the groups from outermost to innermost. The inner
 * GroupTreeModel reads that list directly, so each node has at most the next entry as its one
 * child. actionPerformed changes the list first, then fires the matching model event, then tells
 * the change listener; each model event ends by expanding the whole chain on the event thread.
 */
package com.syrorio.sgateway.ui;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.sgateway.config.Server;
import com.syrorio.sgateway.config.panels.SGChangeListener;
import com.syrorio.shelp.common.Language;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import utils.swing.SwingUtil;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthCUIPanel;
import utils.swing.dialog.jdialog.AbstractDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class SimpleGatewayGroupUI implements ActionListener, TreeSelectionListener {

	/**
	 * Written after every group by getGroupsAsString; parseGroup splits on the same character.
	 */
	public static final char GROUP_DELIMETER = '/';
	
	private GbPanel rootComponent = new GbPanel();
	/**
	 * Index 0 is the root entry, and each later entry is the child of the one before it. The tree
	 * model reads this list live, so every change to it must be followed by a model notification.
	 */
	private ArrayList<String> groupNameList = new ArrayList<String>();
	private JTree groupTree;
	private GroupTreeModel groupTreeModel;
	private JButton delButton;
	private JButton addButton;
	private JButton pickButton;
	
	/**
	 * Told of each add or remove through keyReleased(null), and asked to choose a group through
	 * pickGroup.
	 */
	private SGChangeListener dirtyListener;
	private RootPaneContainer rpc;
	private GbPanel rightButtonPanel;
	
	
	public GbPanel getRootComponent() {
		return rootComponent;
	}
	
	/**
	 * Replaces the whole chain from a qualified string and rebuilds the tree. It needs the model
	 * that initUI creates, which the constructor sets up first.
	 */
	public void setGroupString(String groupPrefix){
		groupNameList = parseGroup(groupPrefix);
		groupTreeModel.notifyRadicalChange();
	}
	
	/**
	 * Creates a new object, using the following parameters, then calls initUI.
	 * @param rpc The root pane container of the owning window.
	 * @param groupString The qualified group name to show.
	 * @param dirtyListener The listener notified of changes.
	 */
	public SimpleGatewayGroupUI(RootPaneContainer rpc, String groupString, SGChangeListener dirtyListener){
		this.dirtyListener = dirtyListener;
		this.rpc = rpc;
		groupNameList = parseGroup(groupString);
		initUI();
	}
		
	/* 
	 *  Draws the group panel and fills it with information.
	 */
	private static final String ROOT = "ROOT";
	/**
	 * Builds the buttons, tree and layout; the constructor has already parsed groupNameList, so
	 * the model has content from the start.
	 */
	private void initUI(){
		addButton = new JButton(Language.get("ADD"), ImageLoader.getImageIcon("images/svg/general/add.svg,16"));
		delButton = new JButton(Language.get("REMOVE"), ImageLoader.getImageIcon("images/svg/general/remove.svg,16"));
		pickButton = new JButton(Language.get("SG_PICK"), ImageLoader.getImageIcon("images/svg/general/machine-group.svg,16"));
		delButton.setEnabled(false);
		
		addButton.setHorizontalAlignment(SwingConstants.LEFT);
		delButton.setHorizontalAlignment(SwingConstants.LEFT);
		pickButton.setHorizontalAlignment(SwingConstants.LEFT);
		groupTreeModel = new GroupTreeModel();
		
		//To ensure that tree is non-partial, use this subclass.
		groupTree = new JTree(groupTreeModel){
			// Every path is reported as already expanded, so the tree treats the chain as fully
			// loaded.
			@Override
		    public boolean hasBeenExpanded(TreePath path){
		        return true;
		    }
			
			@Override
			protected void paintComponent(Graphics g) {
				// Paints the background and a selection band itself, then lets the normal painting
				// draw the rows over them.
				Insets insets = getInsets();
				// first paint the background
				
				g.setColor(getBackground());
				g.fillRect(insets.left, insets.top, getWidth() - insets.left
						- insets.right, getHeight() - insets.top - insets.bottom);

				// paint the selected node! color
				int fromRow = getRowForPath(getSelectionPath());
				if (fromRow != -1) {
					// toRow - 1 equals fromRow, so the band spans exactly the selected row across
					// the full width, not just its label.
					int toRow = fromRow + 1;

					Rectangle fromBounds = getRowBounds(fromRow);
					Rectangle toBounds = getRowBounds(toRow - 1);
					if (fromBounds != null && toBounds != null) {
						g.setColor(SHStyle.SELECTION_BACKGROUND);
						g.fillRect(insets.left,
								fromBounds.y,
								getWidth() - insets.left - insets.right, toBounds.y
										- fromBounds.y + toBounds.height);
					}
				}

				// now paint the component!
				setOpaque(false);
				// Opacity is off during this call so the normal painting does not fill the
				// background again over the band; it is restored right after.
				super.paintComponent(g);
				setOpaque(true);
			}
		};
		groupTree.setRowHeight(QuaneVikLookAndFeel.scale(25));
		groupTree.setEditable(true);
		TreeSelectionModel treeModel = groupTree.getSelectionModel();
		// Single selection matters to the delete handler, which removes only the selected path's
		// last node.
		treeModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		groupTree.setShowsRootHandles(true);
		// The root entry stays hidden, so the first group shows as the top row, with a handle.
		groupTree.setRootVisible(false);
		treeModel.addTreeSelectionListener(this);
		// The final state is not editable; names change only through the buttons.
		groupTree.setEditable(false);
		groupTree.setCellRenderer(new GroupTreeRenderer());
		
		rightButtonPanel = new GbPanel();
		int Y = 0;
		rightButtonPanel.add(addButton, 0,Y++, 1,1, 1,0, GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL, new Insets(0,0,3,0) );
		rightButtonPanel.add(delButton, 0,Y++, 1,1, 1,1, GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL, new Insets(0,0,3,0) );
		// Add sits at the top; delete and pick share the spare height, and pick's south anchor
		// puts it at the bottom of the column.
		rightButtonPanel.add(pickButton,0,Y++, 1,1, 1,1, GridBagConstraints.SOUTH,GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0) );
		
		JScrollPane pane = new JScrollPane(groupTree);
		// Sized to the tree's preferred size at this moment, that is, for the chain parsed in the
		// constructor.
		pane.setPreferredSize(groupTree.getPreferredSize());
		
		rootComponent.add(pane,0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH, new Insets(0,0,0,3));
		// Weight x of 0 keeps the button column at its own width while the tree takes the rest.
		rootComponent.add(rightButtonPanel, 1,0,1,1,0,1,GridBagConstraints.NORTH,GridBagConstraints.BOTH, new Insets(0,3,0,0));
		rightButtonPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		rootComponent.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		addButton.addActionListener(this);
		delButton.addActionListener(this);
		pickButton.addActionListener(this);
	}

	
	/**
	 * The group path without the root, e.g. ["Dev","Api"].
	 */
	public String[] getGroups(){
		// ["ROOT","Dev","Api"] gives ["Dev","Api"]; a list holding only the root, or nothing,
		// gives an empty array.
		return groupNameList.size() < 2 ? new String[0] : groupNameList.subList(1, groupNameList.size()).toArray(new String[0]);
	}

	/**
	 * Lets the group be picked whichever server is selected.
	 */
	public void enableGroupChooser(){
		pickButton.setEnabled(true);
		pickButton.repaint();
	}

	/**
	 * Returns the groups in string form.
	 * @return The current group list, in string form.
	 */
	public String getGroupsAsString(){
		// Every group gets a trailing delimiter, including the last one, so ["ROOT","Dev","Api"]
		// gives "Dev/Api/" and a bare root gives "".
		StringBuilder result = new StringBuilder();
		for(int i = 1; i < groupNameList.size(); i++){
			result.append(groupNameList.get(i));
			result.append(GROUP_DELIMETER);
		}
		return result.toString();
	}
	
	/**
	 * Creates a new arraylist based on the given parameter. The argument
	 * should be a qualified group name, i.e. "Dev/Api/Web/Otherstuff".
	 * @param groupString The group string to parse.
	 * @return A new arraylist of group names.
	 */
	private static ArrayList<String> parseGroup(String groupString){
		// The root constant always comes first, so the result is never empty. Parts are trimmed
		// and empty parts are dropped: " Dev//Api " becomes ["ROOT","Dev","Api"].
		ArrayList<String> list = new ArrayList<String>();
		list.add(ROOT);
		if(groupString == null) return list;
		if(groupString.length() == 0) return list;
		String[] groups = groupString.split("\\/");
		for(String group : groups){
			group = group.trim();
			if(group.length() == 0) continue;
			list.add(group);
		}
		return list;
	}
	
	/**
	 * @class GroupTreeRenderer
	 *
	 * A very, very simple renderer for the group tree.
	 */
	@SuppressWarnings("serial")
	class GroupTreeRenderer extends DefaultTreeCellRenderer {
	    
	    public GroupTreeRenderer(){
	        // With no border selection color, no focus border is drawn; the tree's own band marks
	        // the selection.
	        super.setBorderSelectionColor(null);
	    }

	    @Override
	    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus){
	        JLabel label = (JLabel)super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
	        // Every node gets the same group icon, whatever its depth.
	        label.setIcon(ImageLoader.getImageIcon("images/svg/general/machine-group.svg,16"));
	        return label;
	    }
	}
		
	/**
	 * @class GroupTreeModel
	 *
	 * This class is the tree model that the jtree uses.
	 */
	class GroupTreeModel implements TreeModel {
		private ArrayList<TreeModelListener> listeners = new ArrayList<TreeModelListener>();
		
		@Override
		public Object getRoot() {
			// The first list entry is the root, so the model needs a non-empty list.
			return groupNameList.get(0);
		}

		@Override
		public Object getChild(Object parent, int index) {
			// Nodes are matched by identity (==), so only the String objects stored in the list
			// are found. The index is ignored because a node has at most one child. Returns null
			// for the tail or for an unknown object.
			for(int i = 0; i < groupNameList.size(); i++){
				if(groupNameList.get(i) == parent){
					if(i != groupNameList.size() -1){
						return groupNameList.get(i+1);
					}
					else return null;
				}
			}
			return null;
		}

		@Override
		public int getChildCount(Object parent) {
			// The tail has no children; any other object, even one not in the list, is reported as
			// having one.
			if(parent == groupNameList.get(groupNameList.size()-1)) return 0;
			return 1;
		}

		@Override
		public boolean isLeaf(Object node) {
			// No node is ever a leaf, the tail included; the child count is what ends the chain.
			return false;
		}

		@Override
		public void valueForPathChanged(TreePath path, Object newValue) {
	
		}

		@Override
		public int getIndexOfChild(Object parent, Object child) {
			if(parent == null) return -1;
			if(child == null) return -1;
			// Returns 0 only when child directly follows parent in the list (by identity),
			// otherwise -1.
			for(int i = 0; i < groupNameList.size() -1; i++){
				if(parent == groupNameList.get(i)
						&& child == groupNameList.get(i+1)) return 0;
			}
			return -1;
		}

		@Override
		public void addTreeModelListener(TreeModelListener l) {
			listeners.add(l);
		}

		@Override
		public void removeTreeModelListener(TreeModelListener l) {
			listeners.remove(l);
		}
		
		public void notifyRadicalChange() {
            // Announces a structure change from the root. Used after the list has been replaced as
            // a whole.
            TreeModelEvent e = new TreeModelEvent(this, new Object[]{ROOT});
            for(TreeModelListener listener: listeners){
                listener.treeStructureChanged(e);
            }
			expandAll();
        }
		
		public void notifyNewChildAdded(Object parent, Object child){
            Object[] children = new Object[]{child};
            // The parent path runs through the list up to the parent. The index is 0 when the
            // child directly follows the parent.
            TreePath parentPath = getPath(parent);
            int index = getIndexOfChild(parentPath.getLastPathComponent(), child);
            int indicies[] = new int[]{index};
            TreeModelEvent e = new TreeModelEvent(this, parentPath, indicies, children);
            for(TreeModelListener listener: listeners){
                listener.treeNodesInserted(e);
            }
			expandAll();
		}
		
		private void expandAll(){
			Object[] allObjects = groupNameList.toArray();
			// A path over the whole list; expanding it opens every ancestor, so the full chain is
			// visible.
			final TreePath path = new TreePath(allObjects);
			Runnable r = new Runnable(){
				@Override
				public void run() {
					groupTree.expandPath(path);					
				}
			};
			// Deferred so it runs after the listeners have handled the event just fired.
			SwingUtilities.invokeLater(r);
		}
		
		public void notifyRemoveChild(Object parent, Object child){
			//if our removal is going to result in the parent
			//node having no more children, then we ned to
			//tell the TreeModel to treat the situation differently
			boolean childWasLeaf = parent == groupNameList.get(groupNameList.size() -1);
            Object[] children = new Object[]{child};
            TreePath parentPath = getPath(parent);
            // Always 0, because a node has at most one child.
            int index = 0;
            int[] indicies = new int[]{index};
            TreeModelEvent e = new TreeModelEvent(this, parentPath, indicies, children);
            for(TreeModelListener listener: listeners){
            	if(childWasLeaf) listener.treeNodesRemoved(e);
            	else listener.treeStructureChanged(e);
            }
			expandAll();
		}
		
		private TreePath getPath(Object node){
			// Collects entries up to and including the first one equal to node (equals here,
			// unlike the model's identity checks). If none matches, the path covers the whole
			// list.
			ArrayList<String> nodes = new ArrayList<String>();
			for(String group : groupNameList){
				nodes.add(group);
				if(group.equals(node)) break;
			}
			return new TreePath(nodes.toArray());
		}
		
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == addButton){
			String newGroup = getNewGroupName(rootComponent);
			if(newGroup != null){
				// A plain name becomes the new tail. Its parent is the previous tail at size - 2;
				// if the list was empty before, the name itself is the root.
				if (newGroup.indexOf('/') == -1){
					groupNameList.add(newGroup);
					if(groupNameList.size() == 1)
						groupTreeModel.notifyNewChildAdded(groupTreeModel.getRoot(), newGroup);
					else
						groupTreeModel.notifyNewChildAdded(groupNameList.get(groupNameList.size()-2), newGroup);				
				} else {
					// Each part is appended in turn: "Web/Api" adds "Web" under the old tail, then
					// "Api" under "Web", with one insert event each.
					String[] allChildren = newGroup.split("/");
					for(String newChild : allChildren){
						groupNameList.add(newChild);
						if(groupNameList.size() == 1)
							groupTreeModel.notifyNewChildAdded(groupTreeModel.getRoot(), newChild);
						else groupTreeModel.notifyNewChildAdded(groupNameList.get(groupNameList.size()-2), newChild);
					}
				}
				// Marks the configuration as changed.
				dirtyListener.keyReleased(null);
			}
		} else if(e.getSource() == delButton){
			// Delete is enabled only while a row is selected, so the path is non-null. Because the
			// root is hidden, the path has at least two elements. Its last index equals the
			// entry's list position: [ROOT,Dev,Api] removes index 2.
			TreePath selectedPath = groupTree.getSelectionPath();
			Object child = selectedPath.getLastPathComponent();
			Object parent = selectedPath.getPathComponent(selectedPath.getPathCount()-2);
			// Removes the selected entry by its position in the chain, and everything after it
			// shifts up one place.
			groupNameList.remove(selectedPath.getPathCount()-1);
			groupTreeModel.notifyRemoveChild(parent, child);
			dirtyListener.keyReleased(null);
		} else if(e.getSource() == pickButton){
			// Leaves the choice to the listener; the list is not touched here.
			dirtyListener.pickGroup();
		}
	}
	
	/**
	 * Returns a group name or null if one was not entered.
	 * @param parentComponent contains the route to the parent window.
	 * @return a group name or null if one was not entered.
	 */
	public static String getNewGroupName(JComponent parentComponent){	
		final TextField groupName = new TextField(Language.get("ADMIN_GROUP_NAME"), null);
		// The name field is marked required.
		groupName.setRequired(true);
		
		final CUIField[] field = new CUIField[]{groupName};
		FixedWidthCUIPanel cuiPanel = new FixedWidthCUIPanel();
		cuiPanel.setFields(field);
		
		final OKCancelDialogPanel dialogPanel = new OKCancelDialogPanel(Language.get("GROUP_DIALOG_OK"), Language.get("CANCEL"));
		dialogPanel.setContent(cuiPanel);
		AbstractDialog dialog = new AbstractDialog(SwingUtil.getParentFrame(parentComponent), 400, dialogPanel);
		dialog.setTitle(Language.get("GROUP_DIALOG_TITLE"));
		dialog.setDialogIconImage(ClientBranding.get().getLogo32(true).getImage());
		dialog.setShowDecoration(true);
		dialog.showDialog();
		
		// Read after showDialog returns: OK yields the first field's value, and cancel yields
		// null, which the add handler treats as no change.
		if(dialogPanel.isOK()){
			ResultPair[] results = cuiPanel.getResults(Language.DEFLANG);
			return results[0].getValue();
		} else {
			return null;
		}
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		// Delete is enabled exactly while a row is selected.
		TreePath selectedPath = groupTree.getSelectionPath();
		if(selectedPath == null) delButton.setEnabled(false);
		else delButton.setEnabled(true);
	}

	/**
	 * Sets the group of this component to the given one.
	 * @param selectedGroup The new selected group.
	 */
	public void setGroup(String[] selectedGroup) {
		// Copies the array in order. Its first element becomes the hidden root and is skipped by
		// getGroups, so callers pass a root first, as clear does.
		groupNameList.clear();
		for(String s : selectedGroup){
			groupNameList.add(s);
		}
		groupTreeModel.notifyRadicalChange();		
	}

	/**
	 * Here we decide whether or not the ui should enable the
	 * pick group button.
	 * 
	 * @param server The currently selected server.
	 * @param totalServerCount The number of configured servers.
	 */
	public void setSelectedServer(Server server, int totalServerCount) {
		// With one server the button is always enabled. Otherwise it needs a non-null, accessible
		// server; zero servers disable it.
		if(totalServerCount == 1){
			pickButton.setEnabled(true);
		} else {
			if(server == null || totalServerCount == 0)
				pickButton.setEnabled(false);
			else 
				pickButton.setEnabled(server != null && server.isAccessible());
		}
		pickButton.repaint();
	}
	
	/**
	 * Only the two panels are recolored; the tree keeps its own background.
	 */
	public void setBackground(Color c){
		rootComponent.setBackground(c);
		rightButtonPanel.setBackground(c);
	}
	
	public void clear(){
		// Leaves only the root, so getGroups is empty and getGroupsAsString gives "".
		setGroup(new String[]{ROOT});
	}
}
