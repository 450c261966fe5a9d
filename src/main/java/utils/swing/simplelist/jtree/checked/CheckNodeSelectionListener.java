package utils.swing.simplelist.jtree.checked;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.simplelist.jtree.SimpleTreeModel;

/**
 * Ticks or unticks a node's box when it is clicked: the box is the first buttonWidth (unscaled)
 * pixels of the row.
 */
public class CheckNodeSelectionListener extends MouseAdapter {

	private final JTree tree;
	private int buttonWidth = 20;

	public CheckNodeSelectionListener(JTree tree) {
		this.tree = tree;
	}

	public void setButtonWidth(int buttonWidth) {
		this.buttonWidth = buttonWidth;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		int row = tree.getRowForLocation(e.getX(), e.getY());
		if (row < 0) return;
		Rectangle r = tree.getRowBounds(row);
		if (e.getX() > r.x + QuaneVikLookAndFeel.scale(buttonWidth)) return;
		TreePath path = tree.getPathForRow(row);
		CheckedNode node = checkedNodeOf(path.getLastPathComponent());
		if (node == null || !node.showCheckBox()) return;
		setChecked(node, !node.isChecked());
		tree.repaint();
	}

	protected void setChecked(CheckedNode node, boolean isChecked) {
		node.setChecked(isChecked);
	}

	/**
	 * The CheckedNode a tree model node stands for, or null.
	 */
	static CheckedNode checkedNodeOf(Object value) {
		if (value instanceof SimpleTreeModel.TreeNode) value = ((SimpleTreeModel.TreeNode<?>) value).value;
		else if (value instanceof DefaultMutableTreeNode && !(value instanceof CheckedNode)) value = ((DefaultMutableTreeNode) value).getUserObject();
		return value instanceof CheckedNode ? (CheckedNode) value : null;
	}
}
