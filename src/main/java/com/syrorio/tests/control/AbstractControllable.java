/*
 * Base class for an app-side object that a test control server can query and drive over a message
 * transaction connection. doTransaction answers the built-in message types itself and passes any
 * other type to the subclass's handleCustomControl. The controlled core object is held only
 * through a weak reference. Once it has been collected, getCoreObject throws
 * AppNoLongerAvailableException and the reply becomes the 80000004 message.
 */
package com.syrorio.tests.control;

import com.syrorio.tests.TestConfig;

import java.lang.ref.WeakReference;

import valriza.message.Message;

import utils.message.transaction.MessageTransactionListener;
import utils.progtools.QuickRandom;

public abstract class AbstractControllable<T> implements MessageTransactionListener {
	
	String appName;
	String description;
	String instanceIdentifier;
	WeakReference<T> coreReference;
	
	public AbstractControllable(String appName, String description, T coreObject) {
		this.appName = appName;
		this.description = description;
		
		String predefinedID = TestConfig.getString("P_controllableID");
		System.out.println("[Controllable] Predefined ID: " + predefinedID + " (" + "P_controllableID" + ")");
		// A null or blank P_controllableID falls back to a random number, so separate instances
		// get their own IDs unless one is set in config.
		if (predefinedID == null || predefinedID.trim().length() == 0) {
			instanceIdentifier = "" + QuickRandom.nextPosInt(2000000000);
		} else {
			instanceIdentifier = predefinedID;
		}
		
		setCoreObject(coreObject);
	}
	
	private void setCoreObject(T coreObject) {
		this.coreReference = new WeakReference<T>(coreObject);
	}
	
	protected T getCoreObject() throws AppNoLongerAvailableException {
		T app = this.coreReference.get();
		if (app == null) {
			throw new AppNoLongerAvailableException();
		}
		return app;
	}

	public abstract Message handleCustomControl(Message msg) throws Exception;
	
	@Override
	public Message doTransaction(Message msg) throws Exception {
		if (msg.getType() == 80000001) {
			Message ret = new Message();
			ret.append(this.appName);
			ret.append(this.instanceIdentifier);
			ret.append(this.description);
			return ret;
		} else if (msg.getType() == 80000002) {
			System.exit(0);
			throw new Exception("System exit failed");
		} else if (msg.getType() == 80000003) {
			try {
				@SuppressWarnings("unused")
				T app = getCoreObject();
				return new Message(80000005);
			} catch (AppNoLongerAvailableException x) {
				return deregisterMsg();
			}
		} else {
			try {
				return handleCustomControl(msg);	
			} catch (AppNoLongerAvailableException x) {
				return deregisterMsg();
			}
		}
	}

	private Message deregisterMsg() {
		System.out.println("Core app/object reference is no longer available for " + this.appName + " (" + this.description + "), will deregister now");
		return new Message(80000004);
	}
}
