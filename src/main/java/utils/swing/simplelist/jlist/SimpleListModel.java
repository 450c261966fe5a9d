/*
 * Adapts a SimpleList to Swing's ListModel. Size and element reads go through the list's own read
 * lock. Each block event the list reports is turned into a ListDataEvent of matching type and
 * passed to the registered ListDataListeners. Events raised on the event dispatch thread are
 * delivered at once. Events from any other thread are queued to that thread with invokeLater. The
 * model hooks its listener onto the list in the constructor, so it sees every change reported
 * after construction.
 */
package utils.swing.simplelist.jlist;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.listener.ListEvent;
import utils.swing.simplelist.listener.ListListener;

/**
 * Implementation of ListModel, backed by SimpleList.
 * Uses event to update model listeners of list
 * changes.
 * 
 */

public class SimpleListModel<T> implements ListModel
{
    private SimpleList<T> list;
    private final ArrayList<ListDataListener> listeners = new ArrayList<ListDataListener>();
    
    /**
     * The list keeps the listener for as long as it is registered, and this constructor never
     * removes it.
     */
    public SimpleListModel(SimpleList<T> list)
    {
        this.list = list;
        list.addListListener(new SimpleListListener());
    }
    
    public SimpleList<T> getUnderlyingList()
    {
        return list;
    }
    
    public T getElementAt(int index)
    {
        list.getLock().getReadLock();
        try
        {
          return list.get(index);
        }
        finally
        {
          list.getLock().releaseReadLock();
        }
    }
    
    public int getSize()
    {
        list.getLock().getReadLock();
        try
        {
          return list.size();
        }
        finally
        {
          list.getLock().releaseReadLock();
        }
    }
    
    public void addListDataListener(ListDataListener l)
    {
        listeners.add(l);
    }
    
    public void removeListDataListener(ListDataListener l)
    {
        listeners.remove(l);
    }
    
    class SimpleListListener implements ListListener
    {

        public SimpleListListener()
        {
        }
        
        public void listAltered(ListEvent event)
        {
            int startIndex = event.getBlockStart();
            int endIndex = event.getBlockEnd();
            // Falls back to INTERVAL_ADDED when the block type matches none of the three cases.
            // For example, an insert block from 2 to 4 becomes INTERVAL_ADDED with index0 2 and
            // index1 4.
            int type = ListDataEvent.INTERVAL_ADDED;
            switch(event.getBlockType())
            {
                case ListEvent.INSERT:
                    type = ListDataEvent.INTERVAL_ADDED;
                    break;
                case ListEvent.REMOVE:
                    type = ListDataEvent.INTERVAL_REMOVED;
                    break;
                case ListEvent.CHANGE:
                    type = ListDataEvent.CONTENTS_CHANGED;
                    break;
            }
            // The indices are fixed here, when the change is reported, so a queued event still
            // carries the range as it was at that moment.
            ListDataEvent lde = new ListDataEvent(SimpleListModel.this, type,startIndex,endIndex);
            // Firing directly on the dispatch thread keeps delivery in order with the change.
            // Other threads hand the event over rather than calling the Swing listeners
            // themselves.
            if (EventQueue.isDispatchThread())
            {
              fireListDataEvent(lde);
            }
            else
            {
              try
              {
                SwingUtilities.invokeLater(new EventFirer(lde));
              }
              catch(Exception e)
              {
                e.printStackTrace();
              }
            }
        }
        
    }
    
    /**
     * Carries one prepared event to the dispatch thread and fires it there unchanged.
     */
    class EventFirer implements Runnable
    {
      private ListDataEvent lde;
      public EventFirer(ListDataEvent lde)
      {
        this.lde = lde;
      }
      
      public void run()
      {
        fireListDataEvent(lde);
      }
    }
    
    protected void fireListDataEvent(ListDataEvent listDataEvent)
    {
      Iterator<ListDataListener> it = listeners.iterator();
      while(it.hasNext())
      {
        ListDataListener listener = it.next();
        // Each listener gets the callback that matches the event type. The default case silently
        // ignores any other type.
        switch(listDataEvent.getType())
        {
          case ListDataEvent.CONTENTS_CHANGED:
            listener.contentsChanged(listDataEvent);
            break;
          case ListDataEvent.INTERVAL_ADDED:
            listener.intervalAdded(listDataEvent);
            break;
          case ListDataEvent.INTERVAL_REMOVED:
            listener.intervalRemoved(listDataEvent);
            break;
          default:
        }
      } 
    }
}
