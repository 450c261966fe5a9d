package com.syrorio.shelp.tech.access.contents;

/**
 * Counts of what the contents panel shows: the group panels and the elements in them.
 */
public class ContentsMetrics {
    public int groupCount = 0;
    public int machineCount = 0;
}
