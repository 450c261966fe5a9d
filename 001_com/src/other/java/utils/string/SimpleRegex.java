package utils.string;

import java.util.regex.Pattern;

/**
 * Converts a simplified 'simple' regex (which only understands '?', '*', letters, digits and spaces) to a real regex.
 */
public class SimpleRegex {

    /**
     * A simple regular expression language that only understands '?', '*' and 'a', 'b', 'c', and '1', '2', '3' and other
     * letters and digits. Every other character is matched literally.
     *
     * @param simple the regular expression to convert to a real language
     */
    public static String simpleToRegex(String simple) {

        StringBuilder sb = new StringBuilder();
        char[] chars = simple.toCharArray();
        for (char aChar : chars) {
            if (Character.isLetterOrDigit(aChar) || (aChar == ' ')) {
                sb.append(aChar);
            } else if (aChar == '*') {
                sb.append(".*");
            } else if (aChar == '?') {
                sb.append(".");
            } else {
                sb.append("\\u");
                String hexval = Integer.toHexString(aChar);
                for (int h = 0; h < 4 - hexval.length(); h++) sb.append("0");
                sb.append(hexval);
            }
        }
        return sb.toString();
    }

    public static Pattern simpleToPattern(String simple, boolean case_sensitive) {
        if (case_sensitive) {
            // DOTALL lets '*' and '?' also match line breaks. No anchors are added, so whether the
            // whole string must match depends on the caller using matches() or find().
            return Pattern.compile(simpleToRegex(simple), Pattern.DOTALL);
        } else {
            return Pattern.compile(simpleToRegex(simple), Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
    }
}
