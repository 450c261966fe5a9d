/*
 * Log target that runs an external program for each event, with the event's variables substituted
 * into every argument. The command is kept as an argument array. The same array is written to and
 * read from XML and a Message, together with the per-machine flag from LocatableTarget. Its editor
 * is CommandTargetUI, which fills commandToRun by splitting the typed text into tokens.
 */
package utils.loggingframework.targets.command;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Element;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.LocatableTarget;
import utils.loggingframework.targets.TargetUI;
import utils.loggingframework.targets.VariableUtil;
import valriza.message.Message;
import utils.progtools.ProcessPrinter;
import utils.xml.XML14Util;

public class CommandTarget extends AbstractTarget implements LocatableTarget {

  /**
   * Holds the program and its arguments as separate elements. They are passed to Runtime.exec as
   * an array, so no shell splits them again.
   */
  public String[] commandToRun;
  public boolean perMachine;

  public final static String ID = "CommandTarget";

  @Override
  public String getName() {
    return bundle.getString("TARGET_COMMAND_NAME");
  }

  @Override
  public String getDescription() {
    return bundle.getString("TARGET_COMMAND_DESCRIPTION");
  }

  @Override
  public String getTargetSummary() {
    StringBuffer result = new StringBuffer();
    result.append(getName()).append(" [");

    // Example: {"echo","${msg}"} gives the name followed by " [echo ${msg}]", with placeholders
    // left unsubstituted.
    for (int i = 0; i < commandToRun.length; i++) {
      if (i > 0) {
        result.append(" ");
      }

      result.append(commandToRun[i]);
    }

    result.append("]");
    return result.toString();
  }

  @Override
  public void logEvent(LogEvent event) throws Exception {
    String[] substitutedCommandToRun = new String[commandToRun.length];
    for (int i = 0; i < commandToRun.length; i++) {
      // The true flag strips line breaks from substituted values, so each element stays on a
      // single line.
      substitutedCommandToRun[i] = VariableUtil.getSubstitutedText(commandToRun[i], event, true);
    }

    System.out.println("[LoggingFramework] Executing command '" + Arrays.toString(substitutedCommandToRun) + "'");
    Process exec = Runtime.getRuntime().exec(substitutedCommandToRun);

    // The running process is handed to ProcessPrinter, with System.out given for both of its
    // streams. This method never calls waitFor itself.
    new ProcessPrinter(exec, System.out, System.out);
  }

  @Override
  public boolean isAvailableTarget() {
    return true;
  }

  @Override
  public TargetUI getTargetUI() {
    return new CommandTargetUI();
  }

  @Override
  public String getID() {
    return ID;
  }

  @Override
  protected void saveToXML(StringBuffer buffer, int indent) {
    buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");

    buffer.append(XML14Util.getIndent(indent + 1)).append("<commandToRun>\n");

    // runPerMachine is written inside the commandToRun element, next to the arrayelement nodes,
    // which is where loadFromXML looks for it.
    XML14Util.appendTextNode(buffer, indent + 1, "runPerMachine", "" + perMachine);
    if (commandToRun != null) {
      for (String s : commandToRun) {
        XML14Util.appendTextNode(buffer, indent + 2, "arrayelement", s);
      }
    }
    buffer.append(XML14Util.getIndent(indent + 1)).append("</commandToRun>\n");

    buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
  }

  @Override
  protected void loadFromXML(Element root) {
    // If there is no commandToRun element, the stored command is left as it was.
    Element commandParent = XML14Util.getChild(root, "commandToRun");

    if (commandParent != null) {
      ArrayList<Element> children = XML14Util.getChildren(commandParent, "arrayelement");
      ArrayList<String> command = new ArrayList<String>();

      for (Element e : children) {
        command.add(XML14Util.getTextContent(e));
      }

      commandToRun = command.toArray(new String[0]);
    }
    
    //allow for non-backwards compatible versions
    try {
      // If the element or its runPerMachine child is absent, the resulting exception is caught and
      // the flag becomes false.
      perMachine = XML14Util.getChildText(commandParent,"runPerMachine", null).equalsIgnoreCase("true");
    } catch (Throwable t) {
      perMachine = false;
    }
  }

  @Override
  public void toMessage(Message m) {
    super.toMessage(m);
    // Field order here must match fromMessage: the string array first, then the boolean.
    m.append(commandToRun);
    m.append(perMachine);
  }

  @Override
  public void fromMessage(byte verison, Message m) {
    commandToRun = m.getNextStringArray();

    //for backwards compatibility
    if (m.hasNext()) {
      perMachine = m.getNextBoolean();
    }
  }

  @Override
  public boolean runPerMachineIsOptional() {
    return true;
  }

  @Override
  public boolean runPerMachine() {
    return perMachine;
  }

  @Override
  public void setRunPerMachine(boolean b) {
    perMachine = b;
  }

}
