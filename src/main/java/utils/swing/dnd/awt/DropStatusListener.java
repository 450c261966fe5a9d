package utils.swing.dnd.awt;

/**
 * Told when a drag enters, moves over or leaves a drop target.
 */
public interface DropStatusListener {
	void dragEnter();

	void dragOver();

	void dragExit();
}
