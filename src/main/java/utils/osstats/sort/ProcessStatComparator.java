package utils.osstats.sort;

import java.util.Comparator;

import utils.osstats.Stats;

public class ProcessStatComparator implements Comparator {

    /**
     *
     * Compares two process objects by % of CPU usage
     *
     * @param o1 the process to be sorted
     * @param o2 the comparison process
     *
     */
    public int compare(Object o1, Object o2) {
        Stats.ProcessStatistic ds1 = (Stats.ProcessStatistic)o1;
        Stats.ProcessStatistic ds2 = (Stats.ProcessStatistic)o2;
        // Sorts in ascending order, so the lowest CPU use comes first and the busiest process
        // last. Equal percentages compare as 0.
        if (ds1.cpuPercentage > ds2.cpuPercentage)
            return 1;
        else if (ds1.cpuPercentage == ds2.cpuPercentage)
            return 0;
        else
            return -1;
    }
}
