/*
 * Enumerates screen capture modes. Each has an integer index for lookup and a localized display
 * name.
 */
package com.syrorio.sdesktop.common;

import com.syrorio.shelp.common.Language;

public enum CaptureMode {
    DEFAULT(0),
    WINDOWS_BITBLT(1),
    WINDOWS_CAPTUREBLT(2),
    WINDOWS_MAG(3),
    WINDOWS_D3D(4),
    LINUX_X(5),
    LINUX_WAYLAND(6);

    private final int index;

    CaptureMode(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Scans all constants. An unknown index such as 9 falls back to DEFAULT rather than throwing.
     */
    public static CaptureMode fromIndex(int index) {
        for (CaptureMode mode : values()) {
            if (mode.index == index) {
                return mode;
            }
        }
        return CaptureMode.DEFAULT;
    }

    @Override
    public String toString() {
        // LINUX_X and LINUX_WAYLAND have no case of their own, so both display the UNKNOWN text.
        return switch (this) {
            case DEFAULT -> Language.get("DEFAULT");
            case WINDOWS_D3D-> Language.get("GPU_CAP");
            case WINDOWS_MAG-> Language.get("MAG_CAP");
            case WINDOWS_CAPTUREBLT-> Language.get("LAYERED_LEGACY_CAP");
            case WINDOWS_BITBLT-> Language.get("LEGACY_CAP");
            default -> Language.get("UNKNOWN");
        };
    }
}
