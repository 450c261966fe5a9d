package utils.swing.simplelist;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A reentrant read/write lock: many readers or one writer. Releasing a lock the thread does not
 * hold throws IllegalMonitorStateException.
 */
public class SimpleLock
{
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

  public void getReadLock()
  {
    lock.readLock().lock();
  }

  public void releaseReadLock()
  {
    lock.readLock().unlock();
  }

  public void getReadWriteLock()
  {
    lock.writeLock().lock();
  }

  public void releaseReadWriteLock()
  {
    lock.writeLock().unlock();
  }
}
