package com.syrorio.utils.keyhandling;

import utils.ostools.OS;

/**
 * A class to record the status of the modifier keys at a given point in time
 */
public class ModifierState {
    public boolean controlDown = false;
    public boolean altDown = false;
    public boolean shiftDown = false;
    public boolean altGrDown = false;
    public boolean windowsKeyDown = false;
    public boolean metaKeyDown = false;

    /**
     * Create a default modifier state
     */
    public ModifierState() {
    }

    /**
     * Create a modifier state from a modifiers mask
     *
     * @param modifiers The modifiers mask, as used by KeyRequest
     */
    public ModifierState(int modifiers) {
        // Uses the same bit layout as KeyRequest: 1 shift, 2 control, 4 alt, 8 meta, 0x10
        // alt-graph.
        altDown = (modifiers & 4) == 4;
        shiftDown = (modifiers & 1) == 1;
        controlDown = (modifiers & 2) == 2;
        altGrDown = (modifiers & 0x10) == 0x10;
        // Bit 8 sets windowsKeyDown on Windows and metaKeyDown on macOS, and is dropped on any
        // other OS.
        if (OS.isWindows())
            windowsKeyDown = (modifiers & 8) == 8;
        else if (OS.isMacOS())
            metaKeyDown = (modifiers & 8) == 8;
    }

    public ModifierState(KeyRequest key) {
        altDown = key.altDown();
        controlDown = key.controlDown();
        shiftDown = key.shiftDown();
        altGrDown = key.altGrDown();
        if (OS.isWindows())
            windowsKeyDown = key.metaDown();
        else if (OS.isMacOS())
            metaKeyDown = key.metaDown();
    }

    /**
     * Clone this state
     *
     * @return A clone of this keyboard state
     */
    public Object clone() {
        // This is a field-by-field copy, not super.clone(), so any new field must be added here
        // too.
        ModifierState state = new ModifierState();
        state.controlDown = controlDown;
        state.altDown = altDown;
        state.shiftDown = shiftDown;
        state.windowsKeyDown = windowsKeyDown;
        state.metaKeyDown = metaKeyDown;
        state.altGrDown = altGrDown;
        return state;
    }

    /**
     * A printable string summary
     *
     * @return A string summary
     */
    public String toString() {
        return "cntl: " + controlDown + " alt:" + altDown + " gr:" + altGrDown + " shift:" + shiftDown
                + " win:" + windowsKeyDown + " meta:" + metaKeyDown;
    }
}
