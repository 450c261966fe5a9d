/*
 * Reads the GroupAccess.On launch property as a boolean, passing false as the default.
 */
package com.syrorio.profiles.keysets;

import dortanix.updater.JWLaunchProperties;

public class GroupAccessKeyset
{
  public static String ENABLED="GroupAccess.On";

    
  public static boolean useTrimmedUI()
  {
    return JWLaunchProperties.getBooleanProperty(GroupAccessKeyset.ENABLED,false);
  }
}
