package com.syrorio.shelp.common.types.diagnostics;

/**
 * A system service on the remote machine, known by its name.
 */
public class Service {
    public final String name;

    public Service(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
