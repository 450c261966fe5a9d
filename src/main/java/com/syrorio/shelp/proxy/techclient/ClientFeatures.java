/*
 * Holds process-wide feature switches as public static fields with their default values. Any code
 * can change them, and nothing here synchronizes reads or writes.
 */
package com.syrorio.shelp.proxy.techclient;

public class ClientFeatures
{
	public static boolean showPerformanceMetricsInAccessTab=false;
	
	public static boolean	multiLicense=true;
	
	public static int		enableRLEMaxColours=-1;
	
	public static boolean disableNoCaptureSleepOnInput=false;
	
	public static int	compressionLevel=-1;
	public static byte	compressionType=-1;
	
	public static boolean	manageUAC=false;
	
	public static boolean	showProvider=false;
	
	public static boolean	showFileTransferAndDiagnosticsOverride=false;
	
	public static boolean	diagnosticsStartsOff=false;

	public static boolean	novartis=false;
}
