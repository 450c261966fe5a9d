package utils.loggingframework.targets;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import org.w3c.dom.Element;

import utils.loggingframework.events.LogEvent;
import valriza.message.Message;

/**
 * Where a log mapping sends its events: a file, an email, a command and so on. Targets of one ID
 * are alike, and are registered with TargetRepository under that ID.<br><br>
 * 
 * As a Message a target is its ID, the version byte, then its own fields.
 */
public abstract class AbstractTarget {

	/**
	 * The version written by toMessage and given to fromMessage.
	 */
	public static final byte VERSION = 1;

	protected ResourceBundle bundle;

	public void setBundle(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	public abstract String getID();

	public abstract String getName();

	public abstract String getDescription();

	/**
	 * The name with the settings that tell this target apart, for lists.
	 */
	public abstract String getTargetSummary();

	public abstract void logEvent(LogEvent event) throws Exception;

	/**
	 * False for a target that cannot be used here.
	 */
	public abstract boolean isAvailableTarget();

	public abstract TargetUI getTargetUI();

	protected abstract void saveToXML(StringBuffer buffer, int indent);

	protected abstract void loadFromXML(Element root);

	/**
	 * Reads the fields toMessage appends after the version.
	 */
	protected abstract void fromMessage(byte version, Message m);

	/**
	 * The current date and time, to put in front of a log line.
	 */
	protected String getTimeStamp() {
		return new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss] ").format(new Date());
	}

	public void toMessage(Message m) {
		m.append(getID());
		m.append(VERSION);
	}

	/**
	 * A new target made from what toMessage wrote, or null for an ID that is not registered.
	 */
	public static AbstractTarget loadFromMessage(Message m, ResourceBundle bundle) {
		String id = m.getNextString();
		byte version = m.getNextByte();
		Class<? extends AbstractTarget> c = TargetRepository.INSTANCE.getTargetClass(id);
		if (c == null)
			return null;
		try {
			AbstractTarget target = c.getDeclaredConstructor().newInstance();
			target.setBundle(bundle);
			target.fromMessage(version, m);
			return target;
		} catch (ReflectiveOperationException x) {
			throw new IllegalStateException("Cannot create target " + id, x);
		}
	}

	/**
	 * Targets of the same ID are equal, so a configured target selects its kind in a list.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof AbstractTarget && getID().equals(((AbstractTarget) o).getID());
	}

	@Override
	public int hashCode() {
		return getID().hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}

}
