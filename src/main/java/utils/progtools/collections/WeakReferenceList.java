/*
 * A list that keeps its elements only through weak references, so it does not keep them alive.
 * Each public call first prunes cleared references under LOCK, and iteration walks a strong
 * snapshot taken when the iterator is built.
 */
package utils.progtools.collections;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A list holding its elements through weak references.
 */
public class WeakReferenceList<T>  implements Iterable<T> {

	private final Object LOCK = new Object();
	private final LinkedList< WeakReference<T> >  list = new LinkedList<WeakReference<T>>();

	/**
	 * A null reference or a cleared referent marks the slot for removal.
	 */
	protected boolean shouldRemove(WeakReference<T> ref){
		if ( ref == null || ref.get() == null ) {
			return true;
		}
		return false;
	}

	private void cleanup(){
		synchronized (LOCK){
			// Walks backwards so each removal does not shift slots still to be visited.
			for ( int i =  list.size() - 1; i >= 0; i-- ) {
				WeakReference<T> ref = list.get(i);

				if ( shouldRemove(ref) ) {
					list.remove(i);
				}
			}
		}
	}

	public int size(){
		synchronized (LOCK){
			cleanup();
			return list.size();
		}
	}

	public T get(int index){
		synchronized (LOCK){
			cleanup();
			// The result can still be null if the referent is collected after pruning.
			return list.get(index).get();
		}
	}

	public void add(T element){
		synchronized (LOCK){
			cleanup();
			list.add(new WeakReference<T>(element));
		}
	}

	@Override
	public Iterator<T> iterator() {
		synchronized (LOCK){
			cleanup();
			return new WeakListIterator();
		}

	}

	private class WeakListIterator implements Iterator<T> {
		/**
		 * Holds strong references, so later adds are not seen and removal is not supported.
		 */
		private final ArrayList<T> snapshot = new ArrayList<T>();
		private final int n;
		private int i;

		public WeakListIterator() {
			// Referents are held strongly for the iteration, so n stays valid.
			synchronized (LOCK){
				cleanup();
				for ( WeakReference<T> ref : list ) {
					T element = ref.get();
					if ( element != null ) {
						snapshot.add(element);
					}
				}
			}
			this.n = snapshot.size();
			this.i = 0;
		}

		@Override
		public boolean hasNext() {
			return i < n;
		}

		@Override
		public T next() {
			return snapshot.get(i++);
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
