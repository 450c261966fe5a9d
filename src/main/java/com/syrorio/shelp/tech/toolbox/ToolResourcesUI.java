/*
 * Edits the list of resource files attached to a tool. load binds the view to an item and builds
 * one row per resource. The add button opens a file chooser and appends rows, and each row's
 * remove icon drops its resource. Additions and removals are also recorded in the item's
 * recently-added and recently-removed lists. load must run before any add or remove, since both
 * use the stored item. An imported item gets a read-only view with no add or remove controls.
 */
package com.syrorio.shelp.tech.toolbox;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResource;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import utils.swing.SafeJFileChooser;
import utils.swing.SwingUtil;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.icons.SystemIconUtil;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ToolResourcesUI implements ActionListener {

	private GbPanel rootPanel;
	
	private GbPanel resourceList;
	/**
	 * Points at the list returned by item.getResources() after load; new resources are appended
	 * here, and its size decides which of the list or the empty message is shown.
	 */
	private ArrayList<ToolBoxResource> resources;
	private JButton addResourceButton;

	private ToolBoxItem item;
	
	private JLabel noContentsLabel;
	
	/**
	 * One-pixel filler kept as the lowest row of resourceList; its large vertical weight pushes
	 * the rows to the top.
	 */
	private JPanel paddy;

	private JScrollPane pane;
	
	public ToolResourcesUI() {
		
		// All three sizes cap the height at scale(130), so a long list scrolls inside the pane
		// instead of growing the panel.
		rootPanel = new GbPanel(){
			@Override
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				d.height = Math.min(QuaneVikLookAndFeel.scale(130), d.height);
				return d;
			}
			@Override
			public Dimension getMaximumSize() {
				Dimension d = super.getMaximumSize();
				d.height = Math.min(QuaneVikLookAndFeel.scale(130), d.height);
				return d;
			}
			@Override
			public Dimension getMinimumSize() {
				Dimension d = super.getMinimumSize();
				d.height = Math.min(QuaneVikLookAndFeel.scale(130), d.height);
				return d;
			}
		};
		
		resourceList = new GbPanel();
		resources = new ArrayList<ToolBoxResource>();
		addResourceButton = new JButton(Language.get("TOOLBOX_PICK_RESOURCE"));
		
		noContentsLabel = new JLabel(Language.get("TOOLBOX_NO_RESOURCES"));
		paddy = new JPanel();
		
		initUI();
		
	}
	
	public void load(ToolBoxItem item, boolean isImported) {
		
		this.item = item;
		addResourceButton.setVisible(!isImported);
		
		resources = item.getResources();
		SwingUtil.setHeight(paddy, 1);
		// After removeAll the component count is 0, so the filler starts on row 0 and the first
		// addResource takes that row.
		resourceList.removeAll();
		
		resourceList.add(paddy, 0, resourceList.getComponentCount(), 1, 1, 1, 1, 
							GridBagConstraints.CENTER, GridBagConstraints.NONE);
		
		for(ToolBoxResource resource : resources) {
			addResource(resource, isImported);
		}
		
		updateVisible();
		
	}
	
	/**
	 * Exactly one of the empty message and the list pane is visible, chosen by whether resources
	 * is empty.
	 */
	private void updateVisible() {
		
		noContentsLabel.setVisible(resources.size()==0);
		pane.setVisible(resources.size()>0);
		
	}
	
	private void initUI() {
		
		pane = new JScrollPane(resourceList);
		pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		noContentsLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		
		rootPanel.add(pane, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		rootPanel.add(noContentsLabel, 0, 1, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
		// The button spans both rows of column 1 and has weight 0, so it stays at its natural size
		// beside the list.
		rootPanel.add(addResourceButton, 1, 0, 1, 2, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0));
		
		addResourceButton.addActionListener(this);
		
	}
	
	/**
	 * Tries the current time in milliseconds plus an offset that grows by 1 on each pass and
	 * returns the first candidate no existing resource uses. For example, if the time is 1000 and
	 * "1000" is taken, the next pass tries the newly read time plus 1. The loop ends only by
	 * returning an ID.
	 */
	public static String getUniqueID(ArrayList<ToolBoxResource> existingResources) {
		
		boolean exists = true;
		int offset = 0;
		
		while(exists) {
			exists = false;
			String id = Long.toString(System.currentTimeMillis()+(offset++));
			for(ToolBoxResource resource : existingResources) {
				if(resource.getID().equals(id)) {
					exists = true;
					break;
				}
			}
			if(!exists) {
				return id;
			}
		}
		
		return null;
		
	}
	
	public JPanel getRootComponent() {
		return rootPanel;
	}
	
	/**
	 * Does nothing when the chooser returns null or no files. It does not call updateVisible
	 * itself; actionPerformed does that afterwards.
	 */
	public void addResource() {
		
		File[] files = SafeJFileChooser.pickFiles(rootPanel);
		if(files!=null && files.length>0) {
			for(File file : files) {
				// The ID is computed against the list that already contains the files added
				// earlier in this loop, so files picked together never share an ID.
				ToolBoxResource resource = new ToolBoxResource(getUniqueID(resources), file);
				resources.add(resource);
				addResource(resource, false);
				item.addToRecentlyAddedResources(resource);
			}
			// Revalidates the whole window content so the parent layout picks up the grown list,
			// not just the pane.
			SwingUtil.getRootPaneContainer(pane).getContentPane().invalidate();
			SwingUtil.getRootPaneContainer(pane).getContentPane().validate();
			pane.repaint();
		}
		
	}
	
	private void addResource(ToolBoxResource resource, boolean isImported) {
		
		ResourcePanel panel = new ResourcePanel(resource);
		// Imported items get rows without a remove icon, so their resources cannot be dropped
		// here.
		if(isImported) {
			panel.removeButton.setVisible(false);
		}
		
		// The new row takes the filler's row, which stays below every row even after removals.
		int row = resourceList.getGridBagLayout().getConstraints(paddy).gridy;
		resourceList.remove(paddy);
		resourceList.add(panel, 0, row, 1, 1, 1, 1, 
							GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		resourceList.add(paddy, 0, row + 1, 1, 1, 1, 1000, 
							GridBagConstraints.CENTER, GridBagConstraints.NONE);

		resourceList.revalidate();
		resourceList.repaint();
		
	}
	
	/**
	 * One row: the filename with a folder or file icon, followed by a remove icon whose mouse
	 * release deletes the resource.
	 */
	class ResourcePanel extends JPanel implements MouseListener {
		
		// label, remove icon
		private ToolBoxResource resource;
		private JLabel resourceLabel;
		private JLabel removeButton;
		
		public ResourcePanel(ToolBoxResource resource) {
			
			super(new FlowLayout(FlowLayout.LEFT, 10, 2));
			
			resourceLabel = new JLabel();
			this.resource = resource;
			removeButton = new JLabel(ImageLoader.getImageIcon("images/svg/general/remove.svg,16"));
			
			removeButton.setBorder(null);
			
			removeButton.addMouseListener(this);
			
			resourceLabel.setForeground(Color.DARK_GRAY);
			resourceLabel.setText(resource.getFilename());
			if(resource.isDirectory()) {
				resourceLabel.setIcon(SystemIconUtil.getDefaultFolderIcon());
			} else {
				resourceLabel.setIcon(SystemIconUtil.getDefaultFileIcon());
			}

			add(resourceLabel);
			add(removeButton);
			
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			
		}

		@Override
		public void mousePressed(MouseEvent e) {
			
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			// Removes the resource from the item and records it as removed. It is also removed
			// from the recently-added list, so a file added and removed in the same session is not
			// reported as added.
			item.getResources().remove(resource);
			item.addToRecentlyRemovedResources(resource);
			updateVisible();
			item.getRecentlyAddedResources().remove(resource);
			// The filler keeps its row number, so the gap left by this row collapses and later
			// additions still land below every remaining row.
			resourceList.remove(this);
			resourceList.revalidate();
			resourceList.repaint();
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			
		}

		@Override
		public void mouseExited(MouseEvent e) {
			
		}
		
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		addResource();
		updateVisible();
	}
	
}
