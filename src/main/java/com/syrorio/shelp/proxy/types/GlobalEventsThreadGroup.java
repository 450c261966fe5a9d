/*
 * Thread group that owns one GlobalEvents instance, which GlobalEvents.get() finds by climbing
 * from a thread's group.
 */
package com.syrorio.shelp.proxy.types;

public class GlobalEventsThreadGroup extends ThreadGroup {

    GlobalEvents ge = new GlobalEvents();

    public GlobalEventsThreadGroup(ThreadGroup parent) {
        super("GEThreadGroup");
    }

    public GlobalEvents getGlobalEvents() {
        return ge;
    }

}
