/*
 * Callbacks from a PathBar: the newly selected element, the hidden-files toggle, and resolving a
 * typed environment name, where null means unresolved.
 */
package utils.swing.components.path;

import utils.swing.components.path.elements.PathElement;

public interface PathBarListener {
	
	public void selectedPathElement(PathBar pathBar, PathElement element);

	public void setShowHiddenFiles(PathBar pathBar, boolean showHiddenFiles);
	
	public String resolveEnvironmental(String name, PathBar pathBar);
	
}
