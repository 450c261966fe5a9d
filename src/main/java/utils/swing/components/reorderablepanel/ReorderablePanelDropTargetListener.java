/*
 * Reorders a ReorderablePanelList live while a panel is dragged over it, and again on drop. Both
 * dragOver and drop take the dragged ReorderablePanel out of the transferable using the list's
 * data flavor. They then convert the pointer's y into the list's coordinates and store it on the
 * panel as an override y. Next, the list's panels are sorted by their natural ordering and relaid
 * out, and the optional ReorderNotifier is told.
 */
package utils.swing.components.reorderablepanel;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.Collections;

import javax.swing.JPanel;

public class ReorderablePanelDropTargetListener
		implements DropTargetListener {

	private final ReorderablePanelList rootPanel;
	private ReorderNotifier notifier=null;

	private static final Cursor droppableCursor
			= Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	private static final Cursor notDroppableCursor
			= Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

	public ReorderablePanelDropTargetListener(ReorderablePanelList sheet) {
		rootPanel = sheet;
	}
	
	public void setReorderNotifier(ReorderNotifier n) {
		this.notifier=n;
	}

	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		dtde.getDropTargetContext();
	}

	@Override
	public void dragOver(DropTargetDragEvent dtde) {
		// The cursor is set only when it differs, because dragOver fires repeatedly during a drag.
		if (!rootPanel.getCursor().equals(droppableCursor)) {
			rootPanel.setCursor(droppableCursor);
		}

		// The null first argument makes getDragDropPanel read from the drag event instead of a
		// drop event.
		ReorderablePanel droppedPanel = getDragDropPanel(null, dtde);
		if (droppedPanel == null) {
			System.out.println("droppedPanel == null!");
			return;
		}

		DropTarget target = (DropTarget) dtde.getSource();
		int y = getYRelativeToRootPanel(target, (int) dtde.getLocation().getY());
		reorder(y, droppedPanel);
	}

	/**
	 * Convert a y coordinate of the drop target's component into the root
	 * panel's coordinate space.
	 */
	private int getYRelativeToRootPanel(DropTarget target, int dtdeY) {
		int y;
		// For a drop target on a child panel, the child's bounds y is added: a pointer at y=15 in
		// a child whose bounds start at y=120 gives 135. Bounds are relative to the parent, so
		// this is right only for direct children of the root panel.
		if (target.getComponent() == rootPanel) {
			y = dtdeY;
		} else {
			JPanel source = (JPanel) target.getComponent();
			Rectangle rect = source.getBounds();
			y = dtdeY + rect.y;
		}
		return y;

	}

	/**
	 * Implemented as part of DropTargetListener.
	 */
	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
	}

	/**
	 * Show the not-droppable cursor.
	 */
	@Override
	public void dragExit(DropTargetEvent dte) {
		// dragOver restores the droppable cursor if the pointer comes back.
		rootPanel.setCursor(notDroppableCursor);
	}

	/**
	 * Handle the dropped bits and pieces.
	 */
	@Override
	public void drop(DropTargetDropEvent dtde) {
		// Resets the cursor before any early return, so a failed drop does not leave the drag
		// cursor showing.
		rootPanel.setCursor(Cursor.getDefaultCursor());

		ReorderablePanel droppedPanel = getDragDropPanel(dtde, null);
		if (droppedPanel == null) {
			return;
		}

		DropTarget target = (DropTarget) dtde.getSource();
		int y = getYRelativeToRootPanel(target, (int) dtde.getLocation().getY());
		reorder(y, droppedPanel);
	}

	/**
	 * Discover what we have dropped.
	 */
	private ReorderablePanel getDragDropPanel(DropTargetDropEvent dtde, DropTargetDragEvent dragEvent) {
		DataFlavor dragAndDropPanelFlavor = null;
		Object transferableObj = null;
		Transferable transferable = null;
		// Any exception, such as an unsupported flavor or an IOException from getTransferData, is
		// swallowed; the panel stays null and the caller skips the reorder.
		try {
			dragAndDropPanelFlavor = ReorderablePanelList.getDragAndDropPanelDataFlavor();
			if (dtde != null) {
				transferable = dtde.getTransferable();
			} else {
				transferable = dragEvent.getTransferable();
			}
			if (transferable.isDataFlavorSupported(dragAndDropPanelFlavor)) {
				transferableObj = transferable.getTransferData(dragAndDropPanelFlavor);
			}

		} catch (Exception ex) {
		}

		if (transferableObj == null) {
			return null;
		}
		return ((ReorderablePanel) transferableObj);
	}

	/**
	 * Handle the mechanics of actually doing the reordering.
	 */
	private void reorder(int dropYLoc, ReorderablePanel droppedPanel) {
		droppedPanel.setOverrideY(dropYLoc);
		// Sorts in place the list that the root panel owns, so the new order persists there and
		// relayout reads it back.
		Collections.sort(rootPanel.getReorderablePanels());
		rootPanel.relayout();
		if (notifier != null) notifier.reorderHappened();
	}
	
	/**
	 * Called after every reorder, which includes each dragOver step, not only the final drop.
	 */
	public static interface ReorderNotifier {
		public void reorderHappened();
	}

}
