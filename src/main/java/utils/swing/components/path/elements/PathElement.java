package utils.swing.components.path.elements;

import javax.swing.Icon;

/**
 * One step of the path shown by a PathBar.
 */
public abstract class PathElement {
	public abstract Icon getIcon();

	public abstract String getText();
}
