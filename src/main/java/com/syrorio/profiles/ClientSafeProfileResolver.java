package com.syrorio.profiles;

import com.syrorio.profiles.model.AppProfile;

/*
 * Separate class to load profile data from the client code.
 */
public class ClientSafeProfileResolver
{
  public static AppProfile resolve(String profileID)
  {
    try
    {
      String part="com.syrorio.shelp.proxy";
      String second=".ProxyServer";
      // Loaded by name through reflection, so this class has no compile-time link to the server
      // classes; any failure returns null.
      Class proxyServerClass=Class.forName(part+second);
      Object proxyServer=proxyServerClass.getDeclaredField("INSTANCE").get(null);
      return (AppProfile)proxyServerClass.getMethod("getAppProfile",String.class).invoke(proxyServer,profileID);
    }
    catch (Exception x)
    {
      // server classes not available or lookup failed
    }
    return null;

  }
}
