/*
 * Thread group holding the GlobalEvents instance that GlobalEvents.get finds from any descendant
 * thread.
 */
package com.syrorio.shelp.proxy.types;

public class GlobalEventsThreadGroup extends ThreadGroup {

    GlobalEvents ge;

    public GlobalEventsThreadGroup(String name) {
        super(name);
    }

    public GlobalEvents getGlobalEvents() {
        return ge;
    }
}
