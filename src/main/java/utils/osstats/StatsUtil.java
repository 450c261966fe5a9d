package utils.osstats;

import java.util.HashMap;

/**
 * Helpers for parsing the text printed by system tools.
 */
public class StatsUtil {

    /**
     * Splits each line at the first separator into a key and a value, both trimmed and without
     * surrounding quotes; e.g. "  \"CurrentCapacity\" = 85" gives CurrentCapacity -> 85. Lines
     * without the separator are skipped.
     */
    public static HashMap<String, String> parseIntoKeyValueMap(String text, String separator) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (text == null) return map;
        for (String line : text.split("\n")) {
            int at = line.indexOf(separator);
            if (at == -1) continue;
            map.put(unquote(line.substring(0, at)), unquote(line.substring(at + separator.length())));
        }
        return map;
    }

    private static String unquote(String s) {
        s = s.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
        return s;
    }
}
