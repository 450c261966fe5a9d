package dortanix.jwutils.eventlog;

/**
 * Stand-in for the launcher's record of a Windows event log entry.
 */
public interface JWWindowsEventLogRecord {

	int getEventType();

	String getMessage();

	String getQualifiedUsername();

	String getSource();

	String getComputerName();
}
