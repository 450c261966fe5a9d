package com.syrorio.shelp.tech.notifiers;

import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.utils.Debugger;

import java.util.ResourceBundle;
import java.util.TreeSet;

/**
 * Compares successive customer lists by ID and hands the joins and leaves to the audio, tray and
 * frame notifiers on a worker thread.
 */
public class NotifierController {

    /**
     * Singleton Instance during this session
     */
    public static NotifierController INSTANCE;

    /**
     * Monitor for locked objects
     */
    private Object LOCK = new Object();

    /**
     * Activity thread to avoid locking up GUI thread
     */
    private NotificationExecutor executor = new NotificationExecutor();

    /**
     * Customer IDs seen at the previous update, null until the first update
     */
    private TreeSet previousNames = null;

    /**
     * Set of customers that join between updates
     */
    private TreeSet joined = null;

    /**
     * Set of customers that leave between updates
     */
    private TreeSet left = null;

    /**
     * The # of customers online currently
     */
    private int customerCount = 0;

    /* audio notification subobject */
    public AudioNotification audio;

    /* tray notification subobject */
    public TrayNotification tray;

    /* frame notification subobject */
    public FrameNotification frame;

    public NotifierController(ResourceBundle lang) {
        // Only the first construction builds the notifiers, starts the worker and sets INSTANCE.
        // Later instances keep null notifiers.
        if (INSTANCE != null) return;
        audio = new AudioNotification(lang);
        tray = new TrayNotification(lang);
        frame = new FrameNotification(lang);
        executor.start();
        INSTANCE = this;
    }

    /**
     * Each wake-up notifies all three notifiers with the same data. A failure in one is logged and
     * doesn't stop the others.
     */
    class NotificationExecutor extends Thread {

        private boolean die = false;

        public void run() {
            while (!die) {
                synchronized (LOCK) {
                    try {
                        // wait releases LOCK, letting updateCustomerList fill joined and left
                        // before notifyAll wakes this thread. Waits again while both are empty.
                        while (joined == null || (joined.size() == 0 && left.size() == 0)) LOCK.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        audio.sendNotification(customerCount, joined, left);
                    } catch (Throwable t) {
                        Debugger.error("Audio Notification Failed - " + t.getMessage());
                    }
                    try {
                        tray.sendNotification(customerCount, joined, left);
                    } catch (Throwable t) {
                        Debugger.error("Tray Notification Failed - " + t.getMessage());
                    }
                    try {
                        frame.sendNotification(customerCount, joined, left);
                    } catch (Throwable t) {
                        Debugger.error("Frame Notification Failed - " + t.getMessage());
                    }
                    // Cleared while still holding the lock, so nothing is reported twice.
                    joined.clear();
                    left.clear();
                }
            }
        }
    }

    public void updateCustomerList(Customer[] customers) {
        TreeSet set = new TreeSet();
        for (int i = 0; i < customers.length; i++) {
            Customer customer = customers[i];
            if (customer.isSH()) set.add(customer.getCustomerID());
        }

        // The first list only sets the baseline; no one is reported as joining.
        if (previousNames == null) {
            previousNames = set;
            return;
        }

        synchronized (LOCK) {
            joined = (TreeSet) set.clone();
            joined.removeAll(previousNames);
            left = (TreeSet) previousNames.clone();
            left.removeAll(set);
            // Counts every customer, not just those whose IDs are tracked.
            customerCount = customers.length;
            // The worker is woken only when someone joined or left.
            if (joined.size() > 0 || left.size() > 0) LOCK.notifyAll();
        }
        previousNames = set;
    }
}
