/*
 * Lazily builds lists of AWT virtual-key constant names, each paired with a readable label, plus a
 * map from field name to int value. init reads KeyEvent's declared fields by reflection and sorts
 * them by name, with this class as the comparator. It drops VK_ names tied to Japanese input or
 * undefined keys, and stores the results in static fields. Each getter calls init before returning
 * its cached value.
 */
package com.syrorio.utils.keyhandling;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class KeysList implements Comparator {

    /**
     * A fixed short list kept in this order, not sorted.
     */
    private static String[] COMMON = {
            "VK_ESCAPE",
            "VK_UP",
            "VK_DOWN",
            "VK_LEFT",
            "VK_RIGHT",
            "VK_HOME",
            "VK_END",
            "VK_PAGE_UP",
            "VK_PAGE_DOWN",
            "VK_INSERT",
            "VK_DELETE"
    };

    private static ArrayList<String[]> commonkeys;
    private static ArrayList<String[]> allkeys;
    /**
     * Holds every declared field with a numeric static value, not only VK_ names and without the
     * filtering applied to allkeys.
     */
    private static HashMap<String, Integer> vkmap;

    /**
     * Returns the shared map itself, so a caller's changes are seen by every other caller.
     */
    public static HashMap<String, Integer> getVkMap() {
        init();
        return vkmap;
    }


    public static ArrayList<String[]> getAllKeys() {
        init();
        return allkeys;
    }

    public static ArrayList<String[]> getCommonKeys() {
        init();
        return commonkeys;
    }

    /**
     * Drops the three-character prefix, turns underscores into spaces and capitalises each word:
     * "VK_PAGE_UP" becomes "page up", then "Page Up".
     */
    private static String getVisibleName(String name) {
        String vis = name.substring(3);
        vis = vis.replace('_', ' ');
        vis = vis.toLowerCase().trim();
        boolean capitalise = true;
        StringBuilder cc = new StringBuilder();
        for (int k = 0; k < vis.length(); k++) {
            char c = vis.charAt(k);
            if (capitalise) {
                capitalise = false;
                cc.append(Character.toUpperCase(c));
            } else {
                cc.append(c);
            }
            // The character after each space starts a new word.
            if (c == ' ') capitalise = true;
        }
        vis = cc.toString();
        return vis;
    }

    private static void init() {
        // allkeys doubles as the built flag, so all three caches are filled on the first call.
        if (allkeys == null) {
            ArrayList<String[]> tmp = new ArrayList<String[]>();
            Field[] fields = KeyEvent.class.getDeclaredFields();
            // Sorting by name makes allkeys alphabetical by constant name, for example VK_0 before
            // VK_A.
            Arrays.sort(fields, new KeysList());
            for (Field field1 : fields) {
                String name = field1.getName();
                if (name.startsWith("VK_")) {
                    if (
                            name.contains("JAPAN") ||
                                    name.contains("KANA") ||
                                    name.contains("KANJI") ||
                                    name.contains("KATAKANA") ||
                                    name.contains("INPUT_METHOD_") ||
                                    name.contains("UNDEFINED")
                            ) continue;
                    tmp.add(new String[]{name, getVisibleName(name)});
                }
            }
            allkeys = tmp;

            tmp = new ArrayList<String[]>();
            for (String aCOMMON : COMMON) {
                tmp.add(new String[]{aCOMMON, getVisibleName(aCOMMON)});
            }
            commonkeys = tmp;

            HashMap<String, Integer> map = new HashMap<String, Integer>();
            for (Field field : fields) {
                try {
                    // get(null) works only for static fields; instance or non-numeric fields throw
                    // and are skipped by the empty catch.
                    map.put(field.getName(), ((Number) field.get(null)).intValue());
                } catch (Throwable t) {
                }
            }
            vkmap = map;

        }
    }

    /**
     * Raw Comparator: both arguments are cast to Field, so any other type throws
     * ClassCastException.
     */
    public int compare(Object arg0, Object arg1) {
        Field f0 = (Field) arg0;
        Field f1 = (Field) arg1;
        return f0.getName().compareTo(f1.getName());
    }

}
