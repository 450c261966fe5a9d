/*
 * Fills "${name}" placeholders in a template with values from a log event. Also finds the
 * variables shared by a group of events, so that a UI can offer them.
 */
package utils.loggingframework.targets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.events.LogEvent.LogEventVariable;
import utils.string.CharStack;

public class VariableUtil {

  public static String getSubstitutedText(String template, LogEvent event) {
    return getSubstitutedText(template, event, false);
  }

  public static String getSubstitutedText(String template, LogEvent event, boolean removeNewlines) {

    StringBuilder buffer = new StringBuilder();

    CharStack stack = new CharStack(template);

    // Literal text before the first "${" is copied first. Then each loop pass reads a name up to
    // '}' and copies the literal text up to the next "${".
    buffer.append(stack.popUntil("${", true));
    while (!stack.isEmpty()) {
      String value = null;
      String variable = stack.popUntil('}', true);

      if (variable != null && variable.length() > 0) {
        value = event.getValueForVariable(variable.trim());
      }

      // A missing or blank name, or a name the event has no value for, becomes "N/A" rather than
      // being dropped.
      if (value == null) {
        value = "N/A";
      }

      // Only substituted values lose \n and \r; line breaks in the template's literal text are
      // kept.
      if (removeNewlines) {
        value = value.replace("\n", "");
        value = value.replace("\r", "");
      }

      buffer.append(value);
      buffer.append(stack.popUntil("${", true));
    }

    return buffer.toString();
  }

  public static String[] getCommonVariableNames(LogEvent[] events) {
    LogEventVariable[] list = getCommonVariables(events);

    ArrayList<String> result = new ArrayList<String>();
    for (LogEventVariable var : list) {
      result.add(var.getName());
    }
    return result.toArray(new String[0]);
  }

  /**
   * Intersects the events' variable lists with retainAll, so matching relies on
   * LogEventVariable.equals and the result keeps the first event's order. For example, [a,b,c] and
   * [c,a] give [a,c]. Null or empty input gives an empty array, and the loop stops early once
   * nothing is left.
   */
  public static LogEventVariable[] getCommonVariables(LogEvent[] events) {
    if (events == null || events.length == 0) {
      return new LogEventVariable[0];
    }

    ArrayList<LogEventVariable> list = new ArrayList<LogEventVariable>();
    LogEventVariable[] variables = events[0].getVariables();
    for (LogEventVariable v : variables) {
      list.add(v);
    }

    for (int i = 1; i < events.length; i++) {
      variables = events[i].getVariables();
      List<LogEventVariable> newList = Arrays.asList(variables);
      list.retainAll(newList);
      if (list.size() == 0) {
        break;
      }
    }

    return list.toArray(new LogEventVariable[0]);
  }
}
