/*
 * Picks an auxiliary archive name from the operating system and JVM architecture, and hands it to
 * AsyncAuxDownloader to start a background fetch or to wait for one. Each method recomputes the
 * same name, so the wait looks up the fetch started under it.
 */
package com.jw;

import dortanix.AsyncAuxDownloader;

import utils.ostools.OS;

public class AuxConfig
{
 
 private static String getAuxDownloadName()
 {
  // A substring test: "amd64" and "aarch64" count as 64-bit, "x86" does not.
  boolean is64Bit = System.getProperty( "os.arch" ).contains( "64" ); // System property for os architecture
  if( OS.isMacOS() ) // Apple in general
  {
   //Apple Silicon checker
   boolean isArm = System.getProperty( "os.arch" ).contains( "aarch64" );
   // Tested before is64Bit because "aarch64" also contains "64" and would otherwise give
   // macutils64.
   if (isArm) {
    return "macutilsarm";
   }
   if( is64Bit )
   {
    return "macutils64";
   }
   return "macutils32";
  }
  else
  if( OS.isWindows() ) //Windows
  {
   if( is64Bit )
   {
    return "winutils64";
   }
   return "winutils32";
  }
  else if( OS.detect().isARMJRE() ) //Linux ARM
  {
   if( !is64Bit )
   {
    return "linarmutils32";
   }
   return "linarmutils64";
  }
  else if( OS.isLinux() ) //Linux in general
  {
   if( is64Bit )
   {
    return "linutils64";
   }
   return "linutils32";
  }
  // No recognised OS yields null, which is passed on unchanged.
  return null;
 }

 public static void initAuxDownload( AsyncAuxDownloader.AsyncAuxDownloaderListener[] asyncAuxDownloaderListeners )
 {
  AsyncAuxDownloader.startAuxiliaryArchiveFetch( getAuxDownloadName(), asyncAuxDownloaderListeners );
 }

 public static void initAuxDownload()
 {
  AsyncAuxDownloader.startAuxiliaryArchiveFetch( getAuxDownloadName(), null );
 }

 public static void blockUntilAuxDownloaded()
 {
  try
  {
   AsyncAuxDownloader.blockUntilDownloaderFinishes( getAuxDownloadName() );
  }
  catch( AsyncAuxDownloader.NoSuchDownloaderException e )
  {
   // The exception is only printed, so the method returns without waiting.
   e.printStackTrace();
  }
 }

 
}
