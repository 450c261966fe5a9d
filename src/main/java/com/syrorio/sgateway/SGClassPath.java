package com.syrorio.sgateway;

/**
 * The jar files that make up the remote access service, as the server offers them for download
 * and lists them in its version files.
 */
public class SGClassPath {

	public static final String[] JARS = {"customer.jar", "dortanix_utils.jar", "sevenzip.jar"};
}
