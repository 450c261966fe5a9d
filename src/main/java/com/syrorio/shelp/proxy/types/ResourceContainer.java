package com.syrorio.shelp.proxy.types;

import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;
import com.syrorio.shelp.tech.hierarchy.model.TreeElement;

import valriza.message.Message;

/**
 * Base of the resources an alert registry holds (located alerts, server events). They are filed
 * by name in the alert hierarchy and sent tagged through ResourceSerialiser.
 */
public abstract class ResourceContainer extends VersionType implements TreeElement {

	/** The tag the container is serialised under. */
	public abstract String getSerialisationID();

	/**
	 * The container with its version and class tag, as ResourceSerialiser reads it back.
	 */
	public Message toMessage() {
		return ResourceSerialiser.toMessage(this);
	}

	/**
	 * The base keeps no fields of its own; subclasses append theirs after calling this.
	 */
	public void toMessage(Message m) {
	}

	/**
	 * Takes the sender's format version, which subclasses test before reading newer fields.
	 */
	public void fromMessage(byte version, Message m) {
		this.version = version;
	}
}
