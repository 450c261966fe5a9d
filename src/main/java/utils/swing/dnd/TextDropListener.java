package utils.swing.dnd;

/**
 * Receives the text dropped on a component.
 */
public interface TextDropListener {
	void textDropped(String text);
}
