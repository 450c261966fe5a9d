/*
 * Receives each ListEvent that a SimpleList reports about its changes.
 */
package utils.swing.simplelist.listener;

public interface ListListener<E> {
	public void listAltered(ListEvent<E> l);
}
