package utils.osstats.winutils;

import java.util.ArrayList;
import java.util.HashMap;

import utils.string.CharStack;

/**
 * This represents the rows from a WMIC call, with the headers included as the
 * first entry.
 */
public class WmicRows {
    /**
     * Read on every parse, so changing it affects only rows parsed afterwards, in every instance.
     */
    public static boolean VALUE_TRIMMING = true;

    /**
     * Header names in their order on the first line. Each row of data has one entry per column, in
     * the same order.
     */
    String[]            columns;
    String[][]          data;


    /**
     * One map per row, keyed by header name. If two headers share a name, the later column's value
     * wins.
     */
    public ArrayList<HashMap<String,String>> toHashMap() {
        ArrayList<HashMap<String,String>> maps = new ArrayList<HashMap<String,String>>();
        for (String[] line : data) {
            HashMap<String,String> map = new HashMap<String,String>();
            for (int i = 0; i < columns.length; i++) {
                map.put(columns[i], line[i]);
            }
            maps.add(map);
        }
        return maps;
    }


    public WmicRows(String s) {
        // Parse out the data into column headers and data
        String[] lines = s.split("\n");
        ArrayList<Column> cols = new ArrayList<Column>();

        CharStack cs = new CharStack(lines[0]);
        cs.popWhitespace();
        while (!cs.isEmpty()) {
            Column col = new Column();
            // A column spans from the start of its name to the point after the whitespace that
            // follows it, so a value may extend under that gap.
            col.startIndex = cs.getIndex();
            col.name = cs.popText(true);
            cs.popWhitespace();
            col.endIndex = cs.getIndex();

            cols.add(col);
        }

        // Add all of the header rows
        columns = new String[cols.size()];
        for (int i = 0; i < cols.size(); i++) {
            columns[i] = cols.get(i).name;
        }

        // Walk through the data
        ArrayList<String[]> datas = new ArrayList<String[]>();
        // Starts at 1 because the first line holds the headers.
        for (int i = 1; i < lines.length; i++) {
            // Lines that don't fit the header layout are skipped by the
            // try/catch safeguard against out of bounds errors.
            try {
                // Trim out extra space
                lines[i] = lines[i].replace('\r', ' ');
                lines[i] = lines[i].replace('\n', ' ');

                // Make sure this isn't a blank line
                if (lines[i].trim().length() > 0) {
                    // Get each of the column data, using the same start/end
                    // indexes used for the header rows.
                    String[] linedat = new String[cols.size()];
                    for (int k = 0; k < cols.size(); k++) {
                        Column col = cols.get(k);
                        // A line shorter than the end of any column throws here, and the catch
                        // drops the whole line. Anything past the last column's end is cut off.
                        linedat[k] = lines[i].substring(col.startIndex, col.endIndex);
                        if (VALUE_TRIMMING) {
                            linedat[k] = linedat[k].trim();
                        }
                    }
                    datas.add(linedat);
                }
            } catch (Exception ignore) {
            }
        }

        data = new String[datas.size()][columns.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = datas.get(i);
        }
    }


    /** This represents a single column, and its start and end indexes */
    class Column {
        String  name;
        int     startIndex;
        int     endIndex;
    }
}
