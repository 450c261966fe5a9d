/*
 * Reports whether testing mode is on by delegating to TestConfig.amTesting.
 */
package com.syrorio.tests;

public class Testing {

	public static boolean amTesting() {
		return TestConfig.amTesting();
	}
	
}
