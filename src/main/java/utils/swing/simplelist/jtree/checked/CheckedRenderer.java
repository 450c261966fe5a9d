package utils.swing.simplelist.jtree.checked;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws a tree node with a tick box in front of it when the node shows one.
 */
public class CheckedRenderer extends DefaultTreeCellRenderer {

	protected final JCheckBox box = new JCheckBox();

	public CheckedRenderer() {
		box.setOpaque(false);
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		CheckedNode node = CheckNodeSelectionListener.checkedNodeOf(value);
		box.setVisible(node != null && node.showCheckBox());
		box.setSelected(node != null && node.isChecked());
		setBorder(BorderFactory.createEmptyBorder(0, box.isVisible() ? box.getPreferredSize().width : 0, 0, 0));
		return this;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (!box.isVisible()) return;
		Dimension d = box.getPreferredSize();
		box.setSize(d);
		Graphics bg = g.create(0, (getHeight() - d.height) / 2, d.width, d.height);
		box.paint(bg);
		bg.dispose();
	}
}
