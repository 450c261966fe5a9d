package utils.swing.dnd;

import java.util.List;

import javax.swing.JTable;

/**
 * Receives the files of a table selection dropped on another table.
 */
public interface TableFileDropListener {
	void tableSelectionDropped(JTable srcTable, List filesToCopy);

	/** The text a dragged table row carries. */
	String getValueForRow(int row);

	void dragStarted();

	void dragCancelled();
}
