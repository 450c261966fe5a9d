package utils.loggingframework.events;

/**
 * A log event that happens at the moment it is created.
 */
public abstract class NowLogEvent extends LogEvent {

	public NowLogEvent() {
		super(System.currentTimeMillis());
	}

}
