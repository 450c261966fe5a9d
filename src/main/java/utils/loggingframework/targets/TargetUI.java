package utils.loggingframework.targets;

import java.util.ResourceBundle;

import javax.swing.JComponent;

import utils.loggingframework.events.LogEvent;
import utils.swing.SwingStyleInterface;

/**
 * The settings UI of a target: initWithTarget shows a target's settings, populateTarget writes the
 * edited settings back.
 */
public interface TargetUI {

	void setResources(ResourceBundle bundle, SwingStyleInterface style);

	JComponent getRootComponent();

	void setEnabled(boolean b);

	void addTargetUIListener(TargetUIListener listener);

	/**
	 * Tells the listeners whether the settings are complete.
	 */
	void notifyIfComplete();

	/**
	 * The events the target will log, for the variables the UI offers.
	 */
	void setEventsToTarget(LogEvent[] events);

	void initWithTarget(AbstractTarget target);

	void populateTarget(AbstractTarget target);

}
