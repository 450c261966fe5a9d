package utils.swing.jlist;

import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;

/**
 * Starts dragging the selected item of the list, carrying its index as text.
 */
public class MyDragListener extends DragSourceAdapter implements DragGestureListener {
	private final DragDropReorderList<?> list;
	private final DragSource source = new DragSource();

	public MyDragListener(DragDropReorderList<?> list) {
		this.list = list;
		source.createDefaultDragGestureRecognizer(list, DnDConstants.ACTION_MOVE, this);
	}

	@Override
	public void dragGestureRecognized(DragGestureEvent dge) {
		int index = list.getSelectedIndex();
		if (index < 0) return;
		source.startDrag(dge, DragSource.DefaultMoveDrop, new StringSelection(Integer.toString(index)), this);
	}
}
