package utils.swing.jlist;

import javax.swing.DropMode;
import javax.swing.JList;
import javax.swing.ListModel;

/** <pre>
 *  Supports dragging and dropping items around a list.
 *  The model is assumed to always contain all items that
 *  we see, and we must manually tell the model to reorder
 *  the items.
 *
 *  myList.reorderRequested() must be synchronized with the
 *  model or weird things will happen.
 *  
 *  </pre>
 */
public class DragDropReorderList<T> extends JList<T>  {
	/**
	 * Same model instance passed to the JList constructor, kept with its element type so reorder
	 * code can read it directly.
	 */
	final ListModel<T> model;
	
	public DragDropReorderList(ListModel<T> listModel) {
		super(listModel);
		this.model = listModel;
		
		setDragEnabled(true);
		// INSERT mode makes a drop land between rows, so the drop location is an insertion index
		// rather than an existing item.
		setDropMode(DropMode.INSERT);

		setTransferHandler(
				new utils.swing.jlist.MyListDropHandler(this)
				);

		// This really just adds a listener to our data.
		// Rather than producing its own data.
		@SuppressWarnings("unused")
		utils.swing.jlist.MyDragListener listener = new utils.swing.jlist.MyDragListener(this);
	}
	
	
	/**
	 * Override this method. It is when we see a reorder operation.
	 * It will always be called on one item at a time, in order.
	 */
	public void reorderRequested(int index, int newIndex) {
		
	}
	
}
