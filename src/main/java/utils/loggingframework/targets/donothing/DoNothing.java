package utils.loggingframework.targets.donothing;

import org.w3c.dom.Element;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.TargetUI;
import valriza.message.Message;

/**
 * The target chosen when events are to be dropped. It has no settings.
 */
public class DoNothing extends AbstractTarget {

	public final static String ID = "DoNothing";

	@Override
	public String getID() {
		return ID;
	}

	@Override
	public String getName() {
		return bundle.getString("DO_NOTHING_TARGET_NAME");
	}

	@Override
	public String getDescription() {
		return bundle.getString("DO_NOTHING_TARGET_DESC");
	}

	@Override
	public String getTargetSummary() {
		return getName();
	}

	/**
	 * The event is dropped.
	 */
	@Override
	public void logEvent(LogEvent event) {
	}

	@Override
	public boolean isAvailableTarget() {
		return true;
	}

	@Override
	public TargetUI getTargetUI() {
		return new DoNothingUI();
	}

	@Override
	protected void saveToXML(StringBuffer buffer, int indent) {
	}

	@Override
	protected void loadFromXML(Element root) {
	}

	@Override
	protected void fromMessage(byte version, Message m) {
	}

}
