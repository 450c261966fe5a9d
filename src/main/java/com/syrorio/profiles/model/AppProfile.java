/*
 * Holds one application profile entirely in a TypedMap keyed by short string constants, so a
 * profile is serialised by turning that map into a Message and rebuilt by wrapping the map decoded
 * from one. The profile type is stored only as its ID string and is looked up again in AppProfiles
 * on each getType call. Equality and hashing depend on the ID alone, while objectCode keeps the
 * identity hash of the instance.
 */
package com.syrorio.profiles.model;

import java.util.Properties;

import valriza.message.Message;
import utils.message.TypedMap;

public class AppProfile
{
  private static String KEY_VERSION="V";
  private static int VERSION=1;

  private static String KEY_APP_TYPE_ID="AppTypeID";
  private static String KEY_ID="ID";
  private static String KEY_NAME="Name";
  private static String KEY_ALIAS="AL";

  private static String KEY_LAUNCH_PROPS="LP";

  private static String KEY_RACCESS_GROUP_RESTRICTIONS="RAGRP";

  private TypedMap properties=new TypedMap();

  public AppProfile(ProfileType type, String ID, String alias)
  {
    properties.setString(KEY_APP_TYPE_ID,type.getID());
    properties.setString(KEY_ID,ID);
    properties.setString(KEY_ALIAS,alias);
    properties.setInt(KEY_VERSION,VERSION);
  }

  public String getAlias()
  {
    return properties.getString(KEY_ALIAS);
  }

  /**
   * Uses the given map as it stands; unlike the other constructor, it writes no version, type, ID
   * or alias entry.
   */
  public AppProfile(TypedMap properties)
  {
    this.properties=properties;
  }

  public int objectCode()
  {
    return super.hashCode();
  }

  public int hashCode()
  {
    return getID().hashCode();
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof AppProfile)) return false;
    AppProfile oo=(AppProfile)o;
    return oo.getID().equals(getID());
  }

  public String getID()
  {
    return properties.getString(KEY_ID);
  }

  public void setName(String name)
  {
    properties.setString(KEY_NAME,name);
  }

  public String toString()
  {
    return getName();
  }

  public String getName()
  {
    return properties.getString(KEY_NAME);
  }

  private String getAppTypeID()
  {
    return properties.getString(KEY_APP_TYPE_ID);
  }

  /**
   * Returns null when the stored type ID matches none of the entries in AppProfiles.PROFILE_TYPES.
   */
  public ProfileType getType()
  {
    return AppProfiles.getProfileTypeByID(getAppTypeID());
  }

  public Message toMessage()
  {
    return properties.toMessage();
  }

  public static AppProfile fromMessage(Message loadAppProfile)
  {
    return new AppProfile(TypedMap.fromMessage(loadAppProfile));
  }

  public void setLaunchProperties(Properties launchProps)
  {
    this.properties.setProperties(KEY_LAUNCH_PROPS,launchProps);
  }

  public Properties getLaunchProperties()
  {
    return properties.getPropertiesCopy(KEY_LAUNCH_PROPS);
  }

}
