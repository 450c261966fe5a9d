package dortanix.jwutils.wmi;

import java.util.Properties;

/**
 * Stand-in for the launcher's WMI query result: one Properties (column to value) per row.
 */
public interface JWWmiQueryResult {

	boolean hasProperties();

	Properties[] getProperties();
}
