/*
 * Shows a machine group as a grid of fixed-size tiles, all painted by one shared renderer, with a
 * local list selection model tied into the cross-group selection of the groups list.
 * RenderedMachineGrid recomputes columns, padding and height on each paint, maps mouse positions
 * to machine indices, and places a hover button panel over the tile under the pointer.
 * MachineGridMouseAdapter turns clicks into a plain select, a ctrl toggle or a shift extend, and
 * starts a connection on a double click. Model events for this panel's own group are forwarded to
 * the grid, which repaints. The selection overrides called by the groups list work on index ranges
 * in selectionModel.
 */
package com.syrorio.shelp.tech.access.contents.grid;

import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.access.contents.MachineGroupPanelLabel;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineModelChangeListener;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupPanel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupsList;
import com.syrorio.shelp.tech.hierarchy.ui.GroupPanelLabel;
import com.syrorio.shelp.tech.hierarchy.ui.SelectionUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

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
import utils.switches.Switches;

public class GridGroupPanel extends AbstractGroupPanel<MachineGroup,Machine>{
	private GridMachineRenderer renderer;
	private RenderedMachineGrid machineGrid;
	/**
	 * Indices here are positions in group.getElements(), the same list the grid paints. The
	 * renderer reads this model to draw selection highlights.
	 */
	private ListSelectionModel selectionModel=new DefaultListSelectionModel();

	/**
	 * Each machine whose tile falls inside the paint clip is reported here as it is painted.
	 */
	private AbstractGroupsList<MachineGroup,Machine> paintTracker;

	public GridGroupPanel(MachineTreeModel machineModel,MachineGroup group,AccessPanelListener accessPanelListener,boolean isFirstGroupAdded,AbstractGroupsList<MachineGroup,Machine> groupsList,AbstractGroupsList<MachineGroup,Machine> paintTracker){
		super(machineModel,group,accessPanelListener,isFirstGroupAdded,groupsList);
		this.paintTracker=paintTracker;
		renderer=new GridMachineRenderer(selectionModel,accessPanelListener.getTechClient().getPermissions());
		renderer.setMachineModel(machineModel);
		machineGrid=new RenderedMachineGrid(accessPanelListener,group.getElements());
		rootComponent.add(machineGrid,BorderLayout.CENTER);

		//select all support
		if(OS.isMacOS()){
			machineGrid.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("meta A"),"selectAll");
		}else{
			machineGrid.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ctrl A"),"selectAll");
		}
		machineGrid.getActionMap().put("selectAll",new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent e){
				groupsList.selectAllExceptIn(GridGroupPanel.this);
				selectAllElementsInGroup(group);
			}
		});
	}

	@Override
	public boolean isEmpty(){
		return machineGrid.isEmpty();
	}

	class MachineGridMouseAdapter extends SafeMouseAdapter{
		/**
		 * The release handler records the position, so the tracker can tell whether a double click
		 * landed close to the earlier click.
		 */
		ClickProximityTracker tracker=new ClickProximityTracker();
		private RenderedMachineGrid grid;

		public MachineGridMouseAdapter(RenderedMachineGrid grid){
			this.grid=grid;
		}

		@Override
		public void safeMouseReleased(MouseEvent e){
			// The release is recorded in the tracker before the click is handled.
			tracker.mousePressed(e);
			handleClick(e);
		}

		@Override
		public void safeMouseClicked(MouseEvent e){
			handleClick(e);
		}

		public void handleClick(MouseEvent e){
			int machineIndex=grid.getSelectedMachineIndex(e.getX(),e.getY());
			// The index is -1 when the pointer is past the last machine, for example in the empty
			// cells of a partial last row.
			if(machineIndex==-1) return;

			int toggleMask=InputEvent.CTRL_DOWN_MASK;
			int extendMask=InputEvent.SHIFT_DOWN_MASK;
			// The mask comparison means only a held ctrl key counts as a toggle and only a held
			// shift key counts as an extend.
			boolean toggle=((e.getModifiersEx()&toggleMask)==toggleMask);
			boolean extend=((e.getModifiersEx()&extendMask)==extendMask);
			SelectionUtil<MachineGroup,Machine> model=getGroupsList().getSelectionModel();

			// The shared selection util is updated first, and then this panel's own model is
			// changed to match.
			model.changeSelection(GridGroupPanel.this,machineIndex,toggle,extend);
			// A plain click selects only this machine and clears every other group. A double click
			// connects only if the tracker confirms the clicks were close together, or if the
			// proximity switch is off.
			if(!(toggle||extend)){
				selectionModel.setSelectionInterval(machineIndex,machineIndex);
				getGroupsList().clearSelectionsNotInGroup(GridGroupPanel.this);

				if(e.getClickCount()==2&&(tracker.isValidMultiClick()||!Switches.SH_doubleClickLaunchRequiresProximity)){
					((AccessPanelListener)panelListener).connectToMachine(grid.machines.get(machineIndex));
				}
			}else if(toggle){
				if(selectionModel.isSelectedIndex(machineIndex)){
					selectionModel.removeSelectionInterval(machineIndex,machineIndex);
				}else{
					selectionModel.addSelectionInterval(machineIndex,machineIndex);
				}

			}else if(extend){
				// Moving the lead on a DefaultListSelectionModel re-spans the selection from the
				// anchor to the new lead. For example, anchor 2 and a shift-click on 5 selects 2
				// through 5.
				selectionModel.setLeadSelectionIndex(machineIndex);
			}
			grid.repaint();
			// After repainting, the groups list is notified so listeners see the new selection.
			getGroupsList().notifySelectionChange();
		}
	}

	class RenderedMachineGrid extends JComponent implements ComponentListener,MachineModelChangeListener,MouseMotionListener{
		private SimpleList<Machine> machines;
		private AccessPanelListener accessPanelListener;
		/**
		 * The count is set by relayout and never drops below 1, so the position and hit-test maths
		 * can divide by it.
		 */
		private int machinesPerRow;
		private int paddingPerMachine=0;
		private MachineButtonsPanel panel;
		/**
		 * The value is -1 while no tile is hovered. It is compared in mouseMoved so the button
		 * panel is not re-initialised for the same tile.
		 */
		private int hoveredMachineIndex=-1;

		public RenderedMachineGrid(AccessPanelListener accessPanelListener,SimpleList<Machine> simpleList){
			this.accessPanelListener=accessPanelListener;
			machines=simpleList;
			panel=new MachineButtonsPanel(accessPanelListener);

			addComponentListener(this);
			addMouseListener(new MachineGridMouseAdapter(this));
			addMouseMotionListener(this);
			add(panel.getRootComponent());
			// The hover panel stays hidden until mouseMoved finds a machine under the pointer.
			panel.getRootComponent().setVisible(false);
			setBackground(SHStyle.PANEL_BACKGROUND_DARK);
		}

		public boolean isEmpty(){
			return machines.size()==0;
		}

		@Override
		public void paintComponent(Graphics g){
			// Layout is redone first so the columns match the current width. This step may also
			// resize the component and revalidate the root.
			relayout();
			super.paintComponent(g);
			g.setColor(getBackground());
			g.fillRect(0,0,getWidth(),getHeight());
			for(int i=0;i<machines.size();i++){
				int machinePaintX=getXForMachine(i);
				int machinePaintY=getYForMachine(i);
				// Only tiles that intersect the clip are painted and reported to paintTracker.
				if(g.hitClip(machinePaintX,machinePaintY,GridMachineRenderer.WIDTH,GridMachineRenderer.HEIGHT)){
					paintTracker.justPainted(machines.get(i));
					// The graphics are translated so the renderer draws at its own origin, then
					// translated back for the next tile.
					g.translate(machinePaintX,machinePaintY);
					renderer.initRendererFor(i,machines.get(i));
					renderer.paintComponent(g); //renderer should handle selection highlight
					g.translate(-machinePaintX,-machinePaintY);
				}
			}
		}

		private void relayout(){
			int width=getWidth();
			// For example, if WIDTH is 100 and the component is 450 wide, there are 4 per row.
			// Padding is then (450 - 400) / 5 = 10 on each side of every tile. Ten machines then
			// need ceil(10 / 4) = 3 rows.
			machinesPerRow=width/GridMachineRenderer.WIDTH;
			machinesPerRow=Math.max(machinesPerRow,1);
			paddingPerMachine=(width-machinesPerRow*GridMachineRenderer.WIDTH)/(machinesPerRow+1);
			int requiredRows=(int)Math.ceil((double)machines.size()/(double)machinesPerRow);
			int requiredHeight=requiredRows*GridMachineRenderer.HEIGHT;
			// Sizes are changed only when the height differs. This keeps each paint from
			// triggering another revalidate.
			if(requiredHeight!=getHeight()){
				Dimension size=new Dimension(width,requiredHeight);
				setPreferredSize(size);
				setMinimumSize(size);
				setMaximumSize(size);
				setSize(width,requiredHeight);
				rootComponent.revalidate();
			}
		}

		@Override
		public void componentResized(ComponentEvent e){
			// Repainting runs relayout, so a resize recomputes the columns.
			repaint();
		}

		@Override
		public void componentShown(ComponentEvent e){
			relayout();
		}

		@Override
		public void componentMoved(ComponentEvent e){
		}

		@Override
		public void componentHidden(ComponentEvent e){
		}

		public void modelChangedRemove(Object parentGroup,Object[] removedChildren){
			repaint();
		}

		public void modelChangedInsert(Object parentGroup,Object[] insertedChildren){
			repaint();
		}

		@Override
		public void filterProcessorChanged(){
		}

		private int getXForMachine(int machineIndex){
			// x is the column times (WIDTH plus padding), plus the left padding. With the numbers
			// above, index 5 is column 1, giving 110 + 10 = 120.
			return machineIndex%machinesPerRow*(GridMachineRenderer.WIDTH+paddingPerMachine)+paddingPerMachine;
		}

		private int getYForMachine(int machineIndex){
			// Rows are stacked at full tile height with no vertical padding.
			return (machineIndex/machinesPerRow)*GridMachineRenderer.HEIGHT;
		}

		private void showButtonsPanelForMachine(int hoveredMachineIndex){
			int machinePaintX=getXForMachine(hoveredMachineIndex);
			int machinePaintY=getYForMachine(hoveredMachineIndex);
			int bottomBuffer=GridMachineRenderer.PADDING;
			Dimension size=panel.getRootComponent().getPreferredSize();
			panel.getRootComponent().setSize(size);
			// The panel is centred horizontally in the tile, with its bottom edge PADDING above
			// the tile's bottom.
			panel.getRootComponent().setBounds(
					machinePaintX+1+(GridMachineRenderer.WIDTH-size.width)/2,
					machinePaintY+GridMachineRenderer.HEIGHT-size.height-bottomBuffer,size.width,size.height);
			panel.getRootComponent().revalidate();
		}

		private int getSelectedMachineIndex(int x,int y){
			// The row comes from y. The column comes from x divided into equal slices of width /
			// machinesPerRow, ignoring padding. For example, with width 450 and 4 per row, slices
			// are 112 wide; x = 300 gives column 2, and in the second row that is index 4 + 2 = 6.
			// Leftover pixels past the last slice are clamped to the last column.
			int machineIndex=machinesPerRow*(y/GridMachineRenderer.HEIGHT); //start at row
			int rowMachineIndex=x/(getWidth()/machinesPerRow); //add width as appropriate
			if(rowMachineIndex>=machinesPerRow){
				rowMachineIndex=machinesPerRow-1;
			}
			machineIndex+=rowMachineIndex; //add appropriate index
			if(machineIndex>=machines.size()){
				return -1;
			}
			return machineIndex;
		}

		@Override
		public void groupsRemoved(MachineGroup parentGroup,MachineGroup[] removedChildren,int[] removedIndices){
			repaint();
		}

		@Override
		public void groupsAdded(MachineGroup parentGroup,MachineGroup[] insertedChildren,int[] insertedIndices){
			repaint();
		}

		@Override
		public void groupsChanged(MachineGroup parentGroup,MachineGroup[] insertedChildren,int[] insertedIndices){
			repaint();
		}

		@Override
		public void machinesChanged(MachineGroup parent,Machine[] inserted,Machine[] removed,Machine[] updated,Machine.MachineChanges updateResults){
			repaint();
		}

		@Override
		public void mouseDragged(MouseEvent e){
		}

		@Override
		public void mouseMoved(MouseEvent e){
			int machineIndex=getSelectedMachineIndex(e.getX(),e.getY());
			if(machineIndex==-1){
				hoveredMachineIndex=machineIndex;
				panel.getRootComponent().setVisible(false);
				return;
			}
			// The pointer is still on the same tile, so the panel is already set up.
			if(hoveredMachineIndex==machineIndex) return;
			hoveredMachineIndex=machineIndex;
			Machine machine=machines.get(hoveredMachineIndex);
			// The panel is initialised for the machine before it is shown and positioned over its
			// tile.
			panel.initFor(machine);
			panel.getRootComponent().setVisible(true);
			showButtonsPanelForMachine(hoveredMachineIndex);
		}

		@Override
		public void sessionsAdded(MachineGroup parentGroup,Machine machine,AbstractSession[] addedSessions){
		}

		@Override
		public void sessionsRemoved(MachineGroup parentGroup,Machine machine,AbstractSession[] removedSessions){
		}
	}

	// MACHINE MODEL HANDLERS
	@Override
	public void groupsRemoved(MachineGroup parentGroup,MachineGroup[] removedChildren,int[] removedIndices){
		// NOT implemented in grid view
	}

	@Override
	public void groupsAdded(MachineGroup parentGroup,MachineGroup[] insertedChildren,int[] insertedIndices){
		// NOT implemented in grid view
	}

	@Override
	public void groupsChanged(MachineGroup parentGroup,MachineGroup[] insertedChildren,int[] insertedIndices){
		// NOT implemented in grid view
	}

	@Override
	public void machinesChanged(MachineGroup parent,Machine[] inserted,Machine[] removed,Machine[] updated,Machine.MachineChanges updateResults){
		// Only changes for this panel's group, matched by identity or equals, reach the grid. The
		// same check guards the session handlers below.
		if(parent==this.group||(parent!=null&&this.group!=null&&parent.equals(this.group))){
			machineGrid.machinesChanged(parent,inserted,removed,updated,updateResults);
		}
	}

	public void sessionsAdded(MachineGroup parentGroup,Machine machine,AbstractSession[] addedSessions){
		if(parentGroup==this.group||(parentGroup!=null&&this.group!=null&&parentGroup.equals(this.group))){
			machineGrid.sessionsAdded(parentGroup,machine,addedSessions);
		}
	}

	public void sessionsRemoved(MachineGroup parentGroup,Machine machine,AbstractSession[] removedSessions){
		if(parentGroup==this.group||(parentGroup!=null&&this.group!=null&&parentGroup.equals(this.group))){
			machineGrid.sessionsRemoved(parentGroup,machine,removedSessions);
		}
	}

	// SELECTION LOGIC
	@Override
	protected void selectAllElementsInGroup(MachineGroup machineGroup){
		// This selects every index from 0 to the element count minus one.
		selectionModel.setSelectionInterval(0,machineGroup.getElementCount()-1);
		rootComponent.repaint();
	}

	@Override
	protected void clearSelection(){
		selectionModel.clearSelection();
		rootComponent.repaint();
	}

	@Override
	protected boolean allElementsSelected(){
		if(selectionModel.isSelectionEmpty())
			return false;
		// The count treats the selection as the span from min to max. For example, min 0 and max 4
		// in a group of 5 counts 5 and reports everything selected.
		int selectionCount=selectionModel.getMaxSelectionIndex()-selectionModel.getMinSelectionIndex()+1;
		return (selectionCount==group.getElementCount());
	}

	@Override
	protected void selectElements(boolean selectAfterAnchorRow){
		if(selectAfterAnchorRow){
			// Moving the lead to the last or first element extends the selection from the anchor
			// to that end.
			selectionModel.setLeadSelectionIndex(group.getElementCount()-1);
		}else{
			selectionModel.setLeadSelectionIndex(0);
		}
		rootComponent.repaint();
	}

	@Override
	protected void selectLastElement(){
		if(group.getElementCount()==0) //empty group rows
			return;
		int index=group.getElementCount()-1;
		selectionModel.setSelectionInterval(index,index);
		rootComponent.repaint();
	}

	@Override
	protected void selectFirstElement(){
		if(group.getElementCount()==0) //empty group rows
			return;
		int index=0;
		selectionModel.setSelectionInterval(index,index);
		rootComponent.repaint();
	}

	@Override
	public Machine[] getSelectedElements(){
		if(selectionModel.isSelectionEmpty())
			return new Machine[0];
		SimpleList<Machine> machines=group.getElements();
		int min=selectionModel.getMinSelectionIndex();
		// max is clamped to the list size because the selection can still hold indices of machines
		// that have since been removed.
		int max=Math.min(selectionModel.getMaxSelectionIndex(),machines.size()-1);
		// Only selected indices that are still within the group are returned.
		int count=0;
		// The first pass counts matches to size the array exactly, and the second fills it in
		// index order.
		for(int i=min;i<=max;i++){
			if(selectionModel.isSelectedIndex(i)) count++;
		}
		Machine[] result=new Machine[count];
		int j=0;
		for(int i=min;i<=max;i++){
			if(selectionModel.isSelectedIndex(i)) result[j++]=machines.get(i);
		}
		return result;
	}

	@Override
	public void ensureElementIsSelected(MachineGroup group,Machine machine){
		// The index is looked up in the grid's list, which is the same list as group.getElements()
		// passed at construction.
		int indexOf=machineGrid.machines.indexOf(machine);
		// Makes this machine the only selected one, with the anchor and lead on it.
		selectionModel.setSelectionInterval(indexOf,indexOf);
		machineGrid.repaint();
	}

	@Override
	protected GroupPanelLabel<MachineGroup,Machine> initLabel(HierarchyPanelListener panelListener,MachineGroup group,boolean isFirstGroupAdded){
		// The label is given this panel's listener, cast to AccessPanelListener, so its monitoring
		// switch can report to it.
		return new MachineGroupPanelLabel((AccessPanelListener)panelListener,group,isFirstGroupAdded);
	}

}
