/*
 * Describes a kind of application profile: its ID, display name, icon path, explainer text keys
 * and the base app that decides which HTML page it opens. The constructor checks the name against
 * reserved app names and throws an Error on a clash, so a bad entry in a static table fails class
 * initialisation. Equality compares IDs only.
 */
package com.syrorio.profiles.model;

import com.syrorio.shelp.licence.OemBranding;

import utils.switches.Switches;

public class ProfileType
{
  static class BaseApp
  {
    String prefix;
    public BaseApp(String prefix)
    {
      this.prefix=prefix;
    }
  }

  public static BaseApp BASE_APP_ACCESS=new BaseApp("access");
  public static BaseApp BASE_APP_TECHNICIAN=new BaseApp("technician");
  public static BaseApp BASE_APP_CUSTOMER=new BaseApp("customer");
  public static BaseApp BASE_APP_PRESENT=new BaseApp("present");
  /**
   * A separate instance from BASE_APP_PRESENT despite the same prefix; getBaseHtmlFile compares by
   * reference, so the two still map to different pages.
   */
  public static BaseApp BASE_APP_GROUPACCESS=new BaseApp("present");

  private String name;
  private String iconKey;
  private String id;
  private BaseApp baseApp;
  private String[] keys;

  public ProfileType(String id, String name, BaseApp baseApp, String iconKey, String[] explainerKeys)
  {
    this.id=id;
    this.name=name;
    this.baseApp=baseApp;
    this.iconKey=iconKey;
    this.keys=explainerKeys;

    {
      String[] checks={OemBranding.OEM_ACCESS_APP_NAME,OemBranding.OEM_SUPPORT_APP_NAME,OemBranding.OEM_TECHNICIAN_APP_NAME,"DortaNix","Applet"};

      for (String check : checks)
      {
        // Rejects a name that contains a reserved string or is contained in one, unless the two
        // are exactly equal; for example MyApplet throws while Applet itself passes this check.
        if ((name.contains(check) || check.contains(name)) && !name.equals(check))
        {
          throw new Error("ProfileType name "+name+" conflicts with app or reserved string "+check+"!");
        }
      }
      // A name with no uppercase letters, such as present, equals its lower-cased form and is
      // rejected.
      if (name.toLowerCase().equals(name)) throw new Error("ProfileType name "+name+" must have uppercase components to prevent clashes with standard files!");
    }

  }

  public String getName()
  {
    return name;
  }

  public String getIconKey()
  {
    return iconKey;
  }

  public void setExplainerKeys(String[] keys)
  {
    this.keys=keys;
  }

  public String[] getExplainerKeys()
  {
    if (keys==null)
    {
      return new String[0];
    }
    return keys;
  }

  public String getID()
  {
    return id;
  }

  public String getBaseHtmlFile()
  {
    // A base app matching none of the constants, including null, falls through to the empty string
    // at the end.
    if (baseApp==BASE_APP_ACCESS) return "access.html"; else
      if (baseApp==BASE_APP_CUSTOMER) return "customer.html"; else
        if (baseApp==BASE_APP_TECHNICIAN) return "technician.html"; else
          if (baseApp==BASE_APP_PRESENT)
          {
            if (Switches.SH_aliasProfileAppsToBaseApps) return "technician.html"; else
              return "present.html";
          } else
            if (baseApp==BASE_APP_GROUPACCESS)
            {
              if (Switches.SH_aliasProfileAppsToBaseApps) return "technician.html"; else
                return "groupaccess.html";
            }
    return "";
  }

  public BaseApp getBaseApp()
  {
    return baseApp;
  }

  @Override
  public boolean equals(Object o)
  {
    if (o!=null && o instanceof ProfileType)
    {
      return ((ProfileType)o).getID().equals(id);
    }
    else
    {
      return false;
    }
  }
}
