package utils.osstats.winutils;

import java.util.Properties;

/**
 * The rows a WMI query returned, one Properties (column name to value) per row.
 */
public class WMIResults {

    private final Properties[] rows;

    public WMIResults(Properties[] rows) {
        this.rows = rows;
    }

    public boolean hasProperties() {
        return rows.length > 0;
    }

    public Properties[] getProperties() {
        return rows;
    }
}
