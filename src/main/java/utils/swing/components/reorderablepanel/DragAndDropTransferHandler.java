package utils.swing.components.reorderablepanel;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Exports a dragged ReorderablePanel as a JVM-local reference to itself.
 */
public class DragAndDropTransferHandler extends TransferHandler {

	@Override
	public int getSourceActions(JComponent c) {
		return TransferHandler.COPY;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		if (!(c instanceof ReorderablePanel)) return null;
		final ReorderablePanel panel = (ReorderablePanel) c;
		return new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				try {
					return new DataFlavor[] {ReorderablePanelList.getDragAndDropPanelDataFlavor()};
				} catch (Exception e) {
					return new DataFlavor[0];
				}
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				DataFlavor[] flavors = getTransferDataFlavors();
				return flavors.length > 0 && flavors[0].equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
				return panel;
			}
		};
	}
}
