/*
 * Restarts the remote access service, waits five seconds, then exits the JVM.
 */
package com.syrorio.sgateway;

public class RestartRAService
{
	public static void main( String[] args ) throws Exception
	{		
		AutomaticCustomer.restartRemoteAccessService();
		
		Thread.sleep( 5000L );
		
		System.exit( 0 );
	}
}
