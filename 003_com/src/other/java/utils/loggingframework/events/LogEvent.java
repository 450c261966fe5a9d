/*
 * Base class for events sent to the logging framework. It stamps each event with its creation time
 * in milliseconds and with date and time strings formatted for the locale, and leaves identity,
 * text and most of the XML output to subclasses. getVariables builds the event's named variables:
 * the three timestamp entries, plus values taken by reflection from the subclass's non-private
 * fields through per-type VariableProcessors in EventRepository. getValueForVariable searches that
 * list. Protected helpers write the same timestamp fields to XML and Properties and read them back
 * from XML.
 */
package utils.loggingframework.events;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.swing.JPanel;

import org.w3c.dom.Element;

import utils.loggingframework.targets.email.EmailAddressMap;
import utils.xml.XML14Util;

public abstract class LogEvent {   
    
    /**
     * DateFormat is not thread-safe, so the constructor locks each shared instance while it
     * formats.
     */
    private static final DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT);
    private static final DateFormat TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    
    public String date;
    public String time;
    public long timeMS;
    
    public abstract String   getID();
    public abstract String   getDisplayName();
    public abstract String   getDescription();
    public abstract String   getLogText();
    /**
     * Rebuilds the whole variable list on every call and returns the value of the first variable
     * whose id matches, ignoring case and surrounding spaces; for example, "  TimeMS " finds
     * timeMS. Aliases are not checked. Returns null if nothing matches or the match holds null.
     */
    public String getValueForVariable(String variableID) {
        LogEventVariable[] variables = getVariables();
        for (LogEventVariable v : variables) {
            if (v.getId().toLowerCase().trim().equals(variableID.toLowerCase().trim())) {
                return v.getValue();
            }
        }
        return null;
    }
    public LogEventVariable[] getVariables() {
        ArrayList<LogEventVariable> variables = new ArrayList<LogEventVariable>();
        appendVariables(variables);
        
        // getDeclaredFields covers only the runtime class's own fields, not inherited ones.
        // Because LogEvent is abstract, the timestamp fields come in through appendVariables
        // instead.
        Field[] fields = this.getClass().getDeclaredFields();
        for (Field f : fields) {
            if (!Modifier.isPrivate(f.getModifiers())) {
                Class classType = f.getType();
                // Fields whose type has no registered processor are skipped.
                VariableProcessor variableProcessor = EventRepository.INSTANCE.getVariableProcessor(classType);
                if (variableProcessor != null) {
                    Object value;
                    try {
                        value = f.get(this);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        continue;
                    }
                    variableProcessor.appendVariables(value, variables);
                }
            }
        }

       return variables.toArray(new LogEventVariable[0]);
    }
    /**
     * Subclasses can override this to add entries. timeMS is stored as its decimal string.
     */
    protected void appendVariables(ArrayList<LogEventVariable> variableList) {
        variableList.add(new LogEventVariable("date", null, date));
        variableList.add(new LogEventVariable("time", null, time));
        variableList.add(new LogEventVariable("timeMS", null, timeMS));
    }
    public JPanel generateExtraConfigPanel() {
        return null;
    }
    
    /**
     * A named value exposed by an event. The value is stored as a string or as null.
     */
    public static class LogEventVariable {
        String id;
        String name;
        String value;
        private String[] aliases;
        public String getId() {
            return id;
        }
        public String getValue() {
            return value;
        }
        /**
         * Equality looks only at id, so two variables with the same id but different values are
         * equal.
         */
        public boolean equals(Object o) {
            return ((LogEventVariable)o).id.equals(this.id);
        }
        public String toString() {
            if (name != null) return name;
            return id;
        }
        /**
         * Display label, falling back to id when no name was given, as toString also does.
         */
        public String getName() {
            if (name == null) return id;
            return name;
        }
        public LogEventVariable(String id, String name, String[] aliases, Object value) {
            this.id = id;
            this.name = name;
            this.aliases = aliases;
            // Any non-null value is turned into a string by concatenation; for example, a Long of
            // 1500 becomes "1500".
            if (value != null) {
                this.value = value + "";
            } else {
                this.value = null;
            }
        }
        public LogEventVariable(String id, String name, Object value) {
            this(id, name, null, value);
        }
        /**
         * An exact, case-sensitive match against id or any alias, unlike getValueForVariable.
         */
        public boolean isVariableFor(String id) {
            if (id.equals(this.id)) {
                return true;
            }
            if (aliases != null) {
                for (String s : aliases) {
                    if (s.equals(id)) return true;
                }
            }
            return false;
        }
    }
    public EmailAddressMap getPossibleEmailAddressesInEvent() {
        return null;
    }
    
    /**
     * creationTime is in milliseconds since the epoch. The date and time are formatted once here
     * in the default locale and kept as strings.
     */
    public LogEvent(long creationTime) {
        this.timeMS = creationTime;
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
    
    /**
     * Starts at indent 0 and collects the subclass's output.
     */
    public String toXML() throws IllegalArgumentException, IllegalAccessException {
        StringBuffer buffer = new StringBuffer();
        toXML(buffer, 0);
        return buffer.toString();
    }
    
    /**
     * Writes the three timestamp fields as child text nodes at the given indent. loadFromXML reads
     * the same element names back.
     */
    protected void addToXML(StringBuffer buffer, int indent) {
        XML14Util.appendTextNode(buffer, indent, "date", date);
        XML14Util.appendTextNode(buffer, indent, "time", time);
        XML14Util.appendTextNode(buffer, indent, "timeMS", Long.toString(timeMS));
    }
    
    protected void loadFromXML(Element root) {
        this.date = XML14Util.getChildText(root, "date", null);
        this.time = XML14Util.getChildText(root, "time", null);
        // A missing or non-numeric timeMS makes parsing throw, and the current time is used
        // instead. date and time are kept as read, even if null.
        try {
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
    
    /**
     * Properties rejects null keys and values, so those entries are skipped instead of failing.
     */
    protected void safePut(Properties properties, Object key, Object value) {
        if (key != null && value != null) {
            properties.put(key, value);
        }
    }

    protected void toProperties(Properties properties) {
        safePut(properties, "date", this.date);
        safePut(properties, "time", this.time);
        safePut(properties, "timeMS", Long.toString(timeMS));
    }

}
