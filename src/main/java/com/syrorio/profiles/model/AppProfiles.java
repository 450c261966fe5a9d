/*
 * Defines the fixed set of three profile types, built once at class load and validated by the
 * ProfileType constructor, and exposes them by array position and by ID lookup.
 */
package com.syrorio.profiles.model;

import com.syrorio.shelp.licence.OemBranding;

public class AppProfiles
{
  public static final ProfileType PROFILE_TYPES[]=
    {
      new ProfileType("RemoteAccessID",OemBranding.OEM_ACCESS_APP_NAME,ProfileType.BASE_APP_ACCESS,
          "images/svg/logos/quanevik-green.svg",
          new String[]{"REMOTE_ACCESS_APP_EXPLAINED_1","REMOTE_ACCESS_APP_EXPLAINED_2"}),
          
      new ProfileType("PresentOnlyID",OemBranding.OEM_DEMO_ONLY_APP_NAME,ProfileType.BASE_APP_PRESENT,"images/svg/general/bullhorn.svg",
          new String[]{"PRESENT_APP_EXPLAINED_1"}),
          
      new ProfileType("GroupAccessID",OemBranding.OEM_GROUP_ACCESS_APP_NAME,ProfileType.BASE_APP_GROUPACCESS,
          "images/svg/logos/quanevik-blue.svg",
          new String[]{"GROUP_ACCESS_APP_EXPLAINED_1","GROUP_ACCESS_APP_EXPLAINED_2","GROUP_ACCESS_APP_EXPLAINED_3"})
          
  };

  /**
   * These constants depend on the array order above, so reordering or inserting entries changes
   * which type each one names.
   */
  public static final ProfileType PROFILE_REMOTE_ACCESS=PROFILE_TYPES[0];
  public static final ProfileType PROFILE_PRESENT=PROFILE_TYPES[1];
  public static final ProfileType PROFILE_GROUP_ACCESS=PROFILE_TYPES[2];

  /**
   * Linear scan for an exact ID match; an unknown or null id returns null.
   */
  public static ProfileType getProfileTypeByID(String id)
  {
    for (ProfileType type : PROFILE_TYPES)
    {
      if (type.getID().equals(id)) return type;
    }
    return null;
  }
}
