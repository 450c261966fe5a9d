/*
 * Orders disk-space statistics alphabetically by name; entries with a null name sort after all
 * named entries, and two null names compare as equal.
 */
package utils.osstats.sort;

import java.util.Comparator;

import utils.osstats.Stats;

public class DiskSpaceComparator implements Comparator {
    public int compare(Object o1, Object o2) {
        Stats.DiskSpaceStatistic ds1 = (Stats.DiskSpaceStatistic)o1;
        Stats.DiskSpaceStatistic ds2 = (Stats.DiskSpaceStatistic)o2;
        if (ds1.name == null) {
            return ds2.name == null ? 0 : 1;
        }
        if (ds2.name == null) {
            return -1;
        }
        return ds1.name.compareTo(ds2.name);
    }
}
