package utils.osstats.winutils;

import java.util.Properties;

/**
 * Helpers for reading WMIResults.
 */
public class WMIUtils {

    /**
     * @return the value of a query that selects one column of one row, e.g. "SELECT
     * LoadPercentage FROM ...", or null when the query returned nothing.
     */
    public static String getOnlyValue(WMIResults results) {
        if (!results.hasProperties()) return null;
        Properties row = results.getProperties()[0];
        return row.isEmpty() ? null : row.values().iterator().next().toString();
    }
}
