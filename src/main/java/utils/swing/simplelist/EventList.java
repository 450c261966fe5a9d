package utils.swing.simplelist;

import java.util.List;

import utils.swing.simplelist.listener.ListListener;

/**
 * A list that tells its listeners about every change, guarded by its lock.
 */
public interface EventList<T> extends List<T>
{
  void addListListener(ListListener l);

  void removeListListener(ListListener l);

  SimpleLock getLock();
}
