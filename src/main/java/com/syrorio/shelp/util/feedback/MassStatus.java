/*
 * Describes one result category: OK or ERROR, an id used as the feedback panel's map key, a
 * display name, a retry flag, and a count refreshed on each update.
 */
package com.syrorio.shelp.util.feedback;

public class MassStatus {

	public enum MassStatusResult {
		OK,ERROR
	}

	String id;
	String name;

	boolean allowRetry;
	int transient_count;
	MassStatusResult status;

	public MassStatus( MassStatusResult status, String id, String translatedName, boolean allowRetry ){
		this.status = status;
		this.id = id;
		this.name = translatedName;
		this.allowRetry = allowRetry;
	}

}
