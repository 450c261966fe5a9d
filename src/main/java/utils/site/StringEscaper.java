package utils.site;

/**
 * Escapes text for web pages.
 */
public class StringEscaper {

    /**
     * Escapes a string for use inside a JavaScript string literal in single or double quotes,
     * also inside an HTML script element.
     */
    public static String escapeToJavascriptString(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': b.append("\\\\"); break;
                case '"': b.append("\\\""); break;
                case '\'': b.append("\\'"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                case '<': b.append("\\x3C"); break;
                case '>': b.append("\\x3E"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04X", (int) c));
                    else b.append(c);
            }
        }
        return b.toString();
    }
}
