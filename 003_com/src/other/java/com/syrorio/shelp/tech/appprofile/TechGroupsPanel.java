/*
 * Shows the machine groups an app profile limits remote access to as a read-only tree, and lets
 * the user switch to an editable checkbox tree of every group fetched from the server. The button
 * stays disabled until the shared ProfileAccountsConfig reports it is ready. A press in view mode
 * fetches the full list on a worker thread and then builds the edit tree on the event thread. A
 * press in edit mode writes the checked paths back to the profile's TechGroup, saves, and returns
 * to the view. Both trees are built from arrays of path segments, keyed by the joined path, so
 * shared prefixes merge into one branch.
 */
package com.syrorio.shelp.tech.appprofile;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.util.progress.SHProgressAnimatedIcon;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

import utils.swing.components.ColorPropagatingPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.BorderPanel;
import utils.swing.tree.CheckNodeSelectionListener;
import utils.swing.tree.CheckRenderer;
import utils.swing.tree.IconCheckNode;
import utils.swing.tree.IconNode;

public class TechGroupsPanel implements ActionListener, ProfileAccountsConfig.ProfileAccountsReadyListener {
	private JPanel rootComponent=new ColorPropagatingPanel(new BorderLayout());
	private JButton edit=new JButton(Language.get("EDIT"), ImageLoader.getImageIcon("images/svg/general/pencil.svg,16"));
	private AppProfile profile;
	private JTree tree=new JTree(new DefaultTreeModel(null));
	/**
	 * True while the checkbox tree is shown; it decides what the next button press does.
	 */
	private boolean amEditing=false;
	private TechClient client;
	/**
	 * Written by ConfigLoader's worker thread and read on the event thread; it stays null until
	 * the first successful fetch, and each entry is one group path from the top level down.
	 */
	private String[][] groups; // entire list
	/**
	 * Appended after every segment when building map keys, so Computing alone and Computing under
	 * another group get distinct keys.
	 */
	private static final String sep="@@@&";
	private ProfileAccountsConfig pconfig;
	/**
	 * Set once the config reports ready; before that, loadFromProfile only stores the profile.
	 */
	private boolean loadedConfig =false;
	
	public TechGroupsPanel(TechClient client, ProfileAccountsConfig pconfig) {
		// Replaced later in this constructor by initGraphics, which sets 5 on every side.
		this.rootComponent.setBorder(SHBorderFactory.createEmptyBorder(5, 0, 5, 0));
		this.client=client;
		this.pconfig=pconfig;
		// Registers before the UI exists; the button starts disabled and is enabled from
		// profileAccountsReady.
		pconfig.addProfileAccountsReadyListener(this);
		initGraphics();		
	}

	@Override
	public void profileAccountsReady() {
		this.loadedConfig=true;
		System.out.println("[TechGroupsPanel] Loaded config");
		// Swing components must be touched on the event thread, so the tree rebuild is queued
		// there rather than run inside the callback.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				loadTreeFromProfile();
				edit.setEnabled(true);					
			}
		});
	}
	
	public JPanel getRootComponent() {
		return this.rootComponent;
	}
	
	/**
	 * Fetches the full group list off the event thread, then builds the edit tree on it. A failed
	 * fetch is printed; with no list loaded yet, the button is restored instead.
	 */
	class ConfigLoader extends Thread {
		@Override
		public void run() {
			try {
				// Runs off the event thread; if this throws, groups keeps whatever it held before,
				// so a list from an earlier successful fetch is reused below.
				groups=client.getEntireMachineGroupList();
			} catch (Exception x) {
				x.printStackTrace();
			}
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Only reached when no list was ever loaded: the spinner is swapped back to
					// the pencil and the panel stays in view mode.
					if (groups==null) {
						edit.setEnabled(true);
						edit.setIcon(ImageLoader.getImageIcon("images/svg/general/pencil.svg,16"));
						return;
					}
					System.out.println("[TechGroupsPanel] Loaded tree");
					loadTreeToEdit();
					edit.setEnabled(true);
					edit.setIcon(ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));
				}				
			});
			
		}
	}
	
	public void loadFromProfile(AppProfile profile) {
		this.profile=profile;
		// Without the config the tree cannot be built yet; profileAccountsReady builds it later
		// from the stored profile.
		if (this.loadedConfig) loadTreeFromProfile();
	}
	
	// e.g. Computing/Engineering is an entry.
	// Therefore: Computing + sep is added to the map if it hasn't been added before and Engineering is added to the Computing node, with a key of => Computing + sep + Engineering + sep
	private static void buildTree(HashMap<String,IconNode> map, IconNode root, String[] paths, boolean withCheck) {
		// The map is shared across calls, so paths with a common prefix reuse the same nodes and a
		// repeated path adds nothing. Because each key holds the whole prefix, the same name under
		// two parents gives two nodes. An empty array adds nothing.
		IconNode parent=root;
		String pathKey="";
		for (String path : paths) {
			pathKey+=path+sep;
			IconNode current = map.get(pathKey);
			if (current==null) {
				if (withCheck) {
					current=new IconCheckNode(path);
				} else {
					current=new IconNode(path);
				}
				setIcon(current);
				parent.add(current);
				map.put(pathKey, current);
			}
			parent=current;
		}
	}

	private static void setIcon(IconNode node) {
		try {
			// Icon failures are only printed, leaving the node without an icon rather than
			// stopping the tree build.
			node.setIcon(ImageLoader.getImageIcon("images/svg/general/machine-group.svg,16"));
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
	
	private void loadTreeFromProfile() {
		IconNode root = new IconNode(Language.get("ALL_SELECTED_GROUPS"));
		setIcon(root);
		// With no profile the method returns before touching the model, so the tree, the button
		// and amEditing keep their previous state.
		if (this.profile==null) {
			return;
		}
		System.out.println("[TechGroupsPanel] Loading groups to show from "+profile.objectCode());
		HashMap<String, IconNode> map = new HashMap<String, IconNode>();
		// Unlike the edit path, this creates the profile's group when absent, so the view always
		// has restrictions to read.
		TechGroup profileGroup = pconfig.getOrCreateGroupForAppProfile(profile);
		ArrayList<ArrayList<String>> allowed=profileGroup.getRemoteAccessGroupRestrictions();
		boolean childrenPresent=false;
		for (ArrayList<String> group : allowed) {
			// Any path deeper than one level means some node can expand, which decides whether
			// root handles are drawn.
			if (group.size()>1) childrenPresent=true;
			buildTree(map, root, group.toArray(new String[0]), false);
		}
		DefaultTreeModel model=new DefaultTreeModel(root);
		this.tree.setModel(model);
		this.tree.revalidate();
		this.tree.repaint();
		this.tree.setShowsRootHandles(childrenPresent);
		edit.setText(Language.get("EDIT"));
		edit.setIcon(ImageLoader.getImageIcon("images/svg/general/pencil.svg,16"));
		edit.setHorizontalAlignment(SwingConstants.LEFT);
		amEditing=false;
	}
		
	private void loadTreeToEdit() {
		// Every node below this root is a checkbox node, which the cast in savePaths depends on.
		IconNode root = new IconNode(Language.get("ALL_MACHINE_GROUPS"));
		setIcon(root);
		boolean childrenPresent=false;
		HashMap<String, IconNode> map = new HashMap<String, IconNode>();

		// Reads the field filled by ConfigLoader; this method is only reached once that field is
		// non-null.
		for (String[] group : groups) {
			if (group.length>1) childrenPresent=true;
			buildTree(map, root, group, true);
		}
		
		if (profile!=null) {
			System.out.println("Loading groups to edit from "+profile.objectCode());
			// This local list shadows the groups field. Each saved path's key is rebuilt the way
			// buildTree builds it, e.g. [Computing, Engineering] gives
			// Computing@@@&Engineering@@@&, to find and tick its node. A saved path absent from
			// the full list finds no node and is skipped.
			ArrayList<ArrayList<String>> groups=pconfig.getGroupForAppProfile(profile).getRemoteAccessGroupRestrictions();
			for (ArrayList<String> group : groups) {
				String pathKey="";
				for (String path : group) {
					pathKey+=path+sep;
				}
				IconNode node=map.get(pathKey);
				if (node!=null) {
					if (node instanceof IconCheckNode) {
						((IconCheckNode) node).setSelected(true);
					}
				}
			}
		
		}
		DefaultTreeModel model=new DefaultTreeModel(root);
		this.tree.setModel(model);
		this.tree.revalidate();
		this.tree.repaint();
		this.tree.setShowsRootHandles(childrenPresent);
		edit.setText(Language.get("DONE"));
		edit.setIcon(ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));
		amEditing=true;
	}

	private void initGraphics() {
		this.rootComponent.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 5));
		JPanel treePanel=new JPanel(new GridLayout(1,1));
		// A fixed preferred size keeps the number of groups from setting the panel's height; the
		// scroll pane handles the overflow.
		JScrollPane scroll=new JScrollPane(tree) {
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(100, 200);
			}
		};
		treePanel.add(scroll);
		treePanel.setBorder(SHBorderFactory.createEmptyBorder(2, 0, 5, 0));
		// The root is hidden, so its label never shows and the top-level groups appear as the
		// first rows.
		tree.setRootVisible(false);
		BorderPanel controls=new BorderPanel();
		controls.addEast(edit);
		rootComponent.add(treePanel, BorderLayout.CENTER);
		rootComponent.add(controls, BorderLayout.SOUTH);
		edit.addActionListener(this);
		edit.setEnabled(false);
		CheckNodeSelectionListener select = new CheckNodeSelectionListener(tree);
		select.setButtonWidth(22);
		
		// Size the button to fit the wider of both labels
		edit.setText(Language.get("DONE"));
		int max=edit.getPreferredSize().width;
		edit.setText(Language.get("EDIT"));
		max=Math.max(max, edit.getPreferredSize().width);
		// With the width fixed to the wider label, switching between EDIT and DONE later never
		// resizes the button.
		edit.setPreferredSize(new Dimension(max, edit.getPreferredSize().height));
		tree.setRowHeight(QuaneVikLookAndFeel.scale(22));
		tree.setCellRenderer(new CheckRenderer());
		tree.addMouseListener(select);
	}

	/**
	 * @return buttons which were added to the config content	
	 */
	public ArrayList<JComponent> getButtons() {
		// Hands out the edit button so the caller can size it alongside the buttons of other
		// panels.
		ArrayList<JComponent> buts=new ArrayList<JComponent>();
		buts.add(this.edit);
		return buts;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		Object src=e.getSource();
		if (src==this.edit) {
			// In view mode the button is disabled and shows a spinner while ConfigLoader fetches;
			// it is re-enabled only when that fetch finishes.
			if (!amEditing) {
				edit.setEnabled(false);
				edit.setIcon(new SHProgressAnimatedIcon());
				edit.repaint();
				new ConfigLoader().start();
			} else {
				ArrayList<ArrayList<String>> saved = new ArrayList<ArrayList<String>>();
				// Starts at the hidden root and walks its checkbox descendants to collect every
				// ticked path.
				savePaths((IconNode)this.tree.getModel().getRoot(), saved);
				// With no profile there is nowhere to store the paths, so the tree is emptied and
				// the panel returns to view mode.
				if (profile==null) {
					this.tree.setModel(new DefaultTreeModel(null));
					edit.setText(Language.get("EDIT"));
					edit.setIcon(ImageLoader.getImageIcon("images/svg/general/pencil.svg,16"));
					amEditing=false;
					return;
				}
				System.out.println("[TechGroupsPanel] Setting groups on "+profile.objectCode());
				TechGroup techGroup = pconfig.getGroupForAppProfile(profile);
				// Filtering is switched on whenever a list is saved, even an empty one.
				techGroup.setFilterByAllowedGroups(true);
				techGroup.setRemoteAccessGroupRestrictions(saved);
				pconfig.saveAsync();
				// Rebuilds the read-only view from the restrictions just set, which also resets
				// the button and amEditing.
				loadTreeFromProfile();
			}
		}
	}

	private void savePaths(IconNode node, ArrayList<ArrayList<String>> saved) {
		if (node instanceof IconCheckNode) {
			if (((IconCheckNode) node).isSelected()) {
				ArrayList<String> list = new ArrayList<String>();
				IconNode curr = (IconCheckNode)node;
				// Walks up until the parentless root, so the hidden root's label is left out; e.g.
				// Engineering under Computing gives [Computing, Engineering].
				while (curr.getParent() != null) {
					list.add(0, curr.getUserObject()+"");					
					curr = (IconNode) curr.getParent();
				}
				saved.add(list);
			}
		}
		int N = node.getChildCount();
		for (int i=0; i<N; i++) {
			// Each ticked node adds its own full path whatever its parent's state, in depth-first
			// order.
			IconCheckNode child = (IconCheckNode)node.getChildAt(i);
			savePaths(child, saved);
		}
	}
}
