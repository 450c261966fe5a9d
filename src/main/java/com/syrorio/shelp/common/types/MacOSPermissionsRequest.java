package com.syrorio.shelp.common.types;

import valriza.message.Message;

/**
 * A technician's request that the remote macOS user grant this app a permission, sent as a remote
 * command. With useOSRequest the operating system's own prompt is shown instead of the guided
 * setup.
 */
public class MacOSPermissionsRequest {

	/** The remote command type of the request. */
	public static final int COMMAND_TYPE = 202113161;

	public boolean requestAccessibility = false;
	public boolean requestScreenRecording = false;
	public boolean useOSRequest = false;

	public Message toMessage() {
		Message m = new Message(COMMAND_TYPE);
		m.append(requestAccessibility);
		m.append(requestScreenRecording);
		m.append(useOSRequest);
		return m;
	}

	public static MacOSPermissionsRequest fromMessage(Message m) {
		MacOSPermissionsRequest request = new MacOSPermissionsRequest();
		request.requestAccessibility = m.getNextBoolean();
		request.requestScreenRecording = m.getNextBoolean();
		request.useOSRequest = m.getNextBoolean();
		return request;
	}
}
