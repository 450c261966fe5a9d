package com.syrorio.utils.keyhandling;

import java.util.HashMap;

import dortanix.hidden.JWNativeAPI;

import utils.ostools.OS;

/**
 * Utility functions for dealing with keyboard layouts etc
 *
 */
public class KeyboardLayout {

    /**
     * Get the layout id in hex, padded with leading zeros to at least eight digits
     *
     * @param currentKeyboardLayout The layout
     * @return The layout number in hex, including any leading zeros
     */
    public static String toHexLayoutID(long currentKeyboardLayout) {
        // For example, 0x409 becomes "00000409". Values longer than eight hex digits are not
        // truncated.
        String s = Long.toHexString(currentKeyboardLayout);
        while (s.length() < 8)
            s = "0" + s;
        return s;
    }

    /**
     * Get the layout id in hex, padded with leading zeros to at least four digits
     *
     * @param layout The layout
     * @return The layout number in hex, including any leading zeros
     */
    public static String toShortHexVariantLayoutID(long layout) {
        // For example, 0x409 becomes "0409".
        String s = Long.toHexString(layout);
        while (s.length() < 4)
            s = "0" + s;
        return s;
    }

    /**
     * Get a human readable keyboard layout description
     *
     * @return A human readable keyboard layout description
     */
    public static String getKeyboardLayoutDescription() {
        // On any OS other than Windows this returns an empty string.
        if (OS.isWindows()) {
            String layoutID = JWNativeAPI.getInstance().getKeyboardLayoutName();
            return JWNativeAPI.getInstance().regGet("HKLM", "SYSTEM\\ControlSet001\\Control\\Keyboard Layouts\\" + layoutID, "Layout Text");
        } else {
            return "";
        }
    }

    /**
     * Get the keyboard layout description for the supplied windows keyboard layout ID
     *
     * @return A description of the layout
     */
    public static String getWindowsKeyboardLayoutDescription(long layoutID) {
        if (OS.isWindows()) {
            // Tries the full layout ID first, then falls back to a description based on the
            // language alone.
            String description = getDescriptionForID(toHexLayoutID(layoutID));
            if (description != null)
                return description;
            // The low 16 bits are the language. For example, 0x04090409 gives 0x0409, which is
            // looked up as "0x0409".
            long language = layoutID & 0xffff;
            Language l = LanguageTable.getLanguageByID("0x" + KeyboardLayout.toShortHexVariantLayoutID(language));
            if (l != null) {
                String lang = l.languageName;
                if (l.location.length() == 0) return lang;
                int index = lang.indexOf(')');
                if (index == -1) return lang + " (" + l.location + ")";
                // Merges the location into an existing parenthesis. For example, "Name (Region)"
                // with location "L" gives "Name (Region, L)".
                return lang.substring(0, index) + ", " + l.location + ")";
            } else {
                // Pads the language to eight digits, so 0x409 becomes "00000409", and looks it up
                // as a bare layout ID.
                String id = toHexLayoutID(language);
                return getDescriptionForID(id);
            }
        } else {
            return "";
        }
    }

    /**
     * Get the description for the supplied type id
     *
     * @param id The id
     * @return The description
     */
    private static String getDescriptionForID(String id) {
        // The map is filled lazily on first use. populateLayoutIDMap checks again under the lock,
        // so concurrent first calls fill it only once.
        if (layoutIDToDescription.size() == 0) {
            populateLayoutIDMap();
        }
        // A null ID gives "Unknown", while an ID that is not in the map gives null.
        if (id == null)
            return "Unknown";
        // Keys are stored in upper case, so hex IDs match regardless of case.
        id = id.toUpperCase();
        return layoutIDToDescription.get(id);
    }

    /**
     * Map between hex layout ids and long descriptions of the layouts on this machine
     */
    private static final HashMap<String, String> layoutIDToDescription = new HashMap<>();

    /**
     * Populate the map
     */
    private static void populateLayoutIDMap() {
        synchronized (layoutIDToDescription) {
            if (layoutIDToDescription.size() > 0) return;
            String[] allLayouts = JWNativeAPI.getInstance().regGetChildren("HKLM", "SYSTEM\\ControlSet001\\Control\\Keyboard Layouts");
            for (String s : allLayouts) {
                // Subkeys starting with "----" are skipped.
                if (!s.startsWith("----")) {
                    String text = JWNativeAPI.getInstance().regGet("HKLM", "SYSTEM\\ControlSet001\\Control\\Keyboard Layouts\\" + s, "Layout Text");
                    String layoutID = JWNativeAPI.getInstance().regGet("HKLM", "SYSTEM\\ControlSet001\\Control\\Keyboard Layouts\\" + s, "Layout Id");
                    if (layoutID != null && layoutID.length() != 0) {
                        // The key is the "Layout Id" value followed by the subkey from its fifth
                        // character on. For example, ID "0001" with subkey "00010409" gives
                        // "00010409".
                        String key = layoutID + s.substring(4);
                        key = key.toUpperCase();
                        layoutIDToDescription.put(key, text);
                    } else
                        layoutIDToDescription.put(s.toUpperCase(), text);
                }
            }
            System.out.println("[MappingName] Initialised " + layoutIDToDescription.keySet().size() + " layouts");
        }
    }
}
