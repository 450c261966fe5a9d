package utils.swing.jlist;

import java.awt.datatransfer.DataFlavor;

import javax.swing.JList;
import javax.swing.TransferHandler;

/**
 * Accepts an item of the list dropped back into the list, and asks the list to move it: the
 * dragged data is the item's index, the drop place an insertion index.
 */
public class MyListDropHandler extends TransferHandler {
	private final DragDropReorderList<?> list;

	public MyListDropHandler(DragDropReorderList<?> list) {
		this.list = list;
	}

	@Override
	public boolean canImport(TransferHandler.TransferSupport support) {
		if (!support.isDataFlavorSupported(DataFlavor.stringFlavor)) return false;
		JList.DropLocation dl = (JList.DropLocation) support.getDropLocation();
		return dl.getIndex() != -1;
	}

	@Override
	public boolean importData(TransferHandler.TransferSupport support) {
		if (!canImport(support)) return false;
		try {
			int index = Integer.parseInt((String) support.getTransferable().getTransferData(DataFlavor.stringFlavor));
			int dropIndex = ((JList.DropLocation) support.getDropLocation()).getIndex();
			list.reorderRequested(index, dropIndex);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
