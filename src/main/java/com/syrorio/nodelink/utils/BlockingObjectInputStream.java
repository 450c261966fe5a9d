/*
 * Queues objects added by writer threads and hands them out one at a time through next(), which
 * blocks until an object or a close error is present. Once a handler is set, queued objects are
 * drained into it and later add() calls pass objects straight to it instead of queuing them.
 * setOwner limits reading to one thread, and setClosed makes later next() calls throw the given
 * error.
 */
package com.syrorio.nodelink.utils;

import com.syrorio.nodelink.InfiniteLoop;

import java.io.IOException;
import java.util.LinkedList;

public class BlockingObjectInputStream {

    LinkedList objBuf = new LinkedList();
    /**
     * add_LOCK keeps add() from interleaving with handler installation, read_LOCK lets only one
     * next() caller wait and remove at a time, objs_LOCK guards the list and objs_Notifier carries
     * wakeups.
     */
    Object add_LOCK = new Object();
    Object read_LOCK = new Object();
    Object objs_LOCK = new Object();
    Object objs_Notifier = new Object();
    IOException fatalerror = null;

    /**
     * The thread that is allowed to read us. All other threads that make read
     * attempts get an error
     */
    Thread owner = null;
    long lastUsed = SafeClock.currentTimeMillis();

    private void waitUntilData() throws InterruptedException {
        synchronized (objs_Notifier) {
            InfiniteLoop x = new InfiniteLoop();
            // Loops because a wakeup, such as the one from setOwner, can arrive while the list is
            // still empty; only queued data or a close error ends the wait.
            while (objBuf.size() == 0 && fatalerror == null) {
                x.LOOP();
                objs_Notifier.wait();
            }
        }
    }

    BlockingObjectHandler handler = null;
    
    public void setBlockingObjectHandler(BlockingObjectHandler anIf) {
        synchronized (add_LOCK){
            synchronized (objs_LOCK) {
                this.handler = anIf;
                // Drains in insertion order while add_LOCK is held, so no newly added object can
                // overtake the queued ones.
                while (objBuf.size()>0) {
                    Object toProcess = objBuf.remove(0);
                    handler.processBlockingObject(toProcess);
                }
            }
            synchronized (objs_Notifier) {
                objs_Notifier.notify();
            }
        }
    }

    
    public long getLastUsedSC() {
        return lastUsed;
    }

    /**
     * Checks if a particular value already exists in the data
     * 
     * @param lookFor
     *            Object to lookf or
     * @return true if it is
     */
    public boolean contains(Object lookFor) {
        synchronized (objs_LOCK) {
            for (int s = 0; s < objBuf.size(); s++) {
                Object ob = objBuf.get(s);
                // lookFor must not be null, since equals is called on it.
                if (lookFor.equals(ob))
                    return true;
            }
            return false;
        }
    }

    public int size() {
        synchronized (objs_LOCK) {
            return objBuf.size();
        }
    }

    /**
     * Dumps all the hanging about stuff in the space where we try to return
     * data
     */
    public void clear() {
        synchronized (objs_LOCK) {
            // Replacing the list drops the queued objects; a reader already waiting in next()
            // stays blocked until the next add.
            objBuf = new LinkedList();
        }
    }

    public boolean hasNext() {
        return objBuf.size() > 0;
    }

    public Object next() throws IOException, InterruptedException {
        Object o;
        synchronized (read_LOCK) {
            waitUntilData();

            // Checked after the wait, the close error wins even while objects are still queued, so
            // nothing is returned once setClosed has been called.
            if (fatalerror != null)
                throw fatalerror;

            if (owner != null && owner != Thread.currentThread())
                throw new IOException("We are no longer the owner of this stream");

            lastUsed = SafeClock.currentTimeMillis();
            synchronized (objs_LOCK) {
                o = objBuf.remove(0);
            }
        }
        return o;
    }

    public void add(Object o) {
        synchronized (add_LOCK) {
            // With a handler set, the object is processed on the caller's thread and never queued,
            // so next() does not see it.
            if (handler!=null) {
                handler.processBlockingObject(o);
            }
            else {
                synchronized (objs_LOCK) {
                    objBuf.add(o);
                }
                synchronized (objs_Notifier) {
                    // A single notify is enough because read_LOCK allows at most one reader to be
                    // waiting here.
                    objs_Notifier.notify();
                }
            }
        }
    }

    public void setOwner(Thread me) {
        this.owner = me;
        synchronized (objs_Notifier) {
            objs_Notifier.notifyAll();
        }
    }

    public void setClosed(IOException e) {
        this.fatalerror = e;
        // notifyAll wakes a blocked reader so that it can throw the stored error.
        synchronized (objs_Notifier) {
            objs_Notifier.notifyAll();
        }
    }

    static BlockingObjectInputStream test;

    public static void main(String xyzzy[]) throws Exception {
        test = new BlockingObjectInputStream();
        // Two readers compete for the 1000 integers; they loop forever, so the process keeps
        // running after the writer prints Done.
        new TestReader().start();
        new TestReader().start();
        new TestWriter().start();
    }

    static class TestWriter extends Thread {
        public void run() {
            for (int x = 0; x < 1000; x++) {
                test.add(new Integer(x));
            }
            System.out.println("Done");
        }
    }

    static class TestReader extends Thread {
        public void run() {
            try {
                while (true) {
                    Integer i = (Integer) test.next();
                    i.intValue();
                }
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }
}
