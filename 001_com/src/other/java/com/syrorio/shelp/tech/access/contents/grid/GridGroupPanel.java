/*
 * Shows one machine group as a grid of fixed-size cells, all painted by one shared renderer, with
 * a button panel that appears over the hovered cell. The outer panel owns a list selection model
 * whose indices are positions in the group's element list. The renderer, the mouse adapter and the
 * selection overrides all read or change that model. The inner grid works out its columns from its
 * width and sets its own height to fit every row. It also maps mouse coordinates back to machine
 * indices. Machine-change events for this group are passed to the grid, which lays itself out
 * again and repaints.
 */
package com.syrorio.shelp.tech.access.contents.grid;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.tech.hierarchy.model.TreeElement;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.access.contents.MachineGroupPanelLabel;
import com.syrorio.shelp.tech.access.contents.table.TableGroupList;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineModelChangeListener;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupPanel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupsList;
import com.syrorio.shelp.tech.hierarchy.ui.GroupPanelLabel;
import com.syrorio.shelp.tech.hierarchy.ui.SelectionUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import utils.ostools.OS;
import utils.swing.customlaf.SHStyle;
import utils.swing.mouse.ClickProximityTracker;
import utils.swing.mouse.SafeMouseAdapter;
import utils.swing.simplelist.SimpleList;

/**
 * Group panel that shows a group's contents in Grid View.  This consists of two main components:  
 * 1.  GridMachineRenderer, which renders a machine as a control in the grid
 * 2.  RenderedMachineGrid, the JComponent that lays out the controls and listens for input
 */
public class GridGroupPanel extends AbstractGroupPanel<MachineGroup, Machine>  {

	/**
	 * One renderer instance is reused for every cell; paintComponent re-initialises it for each
	 * index before painting that cell.
	 */
	private GridMachineRenderer renderer;
	private RenderedMachineGrid machineGrid;
	/**
	 * Indices here match positions in group.getElements(); the renderer receives this same model
	 * when it is built.
	 */
	private ListSelectionModel selectionModel = new DefaultListSelectionModel();
	/**
	 * Told about each machine just before it is painted, so it only hears about cells that fall
	 * inside the clip.
	 */
	private AbstractGroupsList<MachineGroup, Machine> paintTracker;

	public GridGroupPanel(MachineTreeModel machineModel, MachineGroup group,
			AccessPanelListener accessPanelListener,
			boolean isFirstGroupAdded,
			AbstractGroupsList<MachineGroup, Machine> groupsList,
			AbstractGroupsList<MachineGroup, Machine> paintTracker) {
		
		super(machineModel, group, accessPanelListener, isFirstGroupAdded, groupsList);
		// Runs after the super constructor, so the group and rootContentPanel used inside initUI
		// come from the base class setup.
		initUI(machineModel, accessPanelListener, paintTracker);
	}

	protected void initUI(MachineTreeModel machineModel, AccessPanelListener accessPanelListener, AbstractGroupsList<MachineGroup, Machine> paintTracker) {
		super.initUI();

		this.paintTracker = paintTracker;
		// The renderer gets this panel's selection model and the permissions taken from the tech
		// client, then the machine model.
		this.renderer = new GridMachineRenderer(selectionModel, accessPanelListener.getTechClient().getPermissions());
		this.renderer.setMachineModel(machineModel);
		
		machineGrid = new RenderedMachineGrid(accessPanelListener, group.getElements());
		rootContentPanel.add(machineGrid, BorderLayout.CENTER);
		
		// macOS binds Command-A and other systems bind Ctrl-A; WHEN_IN_FOCUSED_WINDOW makes the
		// key fire while the window has focus, even if the grid itself does not.
		if (OS.isMacOS()) {
			machineGrid.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("meta A"), "selectAll");
		} else {
			machineGrid.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ctrl A"), "selectAll");
		}
		machineGrid.getActionMap().put("selectAll", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// clear selections for other groups and select machines in this one
				groupsList.selectAllExceptIn(GridGroupPanel.this);
				// Other groups are cleared before this group is selected, so only this group ends
				// up selected.
				selectAllElementsInGroup(group);
			}});

		// keyboard input for scrolling
		machineGrid.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "scrollUpChangeSelection");
		// Page Up and Page Down call scrollUp and scrollDown with false; Home and End call the
		// same methods with true.
		machineGrid.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "scrollDownChangeSelection");
		machineGrid.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "selectFirstColumn");
		machineGrid.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "selectLastColumn");
		machineGrid.getActionMap().put("scrollDownChangeSelection", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				getGroupsList().scrollDown(false);
			}});
		machineGrid.getActionMap().put("scrollUpChangeSelection", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				getGroupsList().scrollUp(false);
			}});
		machineGrid.getActionMap().put("selectFirstColumn", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				getGroupsList().scrollUp(true);
			}});
		machineGrid.getActionMap().put("selectLastColumn", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				getGroupsList().scrollDown(true);
			}});
		
	}

	@Override
	public boolean isEmpty() {
		return machineGrid.isEmpty();
	}
	
	/**
	 * Turns presses on grid cells into selection changes and opens a machine on a valid
	 * double-click.
	 */
	class MachineGridMouseAdapter extends SafeMouseAdapter {

		/**
		 * Fed on each release so isValidMultiClick can judge whether repeated clicks landed close
		 * together.
		 */
		ClickProximityTracker tracker = new ClickProximityTracker();

		private RenderedMachineGrid grid;

		public MachineGridMouseAdapter(RenderedMachineGrid grid) {
			this.grid = grid;
		}

		@Override
		public void safeMouseReleased(MouseEvent e) {
			// Both the release and the click events run handleClick, so the selection code must
			// give the same result when it runs twice for one gesture.
			tracker.mousePressed(e);
			handleClick(e);
		}

		@Override
		public void safeMouseClicked(MouseEvent e) {
			handleClick(e);
		}

		public void handleClick(MouseEvent e) {
			int machineIndex = grid.getSelectedMachineIndex(e.getX(), e.getY());
			// A point past the last machine gives -1 and leaves the selection as it is.
			if (machineIndex == -1) return;

			int toggleMask = InputEvent.CTRL_DOWN_MASK;
			int extendMask = InputEvent.SHIFT_DOWN_MASK;
			boolean toggle = (e.getModifiersEx() & toggleMask) == toggleMask;
			// Ctrl marks a toggle and Shift an extend; when both are held, only the toggle branch
			// changes the local model.
			boolean extend = (e.getModifiersEx() & extendMask) == extendMask;
			
			SelectionUtil<MachineGroup, Machine> model = getGroupsList().getSelectionModel();
			// The shared selection utility is updated first, and the local model is then changed
			// to match it.
			model.changeSelection(GridGroupPanel.this, machineIndex, toggle, extend);
			if (toggle || extend) {
				if (toggle) {
					// ctrl is down, invert
					if (selectionModel.isSelectedIndex(machineIndex)) {
						selectionModel.removeSelectionInterval(machineIndex, machineIndex);
					} else {
						selectionModel.addSelectionInterval(machineIndex, machineIndex);
					}
				} else if (extend) {
					// With DefaultListSelectionModel, moving the lead re-applies the anchor's
					// state to the range from the anchor to the new lead.
					selectionModel.setLeadSelectionIndex(machineIndex);
				}
			} else {
				// A plain click selects only this cell and then clears every other group, so
				// exactly one machine stays selected.
				selectionModel.setSelectionInterval(machineIndex, machineIndex);
				// clear any selections in other groups/machines
				getGroupsList().clearSelectionsNotInGroup(GridGroupPanel.this);

				// The connect runs only on a second click that the tracker accepts as close to the
				// first.
				if (e.getClickCount() == 2 && tracker.isValidMultiClick()) {
					// double-click, connect to machine
					((AccessPanelListener) panelListener).connectToMachine(grid.machines.get(machineIndex));
				}
			}
			
			// The grid repaints before listeners are told, so they see the new selection state.
			grid.repaint();
			getGroupsList().notifySelectionChange();
		}
	}
	
	/**
	 * Lays machines out left to right in rows of equal-width cells, paints them through the
	 * renderer and shows the hover button panel.
	 */
	class RenderedMachineGrid extends JComponent implements MachineModelChangeListener, ComponentListener, MouseMotionListener {

		/**
		 * Same list object that the outer panel reads through group.getElements(), so indices line
		 * up with the selection model.
		 */
		private SimpleList<Machine> machines;
		private AccessPanelListener accessPanelListener;
		/**
		 * Set only by relayout and always at least 1, which keeps the divisions by it in the
		 * coordinate methods safe.
		 */
		private int machinesPerRow;
		private int paddingPerMachine=0;
		/**
		 * A child component that stays hidden until the mouse is over a machine.
		 */
		private MachineButtonsPanel panel;
		/**
		 * -1 means no machine is hovered.
		 */
		private int hoveredMachineIndex = -1;

		public RenderedMachineGrid(AccessPanelListener accessPanelListener, SimpleList<Machine> simpleList) {
			this.accessPanelListener = accessPanelListener;
			this.machines = simpleList;
			this.panel = new MachineButtonsPanel(accessPanelListener);
			
			addComponentListener(this);
			addMouseListener(new MachineGridMouseAdapter(this));
			addMouseMotionListener(this);
			add(panel.getRootComponent());
			panel.getRootComponent().setVisible(false);
			setBackground(SHStyle.PANEL_BACKGROUND_DARK);

			// At construction the width is usually 0, so this gives one column until the first
			// resize event.
			relayout();
		}
		
		public boolean isEmpty() {
			return machines.size() == 0;
		}

		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);

			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());

			for (int i=0 ; i<machines.size() ; i++) {
				int xForMachine = getXForMachine(i);
				int yForMachine = getYForMachine(i);

				// Only cells that meet the clip are painted and reported to the paint tracker.
				if (g.hitClip(xForMachine, yForMachine, GridMachineRenderer.WIDTH, GridMachineRenderer.HEIGHT)) {
					// notify the paint tracker that this machine is about to be painted
					paintTracker.justPainted(machines.get(i));
					if (CentralDebugging.SHOW_ACCESS_SUBSCRIPTIONS) {
						System.out.println("[Subscriptions][GridGroupPanel] Painting machine: " + machines.get(i));
					}
					g.translate(xForMachine, yForMachine);
					renderer.initRendererFor(i, machines.get(i));
					renderer.paintComponent(g);
					// Undoing the translate keeps the next cell's coordinates relative to the
					// grid.
					g.translate(-xForMachine, -yForMachine);
				}
			}
		}

		/**
		 * For example, with a width of 500 and a cell width of 150, this gives 3 per row and
		 * padding (500-450)/4 = 12; seven machines need ceil(7/3) = 3 rows.
		 */
		private void relayout() {

			int width = getWidth();
			int height = getHeight();
			machinesPerRow = width / GridMachineRenderer.WIDTH; // calculate how many machines can be displayed on a row
			machinesPerRow = Math.max(machinesPerRow, 1); // at least 1 machine per row
			
			// distribute padding evenly
			paddingPerMachine=(width-(machinesPerRow*GridMachineRenderer.WIDTH))/(machinesPerRow+1);

			// now figure out how many rows we need and what our height should be
			int requiredRows = (int)Math.ceil(machines.size() / (double)machinesPerRow);
			int requiredHeight = requiredRows * GridMachineRenderer.HEIGHT;

			// Preferred, minimum and maximum sizes are all pinned so the parent layout keeps the
			// new height; the revalidate on the outer root component then lets the enclosing
			// layout pick it up.
			if (requiredHeight != height) {
				// change height to fit all rows
				Dimension size = new Dimension(width, requiredHeight);
				setPreferredSize(size);
				setMinimumSize(size);
				setMaximumSize(size);
				setSize(width, requiredHeight);
				getRootComponent().revalidate();
			}
		}

		@Override
		public void componentResized(ComponentEvent e) {
			relayout();
			repaint();
		}

		@Override
		public void componentShown(ComponentEvent e) {
			relayout();
			repaint();
		}

		@Override
		public void componentMoved(ComponentEvent e) {
			// don't care
		}

		@Override
		public void componentHidden(ComponentEvent e) {
			// don't care
		}

		@Override
		public void filterProcessorChanged() {
			// don't care
		}

		private int getXForMachine(int machineIndex) {
			// The column times the stride, plus one leading gap; with padding 12 and cell width
			// 150, index 4 in a 3-column grid sits at x = 1*162+12 = 174.
			return (machineIndex % machinesPerRow) * (GridMachineRenderer.WIDTH+paddingPerMachine) + paddingPerMachine;
		}

		private int getYForMachine(int machineIndex) {
			// Rows are stacked with no vertical gap.
			return (machineIndex/machinesPerRow) * GridMachineRenderer.HEIGHT;
		}
		
		/**
		 * Centres the button panel horizontally in the cell, one pixel to the right, with its
		 * bottom edge PADDING above the cell's bottom.
		 */
		private void showButtonsPanelForMachine(int hoveredMachineIndex) {
			int xForMachine = getXForMachine(hoveredMachineIndex);
			int yForMachine = getYForMachine(hoveredMachineIndex);
			
			// place at the bottom with some padding
			int bottomBuffer = GridMachineRenderer.PADDING;

			Dimension size = panel.getRootComponent().getPreferredSize();
			panel.getRootComponent().setSize(size);

			// center in bottom buffer
			panel.getRootComponent().setBounds(1+xForMachine+(GridMachineRenderer.WIDTH-size.width)/2, 
												yForMachine+GridMachineRenderer.HEIGHT-size.height-bottomBuffer, size.width, size.height);
			panel.getRootComponent().revalidate();
		}

		/**
		 * Hit testing splits the width into equal slices and ignores the padded cell positions;
		 * with a width of 500 and 3 columns the slices are 166 wide, so x = 499 gives column 3,
		 * which is clamped to 2.
		 */
		private int getSelectedMachineIndex(int x, int y) {
			int machineIndex = machinesPerRow * (y/GridMachineRenderer.HEIGHT); // index of the first machine in the hovered row
			int rowMachineIndex = (x / (getWidth()/machinesPerRow)); // column within the row
			

			if (rowMachineIndex >= machinesPerRow) {
				// clamp to the last column
				rowMachineIndex = machinesPerRow-1;
			}
			
			machineIndex += rowMachineIndex;
			
			// Points in the unused tail of the last row map to no machine.
			if (machineIndex >= machines.size()) {
				return -1;
			}
			
			return machineIndex;
		}

		@Override
		public void groupsRemoved(MachineGroup parentGroup, MachineGroup[] removedChildren, int[] removedIndices) {
			// Group structure events only repaint; they do not change the layout.
			repaint();
		}

		@Override
		public void groupsAdded(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices) {
			repaint();
		}

		@Override
		public void groupsChanged(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices) {
			repaint();
		}
		
		@Override
		public void machinesChanged(MachineGroup parent, Machine[] inserted, Machine[] removed, Machine[] updated, Machine.MachineChanges updateResults) {
			// re-layout and repaint everything
			relayout();
			getRootComponent().repaint();
		}
		
		@Override public void mouseDragged(MouseEvent e) {}

		@Override
		public void mouseMoved(MouseEvent e) {
			// The panel is moved and re-initialised only when the hovered index changes; leaving
			// every machine hides it.
			int machineIndex = getSelectedMachineIndex(e.getX(), e.getY());
			if (machineIndex == -1) {
				// no longer hovering over a machine
				hoveredMachineIndex = machineIndex;
				panel.getRootComponent().setVisible(false);
			} else if (hoveredMachineIndex == machineIndex) {
				// we're already hovering over this machine, do nothing
				return;
			} else if (hoveredMachineIndex != machineIndex) {
				hoveredMachineIndex = machineIndex;
				Machine machine = machines.get(hoveredMachineIndex);
				panel.initFor(machine);
				panel.getRootComponent().setVisible(true);
				
				showButtonsPanelForMachine(hoveredMachineIndex);
			}
		}
	}

	@Override
	public void groupsRemoved(MachineGroup parentGroup, MachineGroup[] removedChildren, int[] removedIndices) {
		// don't care
	}

	@Override
	public void groupsAdded(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices) {
		// don't care
	}

	@Override
	public void groupsChanged(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices) {
		// don't care
	}

	@Override
	public void machinesChanged(MachineGroup parent, Machine[] inserted, Machine[] removed, Machine[] updated, Machine.MachineChanges updateResults) {
		// Events for other groups are ignored, because this grid shows only its own group.
		if (Objects.equals(parent, group)) {
			machineGrid.machinesChanged(parent, inserted, removed, updated, updateResults);
		}
	}

	@Override
	protected void selectAllElementsInGroup(MachineGroup machineGroup) {
		// Selects every index from 0 to the group's last element in a single interval.
		selectionModel.setSelectionInterval(0, machineGroup.getElementCount()-1);
		getRootComponent().repaint();
	}

	@Override
	protected void clearSelection() {
		selectionModel.clearSelection();
		getRootComponent().repaint();
	}

	@Override
	protected boolean allElementsSelected() {
		if (selectionModel.isSelectionEmpty()) return false;
		// Compares the span from the lowest to the highest selected index with the element count.
		int selectionCount = selectionModel.getMaxSelectionIndex() - selectionModel.getMinSelectionIndex() + 1;
		return selectionCount == group.getElementCount();
	}

	@Override
	protected void selectElements(boolean selectAfterAnchorRow) {
		if (selectAfterAnchorRow) {
			// Moving the lead extends the selection from the existing anchor to the last or the
			// first element.
			selectionModel.setLeadSelectionIndex(group.getElementCount()-1);
		} else {
			selectionModel.setLeadSelectionIndex(0);
		}
		getRootComponent().repaint();
	}

	@Override
	public void selectLastElement() {
		// An empty group has no index to select, so nothing changes.
		if (group.getElementCount() == 0) return;
		
		int index = group.getElementCount()-1;
		selectionModel.setSelectionInterval(index, index);
		
		getRootComponent().repaint();
	}

	@Override
	public void selectFirstElement() {
		if (group.getElementCount() == 0) return;
		
		int index = 0;
		selectionModel.setSelectionInterval(index, index);
		
		getRootComponent().repaint();
	}

	@Override
	public void grabFocus() {
		// Focus goes to the inner grid rather than to this panel.
		machineGrid.requestFocusInWindow();
	}

	@Override
	public Machine[] getSelectedElements() {
		if (selectionModel.isSelectionEmpty()) {
			return new Machine[] {};
		} else {
			SimpleList<Machine> machines = group.getElements();
			int min = selectionModel.getMinSelectionIndex();
			// Clamping to the list size skips selected indices that now lie past the end of a
			// shrunken group.
			int max = Math.min(selectionModel.getMaxSelectionIndex(), machines.size()-1);
			// Only selected indices that are still within the group are returned.
			// For example, a selection of {2,5} yields 2 machines.
			int count = 0;
			for (int i=min ; i<=max ; i++) {
				if (selectionModel.isSelectedIndex(i)) count++;
			}
			Machine[] result = new Machine[count];
			int j = 0;
			// A second pass fills an array sized exactly by the count from the first pass.
			for (int i=min ; i<=max ; i++) {
				if (selectionModel.isSelectedIndex(i)) result[j++] = machines.get(i);
			}
			return result;
		}
	}

	@Override
	public void ensureElementIsSelected(Machine machine) {
		// Looks the machine up in the grid's list, which is the same list the selection indices
		// refer to.
		int indexOf = machineGrid.machines.indexOf(machine);
		// The selection is set to this single index, which also moves the anchor and lead onto
		// it.
		selectionModel.setSelectionInterval(indexOf, indexOf);
		machineGrid.repaint();
	}

	@Override
	public Rectangle getElementBounds(Machine machine) {
		return null;
	}

	@Override
	protected GroupPanelLabel<MachineGroup, Machine> initLabel(HierarchyPanelListener panelListener, MachineGroup group,	boolean isFirstGroupAdded) {
		// Reuses the machine-mode label from the table view, so the header is the same in both
		// views.
		return new MachineGroupPanelLabel((AccessPanelListener)panelListener, group, isFirstGroupAdded, TableGroupList.TableGroupViewMode.MODE_MACHINES);
	}

	@Override
	public void processRemoval() {
		// don't care
	}
}
