/*
 * A registry of log event types, grouped under titles and looked up by ID, together with email
 * templates per event type and processors that turn typed fields into event variables. addEvent
 * updates both ID maps and appends a class-and-group record. The instance getters create fresh
 * events from those records by reflection. LogEvent uses the shared INSTANCE to find variable
 * processors for its fields.
 */
package utils.loggingframework.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

import utils.email.CommonEmailer;
import utils.loggingframework.targets.email.EventEmailTemplate;

public class EventRepository {

	public static EventRepository INSTANCE = new EventRepository();

	/**
	 * The two maps are kept as inverses by addEvent and removeEvent.
	 */
	private HashMap<String, Class<? extends LogEvent>> idToEventMap = new HashMap<String, Class<? extends LogEvent>>();
	private HashMap<Class<? extends LogEvent>, String> eventToIDMap = new HashMap<Class<? extends LogEvent>, String>();

	class LogEventWrapper {
		Class<? extends LogEvent> logEventClass;
		String groupName;
	}

	/**
	 * One record per addEvent call, in insertion order. Registering the same class twice leaves
	 * two records, and both instance getters then create it twice.
	 */
	private ArrayList<LogEventWrapper> logEventWrappers = new ArrayList<LogEventWrapper>();

	private ArrayList<VariableProcessor> variableProcessors = new ArrayList<VariableProcessor>();

	private CommonEmailer emailUtil = null;
	/**
	 * Keyed by event type, which for LogEvent is its ID. putEmailTemplate replaces any earlier
	 * template for the same type.
	 */
	private HashMap<String, EventEmailTemplate> eventToEmailTemplateMap = new HashMap<String, EventEmailTemplate>();

	public EventEmailTemplate getEmailTemplate(LogEvent event) {
		EventEmailTemplate template = eventToEmailTemplateMap.get(event.getEventType());
		return template;
	}

	public String getEventIDForClass(Class<? extends LogEvent> logEventClass) {
		return null;
	}

	public void putEmailTemplate(LogEvent event, String subject, String content) {
		EventEmailTemplate template = new EventEmailTemplate(event);
		template.setContent(subject, content);
		eventToEmailTemplateMap.put(event.getEventType(), template);
	}

	public int getEmailTemplateSize() {
		return eventToEmailTemplateMap.size();
	}

	public void setEmailUtil(CommonEmailer email) {
		this.emailUtil = email;
	}

	/**
	 * Each class needs an accessible no-argument constructor. A class that fails to instantiate is
	 * printed and left out, so the array can be shorter than the input.
	 */
	public static LogEvent[] getEventInstances(ArrayList<Class<? extends LogEvent>> classes) {

		ArrayList<LogEvent> result = new ArrayList<LogEvent>();
		Iterator<Class<? extends LogEvent>> it = classes.iterator();
		while (it.hasNext()) {
			Class<? extends LogEvent> eventClass = it.next();

			try {
				result.add(eventClass.newInstance());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return result.toArray(new LogEvent[0]);
	}

	public LogEvent[] getEventInstances(String group) {
		ArrayList<LogEvent> result = new ArrayList<LogEvent>();
		Iterator<LogEventWrapper> it = logEventWrappers.iterator();
		while (it.hasNext()) {
			LogEventWrapper wrapper = it.next();
			String groupName = wrapper.groupName;
			// Comparison is by group.equals, so a null group throws NullPointerException. A group
			// with no matching records yields an empty array.
			if (!group.equals(groupName)) {
				continue;
			}

			try {
				result.add(wrapper.logEventClass.newInstance());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result.toArray(new LogEvent[0]);
	}

	public LogEvent[] getAllEventInstances() {
		ArrayList<LogEvent> result = new ArrayList<LogEvent>();
		Iterator<LogEventWrapper> it = logEventWrappers.iterator();
		while (it.hasNext()) {
			LogEventWrapper wrapper = it.next();
			try {
				result.add(wrapper.logEventClass.newInstance());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result.toArray(new LogEvent[0]);
	}

	public void addEvent(String groupTitle, LogEvent event) {
		addEvent(groupTitle, event.getID(), event.getClass());
	}

	public void addEvent(String groupTitle, String id, Class<? extends LogEvent> eventClass) {
		// A repeated ID or class overwrites its previous entry in each map.
		eventToIDMap.put(eventClass, id);
		idToEventMap.put(id, eventClass);

		// If the group does not exist, then it is created
		LogEventWrapper wrapper = new LogEventWrapper();
		wrapper.logEventClass = eventClass;
		wrapper.groupName = groupTitle;

		logEventWrappers.add(wrapper);
	}

	public void removeEvent(String id) {
		// An unknown ID gives a null class. Removal from the reverse map then has no effect, and
		// no record is matched because records hold non-null classes.
		Class<? extends LogEvent> clazz = idToEventMap.remove(id);
		eventToIDMap.remove(clazz);
		for (int i = 0; i < logEventWrappers.size(); i++) {
			// Only the first record for the class is removed. Any duplicates from repeated
			// addEvent calls remain.
			if (logEventWrappers.get(i).logEventClass == clazz) {
				logEventWrappers.remove(i);
				return;
			}
		}
	}

	public String[] getGroupTitles() {
		// A LinkedHashSet drops repeats and keeps first-seen order, so records in groups A, B, A
		// give [A, B].
		LinkedHashSet<String> setOfGroupNames = new LinkedHashSet<String>();
		for (LogEventWrapper w : logEventWrappers) {
			setOfGroupNames.add(w.groupName);
		}
		return setOfGroupNames.toArray(new String[0]);
	}

	public Class<? extends LogEvent> getEventClass(String eventID) {
		return idToEventMap.get(eventID);
	}

	/**
	 * @return the emailUtil
	 */
	public CommonEmailer getEmailUtil() {
		return emailUtil;
	}

	public VariableProcessor getVariableProcessor(Class typeClass) {
		for (int i = 0; i < variableProcessors.size(); i++) {
			VariableProcessor processor = variableProcessors.get(i);
			// Matches by exact class identity, not assignability. A processor for a supertype or
			// interface is not found for a subtype field, and the first matching processor in
			// registration order wins.
			if (processor.whichClassCanProcess() == typeClass) {
				return processor;
			}
		}
		return null;
	}

	public void addVariableProcessor(VariableProcessor variableProcessor) {
		variableProcessors.add(variableProcessor);
	}

}
