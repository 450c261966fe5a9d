/*
 * Callback interface with two outcomes: done or cancelled.
 */
package com.syrorio.sgateway;

public interface ServiceConfigureListener {
	
	public void done();	
	
	public void cancelled();
	
}
