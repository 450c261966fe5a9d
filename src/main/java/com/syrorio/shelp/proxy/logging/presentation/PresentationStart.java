/*
 * Records that a presentation session with attendees has started, holding the technician and the
 * presentation name. createEvent sets both fields, and the logging base class then renders the
 * event as indented text, an XML element, string properties and template variables. Each output
 * method calls the superclass first, so shared event data comes before the presentation data.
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
 * Object that represents an event in which a Presentation session with attendees has started.
 */
public class PresentationStart extends QuaneVikLogEvent
{
  /**
   * Used as the XML element name, while getEventID supplies a different string for the log text
   * tag.
   */
  final static public String ID = "PresentationStart";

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
    return Language.get("EVENT_PRESENTATION_STARTS");
  }

  @Override
  public String getDescription()
  {
    return "A presentation with attendees has started.";
  }

  @Override
  public String getLogText()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("[" + getEventID() + "] Presentation started:\n");
    buffer.append("\tTechnician:\n");
    // TechUser formats its block at depth 2, matching the two tabs used for the presentation
    // value.
    buffer.append(techUser.getLogString(2));
    buffer.append("\tPresentation:\n");
    // No trailing newline, so the text ends on the presentation name.
    buffer.append("\t\t" + presentation);

    return buffer.toString();
  }

  @Override
  public File getEmailTemplateFile()
  {
    File file = new File("templates/presentation/start");
    return file;
  }

  @Override
  public String getEventID()
  {
    return "PresentationStarted";
  }


  /**
   * Both arguments are copied into the fields unchecked.
   */
  public static PresentationStart createEvent(TechUser techUser, String presentationName)
  {
    PresentationStart newEvent = new PresentationStart();
    newEvent.techUser = techUser;
    newEvent.presentation = presentationName;
    return newEvent;
  }


  @Override
  protected void toXML(StringBuffer buffer, int indent)
  {
    buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
    // Base class children come first, one indent level inside this element.
    super.addToXML(buffer, indent + 1);

    // A null field is omitted from the XML, not written empty.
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
    // The technician is stored as its toString text rather than field by field.
    safePut(properties, "techUser", techUser.toString());
  }

  @Override
  public void appendVariables(ArrayList<LogEvent.LogEventVariable> variables)
  {
    super.appendVariables(variables);
    // Only the presentation name becomes a template variable.
    variables.add(new LogEvent.LogEventVariable("presentation", null, presentation));
  }
}
