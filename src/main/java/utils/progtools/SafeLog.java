/*
 * Prints fixed-prefix console lines reporting a service ID and a successful ID claim.
 */
package utils.progtools;

public class SafeLog 
{
	public static void logServiceID(String id) 
	{
		System.out.println("[SimpleGatewayID] ID is "+id);
	}
	
	/**
	 * String concatenation turns a null id into the text null instead of throwing.
	 */
	public static void logIDClaim(Long id)
	{
		System.out.println("[SimpleGatewayService] Claimed our ID "+id+" OK");
	}
}
