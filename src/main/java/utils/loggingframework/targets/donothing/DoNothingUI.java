/*
 * Gives a target that has nothing to configure an empty settings panel. Populate, resource,
 * enable, event and init calls are ignored.
 */
package utils.loggingframework.targets.donothing;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JPanel;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.TargetUI;
import utils.loggingframework.targets.TargetUIListener;
import utils.swing.SwingStyleInterface;

public class DoNothingUI implements TargetUI {
	private JPanel root = new JPanel();
	/**
	 * Listeners are kept in registration order, and a listener added twice is notified twice.
	 */
	private ArrayList<TargetUIListener> listeners = new ArrayList<TargetUIListener>();
	
	public void populateTarget(AbstractTarget target) {
		//No-op
	}
	public JComponent getRootComponent() {
		return root;
	}
	public void setResources(ResourceBundle bundle, SwingStyleInterface style) {
		//No-op
	}
	public void setEnabled(boolean b) {
		//No-op
	}
	public void addTargetUIListener(TargetUIListener listener) {
		listeners.add(listener);
	}
	/**
	 * With nothing to validate, each registered listener is told the UI is complete and then
	 * changed, in that order.
	 */
	public void notifyIfComplete() {
		for (TargetUIListener l: listeners) {
			l.targetUIComplete();
			l.targetChanged();
		}
	}
	public void setEventsToTarget(LogEvent[] events) {
		//No-op
	}
	public void initWithTarget(AbstractTarget target) {
		//No-op
	}

}
