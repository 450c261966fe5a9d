/*
 * Reports whether the PresentKeyset.On launch property is true, passing false as the default.
 */
package com.syrorio.profiles.keysets;

import dortanix.updater.JWLaunchProperties;

public class PresentKeyset
{
  public static String ENABLED="PresentKeyset.On";

  public static boolean isEnabled()
  {
    return JWLaunchProperties.getBooleanProperty(ENABLED,false);
  }
}
