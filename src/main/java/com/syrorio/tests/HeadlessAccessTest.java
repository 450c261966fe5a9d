package com.syrorio.tests;

public class HeadlessAccessTest
{
	/**
	 * Forwards to AccessTest in headless mode; args[0] must be present.
	 */
	public static void main(String[] args) throws Exception
	{
		AccessTest.main(new String[] { "headless", args[0] });
	}
}
