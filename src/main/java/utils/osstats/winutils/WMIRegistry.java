package utils.osstats.winutils;

import java.util.ArrayList;
import java.util.Properties;

import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;

/**
 * Runs WQL queries against Windows Management Instrumentation through PowerShell. Systems without
 * WMI get empty results.
 */
public class WMIRegistry {

    private static final WMIRegistry PROVIDER = new WMIRegistry();

    public static WMIRegistry getProvider() {
        return PROVIDER;
    }

    public WMIResults queryWMI(String query) {
        ArrayList<Properties> rows = new ArrayList<Properties>();
        if (OS.isWindows()) {
            // Only the columns the query selects, as an instance also holds its class's key columns
            String columns = query.replaceFirst("(?is)^\\s*SELECT\\s+(.*?)\\s+FROM\\s.*$", "$1");
            String out = RunCommandGetOutput.runCommandGetOutput(new String[] {"powershell", "-NoProfile", "-NonInteractive",
                    "-Command", "Get-CimInstance -Query '" + query.replace("'", "''")
                    + "' | Select-Object " + columns + " -ExcludeProperty Cim*,PSComputerName | ConvertTo-Csv -NoTypeInformation"})[0];
            String[] lines = out.split("\r?\n");
            if (lines.length > 1) {
                ArrayList<String> header = csv(lines[0]);
                for (int i = 1; i < lines.length; i++) {
                    if (lines[i].trim().length() == 0) continue;
                    ArrayList<String> values = csv(lines[i]);
                    Properties row = new Properties();
                    for (int c = 0; c < header.size() && c < values.size(); c++) {
                        if (values.get(c).length() > 0) row.setProperty(header.get(c), values.get(c));
                    }
                    rows.add(row);
                }
            }
        }
        return new WMIResults(rows.toArray(new Properties[0]));
    }

    /**
     * Splits one line of PowerShell CSV: fields in double quotes, a quote inside written twice.
     */
    private static ArrayList<String> csv(String line) {
        ArrayList<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted && c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                field.append('"');
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());
        return fields;
    }
}
