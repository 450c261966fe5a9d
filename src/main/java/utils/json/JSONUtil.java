/*
 * Turns an object graph into indented JSON text by reflection, optionally wrapped as a call to a
 * named callback function. Arrays recurse element by element, strings and characters are quoted
 * and escaped, and boxed numbers and booleans use their toString form. Any other object is written
 * as a JSON object built from its public instance fields, each value recursing with a deeper
 * indent. All output is appended to one shared StringBuffer.
 */
package utils.json;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import utils.xml.XML14Util;

public class JSONUtil {

    public static String generateJSON(Object o) throws IllegalArgumentException, IllegalAccessException {
        return generateJSON(null, o);
    }

    public static String generateJSON(String callBack, Object o) throws IllegalArgumentException,
            IllegalAccessException {
        StringBuffer buffer = new StringBuffer();
        generateJSON(buffer, 0, o);
        // A null or empty callback returns the bare JSON. Callback "cb" around [1] gives
        // "cb([\n1\n]);" once indentation is added.
        if (callBack != null && callBack.length() != 0) {
            return callBack + "(" + buffer.toString() + ");";
        } else {
            return buffer.toString();
        }
    }

    public static void generateJSON(StringBuffer buffer, int indent, Object o) throws IllegalArgumentException,
            IllegalAccessException {
        // A null value is written as the JSON literal null.
        if (o == null) {
            buffer.append("null");
            return;
        }

        Class c = o.getClass();
        if (c.isArray()) {
            int length = Array.getLength(o);

            // Elements are separated by ",\n", and the array itself adds no indent before them;
            // nested objects prefix their own "{" with the indent they are given. An empty array
            // comes out as "[", two line breaks, and "]".
            buffer.append("[").append("\n");
            for (int i = 0; i < length; i++) {
                if (i > 0) {
                    buffer.append(",\n");
                }
                Object element = Array.get(o, i);
                generateJSON(buffer, indent + 2, element);
            }
            buffer.append("\n");
            buffer.append(XML14Util.getIndent(indent)).append("]");
        } else if (c == String.class || c == Character.class) {
            buffer.append("\"").append(escape(String.valueOf(o))).append("\"");
        } else if (c == double.class || c == int.class || c == float.class || c == long.class) {
            buffer.append(c);
        } else if (c == Double.class || c == Integer.class || c == Float.class || c == Long.class
                || c == Short.class || c == Byte.class) {
            Number n = (Number) o;
            buffer.append(n.toString());

        } else if (c == Boolean.class) {
            buffer.append(o.toString());
        } else if (c == boolean.class) {
            buffer.append(c);
        } else {
            // getFields returns public fields only, inherited ones included. Private or protected
            // state never appears in the output.
            Field[] fields = c.getFields();

            buffer.append(XML14Util.getIndent(indent)).append("{").append("\n");

            // written counts only emitted fields, so skipped static fields never cause a leading
            // or doubled comma.
            int written = 0;
            for (int i = 0; i < fields.length; i++) {
                Field f = fields[i];
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                Object value = f.get(o);

                if (written++ > 0) {
                    buffer.append(",\n");
                }

                String name = f.getName();
                buffer.append(XML14Util.getIndent(indent + 1)).append("\"").append(name).append("\"").append(": ");

                generateJSON(buffer, indent + 1, value);
            }
            buffer.append("\n");

            buffer.append(XML14Util.getIndent(indent)).append("}");
        }
    }

    // Escapes quotes, backslashes and control characters for use inside a JSON string literal
    private static String escape(String s) {
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
            case '"':
                escaped.append("\\\"");
                break;
            case '\\':
                escaped.append("\\\\");
                break;
            case '\n':
                escaped.append("\\n");
                break;
            case '\r':
                escaped.append("\\r");
                break;
            case '\t':
                escaped.append("\\t");
                break;
            default:
                if (ch < 0x20) {
                    escaped.append(String.format("\\u%04x", (int) ch));
                } else {
                    escaped.append(ch);
                }
            }
        }
        return escaped.toString();
    }

}
