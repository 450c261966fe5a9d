package utils.swing.tree;

import java.awt.Component;

import javax.swing.JTree;

import utils.swing.simplelist.jtree.checked.CheckedRenderer;

/**
 * Draws IconNodes with their own icon, and a tick box for IconCheckNodes.
 */
public class CheckRenderer extends CheckedRenderer {

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		if (value instanceof IconNode && ((IconNode) value).getIcon() != null) setIcon(((IconNode) value).getIcon());
		return this;
	}
}
