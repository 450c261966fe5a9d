/*
 * Abstract base for logged events. It records the creation time as milliseconds plus
 * locale-formatted date and time strings, and can write them to XML or Properties or read them
 * back from XML. getVariables builds named values for templates: first the base date, time and
 * timeMS entries, then, for each non-private field declared on the concrete class, whatever the
 * VariableProcessor registered for that field's exact type appends. Subclasses supply ID, display
 * text and their own XML output.
 */
package utils.loggingframework.events;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.w3c.dom.Element;

import utils.loggingframework.targets.email.EmailAddressMap;
import utils.xml.XML14Util;

public abstract class LogEvent {

	private static final DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT);
	private static final DateFormat TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.MEDIUM);

	public abstract String getID();

	public String getValueForVariable(String variableID) {
		LogEventVariable[] variables = getVariables();
		for (LogEventVariable v : variables) {
			// IDs are compared lower-cased and trimmed, and the first match wins. "Date " finds
			// the "date" variable, and no match returns null.
			if (v.getId().toLowerCase().trim().equals(variableID.toLowerCase().trim())) {
				return v.getValue();
			}
		}
		return null;
	}

	public LogEventVariable[] getVariables() {
		ArrayList<LogEventVariable> variables = new ArrayList<LogEvent.LogEventVariable>();
		appendVariables(variables);
		// getDeclaredFields covers only the runtime class's own fields, not those of intermediate
		// superclasses. The public date, time and timeMS fields come in through appendVariables
		// instead.
		Field[] fields = getClass().getDeclaredFields();
		for (Field f : fields) {
			if (Modifier.isPrivate(f.getModifiers())) {
				continue;
			}

			Class classType = f.getType();
			// Fields whose type has no registered processor contribute nothing.
			VariableProcessor variableProcessor = EventRepository.INSTANCE.getVariableProcessor(classType);
			if (variableProcessor != null) {
				Object value;
				try {
					// A field the reflective read cannot access is reported and skipped, and the
					// remaining fields are still processed.
					value = f.get(this);
				} catch (Throwable t) {
					t.printStackTrace();
					continue;
				}
				variableProcessor.appendVariables(value, variables);
			}
		}
		return variables.toArray(new LogEventVariable[0]);
	}

	protected void appendVariables(ArrayList<LogEventVariable> variableList) {
		// These three are always added first, so subclass and processor variables with the same ID
		// come later and lose to them in getValueForVariable.
		variableList.add(new LogEventVariable("date", null, date));
		variableList.add(new LogEventVariable("time", null, time));
		variableList.add(new LogEventVariable("timeMS", null, timeMS));
	}

	public static class LogEventVariable {
		String id, name;
		private String[] aliases;

		String value;

		public String getId() {
			return id;
		}

		public String getValue() {
			return value;
		}

		public boolean equals(Object o) {
			return ((LogEventVariable) o).id.equals(id);
		}

		public String toString() {
			if (name != null) {
				return name;
			}
			return id;
		}

		public String getName() {
			if (name == null) {
				return id;
			} else {
				return name;
			}
		}

		public LogEventVariable(String id, String name, String[] aliases, Object value) {
			this.id = id;
			this.name = name;
			this.aliases = aliases;

			if (value != null) {
				// Any non-null value is stored as its string form, so timeMS 1500L becomes "1500".
				this.value = value + "";
			} else {
				this.value = null;
			}
		}

		public LogEventVariable(String id, String name, Object value) {
			this(id, name, null, value);
		}

		/**
		 * Unlike getValueForVariable, this matches the ID or an alias exactly, with case and
		 * whitespace significant.
		 */
		public boolean isVariableFor(String id) {
			if (id.equals(this.id)) {
				return true;
			}
			if (aliases != null) {
				for (String s : aliases) {
					if (s.equals(id)) {
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * Override this to return a set of (name, email address)'s for this instance of log event.
	 * Should be as inclusive as possible so a template can use these or these can be ignored.
	 * If this is not overridden it returns null, so no recipients are added to an email template.
	 * 
	 * @return the possible email addresses, or null
	 */
	public EmailAddressMap getPossibleEmailAddressesInEvent() {
		return null;
	}

	public abstract String getDisplayName();

	public abstract String getDescription();

	public abstract String getLogText();

	public String date;
	public String time;
	public long timeMS;

	public LogEvent(long creationTime) {
		this.timeMS = creationTime;
		// DateFormat instances are not thread-safe, so each shared formatter is locked while
		// formatting. Events built on several threads therefore do not corrupt each other's
		// output.
		synchronized (DATE_FORMAT) {
			this.date = DATE_FORMAT.format(new Date(creationTime));
		}
		synchronized (TIME_FORMAT) {
			this.time = TIME_FORMAT.format(new Date(creationTime));
		}
	}

	public String toString() {
		return getDisplayName();
	}

	public String getEventType() {
		return getID();
	}

	public String toXML() throws IllegalArgumentException, IllegalAccessException {
		StringBuffer buffer = new StringBuffer();
		toXML(buffer, 0);
		return buffer.toString();
	}

	protected void addToXML(StringBuffer buffer, int indent) {
		XML14Util.appendTextNode(buffer, indent, "date", date);
		XML14Util.appendTextNode(buffer, indent, "time", time);
		XML14Util.appendTextNode(buffer, indent, "timeMS", Long.toString(timeMS));
	}

	protected void loadFromXML(Element root) {
		date = XML14Util.getChildText(root, "date", null);
		time = XML14Util.getChildText(root, "time", null);
		try {
			// A missing timeMS child makes parseLong fail on its argument. The failure is printed
			// and the current time is used instead, while date and time keep whatever text was
			// read.
			timeMS = Long.parseLong(XML14Util.getChildText(root, "timeMS", null));
		} catch (Throwable t) {
			t.printStackTrace();
			timeMS = System.currentTimeMillis();
		}
	}

	protected abstract void toXML(StringBuffer buffer, int indent);

	public Properties toProperties() {
		Properties properties = new Properties();
		toProperties(properties);
		return properties;
	}

	protected void safePut(Properties properties, Object key, Object value) {
		// Properties rejects null keys and values, so null entries are skipped rather than
		// throwing.
		if ((key != null) && (value != null)) {
			properties.put(key, value);
		}
	}

	protected void toProperties(Properties properties) {
		safePut(properties, "date", date);
		safePut(properties, "time", time);
		safePut(properties, "timeMS", Long.toString(timeMS));
	}

}
