package com.syrorio.shelp.tech.hierarchy.model;

import com.syrorio.shelp.proxy.types.MachineName;

import java.util.Comparator;

/**
 * Orders elements by name. INSTANCE_WITH_GROUP first orders by group path, so elements of one
 * group sort next to each other.
 */
public class TreeElementComparator implements Comparator<TreeElement> {

    public static final TreeElementComparator INSTANCE = new TreeElementComparator(false);
    public static final TreeElementComparator INSTANCE_WITH_GROUP = new TreeElementComparator(true);

    private final boolean withGroup;

    private TreeElementComparator(boolean withGroup) {
        this.withGroup = withGroup;
    }

    public int compare(TreeElement o1, TreeElement o2) {
        MachineName n1 = o1.getName();
        MachineName n2 = o2.getName();
        if (withGroup) {
            int cmp = comparePaths(n1.getGroup(), n2.getGroup());
            if (cmp != 0)
                return cmp;
        }
        int cmp = compareStrings(n1.getName(), n2.getName());
        if (cmp != 0)
            return cmp;
        return compareStrings(o1.getID(), o2.getID());
    }

    /**
     * Compares step by step; a path that is a prefix of the other comes first. Null is an empty path.
     */
    private int comparePaths(String[] p1, String[] p2) {
        if (p1 == null)
            p1 = new String[0];
        if (p2 == null)
            p2 = new String[0];
        for (int i = 0; i < p1.length && i < p2.length; i++) {
            int cmp = compareStrings(p1[i], p2[i]);
            if (cmp != 0)
                return cmp;
        }
        return p1.length - p2.length;
    }

    /**
     * Case-insensitive, then case-sensitive so that only equal strings give 0. Null comes first.
     */
    private int compareStrings(String s1, String s2) {
        if (s1 == null || s2 == null)
            return s1 == null ? (s2 == null ? 0 : -1) : 1;
        int cmp = s1.compareToIgnoreCase(s2);
        return cmp != 0 ? cmp : s1.compareTo(s2);
    }
}
