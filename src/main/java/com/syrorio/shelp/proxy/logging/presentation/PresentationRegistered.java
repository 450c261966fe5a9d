/*
 * Records that a presentation has been registered, holding the technician and the presentation
 * name. createEvent sets both fields. The logging base class then reads the event back as indented
 * text, an XML element, string properties and template variables. In every output method the
 * superclass writes its data before this class adds its own, so the shared event fields appear
 * first.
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
 * Object that represents an event in which a presentation has been registered, but not yet started.
 */
public class PresentationRegistered extends QuaneVikLogEvent
{
  /**
   * Here ID and getEventID give the same text, so the XML element name matches the tag in the log
   * text, unlike the other presentation events.
   */
  final static public String ID = "PresentationRegistered";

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
    return Language.get("EVENT_PRESENTATION_REGISTERED");
  }

  @Override
  public String getDescription()
  {
    return "A presentation has been registered, but not yet started.";
  }

  @Override
  public String getLogText()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("[" + getEventID() + "] Presentation registered:\n");
    buffer.append("\tTechnician:\n");
    // TechUser writes its own block at depth 2, lining up with the two-tab value below.
    buffer.append(techUser.getLogString(2));
    buffer.append("\tPresentation:\n");
    // No newline follows, so the text ends on the presentation name.
    buffer.append("\t\t" + presentation);

    return buffer.toString();
  }

  @Override
  public File getEmailTemplateFile()
  {
    File file = new File("templates/presentation/register");
    return file;
  }

  @Override
  public String getEventID()
  {
    return "PresentationRegistered";
  }

  /**
   * The fields are filled directly from the arguments, with no null checks.
   */
  public static PresentationRegistered createEvent(TechUser techUser, String presentationName)
  {
    PresentationRegistered newEvent = new PresentationRegistered();
    newEvent.techUser = techUser;
    newEvent.presentation = presentationName;
    return newEvent;
  }


  @Override
  protected void toXML(StringBuffer buffer, int indent)
  {
    buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
    // The base class children are nested one level inside this element, ahead of the event's own
    // nodes.
    super.addToXML(buffer, indent + 1);

    // A null technician or presentation is skipped instead of producing an empty node.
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
    // The technician goes in as its toString text.
    safePut(properties, "techUser", techUser.toString());
  }

  @Override
  public void appendVariables(ArrayList<LogEvent.LogEventVariable> variables)
  {
    super.appendVariables(variables);
    // Only the presentation name is exposed to templates; the technician stays out of this list.
    variables.add(new LogEvent.LogEventVariable("presentation", null, presentation));
  }
}
