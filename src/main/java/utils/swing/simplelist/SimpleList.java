package utils.swing.simplelist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import utils.swing.simplelist.listener.ListListener;
import utils.swing.simplelist.listener.SimpleEventManager;

/**
 * List whose mutations are reported to ListListeners through the manager. They are guarded by a
 * SimpleLock. Between startBatch and endBatch, mutators in the batching thread skip their own
 * locking, because the batch already holds the write lock.
 */
public class SimpleList<T> implements EventList<T>
{
  protected java.util.ArrayList<T> list;
  protected SimpleEventManager<T> manager = new SimpleEventManager<T>();
  protected SimpleLock lock;
  
  private Thread batchThread = null;
  private java.util.Comparator<T> comparator = null;
  
  public SimpleList()
    {
      this(null);
    }
  
  public SimpleList(Comparator<T> comparator)
    {
      this.comparator = comparator;
      list = new java.util.ArrayList<T>();
      lock = new SimpleLock();
    }
  
  public String toString()
  {
      return list.toString();
  }
  
  /**
   * The copy gets its own lock and event manager from the constructor, so listeners are not
   * carried over.
   */
  public Object clone()
  {
      lock.getReadLock();
      try
      {
        SimpleList<T> sl = new SimpleList<T>(comparator);
        sl.list = (java.util.ArrayList<T>)list.clone();
        return sl;
      }
      finally
      {
        lock.releaseReadLock();
      }
  }
  
  public SimpleLock getLock()
  {
      return lock;
  }
  
  public boolean add(T e)
  {
      boolean isBatch = batchThread == Thread.currentThread();
      boolean result = false;
      if (!isBatch)
      {
        // manager.start comes before the lock is taken, and manager.end comes after it is
        // released. Every mutator keeps this order.
        manager.start();
        lock.getReadWriteLock();
      }
      try
      {
          // The event is created before the insert, so list.size() is the index the new element
          // will occupy.
          manager.createInsertEvent(list.size(),e);
          result = list.add(e);
      }
      finally
      {
        if (!isBatch)
        {
          lock.releaseReadWriteLock();
          manager.end();
        }
      }
      return result;
  }

  
  /**
   * startBatch
   * start a batch update of the list. This means list locks are only
   * obtained once and not removed until the matching endBatch is called.
   * This has several advantages where multiple list operations need to be 
   * done together, without any interruption from other threads of another,
   * and generally give a faster operation.
   * 
   * Multiple batch calls are allowed without a need to go backwards (lock + up)
   * though other methods must be called from the same thread that started the batch
   * which given it's the only thread with the lock is not an unreasonable limitation.
   * 
   * Failure to provide a corresponding endBatch call will generate a warning condition
   * and possibly locked up applications (I'm not sure).
   */
  public void startBatch()
  {
    manager.start();
    lock.getReadWriteLock();
    // The thread is set only after the lock is held, so later calls in this thread skip locking.
    batchThread = Thread.currentThread();
  }
  
  public void endBatch()
  {
    // Cleared before the lock is released, so a batch that another thread then starts keeps its
    // own thread.
    batchThread = null;
    // This is quite a hack, need to work out how to lock function return for other threads
    // on an exception
    try
    {
      // Releases the lock before manager.end, the reverse of startBatch.
      lock.releaseReadWriteLock();
    }
    catch(IllegalMonitorStateException ex)
    {
      // Ignore
    }
    manager.end();
  }
  
  public boolean isInBatchMode()
  {
    return batchThread != null;
  }

  public void add(int index, T element)
  {
    boolean isBatch = batchThread == Thread.currentThread();
    if (!isBatch)
    {
      manager.start();
      lock.getReadWriteLock();
    }
      try
      {
        manager.createInsertEvent(index, element);
        if (index > list.size())
          System.out.println("DANGER list:"+list.size()+" index:"+index);
        list.add(index,element);
      }
      finally
      {
        if (!isBatch)
        {
          lock.releaseReadWriteLock();
          manager.end();
        }
      }
  }
  
  /**
   * Each entry of c replaces the first equal element in the list. Entries not found are skipped,
   * and an empty c returns at once without events.
   */
  public boolean updateAll(Collection<? extends T> c)
  {
      boolean isBatch = batchThread == Thread.currentThread();
      if (c.size() == 0)
        return true;
    if (!isBatch)
    {
      manager.start();
      lock.getReadWriteLock();
    }
      try
      {
	  for (T o: c)
	  {
              int index = indexOf(o);
              if (index >= 0)
                set(index, o);
          }
      }
      finally
    {
      if (!isBatch)
      {
        lock.releaseReadWriteLock();
	manager.end();
      }
    }
      return true;
  }
  
  public boolean addAll(Collection<? extends T> c)
  {
      return addAll(size(),c);
  }

  public boolean addAll(int index, Collection<? extends T> c)
  {
    boolean isBatch = batchThread == Thread.currentThread();
    if (c.size() == 0)
      return true;
    if (!isBatch)
    {
      manager.start();
      lock.getReadWriteLock();
    }
      try
      {
        // The index advances with each element, so c keeps its order. For example, index 2 with
        // [a, b] puts a at 2 and b at 3.
        list.size();
        for (T o: c)
	{
              manager.createInsertEvent(index, o);
              list.add(index++, o);
	}
      }
      finally
      {
        if (!isBatch)
        {
          lock.releaseReadWriteLock();
          manager.end();
        }
      }
      return true;
  }
  
  public void clear()
  {
    boolean isBatch = batchThread == Thread.currentThread();
    
    
    if (!isBatch)
    {
    manager.start();
      lock.getReadWriteLock();
    }
      try
      {
        // One remove event is recorded per element, each at index 0 as if removed from the front,
        // so they merge into one block.
        for (int i = 0 ; i < list.size(); i++)
        {
          manager.createRemoveEvent(0,list.get(i));
        }
        list.clear();
      }
      finally
      {
        if (!isBatch)
    {
        lock.releaseReadWriteLock();
        manager.end();
    }
      }
  }
  
  public boolean contains(Object o)
  {
      lock.getReadLock();
      try
      {
          return list.contains(o);
      }
      finally
      {
          lock.releaseReadLock();
      }       
  }
  
  public boolean containsAll(Collection<?> c)
  {
      lock.getReadLock();
      try
      {
          return list.containsAll(c);
      }
      finally
      {
          lock.releaseReadLock();
      }
  }
  
  public T get(int index)
  {
      lock.getReadLock();
      try
      {
          return list.get(index);
      }
      finally
      {
          lock.releaseReadLock();
      }
  }
  
  public int indexOf(Object o)
  {
      lock.getReadLock();
      try
      {
        return list.indexOf(o);
      }
      finally
      {
          lock.releaseReadLock();
      }
      
  } 
  
  public boolean isEmpty()
  {
      lock.getReadLock();
      try
      {
        return list.isEmpty();
      }
      finally
      {
          lock.releaseReadLock();
      }
  }
  
  /**
   * No lock is taken here. The iterator walks the live backing list, so callers needing a stable
   * view should hold getLock()'s read lock while iterating.
   */
  public java.util.Iterator<T> iterator()
  {
    return list.iterator();
  }
  
  public int lastIndexOf(Object o)
  {
      lock.getReadLock();
      try
      {
        return list.lastIndexOf(o);
      }
      finally
      {
          lock.releaseReadLock();
      }
  }
  
  /**
   * Same as iterator(): unlocked and backed by the live list.
   */
  public java.util.ListIterator<T> listIterator()
  {
    return list.listIterator();
  }
  
  public java.util.ListIterator<T> listIterator(int index)
  {
      return list.listIterator(index);
  }
  
  public boolean remove(Object o)
  {
     boolean isBatch = batchThread == Thread.currentThread();
     if (!isBatch)
      {
      manager.start();
        lock.getReadWriteLock();
    }
      try
    {
      int index = list.indexOf(o);
      if (index == -1)
      {
        return false;
      }
      // The event index is that of the first equal element, which is the one list.remove(o)
      // removes.
      manager.createRemoveEvent(index,(T)o);
	  return list.remove(o);
    }
    finally
    {
      if (!isBatch)
      {
	  lock.releaseReadWriteLock();
	  manager.end();
      }
    }
  } 
  
  /**
   * Returns the index the element had before removal, or -1 when it is absent, in which case no
   * event is created.
   */
  public int removeAndGetIndex(Object o)
  {
     boolean isBatch = batchThread == Thread.currentThread();
     if (!isBatch)
      {
      manager.start();
        lock.getReadWriteLock();
    }
      try
    {
      int index = list.indexOf(o);
      if (index == -1)
      {
        return -1;
      }
      manager.createRemoveEvent(index,(T)o);
	  list.remove(index);
	  return index;
    }
    finally
    {
      if (!isBatch)
      {
	  lock.releaseReadWriteLock();
	  manager.end();
      }
    }
  }
  
  public T remove(int index)
  {
      boolean isBatch = batchThread == Thread.currentThread();
      if (!isBatch)
      {
        manager.start();
        lock.getReadWriteLock();
      }
      T result = null;
      try
      {
          // The element is read first so that the remove event carries the element being removed.
          result = list.get(index);
          manager.createRemoveEvent(index, result);
          list.remove(index);
      }
      finally
      {
          if (!isBatch)
          {
            lock.releaseReadWriteLock();
              manager.end();
          }
      }
      return result;
  }
  
  public boolean removeAll(Collection<?> c)
  {
      boolean isBatch = batchThread == Thread.currentThread();
      // Each entry in c removes at most one occurrence, the first. The result is always true.
      if (c.size() == 0)
        return true;
      if (!isBatch)
      {
        manager.start();
        lock.getReadWriteLock();
      }
      try
      {
        for (Object o: c)
        {
          int index =  list.indexOf(o);
          if (index != -1)
          {
            manager.createRemoveEvent(index, (T) o);
          list.remove(o);
        }
      }
      }
      finally
      {
        if (!isBatch)
        {
          lock.releaseReadWriteLock();
          manager.end();
        }
      }
          return true;
  }
  
  public boolean retainAll(Collection<?> c)
  {
      boolean isBatch = batchThread == Thread.currentThread();
      // The event index is the element's current position, after any earlier removals in this
      // pass.
      if (!isBatch)
      {
        manager.start();
        lock.getReadWriteLock();
      }
      try
      {
          for (int i = 0; i < list.size(); i++)
         { 
             T o = list.get(i);
             if (!c.contains(o))
             {
                  manager.createRemoveEvent(i,o);
                  list.remove(i);
                  // the next element has moved into slot i
                  i--;
             }
      }
      }
      finally
      {
        if (!isBatch)
        {
          lock.releaseReadWriteLock();
          manager.end();
        }
      }
          return true;
  }
  
  /**
   * Only a read lock is needed, since the list itself is not changed. When the element is absent,
   * the index passed on is -1.
   */
  public void notifyElementUpdate(T element)
  {
    boolean isBatch = batchThread == Thread.currentThread();
    if (!isBatch)
    {
      manager.start();
      lock.getReadLock();
    }
      try
    {
      int index = indexOf(element);
	    manager.createUpdateEvent(index, element);
    }
    finally
    {
      if (!isBatch)
      {
          lock.releaseReadLock();
          manager.end();
      }
    }
  }
  
  public T set(int index, T element)
  {
      boolean isBatch = batchThread == Thread.currentThread();
      // The old element is read before any lock is taken.
      T oldElement = list.get(index);
      if (!isBatch)
      {
        manager.start();
        lock.getReadWriteLock();
      }
      try 
      {
      manager.createUpdateEvent(index,element);
        list.set(index, element);
      }
      finally
      {
        if (!isBatch)
        {
          lock.releaseReadWriteLock();
          manager.end();
        }
      }
      return oldElement;
  }
  
  public int size()
  {
      lock.getReadLock();
      try
      {
          return list.size();
      }
      finally
      {
          lock.releaseReadLock();
      }
  }
  
  /**
   * The returned view is backed by this list. The lock covers only its creation.
   */
  public java.util.List<T> subList(int fromIndex, int toIndex)
  {
      lock.getReadLock();
      try
      {
          return list.subList(fromIndex, toIndex);
      }
      finally
      {
          lock.releaseReadLock();
      }
  }
  
  
  public Object[] toArray()
  {
      lock.getReadLock();
      try
      {
        return list.toArray();
      }
      finally
      {
          lock.releaseReadLock();
      }            
  }
  
  /**
   * Runs as a single batch. Elements not in newData are removed, and new ones are appended at the
   * end. Existing elements keep their positions rather than taking newData's order.
   */
  public void makeEqualTo(T[] newData)
  {
      startBatch();
      List<T> newDataList = Arrays.asList(newData);
      // iterate over a copy, since elements are removed from the list
      Iterator<T> oldListIter = new ArrayList<T>(list).iterator();
      while (oldListIter.hasNext())
      {
        T oldObject = oldListIter.next();
        if (!newDataList.contains(oldObject))
        {
          remove(oldObject);
        }        
      }
      for (int i = 0; i < newData.length; i++)
      {
          if (!list.contains(newData[i]))
              add(newData[i]);
      }      
      endBatch();
  }
          
  public <X> X[] toArray(X[] a)
  {
      lock.getReadLock();
      try
      {
        return list.toArray(a);
      }
      finally
      {
          lock.releaseReadLock();
      }
  }
  
  public void debugDump(String tab)
  {
    // size() and get() each lock separately on every pass.
    for (int i = 0; i < size(); i++)
        System.out.println(tab+i+") "+get(i));
  }
  
  public void addListListener(ListListener l)
  {
      manager.addListListener(l);
  }
  
  public void removeListListener(ListListener l)
  {
      manager.removeListListener(l);
  }
  
 public void setListContents(T[] newContents)
 {
        setListContents(java.util.Arrays.asList(newContents));
 }

 /**
  * There is no batch here, so each step locks and notifies on its own. For example, with 5 current
  * entries and 3 new ones, indexes 4 and 3 are removed, then 0 to 2 are set.
  */
 public void setListContents(java.util.List<T> newContents)
 {
        int size = size();
        // remove surplus entries from the end
        while(size > newContents.size())
        {
            size--;
            remove(size);
        }
        // Insert or update all entries from newContents
        for (int i = 0; i < newContents.size(); i++)
        {
            T newEntry = newContents.get(i);
            if (size() > i)
            {
                set(i, newEntry);
            }
            else
            {
                add(newEntry);
            }
        }

        
    }
          
}
