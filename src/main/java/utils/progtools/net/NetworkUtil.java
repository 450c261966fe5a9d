package utils.progtools.net;

import java.util.regex.Pattern;

/**
 * Patterns for IPv4 addresses: plain ("10.0.0.1"), CIDR ("10.0.0.0/8") and with * for a whole
 * octet ("10.0.*.*").
 */
public class NetworkUtil {
	private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
	public static final Pattern IPV4 = Pattern.compile(OCTET + "(\\." + OCTET + "){3}");
	public static final Pattern IPV4_CIDR = Pattern.compile(OCTET + "(\\." + OCTET + "){3}/(3[0-2]|[12]?\\d)");
	public static final Pattern IPV4_WILDCARD = Pattern.compile("(" + OCTET + "|\\*)(\\.(" + OCTET + "|\\*)){3}");
}
