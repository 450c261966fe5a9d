package utils.loggingframework.filters;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.events.LogEvent.LogEventVariable;
import valriza.message.Message;

/**
 * Lets through the events of one ID whose field (or any field) compares as set with a text. Text
 * comparisons ignore case; less and greater compare numbers, and a field that is not a number
 * fails them.
 */
public class LogFilter {

	public static final int EQUALS = 0, NOT_EQUALS = 1, CONTAINS = 2, DOES_NOT_CONTAIN = 3, IS_LESS_THAN = 4,
			IS_GREATER_THAN = 5;

	private String logEventIDToFilter;
	private boolean checkAllFields;
	private String fieldNameToFilter;
	private int checkAction;
	private String checkActionText;

	/**
	 * A filter on the event ID that checks all fields for equality with an empty text.
	 */
	public LogFilter(String logEventIDToFilter) {
		this(logEventIDToFilter, true, null, EQUALS, "");
	}

	public LogFilter(String logEventIDToFilter, boolean checkAllFields, String fieldNameToFilter, int checkAction,
			String checkActionText) {
		this.logEventIDToFilter = logEventIDToFilter;
		this.checkAllFields = checkAllFields;
		this.fieldNameToFilter = fieldNameToFilter;
		this.checkAction = checkAction;
		this.checkActionText = checkActionText;
	}

	public String getLogEventIDToFilter() {
		return logEventIDToFilter;
	}

	public boolean isCheckAllFields() {
		return checkAllFields;
	}

	public String getFieldNameToFilter() {
		return fieldNameToFilter;
	}

	public int getCheckAction() {
		return checkAction;
	}

	public String getCheckActionText() {
		return checkActionText;
	}

	/**
	 * Events of another ID are not let through. With all fields checked, the negative checks need
	 * every field to pass and the others any one field.
	 */
	public boolean includeEvent(LogEvent event) {
		if (logEventIDToFilter == null || !logEventIDToFilter.equalsIgnoreCase(event.getID()))
			return false;
		if (!checkAllFields)
			return check(event.getValueForVariable(fieldNameToFilter));
		boolean negative = checkAction == NOT_EQUALS || checkAction == DOES_NOT_CONTAIN;
		for (LogEventVariable v : event.getVariables()) {
			if (check(v.getValue()) != negative)
				return !negative;
		}
		return negative;
	}

	private boolean check(String value) {
		if (value == null)
			value = "";
		String text = checkActionText == null ? "" : checkActionText;
		switch (checkAction) {
		case EQUALS:
			return value.trim().equalsIgnoreCase(text.trim());
		case NOT_EQUALS:
			return !value.trim().equalsIgnoreCase(text.trim());
		case CONTAINS:
			return value.toLowerCase().contains(text.toLowerCase());
		case DOES_NOT_CONTAIN:
			return !value.toLowerCase().contains(text.toLowerCase());
		default:
			try {
				double v = Double.parseDouble(value.trim()), t = Double.parseDouble(text.trim());
				return checkAction == IS_LESS_THAN ? v < t : v > t;
			} catch (NumberFormatException x) {
				return false;
			}
		}
	}

	public void toMessage(Message m) {
		m.append(logEventIDToFilter);
		m.append(checkAllFields);
		m.append(fieldNameToFilter);
		m.append(checkAction);
		m.append(checkActionText);
	}

	public static LogFilter newFromMessage(Message m) {
		return new LogFilter(m.getNextString(), m.getNextBoolean(), m.getNextString(), m.getNextInt(), m.getNextString());
	}

}
