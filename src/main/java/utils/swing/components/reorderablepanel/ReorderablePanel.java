package utils.swing.components.reorderablepanel;

import java.awt.dnd.DropTarget;

import javax.swing.JPanel;

/**
 * A row of a ReorderablePanelList. While draggable it can be dragged to another place in the
 * list; rows sort by their position, or for the dragged row by the pointer's position.
 */
public class ReorderablePanel extends JPanel implements Comparable<ReorderablePanel> {

	private int overrideY = -1;

	public ReorderablePanel() {
		this(true);
	}

	public ReorderablePanel(boolean draggable) {
		if (draggable) {
			setTransferHandler(new DragAndDropTransferHandler());
			DraggableMouseListener listener = new DraggableMouseListener();
			addMouseListener(listener);
			addMouseMotionListener(listener);
		}
	}

	/**
	 * Lets drops over this row reach the list's drop listener.
	 */
	public void setDragDropListener(ReorderablePanelDropTargetListener listener) {
		setDropTarget(new DropTarget(this, listener));
	}

	/**
	 * The y this row sorts by until it is laid out again.
	 */
	public void setOverrideY(int y) {
		overrideY = y;
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		overrideY = -1;
	}

	private int sortY() {
		return overrideY >= 0 ? overrideY : getY();
	}

	@Override
	public int compareTo(ReorderablePanel o) {
		return Integer.compare(sortY(), o.sortY());
	}
}
