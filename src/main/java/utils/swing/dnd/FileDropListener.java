package utils.swing.dnd;

import java.io.File;

/**
 * Receives the files dropped on a component.
 */
public interface FileDropListener {
	void filesDropped(File[] files);
}
