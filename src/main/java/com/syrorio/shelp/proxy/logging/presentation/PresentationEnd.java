/*
 * Records that a presentation session has ended, holding only the technician and the presentation
 * name. createEvent fills both fields. The logging base class then renders the event as indented
 * text, an XML element named after ID, string properties and template variables. Each of these
 * output methods lets the superclass add its own data first.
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
 * Object that represents an event in which a Presentation session with attendees has ended.
 */
public class PresentationEnd extends QuaneVikLogEvent
{
  /**
   * Used as the XML element name, while the log text tag comes from getEventID, which returns a
   * different string.
   */
  final static public String ID = "PresentationEnd";

  public TechUser techUser     = null;
  public String   presentation = null;



  @Override
  public String getID()
  {
    return ID;
  }

  @Override
  public String getDisplayName()
  {
    return Language.get("EVENT_PRESENTATION_ENDS");
  }

  @Override
  public String getDescription()
  {
    return "A presentation with attendees has ended.";
  }

  @Override
  public String getLogText()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("[" + getEventID() + "] Presentation ended:\n");
    buffer.append("\tTechnician:\n");
    // TechUser formats its own block at depth 2, matching the two tabs before the presentation
    // name.
    buffer.append(techUser.getLogString(2));
    buffer.append("\tPresentation:\n");
    // No newline follows, so the text ends on the presentation name; a null name shows as the text
    // null.
    buffer.append("\t\t" + presentation);

    return buffer.toString();
  }

  @Override
  public File getEmailTemplateFile()
  {
    File file = new File("templates/presentation/end");
    return file;
  }

  @Override
  public String getEventID()
  {
    return "PresentationEnded";
  }


  /**
   * Both arguments are stored unchecked.
   */
  public static PresentationEnd createEvent(TechUser techUser, String presentationName)
  {
    PresentationEnd newEvent = new PresentationEnd();
    newEvent.techUser = techUser;
    newEvent.presentation = presentationName;
    return newEvent;
  }


  @Override
  protected void toXML(StringBuffer buffer, int indent)
  {
    buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
    // The base class children come first, one level deeper than this element.
    super.addToXML(buffer, indent + 1);

    // A null field is left out of the XML rather than written as an empty node.
    if (techUser != null)
    {
      techUser.appendToXML(buffer, indent + 1);
    }

    if (presentation != null)
    {
      XML14Util.appendTextNode(buffer, indent + 1, "presentation", presentation);
    }

    buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
  }

  @Override
  protected void toProperties(Properties properties)
  {
    super.toProperties(properties);
    safePut(properties, "presentation", presentation);
    // The technician is stored as its toString text rather than as separate fields.
    safePut(properties, "techUser", techUser.toString());
  }

  @Override
  public void appendVariables(ArrayList<LogEvent.LogEventVariable> variables)
  {
    // Only the presentation name is added, so templates cannot reach the technician through this
    // list.
    super.appendVariables(variables);
    variables.add(new LogEvent.LogEventVariable("presentation", null, presentation));
  }
}
