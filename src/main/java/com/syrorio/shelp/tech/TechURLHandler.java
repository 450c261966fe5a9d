/*
 * Registers the technician's URL protocol handlers with the operating system on Windows and macOS
 * and registers nothing on Linux. registerURLScheme runs the session handler first and the console
 * handler second. On macOS the session step can return false after passing a requested URL to a
 * forked Session UI, which tells the caller to stop. The remote work setting picks the session
 * protocol and turns off the console registration.
 */
package com.syrorio.shelp.tech;

import build.BuildConstants;

import com.syrorio.profiles.keysets.RemoteWorkKeyset;
import com.syrorio.shelp.licence.OemBranding;

import java.io.IOException;
import java.util.Properties;

import dortanix.jwutils.JWMacOS;
import dortanix.jwutils.JWSystem;
import dortanix.jwutils.JWWindowsOS;
import dortanix.updater.JWLaunchProperties;

import utils.ostools.OS;

public class TechURLHandler {
   
  public static boolean registerURLScheme() throws IOException, InterruptedException {
    // A false result skips the console registration and is passed up unchanged.
    if (false == registerSessionURL()) {
      return false;
    }
    
    if (false == registerTechConsoleAppURL()) {
      return false;
    }
    
    return true;
  }
  
  private static boolean registerTechConsoleAppURL() throws IOException, InterruptedException {
    final boolean isRemoteWork = RemoteWorkKeyset.isRemoteWorkEnabled();
    
    // In remote work mode no console protocol is registered, and the method still reports success.
    if (isRemoteWork) {
      return true; // nothing todo!
    }
    
    String protocol = OemBranding.OEM_TC_PROTOCOL_NAME;
    
    System.out.println("[TechURLHandler] Protocol handler (" + protocol + ")");
    if (OS.isWindows()) {
      JWWindowsOS.registerURLSchemeForVirtualApp(protocol, BuildConstants.BUNDLE_TECHNICIAN);
    } else if (OS.isMacOS()) {
      JWMacOS.registerURLSchemeForVirtualApp(protocol, BuildConstants.BUNDLE_TECHNICIAN);
    } else if (OS.isLinux()) {
      // Nothing is registered on Linux.
    }
    return true;
  }
  
  private static boolean registerSessionURL() throws IOException, InterruptedException {
    final boolean isRemoteWork = RemoteWorkKeyset.isRemoteWorkEnabled();
    
    String protocol = OemBranding.OEM_PROTOCOL_NAME;
    // Remote work swaps in its own protocol name; the handler is still tied to the Session UI.
    if (isRemoteWork) {
      protocol = OemBranding.OEM_RW_PROTOCOL_NAME;
    }
    
    System.out.println("[TechURLHandler] Protocol handler (" + protocol + ")");
    if (OS.isWindows()) {
      JWWindowsOS.registerURLSchemeForVirtualApp(protocol, "SessionUI");
    } else if (OS.isMacOS()) {
      JWMacOS.registerURLSchemeForVirtualApp(protocol, "SessionUI");
      
      // Outside remote work mode, a requested URL is handed to a forked Session UI and false is returned.
      if (!isRemoteWork) {
        final String urlToProcess = JWMacOS.getRequestedURL();
        if (urlToProcess != null && urlToProcess.length() > 0) {
          System.out.println("[TechURLHandler] Forking Session UI now for url (" + urlToProcess+ ")");
          final Properties properties = JWLaunchProperties.getAsProperties();
          properties.put("urlhandler", urlToProcess);
          try {
            // A failed fork is only printed, and the method still returns false below.
            JWSystem.forkVirtualApp("SessionUI", properties, null);
          } catch (Exception e) {
            e.printStackTrace();
          }
          
          // Pauses one second before returning, whether or not the fork succeeded.
          Thread.sleep(1000L);
          return false;
        }
      }
    } else if (OS.isLinux()) {
      // Nothing is registered on Linux.
    }
    return true;
  }
}
