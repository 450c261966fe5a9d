/*
 * Raises or clears this alert depending on whether an application matching a name pattern, and
 * optionally vendor and version patterns, appears in a software inventory. softwareUpdated is the
 * entry point: it resets the match state, scans the application list for the first full match,
 * notes any version that failed and sets the triggered state. getReason and getContext then report
 * that state.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialisationMetadata;
import com.syrorio.shelp.utils.software.types.AbstractApplication;
import com.syrorio.shelp.utils.software.types.AbstractUpdate;
import com.syrorio.shelp.utils.software.types.software.Software;

import java.util.ArrayList;
import java.util.regex.Pattern;

import valriza.message.Message;

import utils.message.typedmap.TypedMap;
import utils.string.SimpleRegex;

public class SoftwareInstalledThreshold extends Alert
{
  public static final Object ID = "OSInstalledTrigger";

  /**
   * When false, the alert triggers on absence instead, meaning no application passes every check.
   */
  private boolean triggerIfInstalled = true;
  private String applicationName;
  private String applicationVersion;
  private String applicationVendor;
  
  @Override
  public void toMessage(Message m, ResourceSerialisationMetadata serialisationMetadata)
  {
    super.toMessage(m, serialisationMetadata);
    m.append(triggerIfInstalled);
    m.append(applicationName);
    m.append(applicationVendor);
    // Vendor is written before version, and fromMessage reads them in the same order; the two
    // methods must change together.
    m.append(applicationVersion);
  }

  @Override
  public void fromMessage(Message m)
  {
    super.fromMessage(m);
    triggerIfInstalled = m.getNextBoolean();
    applicationName = m.getNextString();
    applicationVendor = m.getNextString();
    applicationVersion = m.getNextString();
  }
  
  @Override
  public TypedMap getContext()
  {
    TypedMap map = new TypedMap();
    map.setString("${CONTEXT_KEY_APP_INSTALLED}", Boolean.toString(isInstalledAndVersionMatches));
    map.setString("${CONTEXT_KEY_VERSION}", currentVersion);
    return map;
  }

  /**
   * Match state from the latest softwareUpdated call, reset at the start of each call and read by
   * getReason and getContext.
   */
  private boolean isInstalledAndVersionMatches;
  private boolean versionMismatch;
  private String currentVersion;

  @Override
  public String getReason()
  {
    if (isInstalledAndVersionMatches)
    {
      return "${ALERT_APP_INST}";
    }
    else
    {
      // A version mismatch is reported in place of "not installed" only when no application
      // matched fully.
      if (versionMismatch)  return "${ALERT_APP_REASON_VER}";
    }

    return "${ALERT_APP_REASON_NOT}";
  } 

  @Override
  public void softwareUpdated(Software<? extends AbstractApplication,? extends AbstractUpdate> software )
  {
    if (CentralDebugging.ALERT_SOFTWARE_APP_DEBUG)
    {
      System.out.println("[SoftwareInstalledThreshold] Analysing a new software collection ("+(software!=null)+")");
    }
    // Reset first, so that a null inventory or a scan with no match leaves nothing from the
    // previous call.
    isInstalledAndVersionMatches = false;
    versionMismatch = false;
    currentVersion = null;

    if (software == null)
    {
      if (CentralDebugging.ALERT_SOFTWARE_APP_DEBUG)
      {
        System.out.println("[SoftwareInstalledThreshold] No software found. Assuming reset.");
      }
      // A null inventory always clears the alert, whatever triggerIfInstalled says.
      updateTriggeredState(false);
      return;
    }

    // The name pattern is always built; an empty vendor or version setting leaves its pattern
    // null, and that check is skipped.
    Pattern appNamePattern = SimpleRegex.simpleToPattern(applicationName, false);
    Pattern versionPattern = null;
    Pattern vendorPattern = null;
    if (applicationVersion!=null && applicationVersion.length()>0)
    {
      versionPattern = SimpleRegex.simpleToPattern(applicationVersion, false);
    }
    if (applicationVendor!=null && applicationVendor.length()>0)
    {
      vendorPattern = SimpleRegex.simpleToPattern(applicationVendor, false);
    }

    ArrayList<? extends AbstractApplication> applicationsArray = software.getApplicationsArray();
    for (AbstractApplication app : applicationsArray)
    {
      // matches() requires the whole field to match, not just a part of it.
      if (appNamePattern.matcher(app.applicationName).matches() == false) continue;
      if (CentralDebugging.ALERT_SOFTWARE_APP_DEBUG)
      {
        System.out.println("[SoftwareInstalledThreshold] Application "+app.applicationName+" ("+app.vendor+","+app.appVersion+") found");
      }

      // Name matched - now try other properties
      if (vendorPattern != null)
      {
        if (vendorPattern.matcher(app.vendor).matches()==false)
        {
          if (CentralDebugging.ALERT_SOFTWARE_APP_DEBUG)
          {
            System.out.println("[SoftwareInstalledThreshold] Vendor check "+app.vendor+" failed.");
          }
          continue;
        }
        if (CentralDebugging.ALERT_SOFTWARE_APP_DEBUG)
        {
          System.out.println("[SoftwareInstalledThreshold] Vendor check "+app.vendor+" succeeded.");
        }
      }
      if (versionPattern != null)
      {
        if (versionPattern.matcher(app.appVersion).matches()==false)
        {
          // A name and vendor match whose version fails is noted so the reason can report a
          // version mismatch; if several fail, currentVersion keeps the last one seen.
          versionMismatch = true;
          currentVersion = app.appVersion;
          if (CentralDebugging.ALERT_SOFTWARE_APP_DEBUG)
          {
            System.out.println("[SoftwareInstalledThreshold] Version check "+app.appVersion+" failed.");
          }
          continue;
        }
        if (CentralDebugging.ALERT_SOFTWARE_APP_DEBUG)
        {
          System.out.println("[SoftwareInstalledThreshold] Version check "+app.appVersion+" succeeded.");
        }
      }

      // All matched!
      isInstalledAndVersionMatches = true;
      // The first full match wins and clears any mismatch noted from earlier entries.
      currentVersion = app.appVersion;
      versionMismatch = false;
      break;
    } 

    // With triggerIfInstalled false and no full match, this calls updateTriggeredState(true).
    if (triggerIfInstalled) 
    {
      updateTriggeredState(isInstalledAndVersionMatches);
    }
    else 
    {
      updateTriggeredState(isInstalledAndVersionMatches==false);
    }
  }
}
