package valriza.progtools;

import java.util.Properties;
import java.util.TreeSet;

/**
 * Prints properties for logs.
 */
public class PropsPrintingUtil {

	/** Prints each property as "key = value" on a line of its own, in key order. */
	public static void printPropertiesLined(Properties props) {
		StringBuilder sb = new StringBuilder();
		for (String key : new TreeSet<String>(props.stringPropertyNames())) {
			sb.append(key).append(" = ").append(props.getProperty(key)).append('\n');
		}
		System.out.print(sb);
	}
}
