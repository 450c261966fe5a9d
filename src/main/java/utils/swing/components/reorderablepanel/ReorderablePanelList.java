/*
 * A vertical container that owns its ReorderablePanels in a list it hands out mutably; relayout
 * rebuilds the GridBag layout from that list's order. The constructor installs the drag-and-drop
 * transfer handler and a DropTarget whose listener sorts this list and calls relayout. Other
 * callers that change the list must call relayout themselves to show the change.
 */
package utils.swing.components.reorderablepanel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTarget;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JPanel;

/**
 * Panel that stacks reorderable panels vertically and lets them be reordered
 * by drag and drop.
 */
public class ReorderablePanelList extends JPanel {

	private static DataFlavor dragAndDropPanelDataFlavor = null;
	public ReorderablePanelDropTargetListener demoPanelDropTargetListener;
	private List<ReorderablePanel> panels;

	/**
	 * Data flavor for transferring a ReorderablePanel as a JVM-local object
	 * reference; created lazily.
	 */
	public static DataFlavor getDragAndDropPanelDataFlavor() throws Exception {
		// The flavor names ReorderablePanel as its class, so getTransferData on it returns the
		// panel object itself within the same JVM.
		if (dragAndDropPanelDataFlavor == null) {
			dragAndDropPanelDataFlavor = new DataFlavor(
					DataFlavor.javaJVMLocalObjectMimeType + ";"
					+ "class=" + ReorderablePanel.class.getCanonicalName());
		}
		return dragAndDropPanelDataFlavor;
	}

	public ReorderablePanelList() {
		setLayout(new GridBagLayout());
		panels = new ArrayList<>();
		setTransferHandler(new DragAndDropTransferHandler());
		demoPanelDropTargetListener = new ReorderablePanelDropTargetListener(this);
		setDropTarget(new DropTarget(this, demoPanelDropTargetListener));
	}
	
	public void setReorderNotifier(ReorderablePanelDropTargetListener.ReorderNotifier notifier) {
		demoPanelDropTargetListener.setReorderNotifier(notifier);
	}

	public List<ReorderablePanel> getReorderablePanels() {
		return panels;
	}

	public void relayout() {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		int row=0;

		// Every child is removed and re-added in list order, so a panel gets row equal to its
		// index.
		removeAll();
		gbc.insets = new Insets(0, 0, 0, 0);
		for (ReorderablePanel p : panels) {
			gbc.gridy = row++;
			add(p, gbc);
		}

		// A filler strut in the last row takes all spare vertical space; with three panels in rows
		// 0–2 and the strut in row 3, the panels stay packed at the top.
		gbc.weighty = 1.0;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridy = row++;
		Component strut = Box.createVerticalStrut(1);
		add(strut, gbc);

		// validate is needed after adding and removing children, or the new layout would not be
		// applied.
		validate();
		repaint();
	}
}
