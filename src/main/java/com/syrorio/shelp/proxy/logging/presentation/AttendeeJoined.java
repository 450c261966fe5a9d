/*
 * Builds the log record for an attendee joining a presentation, carrying the technician,
 * presentation name, attendee name and e-mail, and the attendee count. Callers fill it through
 * createEvent, and the logging base class then reads it back in several forms: tab-indented text
 * from getLogText, an XML element from toXML, string properties from toProperties, and named
 * template variables from appendVariables. The same five fields feed every form, but each form
 * chooses which fields to include and how to treat nulls.
 */
package com.syrorio.shelp.proxy.logging.presentation;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.logging.QuaneVikLogEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import utils.loggingframework.events.LogEvent;
import utils.xml.XML14Util;

/**
 * Object that represents an event in which an attendee has joined a presentation.
 */
public class AttendeeJoined extends QuaneVikLogEvent
{
  /**
   * Used as the XML element name in toXML, while the bracketed tag in the log text comes from
   * getEventID, which returns a different string.
   */
  final static public String ID = "AttendeeJoined";

  public TechUser techUser        = null;
  public String   presentation    = null;
  /**
   * Primitive, so it defaults to 0 and is still written to the text, XML and properties when never
   * set.
   */
  public int      attendeeCount;
  public String   attendeeName    = null;
  public String   attendeeEmail   = null;

  @Override
  public String getID()
  {
    return ID;
  }

  @Override
  public String getDisplayName()
  {
    return Language.get("EVENT_PRESENTATION_JOINS");
  }

  @Override
  public String getDescription()
  {
    return "An attendee has joined a presentation.";
  }

  @Override
  public String getLogText()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("[" + getEventID() + "] Attendee joined presentation:\n");
    buffer.append("\tAttendee:\n");
    buffer.append("\t\t" + attendeeName);
    // The e-mail is shown in brackets only when known: name "Ann" with e-mail "a@b" gives "Ann
    // [a@b]", and a null e-mail leaves just "Ann".
    if (attendeeEmail != null)
    {
      buffer.append(" [").append(attendeeEmail).append("]");
    }
    buffer.append("\n");

    buffer.append("\tPresentation:\n");
    buffer.append("\t\t" + presentation).append("\n");
    buffer.append("\tTechnician:\n");
    // TechUser formats its own block at depth 2, lining up with the two tabs used before the other
    // values.
    buffer.append(techUser.getLogString(2));

    buffer.append("\tAttendee Count:\n");
    // No newline follows, so the text ends on the count.
    buffer.append("\t\t" + attendeeCount);

    return buffer.toString();
  }

  @Override
  public File getEmailTemplateFile()
  {
    File file = new File("templates/presentation/attendee_join");
    return file;
  }

  @Override
  public String getEventID()
  {
    return "AttendeeJoinedPresentation";
  }

  /**
   * Each argument goes straight into its field without checks, so a null passes through to every
   * output method.
   */
  public static AttendeeJoined createEvent(TechUser techUser, String presentationName, String attendeeName, String attendeeEmail, int attendeeCount)
  {
    AttendeeJoined newEvent = new AttendeeJoined();
    newEvent.techUser = techUser;
    newEvent.attendeeEmail = attendeeEmail;
    newEvent.attendeeName = attendeeName;
    newEvent.presentation = presentationName;
    newEvent.attendeeCount = attendeeCount;
    return newEvent;
  }

  @Override
  protected void toXML(StringBuffer buffer, int indent)
  {
    buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
    // The base class adds its own children one level deeper before this event's fields.
    super.addToXML(buffer, indent + 1);

    if (techUser != null)
    {
      techUser.appendToXML(buffer, indent + 1);
    }

    if (presentation != null)
    {
      XML14Util.appendTextNode(buffer, indent + 1, "presentation", presentation);
    }

    // The count has no null case, unlike the string fields, so this node is written every time.
    XML14Util.appendTextNode(buffer, indent + 1, "attendeeCount", Integer.toString(attendeeCount));

    if (attendeeName != null)
    {
      XML14Util.appendTextNode(buffer, indent + 1, "attendeeName", attendeeName);
    }

    if (attendeeEmail != null)
    {
      XML14Util.appendTextNode(buffer, indent + 1, "attendeeEmail", attendeeEmail);
    }

    buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
  }

  @Override
  protected void toProperties(Properties properties)
  {
    super.toProperties(properties);
    safePut(properties, "presentation", presentation);
    // The technician is stored as its toString text, not field by field as in toXML.
    safePut(properties, "techUser", techUser.toString());
    safePut(properties, "attendeeCount", Integer.toString(attendeeCount));
    safePut(properties, "attendeeName", attendeeName);
    safePut(properties, "attendeeEmail", attendeeEmail);
  }

  @Override
  public void appendVariables(ArrayList<LogEvent.LogEventVariable> variables)
  {
    // Template variables cover the presentation and attendee values, but not the technician.
    super.appendVariables(variables);
    variables.add(new LogEvent.LogEventVariable("presentation", null, presentation));
    variables.add(new LogEvent.LogEventVariable("attendeeCount", null, Integer.valueOf(attendeeCount)));
    variables.add(new LogEvent.LogEventVariable("attendeeName", null, attendeeName));
    variables.add(new LogEvent.LogEventVariable("attendeeEmail", null, attendeeEmail));
  }

}
