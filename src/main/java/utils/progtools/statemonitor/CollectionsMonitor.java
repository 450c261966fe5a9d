/*
 * Background thread, started by its own constructor, that once a minute takes the introspector's
 * recorded collections, prints their sizes and flags any whose size has passed its largest earlier
 * value. Each round fills a Counter keyed by type label plus path, sorts it and compares it
 * against maxes, which persists across rounds.
 */
package utils.progtools.statemonitor;

import java.util.ArrayList;
import java.util.HashMap;

import utils.progtools.Counter;

public class CollectionsMonitor extends Thread {

    /**
     * When set, every collection is printed each round.
     */
    public static boolean PRINT_ALL_STATE = false;
    /**
     * When set, collections larger than ten are printed even if PRINT_ALL_STATE is off.
     */
    public static boolean PRINT_ALL_STATE_GT10 = true;

    CollectionsIntrospector intro;

    /**
     * The thread starts here, so it begins sampling as soon as the monitor is constructed.
     */
    public CollectionsMonitor(CollectionsIntrospector intro) {
        this.intro = intro;
        start();
    }

    private String pad(String val) {
        while (val.length() < 12) val += " ";
        return val;
    }

    public void run() {

        // Largest size seen per key across all rounds.
        HashMap<Object, Integer> maxes = new HashMap<Object, Integer>();
        while (true) {

            try {
                ArrayList<NamedObject> list = intro.getAllCollections();

                Counter counter = new Counter();
                for (NamedObject no : list) {
                    counter.add(CollectionsIntrospector.getTypeDesc(no) + no.name, CollectionsIntrospector.getSize(no));
                }

                //sort
                counter.sortByValue(false);
                ArrayList keys = counter.getSortedKeys();

                //print all
                for (Object key : keys) {
                    int size = counter.getInt(key);
                    if (PRINT_ALL_STATE || PRINT_ALL_STATE_GT10 && size > 10) {
                        System.out.println("[StateMonitor] " + pad("" + size) + " - " + key);
                    }
                }

                //print new maximums
                boolean first = true;
                for (Object key : keys) {
                    int value = counter.getInt(key);
                    Integer prev = maxes.get(key);
                    // A key's first sighting only records its size, so growth is reported from the
                    // second round on.
                    if (prev != null) {
                        if (value > prev.intValue()) {
                            // The header line is printed at most once per round, before the first
                            // new maximum.
                            if (first) {
                                first = false;
                                System.out.println("[StateMonitor] L@@K " + keys.size() + " monitored collections");
                            }
                            System.out.println("[StateMonitor] L@@K, New Max : " + counter.getInt(key) + " - " + key);
                            maxes.put(key, new Integer(value));
                        }
                    } else {
                        maxes.put(key, new Integer(value));
                    }
                }

            } catch (Throwable t) {
                // Catching everything keeps one failed round from ending the thread.
                t.printStackTrace();
            }

            try {
                // Collecting garbage before sleeping lets dead collections clear their weak
                // references before the next round reads the list.
                System.gc();
                Thread.sleep(60000);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

}
