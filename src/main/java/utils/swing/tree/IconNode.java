package utils.swing.tree;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node with its own icon.
 */
public class IconNode extends DefaultMutableTreeNode {

	private Icon icon;

	public IconNode(Object userObject) {
		super(userObject);
	}

	public Icon getIcon() {
		return icon;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
	}
}
