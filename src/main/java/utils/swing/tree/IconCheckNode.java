package utils.swing.tree;

import utils.swing.simplelist.jtree.checked.CheckedNode;

/**
 * An icon node with a tick box.
 */
public class IconCheckNode extends IconNode implements CheckedNode {

	private boolean selected = false;

	public IconCheckNode(Object userObject) {
		super(userObject);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public boolean isChecked() {
		return selected;
	}

	@Override
	public void setChecked(boolean checked) {
		selected = checked;
	}

	@Override
	public boolean showCheckBox() {
		return true;
	}
}
