package com.syrorio.shelp.tech.hierarchy.model;

import java.util.Comparator;

/**
 * Orders sibling groups by name, case-insensitively first. Groups of equal name are told apart by
 * their metadata and then by their parents, so the order agrees with TreeGroup.equals.
 */
public class TreeGroupComparator implements Comparator<TreeGroup<?, ?>> {

    public static final TreeGroupComparator INSTANCE = new TreeGroupComparator();

    public int compare(TreeGroup<?, ?> g1, TreeGroup<?, ?> g2) {
        if (g1 == g2)
            return 0;
        if (g1 == null || g2 == null)
            return g1 == null ? -1 : 1;
        int cmp = compareStrings(g1.groupName, g2.groupName);
        if (cmp != 0)
            return cmp;
        cmp = compareStrings(g1.getMetadata(), g2.getMetadata());
        if (cmp != 0)
            return cmp;
        return compare(g1.getParent(), g2.getParent());
    }

    private int compareStrings(String s1, String s2) {
        if (s1 == null || s2 == null)
            return s1 == null ? (s2 == null ? 0 : -1) : 1;
        int cmp = s1.compareToIgnoreCase(s2);
        return cmp != 0 ? cmp : s1.compareTo(s2);
    }
}
