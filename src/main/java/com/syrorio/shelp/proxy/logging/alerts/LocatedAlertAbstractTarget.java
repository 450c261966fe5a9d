/*
 * Routes located alert events to a delegate target held by the alert itself: the trigger target
 * when the event is a trigger, the reset target otherwise. Whether the delegate is called depends
 * on the event's notify state; delegates that run per machine react to machine-level state
 * changes, and all others react to alert-level changes. The class keeps no configuration, so its
 * message and XML load and save methods do nothing.
 */
package com.syrorio.shelp.proxy.logging.alerts;

import com.syrorio.shelp.proxy.types.LocatedAlert;

import org.w3c.dom.Element;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.LocatableTarget;
import utils.loggingframework.targets.TargetUI;
import valriza.message.Message;

/**
 * A target that forwards located alert events to the alert's trigger or reset target.
 */
public class LocatedAlertAbstractTarget extends AbstractTarget {

    @Override
    public String getID() {
        return "LocatedAlertAbstractTarget";
    }

    @Override
    public String getName() {
        return "LocatedAlertAbstractTarget";
    }

    @Override
    public String getDescription() {
        return "LocatedAlertAbstractTarget";
    }

    @Override
    public String getTargetSummary() {
        return "LocatedAlertAbstractTarget";
    }

    @Override
    public void logEvent(LogEvent event) throws Exception {
        // The cast assumes only LocatedAlertLogEvent instances are routed here; any other event
        // type throws ClassCastException.
        LocatedAlertLogEvent locEvent = (LocatedAlertLogEvent)event;
        LocatedAlert alert = locEvent.getLocatedAlert();
        AbstractTarget targetDelegate;
        if (locEvent.isTrigger) {
            targetDelegate = alert.getTriggerTarget();
        }
        else {
            targetDelegate = alert.getResetTarget();
        }
        
        // With no delegate configured for this direction the event is dropped without output.
        if (targetDelegate != null) {
        	if (targetDelegate instanceof LocatableTarget) {
        		LocatableTarget locTarget = (LocatableTarget)targetDelegate;
        		// Example: an event where this machine's alerted state changed but the alert's
        		// overall state did not reaches a per-machine delegate, yet is skipped for any
        		// other delegate.
        		if (locTarget.runPerMachine()) {
        			if (locEvent.notifyState.machineAlertedStateChanged) {
        				targetDelegate.logEvent(locEvent);
        			}
        		}
        		else {
        			if (locEvent.notifyState.alertStateChanged) {
        				targetDelegate.logEvent(locEvent);
        			}
        		}
        	}
        	else {
        		// Targets that are not locatable are treated like non-per-machine ones and only
        		// see alert-level changes.
        		if (locEvent.notifyState.alertStateChanged) {
        			targetDelegate.logEvent(locEvent);
        		}
        	}
        }
    }

    /**
     * Empty bodies: the target has no state to load or save.
     */
    @Override
    protected void fromMessage(byte version, Message m) {}

    @Override
    protected void saveToXML(StringBuffer buffer, int indent) {}

    @Override
    protected void loadFromXML(Element root) {}

    @Override
    public TargetUI getTargetUI() {
        return null;
    }

    @Override
    public boolean isAvailableTarget() {
        return true;
    }
}
