package utils.swing.simplelist.jtree.checked;

/**
 * A tree node that may show a tick box.
 */
public interface CheckedNode {
	boolean isChecked();

	void setChecked(boolean checked);

	boolean showCheckBox();
}
