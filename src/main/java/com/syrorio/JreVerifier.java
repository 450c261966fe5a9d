/*
 * Reads the running JVM's system properties, prints them with a fixed prefix, and reports the JRE
 * as supported or not through JWJreVerifierApp's exit calls. Bitness is derived first for a macOS
 * check. Then the version prefix and the vendor strings are tested in that order, and the first
 * failing test picks the outcome.
 */
package com.syrorio;

import dortanix.jwutils.JWJreVerifierApp;

import utils.ostools.OS;

public class JreVerifier {

	public static void main(String[] args) {
		// Fetch properties
		String version = System.getProperty("java.version");
		String vendor = System.getProperty("java.vendor");
		String vendorurl = System.getProperty("java.vendor.url");
		String vminfo = System.getProperty("java.vm.info");
		String vmname = System.getProperty("java.vm.name");
		String sunarch = System.getProperty("sun.arch.data.model");
		
		// Print debug info
		System.out.println(LOG_PREFIX + " Version: " + version);
		System.out.println(LOG_PREFIX + " Vendor: " + vendor);
		System.out.println(LOG_PREFIX + " Vendor URL: " + vendorurl);
		System.out.println(LOG_PREFIX + " VM Info: " + vminfo);
		System.out.println(LOG_PREFIX + " VM Name: " + vmname);
		System.out.println(LOG_PREFIX + " Sun Arch: " + sunarch);
		
		// Deduce properties
		boolean openjdk = vmname.toLowerCase().indexOf("openjdk") != -1;
		boolean jrockit = vmname.toLowerCase().indexOf("jrockit") != -1;
		boolean is64bit;
		
		try {
			// A missing model property, or a blank one set to null here, makes the next call
			// throw, so the catch falls back to looking for 64 in the VM name.
			if (sunarch.trim().length() == 0) {
				sunarch = null;
			}
			is64bit = sunarch.indexOf("64") != -1;
		} catch (Exception x) {
			is64bit = vmname.indexOf("64") != -1;
		}
		
		// A 32 bit JVM is not supported on MacOS 10.7.3 or later
		if (OS.isMacOS() && OS.isMacOS1073OrLater()) {
			if (!is64bit) {
				// No support!
				System.out.println(LOG_PREFIX + " JRE is NOT SUPPORTED - 32 bit JVM on MacOS 10.7.3 or later");
				JWJreVerifierApp.exitJvm_JreIsNotSupported();
			}
		}
		
		// Only the leading text is compared, so a version such as 1.8.0_202 passes while 11.0.2
		// fails.
		if (!version.startsWith("1.5") && 
		    !version.startsWith("1.6") && 
		    !version.startsWith("1.7") &&
            !version.startsWith("1.8")) {
			System.out.println(LOG_PREFIX + " JRE is NOT SUPPORTED - Not a 1.5, 1.6 or 1.7 JVM");
			JWJreVerifierApp.exitJvm_JreIsNotSupported();
		} else if (vendorurl.indexOf("java.sun.com") == -1 && vendorurl.indexOf("java.oracle.com") == -1 
				   && vendor.indexOf("Sun Microsystems") == -1 &&
				   vendor.indexOf("Oracle") == -1) {
			System.out.println(LOG_PREFIX + " JRE is NOT SUPPORTED - Not a Sun/Oracle JVM");
			JWJreVerifierApp.exitJvm_JreIsNotSupported();
		} else {
			System.out.println(LOG_PREFIX + " JRE is OK");
			JWJreVerifierApp.exitJvm_JreIsSupported();
		}
		
	}

	private static final String LOG_PREFIX = "[SH JRE Verifier]";
	
}
