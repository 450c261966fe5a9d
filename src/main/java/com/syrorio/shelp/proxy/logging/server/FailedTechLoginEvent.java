/*
 * Records a technician's failed login with the username, group text and source IP address.
 * createEvent replaces a null username with OemBranding.OEM_ADMIN_USERNAME, so events built
 * through it always carry a name. The logging base class then renders the event as a single line
 * of log text, an XML element, string properties and template variables, and in each of these the
 * superclass's data is added first.
 */
package com.syrorio.shelp.proxy.logging.server;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.logging.QuaneVikLogEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import utils.loggingframework.events.LogEvent;
import utils.xml.XML14Util;

/**
 * Object that represents an event in which a technician has failed to log in.
 */
public class FailedTechLoginEvent extends QuaneVikLogEvent
{
  final static public String ID = "FailedTechLoginEvent";

  public String             username  = null;
  /**
   * A single string printed as-is between the parentheses of the log line.
   */
  public String             groups    = null;
  public String             ipAddress = null;



  @Override
  public String getID()
  {
    return ID;
  }

  @Override
  public String getDisplayName()
  {
    return Language.get("EVENT_TECH_FAILED_LOGIN");
  }

  @Override
  public String getDescription()
  {
    return "An event generated when a technician fails to log in.";
  }

  @Override
  public String getLogText()
  {
    if (groups != null)
    {
      return "[" + getEventID() + "] Failed technician login: " + username + " (" + groups + ") from " + ipAddress;
    }
    else
    {
      return "[" + getEventID() + "] Failed technician login: " + username + " () from " + ipAddress;
    }
  }

  @Override
  public File getEmailTemplateFile()
  {
    File file = new File("templates/technician/failed_login");
    return file;
  }

  @Override
  public String getEventID()
  {
    return "TechnicianFailedLogin";
  }


  /**
   * Only the username gets a fallback; groups and ipAddress are stored as given, nulls included.
   */
  public static FailedTechLoginEvent createEvent(String username, String groups, String ipAddress)
  {
    FailedTechLoginEvent newEvent = new FailedTechLoginEvent();
    if (username != null)
    {
      newEvent.username = username;
    }
    else
    {
      // Applies only when the caller passes null; an empty username is kept as it is.
      newEvent.username = OemBranding.OEM_ADMIN_USERNAME;
    }
    newEvent.groups = groups;
    newEvent.ipAddress = ipAddress;
    return newEvent;
  }


  @Override
  protected void toXML(StringBuffer buffer, int indent)
  {
    buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
    super.addToXML(buffer, indent + 1);

    // Since the fields are public, an instance built without createEvent can still have a null
    // username, so this check still matters.
    if (username != null)
    {
      XML14Util.appendTextNode(buffer, indent + 1, "username", username);
    }

    if (groups != null)
    {
      XML14Util.appendTextNode(buffer, indent + 1, "groups", groups);
    }

    if (ipAddress != null)
    {
      XML14Util.appendTextNode(buffer, indent + 1, "ipAddress", ipAddress);
    }

    // The closing tag uses the same ID as the opening one, which keeps the element balanced.
    buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
  }

  @Override
  protected void toProperties(Properties properties)
  {
    super.toProperties(properties);
    // All three fields are handed to safePut unchanged, with no fallback for null groups or
    // address.
    safePut(properties, "username", username);
    safePut(properties, "groups", groups);
    safePut(properties, "ipAddress", ipAddress);
  }

  @Override
  public void appendVariables(ArrayList<LogEvent.LogEventVariable> variables)
  {
    super.appendVariables(variables);
    // Each field becomes a template variable under its own field name.
    variables.add(new LogEvent.LogEventVariable("username", null, username));
    variables.add(new LogEvent.LogEventVariable("groups", null, groups));
    variables.add(new LogEvent.LogEventVariable("ipAddress", null, ipAddress));
  }

}
