/*
 * Collects list change notifications between start() and end() and delivers them to registered
 * listeners as ListEvent blocks. Each create*Event call goes through addEvent. If the new change
 * has the same type as the pending event and sits next to it, addEvent merges them; otherwise it
 * fires the pending event at once and starts a new one. end() pushes the last pending event
 * through the queue, fires it, and releases the lock taken in start(), so every start() needs a
 * matching end().
 */
package utils.swing.simplelist.listener;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import utils.swing.simplelist.SimpleLock;

public class SimpleEventManager<E> {
	private static final boolean DEBUG = false;
	private static final boolean BATCH_UP_EVENTS = false;

	private SimpleLock lock = new SimpleLock();
	private ConcurrentLinkedQueue<ListEvent<E>> list = new ConcurrentLinkedQueue<>();
	private ArrayList<ListListener<E>> listeners = new ArrayList<>();
	/**
	 * Block still being grown; null when nothing is pending.
	 */
	private ListEvent<E> listEvent = null;
	
	public void start() {
		lock.getReadWriteLock();
	}

	public void end() {
		try {
			if (listEvent != null) {
				list.add(listEvent);
				listEvent = null;
			}
			while (list.size() > 0) {
				fireEvent(list.remove());
			}
		} finally {
			lock.releaseReadWriteLock();
		}
	}
	
	// Event types: 0 = insert, 1 = remove, 2 = update
	private void addEvent(int start, int end, int type, E o) {
		if(listEvent != null) {
			if(listEvent.getBlockType() == type) { 
				int numberToManage = (end - start) + 1;
				// Coalesce
				if(type == ListEvent.REMOVE) {
					// Repeated removal at one index: block 3..3 then remove at 3 gives 3..4,
					// element appended.
					if(listEvent.getBlockStart() == start) {
						listEvent.setBlockEnd(listEvent.getBlockEnd() + numberToManage);
						if(o != null) {
							listEvent.getAffectedElements().add(o);
						}
						return;
					} else if(listEvent.getBlockStart() - 1 == end) {
						// Removal just below the block: block 5..5 then remove at 4 gives 4..5,
						// element prepended.
						listEvent.setBlockStart(listEvent.getBlockStart() - numberToManage);
						if(o != null) {
							listEvent.getAffectedElements().add(0, o);
						}
						return;
					}
				} else if(type == ListEvent.INSERT) {
					// Insert right after the block: 2..2 then insert at 3 gives 2..3.
					if(start - 1 == listEvent.getBlockEnd()) {
						listEvent.setBlockEnd(listEvent.getBlockEnd() + numberToManage);
						if(o != null) {
							listEvent.getAffectedElements().add(o);
						}
						return;
					} else if(listEvent.getBlockStart() == start) {
						// Inserting again at the block start pushes earlier inserts right, so the
						// end grows and the element goes first.
						listEvent.setBlockEnd(listEvent.getBlockEnd() + numberToManage);
						if(o != null) {
							listEvent.getAffectedElements().add(0, o);
						}
						return;
					}
				} else if(type == ListEvent.CHANGE) {
					if(listEvent.getBlockEnd() + 1 == start) {
						listEvent.setBlockEnd(listEvent.getBlockEnd() + numberToManage);
						listEvent.getAffectedElements().add(o);
						return;
					} else if(listEvent.getBlockStart() - 1== end) {
						listEvent.setBlockStart(start);
						listEvent.getAffectedElements().add(0, o);
						return;
					}
				}
			}
			// Not mergeable: the pending block is fired at once, not queued, then replaced below.
			fireEvent(listEvent);
		}
		ArrayList<E> newList = new ArrayList<>();
		newList.add(o);
		listEvent = new ListEvent<>(start, end, type, newList);
	}

	public void createInsertEvent(int index, E e) {
		addEvent(index, index, ListEvent.INSERT, e);
	}

	public void createRemoveEvent(int i, E object) {
		addEvent(i, i, ListEvent.REMOVE, object);
	}

	public void createUpdateEvent(int index, E element) {
		addEvent(index, index, ListEvent.CHANGE, element);
	}

	public void addListListener(ListListener l) {
		listeners.add(l);
	}

	public void removeListListener(ListListener l) {
		listeners.remove(l);
	}

	public void fireEvent(ListEvent<E> event) {
		for (ListListener<E> listener : listeners) {
			listener.listAltered(event);
		}
	}
}
